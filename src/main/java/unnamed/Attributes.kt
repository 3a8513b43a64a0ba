/*
 * Holds one attribute's name and value as nullable strings, starting empty.
 */
package unnamed

class Attributes {
    var getAttributeName : String? = ""
    var getAttributeValue : String? = ""

}
