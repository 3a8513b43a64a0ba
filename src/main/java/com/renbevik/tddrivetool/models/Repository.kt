/*
 * Persists app settings and small data sets in one SharedPreferences store, through a process-wide
 * singleton that getSharedRepository must create before any getter or setter is used. Getters read
 * on the caller's thread and return a fixed default when a key is absent. Lists and objects are
 * stored as Gson JSON strings and decoded with a TypeToken; a parse failure is logged and mapped
 * to an empty or default value. Every setter instead queues an AsyncTask on the shared thread
 * pool, which puts the value through one shared editor and calls apply(), so the write lands only
 * after the caller returns. Each getter and its setter must use the same key string.
 */
package com.renbevik.tddrivetool.models

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

/**
 * The constructor sets up no storage, so every instance reads the companion's preferences, and
 * those stay null until getSharedRepository has run.
 */
class Repository {
    /**
     * Log tag used by the catch blocks in the JSON getters and setters; it resolves to the class's
     * simple name.
     */
    private val TAG = Repository::class.java.simpleName
    companion object {
        @Volatile
        private var sharedRepository: Repository? = null
        /**
         * The preferences and the editor live in the companion, are assigned once together with
         * the singleton, and every getter and setter goes through them.
         */
        private var sharedPref: SharedPreferences?= null
        /**
         * A single editor is reused by all setters; each put is followed by apply(), which writes
         * whatever is pending on this editor.
         */
        private var spEditor: SharedPreferences.Editor? = null
        /**
         * Double-checked creation: the outer check skips the lock once the singleton exists, and
         * the inner check stops two threads that both saw null from each creating an instance.
         * Only the activity passed on the first call decides the store, and later callers'
         * activities are ignored. The result is non-null after this block even though the return
         * type is nullable.
         */
        fun getSharedRepository(activity: Activity): Repository? {
            if (sharedRepository == null) {
                synchronized(Repository::class.java) {
                    if (sharedRepository == null) {
                        sharedRepository = Repository()
                        // getPreferences with MODE_PRIVATE gives a file private to the app and
                        // tied to this activity's class, so whichever activity calls first decides
                        // the file that all later reads and writes use.
                        sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
                        // The editor is created only after sharedPref is assigned, so this !!
                        // cannot fail.
                        spEditor = sharedPref!!.edit()
                    }
                }
            }
            return sharedRepository
        }
    }

    /**
     * Getters that use !! throw NullPointerException if called before getSharedRepository; a
     * missing key yields the given default, here false until setTrendDefault has run.
     */
    fun isTrendDefaultSet(): Boolean {
        return sharedPref!!.getBoolean("DefaultTrend",false)
    }
    /**
     * Reads the same "LicenceKey" spelling that setLicense and resetLicense write; it is false
     * until setLicense has run.
     */
    fun isLicenseSet(): Boolean {
        return sharedPref!!.getBoolean("LicenceKey",false)
    }

    /**
     * Unlike the !! getters, the ?. call returns null both when the key is absent and when the
     * preferences are not yet set up.
     */
    fun getFWVersion() :String? {
        return sharedPref?.getString("FWVersion",null )
    }

    /**
     * Backup status is stored under "ParamFileStatus", the key setBackupFileStatus also writes;
     * the key name differs from the method name, so both must change together.
     */
    fun getBackupFileStatus(): Boolean {
        return sharedPref!!.getBoolean("ParamFileStatus",false)
    }

    fun getTrendFileStatus(): Boolean {
        return sharedPref!!.getBoolean("TrendFileStatus",false)
    }

