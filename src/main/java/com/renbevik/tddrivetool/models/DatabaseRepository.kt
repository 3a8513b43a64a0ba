/*
 * Stores parsed records from the DDF parser library in the app database and reads them back. Read
 * methods return DAO results unchanged. Each insert method turns one parsed record into a table
 * entity, working out numeric fields such as decimal places, hex codes and formatted ids from the
 * record's strings. Each conversion runs inside try/catch, so a malformed record is logged and
 * skipped and the rest of an import continues. Callers share one instance through
 * getDatabaseRepository.
 */
package com.renbevik.tddrivetool.models

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData

import com.renbevik.ddfparserlibrary.dataModel.ErrorData
import com.renbevik.ddfparserlibrary.dataModel.GroupData
import com.renbevik.ddfparserlibrary.dataModel.ParamData
import com.renbevik.ddfparserlibrary.dataModel.TrendData
import com.renbevik.ddfparserlibrary.dataModel.UserDefineData
import com.renbevik.ddfparserlibrary.dataModel.WarningData
import com.renbevik.tddrivetool.database.DDFRoomDatabase
import com.renbevik.tddrivetool.database.dao.DashboardDao
import com.renbevik.tddrivetool.database.dao.DeviceInfoDao
import com.renbevik.tddrivetool.database.dao.ErrorDao
import com.renbevik.tddrivetool.database.dao.GroupDao
import com.renbevik.tddrivetool.database.dao.ParamDao
import com.renbevik.tddrivetool.database.dao.TrendDao
import com.renbevik.tddrivetool.database.dao.WarningDao
import com.renbevik.tddrivetool.database.entity.DashboardTB
import com.renbevik.tddrivetool.database.entity.DeviceInfoTB
import com.renbevik.tddrivetool.database.entity.ErrorTB
import com.renbevik.tddrivetool.database.entity.GroupTB
import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.database.entity.TrendTB
import com.renbevik.tddrivetool.database.entity.WarningTB

import java.text.DecimalFormatSymbols
import java.util.Locale

class DatabaseRepository(appContext: Context) {

    private val TAG: String = DatabaseRepository::class.java.simpleName
    private val grpDao: GroupDao
    private val prmDao: ParamDao
    private val errDao: ErrorDao
    private val warDao: WarningDao
    private val trendDao: TrendDao
    private val dashDao: DashboardDao
    private val deviceInfoDao: DeviceInfoDao
    private var firmwareVersion = ""

    init {
        // The !! throws if getDatabase returns null, so a repository is never built with its DAO
        // fields unset.
        var ddfDatabse = DDFRoomDatabase.getDatabase(appContext)!!
        grpDao = ddfDatabse.groupDao()
        prmDao = ddfDatabse.paramDao()
        errDao = ddfDatabse.errorDao()
        warDao = ddfDatabse.warningDao()
        trendDao = ddfDatabse.trendDao()
        dashDao = ddfDatabse.dashboardDao()
        deviceInfoDao = ddfDatabse.deviceInfoDao()
    }

    companion object{
        @Volatile
        private var dataRepository: DatabaseRepository? = null
        fun getDatabaseRepository(context: Context): DatabaseRepository{
            if(dataRepository == null){
                synchronized(DatabaseRepository::class.java){
                    if(dataRepository == null) {
                        dataRepository = DatabaseRepository(context)
                    }
                }
            }
            return dataRepository!!
        }
    }


    /**
     * Unlike the other readers here, this returns LiveData, so observers receive later changes to
     * the row as well.
     */
    fun getComboListItems(paramId: String): LiveData<ParamTB> {
        return prmDao.getParamComboItemList(paramId)
    }

    fun getErrorFromDB(address: Int): ErrorTB {
        return errDao.getError(address)
    }

    fun getWarningFromDB(address: Int): WarningTB {
        return warDao.getWarning(address)
    }

    fun getErrorsFromDB(): List<ErrorTB> {
        return errDao.getErrorDataList()
    }

