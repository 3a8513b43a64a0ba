/*
 * Turns a flat list of recorded parse events into typed records kept in module-level lists, and
 * converts address strings into request bytes. parsedData walks the events once. Section start
 * tags (NormalItems, Warning, Error, DashBoardItems, DeviceInfoItems, EventLogItems, and
 * attribute-less Param- tags) set boolean flags or a counter, and these decide which lists each
 * later Item- or Set- tag is added to. The result lists are shared global state that parsedData
 * appends to and never clears. The exceptions are the two param item lists, which are replaced at
 * each param block. filterData removes a count embedded in a string, and the two translators pass
 * address strings through AddressConverter.
 */
package unnamed

/**
 * These codes equal the event codes of Android's XmlPullParser, and every branch in parsedData
 * compares getEventType() against them.
 */
const val START_TAG = 2
const val END_TAG = 3
const val END_DOCUMENT = 1

/**
 * parsedData adds one entry per Group- start tag and nothing here empties the list, so a caller
 * that parses a second time must clear it first or get duplicates.
 */
var groupDataList = mutableListOf<GroupData>()
var paramDataList = mutableListOf<ParamData>()
/**
 * Holds the items of the param block currently open. parsedData replaces this list and the next
 * one with new empty lists at each attribute-less Param- start tag.
 */
var paramItemList = mutableListOf<ParamItemData>()
var paramBitParItemList = mutableListOf<ParamItemData>()
var warningDataList = mutableListOf<WarningData>()
var errorDataList = mutableListOf<ErrorData>()
var trendDataList = mutableListOf<TrendData>()
var dashboardParamDataList = mutableListOf<UserDefineData>()
var deviceInfoDataList = mutableListOf<UserDefineData>()
var eventLogDataList = mutableListOf<UserDefineData>()
var ddfData = mutableListOf<DDFParserModel>()

