/*
 * Builds tables of device read requests from string-array resources when the view model is
 * created, then decodes each response into event-log and fault-counter records for the events
 * screen. Each resource entry is a comma-separated string that becomes either an EventRequestData
 * or an address/length pair. updateData matches a response's request address against those tables.
 * It either appends a new record through fillLogRecord or writes one decoded field into an
 * existing record. Field writes use fixed positions 0 to 5 of logRecordList, so the "Event 1" to
 * "Event 6" header responses must have been appended, in that order, before their other fields
 * arrive.
 */
package com.renbevik.tddrivetool.presentation.homepage.events

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.EventRequestData
import com.renbevik.tddrivetool.models.EventsModel
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.utils.converters.AddressByteConverter
import com.renbevik.tddrivetool.utils.converters.ResponseByteConverter
import java.util.Arrays

class EventsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the Application, not an Activity, so string arrays can be read in the init block; the
     * annotation only silences lint's static-field-leak check for this field.
     */
    @SuppressLint("StaticFieldLeak")
    private val mApplication: Application = application
    /**
     * The tag comes from EventsFragment, so this view model's log lines appear under the
     * fragment's name. It is used only by the catch in updateData.
     */
    private val TAG: String = EventsFragment::class.java.simpleName
    /**
     * Concatenation of the seven per-log request lists in group order 1 to 7. Ids restart at "0"
     * in every group, so ids repeat across groups and do not identify an entry on their own.
     */
    private val logRequestList: ArrayList<EventRequestData> = arrayListOf()
    /**
     * Decoded event-log records. Only fillLogRecord adds to it, by appending. updateData then
     * overwrites fields at positions 0 to 5, which assumes the header for event N sits at position
     * N-1.
     */
    private val logRecordList: ArrayList<EventsModel> = arrayListOf()

    /**
     * Address string and length pairs parsed from the fault_counter array. The position of a pair
     * in this list is the counter number used for the record id and its sort order.
     */
    val faultCounterRequestList: ArrayList<Pair<String, Int>> = arrayListOf()
    /**
     * Fault-counter records, kept in ascending order of their numeric id by the insertion position
     * chosen in updateData.
     */
    private val faultCounterRecordList:ArrayList<EventsModel> = arrayListOf()

    /**
     * Returns the live backing list, so callers see later appends and field writes without asking
     * again.
     */
    val logData: ArrayList<EventsModel>
        get() = logRecordList

    /**
     * After this clear, any field response for events 1 to 6 throws an index error until the
     * matching header response appends a record again. updateData swallows that error.
     */
    fun removeLogData(){
        logRecordList.clear()
    }

    /**
     * Also the live list, so updateData's ordered inserts show up directly in what callers hold.
     */
    val faultCounterData:ArrayList<EventsModel>
        get() = faultCounterRecordList

    fun removeFaultCounterData(){
        faultCounterRecordList.clear()
    }

    /**
     * One request list per resource array. The seventh is filled from event_log7_10, and every
     * match in it goes through fillLogRecord.
     */
    private val logRec1ReqList: ArrayList<EventRequestData> = arrayListOf()
    private val logRec2ReqList: ArrayList<EventRequestData> = arrayListOf()
    private val logRec3ReqList: ArrayList<EventRequestData> = arrayListOf()
    private val logRec4ReqList: ArrayList<EventRequestData> = arrayListOf()
    private val logRec5ReqList: ArrayList<EventRequestData> = arrayListOf()
    private val logRec6ReqList: ArrayList<EventRequestData> = arrayListOf()
    private val logRec7ReqList: ArrayList<EventRequestData> = arrayListOf()

    /**
     * Both tables are parsed synchronously during construction, before any response can be passed
     * to updateData. A malformed resource entry throws out of the constructor.
     */
    init {
        getLogRequestData()
        getFaultCounterReqData()
    }

    /**
     * Flattened view of all seven event-log request groups, returned without copying.
     */
    val logRequestDataList: ArrayList<EventRequestData>
        get() = logRequestList

    /**
     * Each entry must have at least two comma fields. The first is kept as the address string, and
     * the second must parse as an Int, or NumberFormatException escapes. For example, an entry
     * "A,2" becomes Pair("A", 2). Fields after the second are ignored, and nothing is trimmed.
     */
    private fun getFaultCounterReqData(){
        val faultCounterList:Array<String> = mApplication.resources.getStringArray(R.array.fault_counter)
        for (requestStr in faultCounterList){
            val requestSplit: List<String> = requestStr.split(",")

            val addr = requestSplit[0]
            val length = requestSplit[1].toInt()

            faultCounterRequestList.add(Pair(addr, length))
        }
    }

    /**
     * Runs the same parse seven times, once per resource array. Each entry needs at least four
     * comma fields, or an index error escapes the constructor, and extra fields are ignored. The
     * running index numbers entries only within their own array.
     */
    private fun getLogRequestData() {
        //String Array
        val eventLog1: Array<String> = mApplication.resources.getStringArray(R.array.event_log1)
        // Becomes each entry's id as a string, so the third entry of any group gets id "2".
        var index = 0
        for (requestStr in eventLog1) {
            val requestSplit: List<String> = requestStr.split(",")

            val addr = requestSplit[0]
            val length = requestSplit[1]
            val func = requestSplit[2]
            val dataSize = requestSplit[3]

            val eventRData = EventRequestData(
                index.toString(),
                addr,
                length,
                func,
                dataSize,
            )

            // Kept in its own group list as well, because updateData searches each group
            // separately to know which record position a field belongs to.
            logRec1ReqList.add(eventRData)

            index++
        }

        // Appended only after the group is complete, so logRequestList keeps group 1 entries ahead
        // of group 2 and so on.
        logRequestList.addAll(logRec1ReqList)

        val eventLog2: Array<String> = mApplication.resources.getStringArray(R.array.event_log2)
        // Reset so this group's ids start again from "0".
        index = 0
        for (requestStr in eventLog2) {
            val requestSplit: List<String> = requestStr.split(",")

            val addr = requestSplit[0]
            val length = requestSplit[1]
            val func = requestSplit[2]
            val dataSize = requestSplit[3]

            val eventRData = EventRequestData(
                index.toString(),
                addr,
                length,
                func,
                dataSize,
            )

            logRec2ReqList.add(eventRData)

            index++
        }

        logRequestList.addAll(logRec2ReqList)

        val eventLog3: Array<String> = mApplication.resources.getStringArray(R.array.event_log3)
        index = 0
        for (requestStr in eventLog3) {
            val requestSplit: List<String> = requestStr.split(",")

            val addr = requestSplit[0]
            val length = requestSplit[1]
            val func = requestSplit[2]
            val dataSize = requestSplit[3]

            val eventRData = EventRequestData(
                index.toString(),
                addr,
                length,
                func,
                dataSize,
            )

            logRec3ReqList.add(eventRData)

            index++
        }

        logRequestList.addAll(logRec3ReqList)

        val eventLog4: Array<String> = mApplication.resources.getStringArray(R.array.event_log4)
        index = 0
        for (requestStr in eventLog4) {
            val requestSplit: List<String> = requestStr.split(",")

            val addr = requestSplit[0]
            val length = requestSplit[1]
            val func = requestSplit[2]
            val dataSize = requestSplit[3]

            val eventRData = EventRequestData(
                index.toString(),
                addr,
                length,
                func,
                dataSize,
            )

            logRec4ReqList.add(eventRData)

            index++
        }

        logRequestList.addAll(logRec4ReqList)

        val eventLog5: Array<String> = mApplication.resources.getStringArray(R.array.event_log5)
        index = 0
        for (requestStr in eventLog5) {
            val requestSplit: List<String> = requestStr.split(",")

            val addr = requestSplit[0]
            val length = requestSplit[1]
            val func = requestSplit[2]
            val dataSize = requestSplit[3]

            val eventRData = EventRequestData(
                index.toString(),
                addr,
                length,
                func,
                dataSize,
            )

            logRec5ReqList.add(eventRData)

            index++
        }

        logRequestList.addAll(logRec5ReqList)

        val eventLog6: Array<String> = mApplication.resources.getStringArray(R.array.event_log6)
        index = 0
        for (requestStr in eventLog6) {
            val requestSplit: List<String> = requestStr.split(",")

            val addr = requestSplit[0]
            val length = requestSplit[1]
            val func = requestSplit[2]
            val dataSize = requestSplit[3]

            val eventRData = EventRequestData(
                index.toString(),
                addr,
                length,
                func,
                dataSize,
            )

            logRec6ReqList.add(eventRData)

            index++
        }

        logRequestList.addAll(logRec6ReqList)

        // This single array feeds the seventh group, whose responses are all handled as new
        // records rather than field updates.
        val eventLog7_10: Array<String> = mApplication.resources.getStringArray(R.array.event_log7_10)
        index = 0
        for (requestStr in eventLog7_10) {
            val requestSplit: List<String> = requestStr.split(",")

            val addr = requestSplit[0]
            val length = requestSplit[1]
            val func = requestSplit[2]
            val dataSize = requestSplit[3]

            val eventRData = EventRequestData(
                index.toString(),
                addr,
                length,
                func,
                dataSize,
            )

            logRec7ReqList.add(eventRData)

            index++
        }

        // Last group appended, completing the flattened list in order 1 to 7.
        logRequestList.addAll(logRec7ReqList)
    }

    /**
     * Checks the fault-counter table first, then each log group in turn. Each table's string
     * address is converted to bytes on every call and compared to the response address by content.
     * Within one table only the first match is handled (the break). The loops are independent,
     * though, so an address present in several tables is handled once per table.
     */
    fun updateData(data: ByteArray, requestAddress: ByteArray) {
        try {
            for (faultCountData in faultCounterRequestList){
                // Arrays.equals compares length and every byte, so an address that converts to a
                // different byte count never matches.
                if (Arrays.equals(AddressByteConverter.stringToByteArray(faultCountData.first), requestAddress)){
                    Log.d("ContentValues", "Update Fault Counter $faultCountData")

                    // Pair equality compares values, so if the resource lists the same address and
                    // length twice, indexOf returns the first position.
                    val index = faultCounterRequestList.indexOf(faultCountData)
                    // The whole response is decoded as an unsigned value. The second argument is 0
                    // here, while the log fields below pass 1 or 2.
                    val counter = ResponseByteConverter.numericByteConverter(data, 0, "UINT")

                    // The insert position is the number of existing records whose id is below this
                    // index, which keeps the list sorted. With ids 0 and 3 present and index 2,
                    // the count is 1, so the new record lands between them. A repeated response
                    // adds a second record with the same id just before the existing one, because
                    // equal ids are not counted.
                    faultCounterRecordList.add(faultCounterRecordList.count { it.id.toInt() < index }, EventsModel("$index", "", "Counter$index", counter, "", "", "", "", "", "",
                        "", "", "", "", "", ""))
                    break
                }
            }

            for (data1 in logRec1ReqList) {
                if (Arrays.equals(AddressByteConverter.stringToByteArray(data1.address), requestAddress)) {
                    // The "Event 1" entry appends a new record. Every other recognised name writes
                    // a decoded value, formatted as "value unit", into position 0. A matching
                    // entry whose name is not listed here changes nothing.
                    if (data1.parameterName.contentEquals("Event 1")) {
                        //LogRecordData
                        fillLogRecord(
                            data,
                            data1.parameterName
                        )
                    } else if (data1.parameterName.contentEquals("FaultTime")) {
                        // Fault time has its own converter, which takes the whole response with no
                        // format arguments.
                        val time = ResponseByteConverter.faultTimeByteConverter(data)
                        logRecordList[0].time = time
                    } else if (data1.parameterName.contentEquals("Frequency Command")) {
                        // Signed ("INT") or unsigned ("UINT") decoding is chosen per field, along
                        // with the second argument, and both differ between fields in this group.
                        val frequency = ResponseByteConverter.numericByteConverter(data, 2, "INT")
                        logRecordList[0].frequency = "$frequency ${data1.unit}"
                    } else if (data1.parameterName.contentEquals("Output Frequency")) {
                        val outputFr = ResponseByteConverter.numericByteConverter(data, 2, "INT")
                        logRecordList[0].outputFrequency = "$outputFr ${data1.unit}"
                    } else if (data1.parameterName.contentEquals("Motor Voltage")) {
                        val motorV = ResponseByteConverter.numericByteConverter(data, 1, "UINT")
                        logRecordList[0].motorVoltage = "$motorV ${data1.unit}"
                    } else if (data1.parameterName.contentEquals("DC Voltage")) {
                        val dcV = ResponseByteConverter.numericByteConverter(data, 1, "UINT")
                        logRecordList[0].DCVoltage = "$dcV ${data1.unit}"
                    } else if (data1.parameterName.contentEquals("Motor Current")) {
                        val motorC = ResponseByteConverter.numericByteConverter(data, 2, "UINT")
                        logRecordList[0].motorCurrent = "$motorC ${data1.unit}"
                    } else if (data1.parameterName.contentEquals("IGBT Temperature")) {
                        val igbtT = ResponseByteConverter.numericByteConverter(data, 1, "INT")
                        logRecordList[0].IGBTTemperature = "$igbtT ${data1.unit}"
                    } else if (data1.parameterName.contentEquals("Capacitor Temperature")) {
                        val capT = ResponseByteConverter.numericByteConverter(data, 1, "INT")
                        logRecordList[0].capacitorTemperature = "$capT ${data1.unit}"
                    } else if (data1.parameterName.contentEquals("Motor Speed")) {
                        val motorS = ResponseByteConverter.numericByteConverter(data, 0, "INT")
                        logRecordList[0].motorSpeed = "$motorS ${data1.unit}"
                    }

                    // Stops after the first matching entry in group 1, so duplicate addresses
                    // later in the group are never reached.
                    break
                }
            }

            // Group 2 recognises fewer fields than group 1: frequency command, motor voltage,
            // capacitor temperature and motor speed are absent. Its writes go to position 1.
            for (data2 in logRec2ReqList) {
                if (Arrays.equals(AddressByteConverter.stringToByteArray(data2.address), requestAddress)) {
                    if (data2.parameterName.contentEquals("Event 2")) {
                        //LogRecordData
                        fillLogRecord(
                            data,
                            data2.parameterName
                        )
                    } else if (data2.parameterName.contentEquals("FaultTime")) {
                        val time = ResponseByteConverter.faultTimeByteConverter(data)
                        logRecordList[1].time = time
                    } else if (data2.parameterName.contentEquals("Output Frequency")) {
                        val outputFr = ResponseByteConverter.numericByteConverter(data, 2, "INT")
                        logRecordList[1].outputFrequency = "$outputFr ${data2.unit}"
                    } else if (data2.parameterName.contentEquals("DC Voltage")) {
                        val dcV = ResponseByteConverter.numericByteConverter(data, 1, "UINT")
                        logRecordList[1].DCVoltage = "$dcV ${data2.unit}"
                    } else if (data2.parameterName.contentEquals("Motor Current")) {
                        val motorC = ResponseByteConverter.numericByteConverter(data, 2, "UINT")
                        logRecordList[1].motorCurrent = "$motorC ${data2.unit}"
                    } else if (data2.parameterName.contentEquals("IGBT Temperature")) {
                        val igbtT = ResponseByteConverter.numericByteConverter(data, 1, "INT")
                        logRecordList[1].IGBTTemperature = "$igbtT ${data2.unit}"
                    }
                    break
                }
            }

            // Same handling as group 2, writing into position 2 after the "Event 3" header has
            // been appended.
            for (data3 in logRec3ReqList) {
                if (Arrays.equals(AddressByteConverter.stringToByteArray(data3.address), requestAddress)) {
                    if (data3.parameterName.contentEquals("Event 3")) {
                        //LogRecordData
                        fillLogRecord(
                            data,
                            data3.parameterName
                        )
                    } else if (data3.parameterName.contentEquals("FaultTime")) {
                        val time = ResponseByteConverter.faultTimeByteConverter(data)
                        logRecordList[2].time = time
                    } else if (data3.parameterName.contentEquals("Output Frequency")) {
                        val outputFr = ResponseByteConverter.numericByteConverter(data, 2, "INT")
                        logRecordList[2].outputFrequency = "$outputFr ${data3.unit}"
                    } else if (data3.parameterName.contentEquals("DC Voltage")) {
                        val dcV = ResponseByteConverter.numericByteConverter(data, 1, "UINT")
                        logRecordList[2].DCVoltage = "$dcV ${data3.unit}"
                    } else if (data3.parameterName.contentEquals("Motor Current")) {
                        val motorC = ResponseByteConverter.numericByteConverter(data, 2, "UINT")
                        logRecordList[2].motorCurrent = "$motorC ${data3.unit}"
                    } else if (data3.parameterName.contentEquals("IGBT Temperature")) {
                        val igbtT = ResponseByteConverter.numericByteConverter(data, 1, "INT")
                        logRecordList[2].IGBTTemperature = "$igbtT ${data3.unit}"
                    }
                    break
                }
            }

            // Same handling, writing into position 3, the fourth appended record.
            for (data4 in logRec4ReqList) {
                if (Arrays.equals(AddressByteConverter.stringToByteArray(data4.address), requestAddress)) {
                    if (data4.parameterName.contentEquals("Event 4")) {
                        //LogRecordData
                        fillLogRecord(
                            data,
                            data4.parameterName
                        )
                    } else if (data4.parameterName.contentEquals("FaultTime")) {
                        val time = ResponseByteConverter.faultTimeByteConverter(data)
                        logRecordList[3].time = time
                    } else if (data4.parameterName.contentEquals("Output Frequency")) {
                        val outputFr = ResponseByteConverter.numericByteConverter(data, 2, "INT")
                        logRecordList[3].outputFrequency = "$outputFr ${data4.unit}"
                    } else if (data4.parameterName.contentEquals("DC Voltage")) {
                        val dcV = ResponseByteConverter.numericByteConverter(data, 1, "UINT")
                        logRecordList[3].DCVoltage = "$dcV ${data4.unit}"
                    } else if (data4.parameterName.contentEquals("Motor Current")) {
                        val motorC = ResponseByteConverter.numericByteConverter(data, 2, "UINT")
                        logRecordList[3].motorCurrent = "$motorC ${data4.unit}"
                    } else if (data4.parameterName.contentEquals("IGBT Temperature")) {
                        val igbtT = ResponseByteConverter.numericByteConverter(data, 1, "INT")
                        logRecordList[3].IGBTTemperature = "$igbtT ${data4.unit}"
                    }
                    break
                }
            }

            // Same handling, writing into position 4, after "Event 5" has been appended.
            for (data5 in logRec5ReqList) {
                if (Arrays.equals(AddressByteConverter.stringToByteArray(data5.address), requestAddress)) {
                    if (data5.parameterName.contentEquals("Event 5")) {
                        //LogRecordData
                        fillLogRecord(
                            data,
                            data5.parameterName
                        )
                    } else if (data5.parameterName.contentEquals("FaultTime")) {
                        val time = ResponseByteConverter.faultTimeByteConverter(data)
                        logRecordList[4].time = time
                    } else if (data5.parameterName.contentEquals("Output Frequency")) {
                        val outputFr = ResponseByteConverter.numericByteConverter(data, 2, "INT")
                        logRecordList[4].outputFrequency = "$outputFr ${data5.unit}"
                    } else if (data5.parameterName.contentEquals("DC Voltage")) {
                        val dcV = ResponseByteConverter.numericByteConverter(data, 1, "UINT")
                        logRecordList[4].DCVoltage = "$dcV ${data5.unit}"
                    } else if (data5.parameterName.contentEquals("Motor Current")) {
                        val motorC = ResponseByteConverter.numericByteConverter(data, 2, "UINT")
                        logRecordList[4].motorCurrent = "$motorC ${data5.unit}"
                    } else if (data5.parameterName.contentEquals("IGBT Temperature")) {
                        val igbtT = ResponseByteConverter.numericByteConverter(data, 1, "INT")
                        logRecordList[4].IGBTTemperature = "$igbtT ${data5.unit}"
                    }
                    break
                }
            }

            // Same handling, writing into position 5, the last position updateData writes
            // directly.
            for (data6 in logRec6ReqList) {
                if (Arrays.equals(AddressByteConverter.stringToByteArray(data6.address), requestAddress)) {
                    if (data6.parameterName.contentEquals("Event 6")) {
                        //LogRecordData
                        fillLogRecord(
                            data,
                            data6.parameterName
                        )
                    } else if (data6.parameterName.contentEquals("FaultTime")) {
                        val time = ResponseByteConverter.faultTimeByteConverter(data)
                        logRecordList[5].time = time
                    } else if (data6.parameterName.contentEquals("Output Frequency")) {
                        val outputFr = ResponseByteConverter.numericByteConverter(data, 2, "INT")
                        logRecordList[5].outputFrequency = "$outputFr ${data6.unit}"
                    } else if (data6.parameterName.contentEquals("DC Voltage")) {
                        val dcV = ResponseByteConverter.numericByteConverter(data, 1, "UINT")
                        logRecordList[5].DCVoltage = "$dcV ${data6.unit}"
                    } else if (data6.parameterName.contentEquals("Motor Current")) {
                        val motorC = ResponseByteConverter.numericByteConverter(data, 2, "UINT")
                        logRecordList[5].motorCurrent = "$motorC ${data6.unit}"
                    } else if (data6.parameterName.contentEquals("IGBT Temperature")) {
                        val igbtT = ResponseByteConverter.numericByteConverter(data, 1, "INT")
                        logRecordList[5].IGBTTemperature = "$igbtT ${data6.unit}"
                    }
                    break
                }
            }

            // In this group every matching entry calls fillLogRecord, whatever its name, so each
            // response appends one more record after the first six.
            for (data7 in logRec7ReqList) {
                if (Arrays.equals(AddressByteConverter.stringToByteArray(data7.address), requestAddress)) {
                    fillLogRecord(
                        data,
                        data7.parameterName
                    )
                    break
                }
            }
        } catch (e:Exception){
            // Reached on an index error for a record position not yet filled, on a response too
            // short for a converter or for fillLogRecord, or on a converter failure. Only a debug
            // line is logged. Changes made before the failure, such as a fault-counter insert, are
            // kept.
            Log.d(TAG, "Data cannot be load")
        }
    }

    /**
     * Reads the error code from byte 4 of the response, so a response shorter than five bytes
     * throws here. The code is looked up in HomePageActivity.errorList, and the first entry with
     * that number decides the new record's text. If no entry matches, nothing is appended, which
     * shifts the positions that later field writes in updateData rely on.
     */
    private fun fillLogRecord(data: ByteArray, recordName: String) {
        // toUByte().toInt() maps the signed byte to 0..255, so a raw -1 is read as code 255.
        if (data[4].toUByte().toInt() == 0) {
            for (error in HomePageActivity.errorList) {
                // Code 0 uses the list's entry numbered 0. The record id is the entry name alone,
                // and the fixed text "No LogRecord" replaces the detail name.
                if (error.errorCodeNum == 0) {
                    logRecordList.add(
                        EventsModel(
                            "$recordName",
                            error.errorCode,
                            error.errorName,
                            error.errorContent,
                            "No LogRecord",
                            error.errorSolution,
                            "Error",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            ""
                        )
                    )
                    break
                }
            }
        } else {
            for (error in HomePageActivity.errorList) {
                if (error.errorCodeNum == data[4].toUByte().toInt()) {
                    // "%2X" pads to two upper-case hex digits with a leading space, and the
                    // replace turns that space into a zero. Code 10 gives "- A", then "-0A", so
                    // record "Event 1" gets id "Event 1-0A". Code 171 gives "-AB".
                    val hex = String.format("-%2X", data[4].toUByte().toInt())
                        .replace(" ", "0")
                            logRecordList.add(
                        EventsModel(
                            "$recordName$hex",
                            error.errorCode,
                            error.errorName,
                            error.errorContent,
                            error.errorDetailName,
                            error.errorSolution,
                            "Error",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            ""
                        )
                    )
                    break
                }
            }
        }
    }
}
