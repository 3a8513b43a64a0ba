/*
 * Spinner adapter that shows each color name as a text label next to an image tinted with the app
 * color resource of the same name. The closed spinner and its drop-down rows are both built by
 * getCustomView. That method inflates the layout given at construction and gets the tint from
 * colorCode.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.renbevik.tddrivetool.R

class TrendColorSpinnerAdapter(
    context: Context,
    textViewResourceId: Int,
    var colorCodeList: Array<String>,
) :
    ArrayAdapter<String>(context, textViewResourceId, colorCodeList) {

    var resource: Int
    var layout: LayoutInflater

    init {

        resource = textViewResourceId
        layout = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup): View {

        // A new row is inflated on every call with no parent, and convertView is never reused, so
        // the layout must contain spinnerHeader and spinnerImg.
        val view: View = layout.inflate(resource, null)

        val headerText: TextView = view.findViewById(R.id.spinnerHeader)
        headerText.text = colorCodeList[position]

        val colorImg: ImageView = view.findViewById(R.id.spinnerImg)
        colorImg.setColorFilter(colorCode(colorCodeList[position]))

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    // Resolves a color resource by its name in R.color; 0 if no such name exists
    private fun colorCode(colorValue: String): Int {
        var color1 = 0
        val aClass: Class<*> = Class.forName("com.renbevik.tddrivetool.R\$color")
        val declaredFields = aClass.declaredFields
        // Every declared color field is resolved through getColor, not only the match, and a
        // matching name replaces the default 0. A name with no matching field leaves the image
        // filter at color 0.
        for (field in declaredFields) {
            val name = field.name
            val colorId = field.getInt(null)
            @ColorInt val color = ContextCompat.getColor(context, colorId)
            if (name.contentEquals(colorValue)) color1 = color
        }
        return color1
    }
}
