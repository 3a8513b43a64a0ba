/*
 * Holds a parsed tagname, an eventType number and its list of Attributes.
 */
package unnamed

class DDFParserModel {
    var tagname: String? = ""
    var eventType: Int? = 0
    var attributes: List<Attributes> = mutableListOf()
}