fun parsedData(parser: List<DDFParserModel>){
    // Element 0 is read before the try, so an empty list throws IndexOutOfBoundsException to the
    // caller instead of returning.
    var event_type = parser[0].getEventType()
    // Set to 1 inside a block opened by an attribute-less Param- start tag, otherwise 0. Group-,
    // NormalItems, Warning and Error start tags and any Param- end tag reset it.
    var param_begin_count = 0
    var paramDetailsList = ParamData()
    // Each flag stays set until something clears it. TREND is cleared only by Group-, Warning and
    // Error start tags. The branches are independent ifs, so an Item- tag is added to every list
    // whose flag or counter is set at that moment.
    var TREND = false
    var ERROR = false
    var WARNING = false
    var DASHBOARD = false
    var DEVICE_INFO = false
    var EVENT_LOG = false

    // An exception inside the loop ends the walk without being rethrown, and entries already added
    // stay in the lists. An example is the Param lookup below finding nothing.
    try {
        var j = 0
        // event_type always holds the event of element j. The next event is read only at the
        // bottom, so the END_DOCUMENT element itself is never processed.
        while (event_type != END_DOCUMENT) {
            // The last element is never processed on its own
            if (j >= parser.size - 1) {
                return
            }
            val tagName = parser[j].getTagname()
            if (event_type == START_TAG && "NormalItems".equals(
                    tagName,
                    true
                )
            ) {
                param_begin_count = 0
                TREND = true
                ERROR = false
                WARNING = false
            }
            // Trend items keep the whole tag, such as "Item-4", as their ID. Their attribute names
            // must match exactly, without the trim used for params.
            if (event_type == START_TAG && tagName != null && tagName.startsWith("Item-", true) && TREND) {
                val trendData = TrendData()
                trendData.setItemID(tagName)
                trendData.setName(parser[j].getAttributes().find { it.getGetAttributeName() == "Name" }?.getGetAttributeValue())
                trendData.setAddress(parser[j].getAttributes().find { it.getGetAttributeName() == "Address" }?.getGetAttributeValue())
                trendData.setScale(parser[j].getAttributes().find { it.getGetAttributeName() == "Scale" }?.getGetAttributeValue())
                trendData.setUnit(parser[j].getAttributes().find { it.getGetAttributeName() == "Unit" }?.getGetAttributeValue())
                trendDataList.add(trendData)
            }
            if (event_type == START_TAG && tagName != null && tagName.contains("Group-", true)) {
                val groupData = GroupData()
                groupData.setName(parser[j].getAttributes().find { it.getGetAttributeName() == "Name" }?.getGetAttributeValue())
                groupData.setParamNo(parser[j].getAttributes().find { it.getGetAttributeName() == "ParamNo" }?.getGetAttributeValue())
                // contains guarantees a dash, so the "-" fallback is never used. "Group-7" gives
                // ID "7", and so does a tag like "SubGroup-7", because contains matches anywhere.
                groupData.setGroupID(tagName.substringAfter('-', "-"))
                groupDataList.add(groupData)
                param_begin_count = 0
                TREND = false
            }
            // A Param- start tag with two or more attributes defines a parameter, and one with
            // none opens its item block below. A tag with exactly one attribute matches neither
            // branch.
            if (event_type == START_TAG && tagName != null && tagName.contains("Param-", true) && parser[j].getAttributes().size>1) {
                val paramData = ParamData()
                // "Param-12" gives ID "12". The block lookup below rebuilds "Param-" plus this ID
                // and compares it with the tag case-sensitively.
                paramData.setId(tagName.substringAfter('-', "-"))
                paramData.setName(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Name" }?.getGetAttributeValue())
                paramData.setMaxVal(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Max" }?.getGetAttributeValue())
                paramData.setMinVal(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Min" }?.getGetAttributeValue())
                paramData.setDefaulVal(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Default" }?.getGetAttributeValue())
                // The Address attribute is what is stored as the current value.
                paramData.setCurrentVal(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Address" }?.getGetAttributeValue())
                paramData.setType(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Type" }?.getGetAttributeValue())
                paramData.setSize(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Size" }?.getGetAttributeValue())
                paramData.setUnit(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "UnitName" }?.getGetAttributeValue())
                // ParamAttr is set only from the first attribute with that name, and only when its
                // value is non-null. Otherwise the field keeps whatever ParamData() gave it.
                for (i in parser[j].getAttributes()) {
                    if(i.getGetAttributeName()?.trim() == "ParamAttr")
                    {
                        if (i.getGetAttributeValue() !=null){
                            for (k in parser[j].getAttributes()) {
                                if(k.getGetAttributeName()?.trim() == "ParamAttr")
                                {
                                    paramData.setParamAttr(k.getGetAttributeValue())
                                    break
                                }
                            }
                        }
                        break
                    }
                }
                paramData.setCommandAttr(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "CmdAttr" }?.getGetAttributeValue())
                paramData.setField(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Field" }?.getGetAttributeValue())
                paramData.setFieldAttr(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "FieldAttr" }?.getGetAttributeValue())
                paramDataList.add(paramData)
            }
            if (event_type == START_TAG && tagName != null && tagName.contains("Param-", true) && parser[j].getAttributes().size==0) {
                // New lists for each block keep this block's items from being appended to the
                // lists already handed to the previous param.
                paramItemList = mutableListOf<ParamItemData>()
                paramBitParItemList = mutableListOf()
                // Takes the first earlier definition whose rebuilt tag equals this one and whose
                // size is not "0". If there is none, !! throws and the catch ends the whole walk.
                paramDetailsList = paramDataList.find { "Param-" + it.getId() == tagName && it.getSize() != "0" }!!
                param_begin_count = 1
            }
            if(event_type == END_TAG && tagName != null && tagName.contains("Param-", true))
            {
                param_begin_count = 0
            }
            // A missing Name becomes "" here, while Set- entries below keep a null name.
            if (event_type == START_TAG && tagName != null && tagName.startsWith("Item-",true) && param_begin_count == 1) {
                val paramItemData = ParamItemData()
                if (parser[j].getAttributes().find { it.getGetAttributeName() == "Name" }?.getGetAttributeValue() != null) {
                    paramItemData.setItemName(parser[j].getAttributes().find { it.getGetAttributeName() == "Name" }?.getGetAttributeValue())
                }
                else{
                    paramItemData.setItemName("")
                }
                paramItemData.setItemIndex(parser[j].getAttributes().find { it.getGetAttributeName() == "Index" }?.getGetAttributeValue())
                paramItemList.add(paramItemData)
                // The list is handed to the param after every add, so the param holds the block's
                // list even when the block has a single item.
                paramDetailsList.setParamItemList(paramItemList)
            }
            if (event_type == START_TAG && tagName != null && tagName.contains("Set-",true) && param_begin_count == 1) {
                val paramItemData = ParamItemData()
                paramItemData.setItemName(parser[j].getAttributes().find { it.getGetAttributeName() == "Name" }?.getGetAttributeValue())
                paramBitParItemList.add(paramItemData)
                // Set- entries go to a separate list that also replaces the param's item list. In
                // a block mixing Item- and Set- tags, the param keeps whichever list was set last.
                paramDetailsList.setParamItemList(paramBitParItemList)
            }

            // WARNING is cleared on its end tag, or by a NormalItems or Error start tag.
            if (event_type == START_TAG && "Warning".equals(tagName, true)) {
                TREND = false
                WARNING = true
                param_begin_count = 0
            }
            if (event_type == END_TAG && "Warning".equals(tagName, true)) {
                WARNING = false
            }
            if (event_type == START_TAG && tagName != null && tagName.startsWith("Item-",true) && WARNING) {
                val warningData = WarningData()
                warningData.setWarningID(tagName)
                warningData.setWarningCode(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Code" }?.getGetAttributeValue())
                warningData.setWarningDescr(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "DescrName" }?.getGetAttributeValue())
                warningData.setWarningDetail(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "DetailName" }?.getGetAttributeValue())
                warningData.setWarningSol(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "SolutionName" }?.getGetAttributeValue())
                warningDataList.add(warningData)
                TREND = false
            }
            // An Error start clears WARNING, but a Warning start does not clear ERROR. So after a
            // Warning start inside an open Error, an Item- tag is added to both lists.
            if (event_type == START_TAG && "Error".equals(tagName, true)) {
                TREND = false
                ERROR = true
                WARNING = false
                param_begin_count = 0
            }
            // ERROR is cleared on its end tag, as WARNING is, unlike TREND.
            if (event_type == END_TAG && "Error".equals(tagName, true)) {
                ERROR = false
            }
            if (event_type == START_TAG && tagName != null && tagName.startsWith("Item-",true) && ERROR) {
                val errorData = ErrorData()
                errorData.setErrorID(tagName)
                errorData.setErrorCode(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "Code" }?.getGetAttributeValue())
                errorData.setErrorDescr(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "DescrName" }?.getGetAttributeValue())
                errorData.setErrorDetail(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "DetailName" }?.getGetAttributeValue())
                errorData.setErrorSol(parser[j].getAttributes().find { it.getGetAttributeName()?.trim() == "SolutionName" }?.getGetAttributeValue())
                errorDataList.add(errorData)
            }
            // Dashboard, device info and event log items read the same attributes with exact name
            // matching, and differ only in the list they go to.
            if (event_type == START_TAG && "DashBoardItems".equals(tagName, true)) {
                DASHBOARD = true
            }
            if (event_type == START_TAG && tagName != null && tagName.startsWith("Item-",true) && DASHBOARD) {
                val userDefineData = UserDefineData()
                userDefineData.setItemID(tagName)
                userDefineData.setName(parser[j].getAttributes().find { it.getGetAttributeName() == "Name" }?.getGetAttributeValue())
                userDefineData.setRange(parser[j].getAttributes().find { it.getGetAttributeName() == "Range" }?.getGetAttributeValue())
                userDefineData.setAddress(parser[j].getAttributes().find { it.getGetAttributeName() == "Address" }?.getGetAttributeValue())
                userDefineData.setAssoParam(parser[j].getAttributes().find { it.getGetAttributeName() == "AssoParam" }?.getGetAttributeValue())
                userDefineData.setScale(parser[j].getAttributes().find { it.getGetAttributeName() == "Scale" }?.getGetAttributeValue())
                userDefineData.setUnit(parser[j].getAttributes().find { it.getGetAttributeName() == "Unit" }?.getGetAttributeValue())
                dashboardParamDataList.add(userDefineData)
            }
            if (event_type == END_TAG && "DashBoardItems".equals(tagName, true)) {
                DASHBOARD = false
            }
            if (event_type == START_TAG &&"DeviceInfoItems".equals(tagName,true)) {
                DEVICE_INFO = true
            }
            if (event_type == START_TAG && tagName != null && tagName.startsWith("Item-",true)
                && DEVICE_INFO) {
                val userDefineData = UserDefineData()
                userDefineData.setItemID(tagName)
                userDefineData.setName(parser[j].getAttributes().find { it.getGetAttributeName() == "Name" }?.getGetAttributeValue())
                userDefineData.setRange(parser[j].getAttributes().find { it.getGetAttributeName() == "Range" }?.getGetAttributeValue())
                userDefineData.setAddress(parser[j].getAttributes().find { it.getGetAttributeName() == "Address" }?.getGetAttributeValue())
                userDefineData.setAssoParam(parser[j].getAttributes().find { it.getGetAttributeName() == "AssoParam" }?.getGetAttributeValue())
                userDefineData.setScale(parser[j].getAttributes().find { it.getGetAttributeName() == "Scale" }?.getGetAttributeValue())
                userDefineData.setUnit(parser[j].getAttributes().find { it.getGetAttributeName() == "Unit" }?.getGetAttributeValue())
                deviceInfoDataList.add(userDefineData)
            }
            if(event_type == END_TAG && "DeviceInfoItems".equals(tagName,true))
            {
                DEVICE_INFO = false
            }

            if (event_type == START_TAG &&
                "EventLogItems".equals(tagName,true)) {
                EVENT_LOG = true
            }

            if (event_type == START_TAG &&
                tagName != null && tagName.startsWith("Item-",true) &&
                EVENT_LOG) {
                val userDefineData = UserDefineData()
                userDefineData.setItemID(tagName)
                userDefineData.setName(parser[j].getAttributes().find { it.getGetAttributeName() == "Name" }?.getGetAttributeValue())
                userDefineData.setRange(parser[j].getAttributes().find { it.getGetAttributeName() == "Range" }?.getGetAttributeValue())
                userDefineData.setAddress(parser[j].getAttributes().find { it.getGetAttributeName() == "Address" }?.getGetAttributeValue())
                userDefineData.setAssoParam(parser[j].getAttributes().find { it.getGetAttributeName() == "AssoParam" }?.getGetAttributeValue())
                userDefineData.setScale(parser[j].getAttributes().find { it.getGetAttributeName() == "Scale" }?.getGetAttributeValue())
                userDefineData.setUnit(parser[j].getAttributes().find { it.getGetAttributeName() == "Unit" }?.getGetAttributeValue())
                eventLogDataList.add(userDefineData)
            }
            if(event_type == END_TAG && "EventLogItems".equals(tagName,true))
            {
                EVENT_LOG = false
            }
            // j advances only here, after every branch has seen element j. An element that matches
            // several branches is handled by each of them in source order.
            event_type = parser[j+1].getEventType()
            j++
        }
    }
    catch (e:Exception){

    }
}

