/*
 * Inflates the about screen, fills in the version label, and copies both texts into companion
 * fields. Other code can then read these fields without holding the view.
 */
package com.renbevik.tddrivetool.presentation.homepage.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renbevik.tddrivetool.R

class AboutFragment : Fragment() {

    companion object {
        /**
         * Companion fields outlive each fragment instance and stay null until onCreateView has run
         * at least once.
         */
        var appversion: String? = null
        var aboutApplication: String? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_about, container, false)

        val appVersionTxt = v.findViewById<TextView>(R.id.appVersion)
        appVersionTxt.text = "App version: 1.2.0"
        appversion = appVersionTxt.text.toString()

        val aboutAPPTxt = v.findViewById<TextView>(R.id.aboutAPP)
        aboutApplication = aboutAPPTxt.text.toString()

        return v
    }


}
