/*
 * Cuts a run of characters out of a string at a position set by how often 'I', 'a' and 'n' occur.
 */
package unnamed

class FilterData {


    fun filterData(protectedXMLContent: String): String {
        var occurrenceElement:Int = 0

        for (i in 0 until protectedXMLContent.length){
            if (protectedXMLContent[i] == 'I' || protectedXMLContent[i] == 'a' || protectedXMLContent[i] == 'n' ){
                occurrenceElement++
            }
        }

        // With N matches, the first N characters are kept and then as many characters as N has
        // digits are dropped, e.g. N=12 drops indices 12 and 13.
        var firstFilteredData = protectedXMLContent.substring(0,occurrenceElement)
        var lengthString = occurrenceElement.toString().length
        var secondFilteredData = protectedXMLContent.substring(occurrenceElement+lengthString,protectedXMLContent.length)

        return (firstFilteredData+secondFilteredData)
    }
}
