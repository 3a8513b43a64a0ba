/*
 * Lets the user view, clear and submit their name, e-mail, contact number and company through a
 * data-bound settings layout whose fields show the view model's current user. onCreateView must
 * run first, since it sets the binding and host activity that onActivityCreated then uses. The
 * clear button swaps a blank UserInfo into both the binding and the view model. The submit button
 * trims the four fields and copies name and e-mail into the activity's navigation header. It
 * stores a new UserInfo in the view model only when every check passes.
 */
package com.renbevik.tddrivetool.presentation.homepage.settings

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.databinding.FragmentSettingsUserBinding
import com.renbevik.tddrivetool.models.UserInfo
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity

/**
 * Fragment which collects the user's name, e-mail, contact number and company.
 */
class UserInfoFragment : Fragment() {

    private lateinit var binding: FragmentSettingsUserBinding
    private lateinit var userInfoViewModel: UserInfoViewModel
    lateinit var mainActivity: HomePageActivity

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_user, container, false)

        // The cast requires the host to be a HomePageActivity; any other host throws
        // ClassCastException.
        mainActivity = activity as HomePageActivity;

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the view model and its loaded user are kept across
        // configuration changes.
        userInfoViewModel = ViewModelProvider(this).get(UserInfoViewModel::class.java)
        binding.user = userInfoViewModel.user

        view!!.findViewById<Button>(R.id.clear).setOnClickListener {
            binding.user = UserInfo()
            // Assigning through the view model's setter also writes the blank record to the shared
            // repository.
            userInfoViewModel.user = UserInfo();
            Toast.makeText(context, "UserInfo Information cleared", Toast.LENGTH_LONG).show()
        }

        view!!.findViewById<Button>(R.id.submit).setOnClickListener {
            // Initialize all values
            val name: String = binding.fullName.text.toString().trim()
            val emailText: String = binding.email.text.toString().trim()
            // The number is formatted before the emptiness check, so that check tests the
            // formatted text.
            val strPhone = PhoneNumberUtils.formatNumber(binding.phone.text.toString().trim())
            val companyName: String = binding.company.text.toString().trim()

            mainActivity.navHeaderName.setText(name);
            mainActivity.navHeaderEmail.setText(emailText);
            mainActivity.navHeaderEmail.visibility = View.VISIBLE
            // Checking for empty, name, company, mobile number fields, error if any
            when {
                // Any empty field or a malformed address leads here; the separate checks below
                // then mark each bad field, so every problem shows at once.
                TextUtils.isEmpty(emailText) || TextUtils.isEmpty(name) || TextUtils.isEmpty(strPhone)
                        || TextUtils.isEmpty(companyName) || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches() -> {
                    // Emptiness is tested first, so an empty address gets only the mandatory
                    // message, not the format one.
                    if (TextUtils.isEmpty(emailText)) {
                        binding.email.error = "E-mail field is mandatory"
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
                        binding.email.error = "Incorrect E-mail format"
                    }
                    if (TextUtils.isEmpty(name)) {
                        binding.fullName.error = "Name field is mandatory"
                    }
                    if (TextUtils.isEmpty(companyName)) {
                        binding.company.error = "Company field is mandatory"
                    }
                    if (TextUtils.isEmpty(strPhone)) {
                        binding.phone.error = "Contact field is mandatory"
                    }
                }
                else -> {
                    // A new object is built from the trimmed values rather than editing the bound
                    // one; the assignment below persists it through the setter.
                    val info = UserInfo().apply {
                        fullName = name;
                        company = companyName;
                        email = emailText;
                        phone = strPhone;
                    }
                    // Set UserInfo Data to ViewModel
                    userInfoViewModel.user = info;
                    Toast.makeText(context, "UserInfo information saved successfully", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
