/*
 * Supplies the fragment manager with the listed homepage fragments by calling their no-argument
 * constructors directly. It matches on the fully qualified class name and builds a new instance on
 * every call. Any other name falls back to the default factory behaviour. The factory must be
 * installed on the FragmentManager before fragments are restored, so that restored fragments are
 * created through it as well.
 */
package com.renbevik.tddrivetool.factory

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.renbevik.tddrivetool.presentation.bluetooth.BluetoothFragment
import com.renbevik.tddrivetool.presentation.bluetooth.DeviceScanFragment
import com.renbevik.tddrivetool.presentation.homepage.about.AboutFragment
import com.renbevik.tddrivetool.presentation.homepage.autotuning.AutoTuningFragment
import com.renbevik.tddrivetool.presentation.homepage.deviceInfo.DeviceInfoFragment
import com.renbevik.tddrivetool.presentation.homepage.events.EventsFragment
import com.renbevik.tddrivetool.presentation.homepage.fileManager.FileListFragment
import com.renbevik.tddrivetool.presentation.homepage.monitor.MonitorFragment
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendFragment
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendLoadFragment
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendSettingsFragment

class HomepageFragmentFactory : FragmentFactory()
{

    // For Debugging purpose
    private val TAG =  "AppDebug"

    /**
     * The fragment manager calls this both when adding fragments and when recreating them after a
     * configuration change or process restart. className is the same string that Class.getName
     * returns, which is why the branches compare against it.
     */
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {

        return when(className){
            MonitorFragment::class.java.name -> {
                MonitorFragment()
            }

            AboutFragment::class.java.name -> {
                AboutFragment()
            }

            TrendFragment::class.java.name -> {
                TrendFragment()
            }

            TrendLoadFragment::class.java.name -> {
                TrendLoadFragment()
            }

            TrendSettingsFragment::class.java.name ->{
                TrendSettingsFragment()
            }

            EventsFragment::class.java.name -> {
                EventsFragment()
            }

            BluetoothFragment::class.java.name -> {
                BluetoothFragment()
            }

            DeviceScanFragment::class.java.name -> {
                DeviceScanFragment()
            }

            AutoTuningFragment::class.java.name -> {
                AutoTuningFragment()
            }

            DeviceInfoFragment::class.java.name -> {
                DeviceInfoFragment()
            }

            FileListFragment::class.java.name -> {
                FileListFragment()
            }

            else -> {
                // The default factory loads the class by reflection and needs a public no-argument
                // constructor.
                super.instantiate(classLoader, className)
            }
        }
    }
}
