/*
 * Converts a ParamItemData list to JSON text with Gson and back.
 */
package com.renbevik.tddrivetool.utils.converters

import android.util.Log
import com.renbevik.ddfparserlibrary.dataModel.ParamItemData
import com.google.gson.Gson

class ParamItemTypeConverter {

    private val TAG = ParamItemTypeConverter::class.java.simpleName

    fun listToJson(value: List<ParamItemData>?): String {
        var returnedString = "N/A"
        try{
            // A serialisation failure leaves "N/A", and a null list becomes Gson's "null".
            returnedString = Gson().toJson(value)
        } catch (e: Exception) {
            Log.d(TAG, "listToJson: ${e.message}")
        }
        return  returnedString
    }

    fun jsonToList(value: String): List<ParamItemData> {
        // Parsing as an array keeps the element type without a type token.
        return Gson().fromJson(value, Array<ParamItemData>::class.java).toList()
    }
}