    fun getWarningFromDB(): List<WarningTB> {
        return warDao.getWarningDataList()
    }

    fun getTrendParamFromDB(): List<TrendTB> {
        return trendDao.getTrendParamList()
    }

    fun getDashboardParamFromDB(): List<DashboardTB> {
        return dashDao.getDashboardDataList()
    }

    fun getDeviceInfoFromDB(): List<DeviceInfoTB> {
        return deviceInfoDao.getDeviceInfoDataList()
    }

    fun insertDeviceInfo(deviceInfoParam: UserDefineData) {
        try {
            var id = deviceInfoParam.itemID.removePrefix("Item-")
            var unit = if(deviceInfoParam.unit == "N/A") "" else deviceInfoParam.unit
            var decimalPoint = 0
            if(deviceInfoParam.scale.toDouble() < 1) {
                // Locale.ENGLISH fixes the separator to '.', whatever the device locale is.
                var realScale = deviceInfoParam.scale!!.substringAfterLast(DecimalFormatSymbols.getInstance(Locale.ENGLISH).decimalSeparator)
                decimalPoint = realScale.length
            }
            val deviceInfo = DeviceInfoTB(
                id,
                deviceInfoParam.name,
                deviceInfoParam.address,
                decimalPoint.toByte(),
                unit,
                "..."
            )
            deviceInfoDao.insert(deviceInfo)
        } catch (e: Exception) {
            Log.d(TAG, "insertDeviceInfo:" + deviceInfoParam.itemID + " device info parameter is wrongly parsed, " + e.message)
        }
    }

    /**
     * Uses the same id, unit and decimal-count conversion as insertDeviceInfo, but writes the row
     * to the dashboard table.
     */
    fun insertDashboard(dashboardParam: UserDefineData) {
        try {
            var id = dashboardParam.itemID.removePrefix("Item-")
            var unit = if(dashboardParam.unit == "N/A") "" else dashboardParam.unit
            var decimalPoint = 0
            if(dashboardParam.scale.toDouble() < 1) {
                var realScale = dashboardParam.scale!!.substringAfterLast(DecimalFormatSymbols.getInstance(Locale.ENGLISH).decimalSeparator)
                decimalPoint = realScale.length
            }
            val dashboardInfo = DashboardTB(
                id,
                dashboardParam.name,
                dashboardParam.address,
                decimalPoint.toByte(),
                unit,
                "..."
            )
            dashDao.insert(dashboardInfo)
        } catch (e: Exception) {
            Log.d(TAG, "insertDashboard:" + dashboardParam.itemID + " dashboard parameter is wrongly parsed, " + e.message)
        }
    }

    /**
     * Works out the decimal count the same way as insertDeviceInfo, but keeps the item id and unit
     * exactly as parsed.
     */
    fun insertTrendData(trendParam: TrendData) {
        try {
            var decimalPoint = 0
            if(trendParam.scale.toDouble() < 1) {
                var realScale = trendParam.scale!!.substringAfterLast(DecimalFormatSymbols.getInstance(Locale.ENGLISH).decimalSeparator)
                decimalPoint = realScale.length
            }

            val trendParm = TrendTB(
                trendParam.itemID,
                trendParam.name,
                trendParam.address,
                decimalPoint.toByte(),
                trendParam.unit
            )
            trendDao.insert(trendParm)
        } catch (e: Exception) {
            Log.d(TAG, "insertTrendData: " + trendParam.itemID + " trend param is wrongly parsed, " + e.message)
        }
    }

    fun insertError(error: ErrorData) {
        try {
            // Parses the text after the first 'x' as hex, so "0x1A" gives 26. If there is no 'x',
            // the fallback "x" fails to parse and the error is logged, not stored. toInt keeps
            // only the low 32 bits of larger values.
            val errorCode = error.errorCode.substringAfter('x',"x").toString().toLong(16).toInt()
            val submitError = ErrorTB(
                error.errorID,
                error.errorCode,
                errorCode,
                error.errorDescr,
                error.errorContent,
                error.errorDetail,
                error.errorSol
            )
            errDao.insert(submitError)
        } catch (e: Exception) {
            Log.d(TAG, "insertError: " + error.errorID + " error is wrongly parsed, " + e.message)
        }
    }

