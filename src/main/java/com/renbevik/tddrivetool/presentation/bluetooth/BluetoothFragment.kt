/*
 * Shows a two-entry menu for pairing a new dongle or viewing paired ones. A tap records the
 * entry's index in pos and then checks Bluetooth: a device without BLE gets only a toast, and a
 * disabled adapter triggers the system enable request. navigate runs once Bluetooth is usable,
 * either at once or after the request returns RESULT_OK. It reads pos to pick the destination, so
 * pos must be set before the check starts.
 */
package com.renbevik.tddrivetool.presentation.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication

class BluetoothFragment : Fragment() {
    /**
     * Stays -1 until an entry is tapped; navigate sends any value other than 0 to the
     * paired-device screen.
     */
    private var pos:Int=-1
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bluetooth, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The order matters: index 0 leads to the scan screen and index 1 to the paired list.
        val list = arrayListOf("Pair new dongle", "Paired dongles")

        val arrayAdapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, list)
        val listView = requireView().findViewById<ListView>(R.id.bluetooth_setting)
        listView.adapter = arrayAdapter
        listView.setOnItemClickListener { adapterView, view, i, l ->
            pos=i
            // pos is stored before this call because navigate may run later, from
            // onActivityResult.
            checkBluetoothConnection()
        }
    }

    private fun navigate() {
        val activity = (activity as HomePageActivity)
        activity.checkGPSState()
        if (pos == 0)
            findNavController().navigate(R.id.action_bluetoothFragment_to_deviceScanFragment)
        else findNavController().navigate(R.id.action_bluetoothFragment_to_pairedDeviceFragment)

    }

    private fun checkBluetoothConnection() {
        // No navigation happens on this branch; the user only sees the toast.
        if (!requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "BLE not supported", Toast.LENGTH_SHORT).show()
        }
        else if (!(requireActivity().applicationContext as MainApplication).mBluetoothAdapter.isEnabled) {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
        } else {
            navigate()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the user declines, nothing happens and a new tap is needed to retry.
        if (resultCode == Activity.RESULT_OK) {
            navigate()
        }
    }
}
