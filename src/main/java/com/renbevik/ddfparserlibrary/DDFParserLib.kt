/*
 * Reads an XML device description from a stream in one forward pass with an XmlPullParser and
 * sorts its elements into public lists on a DDFParserLib instance. readAllValues walks the parser
 * events and keeps boolean section flags, so each "Item-" start tag lands in the list of every
 * section whose flag is set at that moment. Parameters arrive in two passes: "Param-" tags with
 * attributes become ParamData entries, and later attribute-less "Param-" tags attach their "Item-"
 * or "Set-" children to the matching entry read earlier. Results and the firmware flag live in
 * fields, so repeated calls on one instance append to the same lists.
 */
package com.renbevik.ddfparserlibrary

import android.util.Log

import com.renbevik.ddfparserlibrary.dataModel.ErrorData
import com.renbevik.ddfparserlibrary.dataModel.GroupData
import com.renbevik.ddfparserlibrary.dataModel.ParamData
import com.renbevik.ddfparserlibrary.dataModel.ParamItemData
import com.renbevik.ddfparserlibrary.dataModel.TrendData
import com.renbevik.ddfparserlibrary.dataModel.UserDefineData
import com.renbevik.ddfparserlibrary.dataModel.WarningData

import java.io.IOException
import java.io.InputStream

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Callers read results from the public lists after readAllValues returns; nothing here clears them
 * between calls.
 */
class DDFParserLib {
    private val TAG: String = DDFParserLib::class.java.simpleName
    /**
     * Instance field, so only the first OrigVersion tag seen across all calls on this instance
     * sets firmwareVersion.
     */
    private var isFWVersionRead: Boolean = false
    var groupDataList: MutableList<GroupData> = ArrayList()
    var paramDataList: MutableList<ParamData> = ArrayList()
    var paramItemList: MutableList<ParamItemData> = ArrayList()
    /**
     * Holds the "Set-" children of the current attribute-less "Param-" tag; it is replaced by a
     * new list for each such tag.
     */
    var paramBitParItemList: MutableList<ParamItemData> = ArrayList()
    var warningDataList: MutableList<WarningData> = ArrayList()
    var errorDataList: MutableList<ErrorData> = ArrayList()
    var trendDataList: MutableList<TrendData> = ArrayList()
    var dashboardParamDataList: MutableList<UserDefineData> = ArrayList()
    var deviceInfoDataList: MutableList<UserDefineData> = ArrayList()
    var eventLogDataList: MutableList<UserDefineData> = ArrayList()
    /**
     * Stays "" when no OrigVersion tag is met, and becomes "NA" when the tag lacks an FWVer
     * attribute.
     */
    var firmwareVersion = ""

