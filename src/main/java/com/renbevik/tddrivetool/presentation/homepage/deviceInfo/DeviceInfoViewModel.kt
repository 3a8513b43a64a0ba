/*
 * Supplies the device-information screen with its list of Parameter rows, filled once when the
 * view model is created. If HomePageActivity already holds a device info list, that same list
 * object becomes paramList, so changes made through either name show up in both; otherwise twelve
 * fixed entries are built here.
 */
package com.renbevik.tddrivetool.presentation.homepage.deviceInfo

import androidx.lifecycle.ViewModel
import com.renbevik.tddrivetool.models.Parameter
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity

class DeviceInfoViewModel : ViewModel() {

  var paramList: ArrayList<Parameter> = arrayListOf()

  init {
    getDeviceInfoParam()
  }

  private fun getDeviceInfoParam() {
    // The fixed entries use ids 0 to 11 in the order they are added, so each row's id matches its
    // index in paramList.
    if (HomePageActivity.deviceInfoList.isEmpty()) {
      paramList.add(Parameter(0, "Model", "0x907C", 0, "", "...", false))
      paramList.add(Parameter(1, "Serial number", "0x907B", 0, "", "...", false))
      paramList.add(Parameter(2, "Firmware version", "0x901D", 2, "", "...", false))
      paramList.add(Parameter(3, "Supply voltage", "0x907A", 0, "V AC", "...", false))
      paramList.add(Parameter(4, "Rated current", "0x9024", 2, "A", "...", false))
      paramList.add(Parameter(5, "Drive label", "0x901E", 0, "", "...", false))
      paramList.add(Parameter(6, "Power-on time", "0x9073", 0, "hours", "...", false))
      paramList.add(Parameter(7, "Running time", "0x9025", 0, "hours", "...", false))
      paramList.add(Parameter(8, "Starts", "0x9067", 0, "", "...", false))
      paramList.add(Parameter(9, "Brake stops", "0x9069", 0, "", "...", false))
      paramList.add(Parameter(10, "Mean current", "0x906A", 2, "A", "...", false))
      paramList.add(Parameter(11, "Mean temperature", "0x906C", 1, "ºC", "...", false))
    } else {
      paramList = HomePageActivity.deviceInfoList
    }
  }

}