// Drops the decimal digits of the count of 'I', 'a' and 'n' characters,
// which are embedded right after the first `count` characters.
fun filterData(protectedXMLContent: String): String{
    // The count is case-sensitive: 'A', 'N' and 'i' are not counted. The embedded digits are never
    // counted letters, so the count equals that of the text without them. Example: "Ian3dx" counts
    // 3, keeps "Ian", skips one digit and keeps "dx", giving "Iandx".
    var counter = 0
    for (i in protectedXMLContent)
    {
        if(i == 'I' || i == 'a' || i == 'n')
        {
            counter++
        }
    }
    var part1 = protectedXMLContent.substring(0,counter)
    // The input must have at least counter plus digit-count characters, or substring throws
    // StringIndexOutOfBoundsException.
    var part2 = protectedXMLContent.substring(counter.toString().length+counter)
    return part1+part2
}

 fun addressTranslator(address: String, functionType: Byte, dataSizeIn: Byte): ByteArray {
        // Only the first two converted bytes are used, so the converter must return at least two
        // bytes for this address.
        val addressInfo = AddressConverter.stringToByteArray(address)
        // The size is sent as two bytes with a zero first byte, so dataSizeIn 8 gives [0, 8]. Only
        // sizes that fit in one Byte can be expressed.
        val dataSize = byteArrayOf(0,dataSizeIn)
        return DataRequestBuilder.Builder()
            .address(byteArrayOf(addressInfo[0],addressInfo[1]))
            .functionType(functionType)
            .dataSize(byteArrayOf(dataSize[0],dataSize[1]))
            .build()
    }

/**
 * Returns the converter's bytes unchanged, unlike addressTranslator, which keeps only the first
 * two bytes and wraps them in a request.
 */
fun stringtoByteTranslator(address: String): ByteArray {
    return AddressConverter.stringToByteArray(address)
}
