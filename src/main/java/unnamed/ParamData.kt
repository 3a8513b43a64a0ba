/*
 * Holds one parameter's limits, type, size, unit, attributes and current value as nullable
 * strings, plus two ParamItemData lists.
 */
package unnamed

class ParamData {

    var name:String? =""
    var id:String? =""
    var minVal:String? =""
    var maxVal:String? =""
    var defaulVal:String? =""
    var type:String? =""
    var size:String? =""
    var field:String? =""
    var unit:String? =""
    var paramAttr:String? =""
    var commandAttr:String? =""
    var fieldAttr:String? =""
    /**
     * paramItemList may be set to null, while paramBitParItemList cannot.
     */
    var paramItemList: MutableList<ParamItemData>? = mutableListOf()
    var paramBitParItemList: MutableList<ParamItemData> = mutableListOf()
    var currentVal:String? =""

}