    /**
     * status is captured by the anonymous task and written on a pool thread, so a
     * getBackupFileStatus call made right after this returns may still see the old value.
     */
    fun setBackupFileStatus(status:Boolean) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void > = object : AsyncTask<Void,Void,Void>() {
            // Runs off the main thread and returns null, because the task has no result and no
            // onPostExecute.
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putBoolean("ParamFileStatus",status)
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously, reporting no failure back.
                spEditor?.apply()
                return null
            }
        }
        // THREAD_POOL_EXECUTOR can run tasks in parallel, so two setters called back to back on
        // the same key have no guaranteed order; whichever applies last wins.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun setTrendFileStatus(status:Boolean) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void > = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putBoolean("TrendFileStatus",status)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Limits default to 0 when never set; setBackupFileLimit writes the "ParamFileLimit" key read
     * here.
     */
    fun getBackupFileLimit(): Int {
        return sharedPref!!.getInt("ParamFileLimit",0)
    }

    fun getTrendFileLimit(): Int {
        return sharedPref!!.getInt("TrendFileLimit",0)
    }


    fun setBackupFileLimit(limit:Int) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void > = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putInt("ParamFileLimit",limit)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun setTrendFileLimit(limit:Int) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void > = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putInt("TrendFileLimit",limit)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns -1 when no role key has been stored, so a stored -1 and an unset key look the same
     * to callers.
     */
    fun getUserRoleKey(): Int {
        return sharedPref!!.getInt("UserRoleKey",-1)
    }

    /**
     * The Int argument is stored unchanged under "UserRoleKey".
     */
    fun setUserRoleKey(isKeySet:Int) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void > = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putInt("UserRoleKey",isKeySet)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Decodes the JSON written by setFavourites; an absent key and a parse exception both end in a
     * new empty list, so callers cannot tell missing data from corrupted data.
     */
    fun getFavourites():ArrayList<Parameter> {
        val gson = Gson()
        val favData = sharedPref?.getString("FavouriteParameters",null)
        if(favData != null) {
            try {
                // The anonymous TypeToken subclass keeps the full generic type
                // ArrayList<Parameter>, so Gson builds Parameter objects rather than generic maps.
                val type = object : TypeToken<ArrayList<Parameter>>() {}.type
                return gson.fromJson(favData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getFavourites: "+ex.message)
            }
        }
        return ArrayList()
    }

    /**
     * Same pattern as getFavourites, for the "DocumentationFiles" key written by
     * setDocumentFileList.
     */
    fun getDocumentFileList():ArrayList<ParamFile> {
        val gson = Gson()
        val docDatas = sharedPref?.getString("DocumentationFiles",null)
        if(docDatas != null) {
            try {
                val type = object : TypeToken<ArrayList<ParamFile>>() {}.type
                return gson.fromJson(docDatas,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getDocumentFileList: "+ex.message)
            }
        }
        return ArrayList()
    }

    /**
     * The list is serialized on the pool thread, not at call time, so changes the caller makes to
     * fileList before the task runs end up in the stored JSON.
     */
    fun setDocumentFileList(fileList:ArrayList<ParamFile>) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                val gson = Gson()
                try {
                    // A serialization error is caught and logged, the put and apply are skipped,
                    // and the previously stored list stays.
                    val jsonDatas = gson.toJson(fileList)
                    spEditor?.putString("DocumentationFiles",jsonDatas)
                    spEditor?.apply()
                } catch (ex:Exception) {
                    Log.d(TAG,"setDocumentFileList: "+ex.message)
                }
               return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Three outcomes: no stored key gives the sixteen-entry list from getDefaultDashboardCard,
     * valid JSON gives the stored list, and stored but unparsable JSON gives an empty list rather
     * than the defaults. For example, a fresh install shows the default cards, while a corrupted
     * value shows none until setDashboardCard stores a new list.
     */
    fun getDashboardCard():ArrayList<Parameter> {
        val gson = Gson()
        val dashData = sharedPref?.getString("DashBoardParameters",null)
        if(dashData != null) {
            try {
                val type = object : TypeToken<ArrayList<Parameter>>() {}.type
                return gson.fromJson(dashData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getDashboardCard: "+ex.message)
            }
            return  ArrayList()
        }
        else
        {
           return  getDefaultDashboardCard()
        }
    }

    /**
     * Same three outcomes as getDashboardCard, but for the "DDFDashBoardParameters" key written by
     * setDDFDashboardCard; both views fall back to the same default list.
     */
    fun getDDFDashboardCard():ArrayList<Parameter> {
        val gson = Gson()
        val dashData = sharedPref?.getString("DDFDashBoardParameters",null)
        if(dashData != null) {
            try {
                val type = object : TypeToken<ArrayList<Parameter>>() {}.type
                return gson.fromJson(dashData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getDashboardCard: "+ex.message)
            }
            return  ArrayList()
        }
        else
        {
            return  getDefaultDashboardCard()
        }
    }

    /**
     * Builds a new list on each call, so callers can change the result without affecting later
     * defaults. The first argument of each entry runs from 0 to 15 in list order, and several
     * entries share the same third argument.
     */
    fun getDefaultDashboardCard(): ArrayList<Parameter> {
        var dashboardList = arrayListOf<Parameter>()
        dashboardList.add(Parameter(0, "Drive Label", "0x901E", 0, "", "...", false))
        dashboardList.add(Parameter(1, "Model", "0x907C", 0, "", "...", false))
        dashboardList.add(Parameter(2, "Output Frequency", "0x918D", 2, "Hz", "...", false))
        dashboardList.add(Parameter(3, "Motor Current", "0x2200", 2, "A", "...", true))
        dashboardList.add(Parameter(4, "Motor Voltage", "0x2200", 1, "V", "...", false))
        dashboardList.add(Parameter(5, "IGBT Temperature", "0x2200", 1, "ºC", "...", false))
        dashboardList.add(Parameter(6, "DC Voltage", "0x2200", 1, "V", "...", true))
        dashboardList.add(Parameter(7, "Active Warning", "0x2100", 0, "", "...", true))
        dashboardList.add(Parameter(8, "Active Fault", "0x2100", 0, "", "...", true))
        dashboardList.add(Parameter(9, "Freq Reference", "0x9014", 2, "Hz", "...", false))
        dashboardList.add(Parameter(10, "Freq Command", "0x918D", 2, "Hz", "...", false))
        dashboardList.add(Parameter(11, "STO Status", "0x9014", 0, "", "...", false))
        dashboardList.add(Parameter(12, "RO Status", "0x9014", 0, "", "...", false))
        dashboardList.add(Parameter(13, "DI Status", "0x918D", 0, "DI1 - DI6", "...", false))
        dashboardList.add(Parameter(14, "CANopen SW", "0x9014", 0, "MSB - LSB", "...", false))
        dashboardList.add(Parameter(15, "CANopen CW", "0x9014", 0, "MSB - LSB", "...", false))

        return dashboardList
    }

    /**
     * Defaults to "LEFT" when setToggleState has never run; the !! on the result relies on
     * getString returning the non-null default for a missing key.
     */
    fun getToggleState(): String {
       return sharedPref!!.getString("ToggleState","LEFT")!!
    }

    /**
     * Writes true to "LicenceKey"; resetLicense writes false to the same key, and isLicenseSet
     * reads it.
     */
    fun setLicense() {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void > = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putBoolean("LicenceKey",true)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Only ever sets "DefaultTrend" to true; no method in this class sets it back to false.
     */
    fun setTrendDefault() {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void > = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putBoolean("DefaultTrend",true)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Stored as a plain string and read back by getFWVersion.
     */
    fun setFWVersion(version:String) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void > = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putString("FWVersion",version)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun resetLicense() {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putBoolean("LicenceKey",false)
                spEditor?.apply()
                return null
            }
        }

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Stores the user object as JSON under "UserInfo"; getUserDetails decodes it with a UserInfo
     * TypeToken, so the class's fields must map through Gson in both directions.
     */
    fun setUserDetails(userData:UserInfo) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                val gson = Gson()
                try {
                    val json = gson.toJson(userData)
                    spEditor?.putString("UserInfo",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setUserDetails: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns the decoded user, or a new UserInfo() from its no-argument constructor when nothing
     * is stored or parsing fails.
     */
    fun getUserDetails():UserInfo {
        val gson = Gson()
        val userData = sharedPref?.getString("UserInfo",null)
        if(userData != null) {
            try {
                val type = object : TypeToken<UserInfo>() {}.type
               return gson.fromJson(userData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getUserDetails: "+ex.message)
            }
        }
        return UserInfo()
    }

    /**
     * Replaces the whole stored device list; with no per-device put, a caller changes one device
     * by editing the list from getPairedDevices and passing it back.
     */
    fun setPairedDevices(deviceList:ArrayList<BLEDevice>) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                val gson = Gson()
                try {
                    val json = gson.toJson(deviceList)
                    spEditor?.putString("PairedDevices",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setPairedDevices: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns an empty list when no devices have been stored or the JSON fails to parse.
     */
    fun getPairedDevices():ArrayList<BLEDevice> {
        val gson = Gson()
        val devicesData = sharedPref?.getString("PairedDevices",null)
        if(devicesData != null) {
            try {
                val type = object : TypeToken<ArrayList<BLEDevice>>() {}.type
                return gson.fromJson(devicesData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getPairedDevices: "+ex.message)
            }
        }
        return ArrayList()
    }

    /**
     * Selected trend parameters and trend settings live under separate keys, "TrendParamData" and
     * "TrendSettingsData", and are written by separate tasks, so saving both gives no order
     * between the two writes.
     */
    fun setSelectedTrendParamData(trendList:ArrayList<Parameter>) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                val gson = Gson()
                try {
                    val json = gson.toJson(trendList)
                    spEditor?.putString("TrendParamData",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setSelectedTrendParamData: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun setTrendSettingsdata(settingsList: ArrayList<TrendSettingsModel>) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                val gson = Gson()
                try {
                    val json = gson.toJson(settingsList)
                    spEditor?.putString("TrendSettingsData",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setTrendSettingsdata: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Decodes "TrendParamData" with the same empty-list fallback as getFavourites.
     */
    fun getSelectedTrendParamData(): ArrayList<Parameter> {
        val gson = Gson()
        val trendParamData = sharedPref?.getString("TrendParamData",null)
        if(trendParamData != null) {
            try {
                val type = object : TypeToken<ArrayList<Parameter>>() {}.type
                return gson.fromJson(trendParamData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getSelectedTrendParamData: "+ex.message)
            }
        }
        return ArrayList()
    }

    /**
     * Reads the key written by setTrendSettingsdata, falling back to an empty list on absence or a
     * parse failure.
     */
    fun getTrendSettingsData(): ArrayList<TrendSettingsModel> {
        val gson = Gson()
        val trendSettingData = sharedPref?.getString("TrendSettingsData",null)
        if(trendSettingData != null) {
            try {
                val type = object : TypeToken<ArrayList<TrendSettingsModel>>() {}.type
                return gson.fromJson(trendSettingData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getTrendSettingsData: "+ex.message)
            }
        }
        return ArrayList()
    }

    /**
     * Overwrites the favourites JSON read by getFavourites; an empty list is stored as "[]", which
     * decodes back to an empty list.
     */
    fun setFavourites(params:ArrayList<Parameter>) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                val gson = Gson()
                try {
                    val json = gson.toJson(params)
                    spEditor?.putString("FavouriteParameters",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setFavourites: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Storing any list, even an empty one, creates the key, so getDashboardCard stops falling back
     * to the defaults after the first save.
     */
    fun setDashboardCard(params:ArrayList<Parameter>) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                val gson = Gson()
                try {
                    val json = gson.toJson(params)
                    spEditor?.putString("DashBoardParameters",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setDashboardCard: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Writes the key read by getDDFDashboardCard; as with setDashboardCard, the first save ends
     * the fallback to the default cards.
     */
    fun setDDFDashboardCard(params:ArrayList<Parameter>) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                val gson = Gson()

                try {
                    val json = gson.toJson(params)
                    spEditor?.putString("DDFDashBoardParameters",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setDDFDashboardCard: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The string is stored as given; getToggleState returns "LEFT" only while nothing has been
     * stored.
     */
    fun setToggleState(toggle:String) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putString("ToggleState",toggle)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns "" when no setting is stored; the license-expired and document settings below use
     * the same "" default.
     */
    fun getInternetSetting(): String {
        return sharedPref!!.getString("InternetSetting","")!!
    }

    fun setInternetSetting(setting:String) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void> () {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putString("InternetSetting",setting)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The expiry state is kept as a String rather than a Boolean and is returned exactly as
     * setIsLicenseExpired stored it.
     */
    fun getIsLicenseExpired(): String {
        return sharedPref!!.getString("IsLicenseExpired","")!!
    }

    fun setIsLicenseExpired(setting:String) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void> () {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putString("IsLicenseExpired",setting)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Documents have their own key, separate from getInternetSetting, so the two settings can hold
     * different values.
     */
    fun getDocumentInternetSetting(): String {
        return sharedPref!!.getString("DocumentInternetSetting","")!!
    }

    fun setDocumentInternetSetting(setting:String) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void> () {
            override fun doInBackground(vararg p0: Void?): Void? {
                spEditor?.putString("DocumentInternetSetting",setting)
                spEditor?.apply()
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Addresses are stored as a JSON array of strings; for example, a two-item list is saved as
     * ["a","b"].
     */
    fun setSupportMails(mails:ArrayList<String>) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void> () {
            override fun doInBackground(vararg data: Void?): Void? {
                val gson = Gson()
                try {
                    val json = gson.toJson(mails)
                    spEditor?.putString("SupportMails",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setSupportMails: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Decodes the stored array back into a list, falling back to an empty list on absence or a
     * parse failure.
     */
    fun getSupportMails():ArrayList<String> {
        val gson = Gson()
        val mailsData = sharedPref?.getString("SupportMails",null)
        if(mailsData != null) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                return gson.fromJson(mailsData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getSupportMails: "+ex.message)
            }
        }
        return ArrayList()
    }

    /**
     * Gson turns the Date into a JSON string, and getCurrentDate parses it back with a Date
     * TypeToken, so both sides rely on Gson's default date format.
     */
    fun setCurrentDate(time:Date) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void> () {
            override fun doInBackground(vararg data: Void?): Void? {
                val gson = Gson()
                try {
                    val json = gson.toJson(time)
                    spEditor?.putString("CurrentDate",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setCurrentDate: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun getCurrentDate():Date {
        val gson = Gson()
        val timeData = sharedPref?.getString("CurrentDate",null)
        if(timeData != null) {
            try {
                val type = object : TypeToken<Date>() {}.type
                return gson.fromJson(timeData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getCurrentDate: "+ex.message)
            }
        }
        // With no stored or parsable date the current time is returned, so a missing value cannot
        // be told apart from now.
        return Date()
    }

    /**
     * A Long becomes bare JSON digits; for example, 90000 is stored as the string "90000".
     */
    fun setElapsedTime(time:Long) {
        @SuppressLint("StaticFieldLeak")
        val task:AsyncTask<Void,Void,Void> = object : AsyncTask<Void,Void,Void> () {
            override fun doInBackground(vararg data: Void?): Void? {
                val gson = Gson()
                try {
                    val json = gson.toJson(time)
                    spEditor?.putString("ElapsedTime",json)
                    spEditor?.apply()
                }
                catch (ex: Exception) {
                    Log.d(TAG,"setElapsedTime: "+ex.message)
                }
                return null
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Parses the stored digits back, so "90000" gives 90000; absent or unparsable data gives 0.
     */
    fun getElapsedTime():Long {
        val gson = Gson()
        val timeData = sharedPref?.getString("ElapsedTime",null)
        if(timeData != null) {
            try {
                val type = object : TypeToken<Long>() {}.type
                return gson.fromJson(timeData,type)
            } catch (ex: Exception) {
                Log.d(TAG,"getElapsedTime: "+ex.message)
            }
        }
        return 0
    }
}