    fun insertWarning(warning: WarningData) {
        try {
            // Same hex parsing as insertError: "0x10" gives 16, and a code without 'x' is logged
            // and skipped.
            val warCode = warning.warningCode.substringAfter('x',"x").toString().toLong(16).toInt()
            val submitWarning = WarningTB(
                warning.warningID,
                warning.warningCode,
                warCode,
                warning.warningDescr,
                warning.warningDetail,
                warning.warningSol
            )
            warDao.insert(submitWarning)
        } catch (e: Exception) {
            Log.d(TAG, "insertWarning: " + warning.warningID + " warning is wrongly parsed, " + e.message)
        }
    }

    fun insertGroup(group: GroupData){
        try {
            var grpId = group.groupID
            // Pads single-character ids, so "5" becomes "05". The integer key still comes from the
            // unpadded id, and a non-numeric id makes toInt throw.
            if(group.groupID.length < 2) {
                grpId = "0" + group.groupID
            }
            // Drops the name's last two characters, then trims the surrounding whitespace.
            val grpName = group.Name.dropLast(2)
            val dbGrp = GroupTB(
                group.groupID.toInt(),
                grpId,
                grpName.trim(),
                group.ParamNo
            )
            grpDao.insert(dbGrp)
        } catch (e: Exception) {
            Log.d(TAG, "insertGroup: " + group.groupID + " group is wrongly parsed, " + e.message)
        }
    }

    fun insertParam(param: ParamData) {
        // Records with an empty id are skipped without logging.
        if (param.id != "") {
            try {
                // With no 'x', substringAfter returns the whole string, so the default is parsed
                // as plain hex. A value that cannot be parsed becomes 0 instead of aborting the
                // record, for example "0xFF" gives 255.0 and "abc!" gives 0.0.
                val parDef = param.defaulVal.substringAfter('x')
                val defValue = ((if(parDef.toLongOrNull(16) == null) "0" else parDef).toLong(16)).toDouble()
                // With the "x" fallback, a min or max without 'x' cannot be parsed and becomes
                // 0.0.
                val parMin = param.minVal.substringAfter('x',"x")
                val minValue = ((if(parMin.toLongOrNull(16) == null) "0" else parMin).toLong(16)).toDouble()
                val parMax = param.maxVal.substringAfter('x',"x")
                val maxValue = ((if(parMax.toLongOrNull(16) == null) "0" else parMax).toLong(16)).toDouble()

                // A decimal id of "123" is formatted as "01-23".
                var paramHId = reconstructParamID(param.id)
                val prm = ParamTB(
                    param.id.toInt(), // decimal id
                    paramHId, // formatted id
                    param.name,
                    param.type,
                    param.size,
                    param.field,
                    param.unit,
                    param.paramAttr, // param attribute
                    param.commandAttr, // command attribute
                    param.fieldAttr, // field attribute
                    minValue,
                    maxValue,
                    defValue,
                    param.currentVal,
                    defValue,
                    param.paramItemList.toMutableList() // param item list
                )
                prmDao.insert(prm)
            } catch (e: Exception) {
                Log.d(TAG, "insertParam: " + param.id + " parameter is wrongly parsed, " + e.message)
            }
        }
    }

    // Left-pads the id with zeros to four digits and splits it as "XX-YY"
    private fun reconstructParamID(ddfID:String): String {
        // Ids of four or more characters are not padded, so "12345" gives "12-345". The caller
        // never passes an empty id, which would become "00-00".
        var paramID = ddfID
        val idLength = paramID.length
        if (idLength < 4) {
            var loopIdx = 4 - idLength
            while (loopIdx != 0) {
                paramID = "0$paramID"
                loopIdx--
            }
        }
        return StringBuilder().append(paramID.substring(0, 2)).append("-")
            .append(paramID.substring(2)).toString()
    }
}
