/*
 * Shows a data logger's parameters, read from a file whose path comes from the fragment arguments
 * or, after recreation, from the saved state. onCreateView inflates the data-bound layout, settles
 * the path, parses the file with ParamFileParser and binds the result. It then colours two
 * judgement indicators from the first two satisfied flags. onSaveInstanceState writes the path
 * back under the same key, so the next onCreateView can recover it.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.databinding.FragmentDataloggerInfoBinding
import com.renbevik.viewfileparser.ParamFileParser
import model.DataLogger

class DataLoggerInfoFragment : Fragment() {

    /**
     * Path of the parameter file; null when neither the arguments nor the saved state gave one, or
     * when the value was the "not_exist" marker.
     */
    private var file: String? = null
    private lateinit var dataLoggerInfo: DataLogger
    private lateinit var binding: FragmentDataloggerInfoBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_datalogger_info, container, false
        )
        val extras = requireArguments()
        if (!extras.isEmpty) {
            file = requireArguments().getSerializable("filePath") as String?
        }
        // Saved state is read after the arguments, so on recreation it overrides them, even with
        // null when the key is missing.
        if (savedInstanceState != null) {
            file = savedInstanceState.getString("filePath")
        }
        // The path is removed once read; a fragment made again takes it from its saved state.
        requireArguments().remove("filePath")
        // The "not_exist" marker becomes a null path before parsing and is reported with a short
        // toast.
        if (file == "not_exist") {
            file = null
            Toast.makeText(context, "File does not exist", Toast.LENGTH_SHORT).show()
        }

        dataLoggerInfo = ParamFileParser.readDataLoggerInfo(file)
        binding.dataLogger = dataLoggerInfo
        // With no satisfied flags, both indicators are hidden. Otherwise each flag equal to "1"
        // gets red_round and any other value gets green_round, so ["1","0"] gives red, then green.
        if (dataLoggerInfo.satisfied.isEmpty()) {
            binding.judgiment1Pgr.visibility = View.GONE
            binding.judgiment2Pgr.visibility = View.GONE
        } else {
            if (dataLoggerInfo.satisfied[0] == "1") {
                binding.judgiment1Pgr.setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.red_round
                    )
                )
            } else {
                binding.judgiment1Pgr.setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.green_round
                    )
                )
            }
            if (dataLoggerInfo.satisfied[1] == "1") {
                binding.judgiment2Pgr.setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.red_round
                    )
                )
            } else {
                binding.judgiment2Pgr.setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.green_round
                    )
                )
            }
        }
        return binding.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("filePath", file)
    }

}