    /**
     * On IOException or XmlPullParserException the lists keep whatever was appended before the
     * failure; the stream is not closed here.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun readAllValues(inputStream: InputStream) {
        //init pullparser
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        var parser = factory.newPullParser()
        // A null encoding lets the parser work out the encoding from the stream itself.
        parser.setInput(inputStream, null)
        var eventType = parser.eventType
        // Starts as a detached ParamData held by no list, so parameter items met before any
        // successful lookup are attached to this object only.
        var paramData = ParamData()


        //declaring flags
        var isInNormalItems = false
        var isInParam = false
        var isInWarnItems = false
        var isInErrorItems = false
        var isInDashBoardItems = false
        var isInDeviceInfoItems = false
        var isInEventLogItems = false

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // name is null for text and document events, which is why every test below checks
            // xmlTagName for null.
            val xmlTagName = parser.name

            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.equals(
                    "OrigVersion", ignoreCase = true) && !isFWVersionRead
            ) {
                firmwareVersion = parser.getAttributeValue(null, "FWVer") ?: "NA"
                isFWVersionRead = true
            }
            // Opening NormalItems clears the parameter, warning and error flags but leaves the
            // dashboard, device-info and event-log flags untouched.
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.equals("NormalItems", ignoreCase = true)) {
                isInNormalItems = true
                isInParam = false
                isInWarnItems = false
                isInErrorItems = false
            }
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.startsWith("Item-", ignoreCase = true) && isInNormalItems) {
                val trendData = TrendData()
                // itemID keeps the whole tag name, e.g. "Item-3", not just the number.
                trendData.itemID = xmlTagName
                trendData.name = parser.getAttributeValue(null, "Name") ?: "NA"
                trendData.address = parser.getAttributeValue(null, "Address") ?: "NA"
                trendData.scale = parser.getAttributeValue(null, "Scale") ?: "NA"
                trendData.unit = parser.getAttributeValue(null, "Unit") ?: "NA"
                trendDataList.add(trendData)
            }

            // Uses contains rather than startsWith, and needs no section flag, so any start tag
            // with "Group-" anywhere in its name creates a group.
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.contains(
                    "Group-",
                    ignoreCase = true
                )
            ) {
                val groupData = GroupData()
                groupData.Name = parser.getAttributeValue(null, "Name") ?: "NA"
                groupData.ParamNo = parser.getAttributeValue(null, "ParamNo") ?: "NA"

                // "Group-12" gives "12"; the text after the first dash is kept, so "Group-1-2"
                // gives "1-2". The condition above guarantees a dash, so the default is not
                // reached.
                val groupID = xmlTagName.substringAfter('-', "-")
                groupData.groupID = groupID

                groupDataList.add(groupData)
            }

            // The end of any group tag also ends the normal-items and parameter sections.
            if (eventType == XmlPullParser.END_TAG && xmlTagName != null && xmlTagName.contains(
                    "Group-",
                    ignoreCase = true
                )
            ) {
                isInNormalItems = false
                isInParam = false
            }

            // Only tags with two or more attributes define a parameter; a "Param-" tag with
            // exactly one attribute matches neither this branch nor the attribute-less one below.
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.contains(
                    "Param-",
                    ignoreCase = true
                ) && parser.attributeCount > 1
            ) {
                val pData = ParamData()

                // "Param-7" gives "7"; the lookup below rebuilds "Param-" plus this id to find the
                // entry again.
                val paramId = xmlTagName.substringAfter('-', "-")
                pData.id = paramId

                pData.name = parser.getAttributeValue(null, "Name") ?: "NA"
                pData.maxVal = parser.getAttributeValue(null, "Max") ?: "NA"
                pData.minVal = parser.getAttributeValue(null, "Min") ?: "NA"
                pData.defaulVal = parser.getAttributeValue(null, "Default") ?: "NA"
                // currentVal receives the Address attribute, not a value.
                pData.currentVal = parser.getAttributeValue(null, "Address") ?: "NA"
                pData.type = parser.getAttributeValue(null, "Type") ?: "NA"
                pData.size = parser.getAttributeValue(null, "Size") ?: "NA"
                pData.unit = parser.getAttributeValue(null, "UnitName") ?: "NA"

                // When ParamAttr is absent, paramAttr keeps whatever ParamData starts with rather
                // than "NA".
                if (parser.getAttributeValue(null, "ParamAttr") != null) {
                    pData.paramAttr = parser.getAttributeValue(null, "ParamAttr") ?: "NA"
                }
                pData.commandAttr = parser.getAttributeValue(null, "CmdAttr") ?: "NA"
                pData.field = parser.getAttributeValue(null, "Field") ?: "NA"
                pData.fieldAttr = parser.getAttributeValue(null, "FieldAttr") ?: "NA"

                paramDataList.add(pData)
            }

            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.contains(
                    "Param-",
                    ignoreCase = true
                ) && parser.attributeCount == 0
            ) {
                // A Param tag without attributes holds the items of an already read parameter
                paramItemList = ArrayList()
                // New list objects are created per attribute-less "Param-" tag, so an earlier
                // ParamData keeps its own list and is not changed by later items.
                paramBitParItemList = ArrayList()
                try {
                    if (paramDataList.size > 0) {
                        // The match is case-sensitive on "Param-" plus id and skips entries whose
                        // size is "0". On no match the exception is caught and only logged, so
                        // paramData keeps its previous value, and the items that follow attach to
                        // the previously matched parameter or the detached initial object.
                        paramData = paramDataList.find { p -> "Param-" + p.id == xmlTagName && "0" != p.size } ?: throw NullPointerException()
                    }
                } catch (ex: Exception) {
                    Log.d(TAG, "Parameter Id incorrect")
                }
                // Set even when the lookup failed, so the child tags are still collected.
                isInParam = true
            }

            // The end tag of any "Param-" element, with or without attributes, closes the
            // parameter section.
            if (eventType == XmlPullParser.END_TAG && xmlTagName != null && xmlTagName.contains(
                    "Param-",
                    ignoreCase = true
                )
            ) {
                isInParam = false
            }

            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.startsWith(
                    "Item-", ignoreCase = true
                ) && isInParam
            ) {
                val paramItemData = ParamItemData()

                // A missing Name gives an empty string here, unlike the "NA" used for other
                // records.
                if (parser.getAttributeValue(null, "Name") == null) {
                    paramItemData.itemName = ""
                } else {
                    paramItemData.itemName = parser.getAttributeValue(null, "Name")
                }
                // No fallback, so itemIndex is null when the Index attribute is absent.
                paramItemData.itemIndex = parser.getAttributeValue(null, "Index")
                paramItemList.add(paramItemData)

                // Reassigns the same list reference on every item; when a parameter has both
                // "Item-" and "Set-" children, its paramItemList ends up as the list of whichever
                // kind came last.
                paramData.paramItemList = paramItemList
            }

            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.contains(
                    "Set-",
                    ignoreCase = true
                ) && isInParam
            ) {
                val paramItemData = ParamItemData()
                // No fallback, so itemName is null when the Set tag has no Name attribute.
                paramItemData.itemName = parser.getAttributeValue(null, "Name")

                paramBitParItemList.add(paramItemData)
                paramData.paramItemList = paramBitParItemList
            }

            // isInWarnItems is cleared on the Warning end tag, or by a later NormalItems or Error
            // start tag, and this does not clear isInErrorItems.
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.equals("Warning", ignoreCase = true)) {
                isInWarnItems = true
                isInNormalItems = false
                isInParam = false
            }
            if (eventType == XmlPullParser.END_TAG && xmlTagName != null && xmlTagName.equals("Warning", ignoreCase = true)) {
                isInWarnItems = false
            }

            // A warning item also clears isInNormalItems, so a later "Item-" tag cannot land in
            // both the warning and trend lists.
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.startsWith("Item-", ignoreCase = true) && isInWarnItems) {
                val warningData = WarningData()
                warningData.warningID = xmlTagName
                warningData.warningCode = parser.getAttributeValue(null, "Code") ?: "NA"
                warningData.warningDescr = parser.getAttributeValue(null, "DescrName") ?: "NA"
                warningData.warningDetail = parser.getAttributeValue(null, "DetailName") ?: "NA"
                warningData.warningSol = parser.getAttributeValue(null, "SolutionName") ?: "NA"
                warningDataList.add(warningData)
                isInNormalItems = false
            }


            // Opening an Error section clears the normal-items, parameter and warning flags, so
            // error items go only to errorDataList unless a user-defined section flag is also set.
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.equals("Error", ignoreCase = true)) {
                isInErrorItems = true
                isInNormalItems = false
                isInParam = false
                isInWarnItems = false
            }
            if (eventType == XmlPullParser.END_TAG && xmlTagName != null && xmlTagName.equals("Error", ignoreCase = true)) {
                isInErrorItems = false
            }
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.startsWith("Item-", ignoreCase = true) && isInErrorItems) {
                val errorData = ErrorData()
                errorData.errorID = xmlTagName
                errorData.errorCode = parser.getAttributeValue(null, "Code") ?: "NA"
                errorData.errorDescr = parser.getAttributeValue(null, "DescrName") ?: "NA"
                errorData.errorContent = parser.getAttributeValue(null, "AlarmContentName") ?: "NA"
                // errorDetail takes the AlarmReasonName attribute, while errorContent takes
                // AlarmContentName.
                errorData.errorDetail = parser.getAttributeValue(null, "AlarmReasonName") ?: "NA"
                errorData.errorSol = parser.getAttributeValue(null, "SolutionName") ?: "NA"
                errorDataList.add(errorData)
            }

            // This flag is set and cleared only by DashBoardItems tags; no other section tag
            // resets it.
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.equals("DashBoardItems", ignoreCase = true)) isInDashBoardItems = true
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.startsWith(
                    "Item-", ignoreCase = true
                ) && isInDashBoardItems
            ) {
                val userDefineData = UserDefineData()
                userDefineData.itemID = xmlTagName
                userDefineData.name = parser.getAttributeValue(null, "Name") ?: "NA"
                userDefineData.range = parser.getAttributeValue(null, "Range") ?: "NA"
                userDefineData.address = parser.getAttributeValue(null, "Address") ?: "NA"
                userDefineData.assoParam = parser.getAttributeValue(null, "AssoParam") ?: "NA"
                userDefineData.scale = parser.getAttributeValue(null, "Scale") ?: "NA"
                userDefineData.unit = parser.getAttributeValue(null, "Unit") ?: "NA"
                dashboardParamDataList.add(userDefineData)
            }
            if (eventType == XmlPullParser.END_TAG && xmlTagName != null && xmlTagName.equals("DashBoardItems", ignoreCase = true))
                isInDashBoardItems = false

            // Like the dashboard flag, this one changes only on DeviceInfoItems tags.
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.equals("DeviceInfoItems", ignoreCase = true)) isInDeviceInfoItems =
                true
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.startsWith(
                    "Item-", ignoreCase = true
                ) && isInDeviceInfoItems
            ) {
                // Builds the same fields as a dashboard item, with "NA" for each missing
                // attribute.
                val userDefineData = UserDefineData()
                userDefineData.itemID = xmlTagName
                userDefineData.name = parser.getAttributeValue(null, "Name") ?: "NA"
                userDefineData.range = parser.getAttributeValue(null, "Range") ?: "NA"
                userDefineData.address = parser.getAttributeValue(null, "Address") ?: "NA"
                userDefineData.assoParam = parser.getAttributeValue(null, "AssoParam") ?: "NA"
                userDefineData.scale = parser.getAttributeValue(null, "Scale") ?: "NA"
                userDefineData.unit = parser.getAttributeValue(null, "Unit") ?: "NA"
                deviceInfoDataList.add(userDefineData)
            }
            if (eventType == XmlPullParser.END_TAG && xmlTagName != null && xmlTagName.equals(
                    "DeviceInfoItems", ignoreCase = true
                )
            ) isInDeviceInfoItems = false

            // Changes only on EventLogItems tags.
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.equals("EventLogItems", ignoreCase = true)) isInEventLogItems =
                true
            if (eventType == XmlPullParser.START_TAG && xmlTagName != null && xmlTagName.startsWith(
                    "Item-", ignoreCase = true
                ) && isInEventLogItems
            ) {
                // Builds the same fields as a dashboard item, with "NA" for each missing
                // attribute.
                val userDefineData = UserDefineData()
                userDefineData.itemID = xmlTagName
                userDefineData.name = parser.getAttributeValue(null, "Name") ?: "NA"
                userDefineData.range = parser.getAttributeValue(null, "Range") ?: "NA"
                userDefineData.address = parser.getAttributeValue(null, "Address") ?: "NA"
                userDefineData.assoParam = parser.getAttributeValue(null, "AssoParam") ?: "NA"
                userDefineData.scale = parser.getAttributeValue(null, "Scale") ?: "NA"
                userDefineData.unit = parser.getAttributeValue(null, "Unit") ?: "NA"
                eventLogDataList.add(userDefineData)
            }
            if (eventType == XmlPullParser.END_TAG && xmlTagName != null && xmlTagName.equals(
                    "EventLogItems", ignoreCase = true
                )
            ) isInEventLogItems = false

            // Advances to the next event; the loop ends when the parser reports END_DOCUMENT.
            eventType = parser.next()
        }

    }

}
