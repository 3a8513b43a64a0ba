/*
 * Shows a dialog that cannot be cancelled, where a 16-character licence key is typed into four
 * letter-and-digit fields, then checks it and reports back to the owning LicenceActivity. On OK
 * the four parts are joined and AES-GCM-encrypted, using the key itself as both key and IV. The
 * result is Base64-encoded and compared with a string resource. A match starts an NTP time fetch
 * on a background thread, which stores its time in the shared actualDate and sets the observable
 * isCheckedDate flag. The observer then compares that time with expiryDate, and either dismisses
 * the dialog and calls onSetLicense or shows the expiry message. Each check that gets past the
 * empty and online tests also enables AlarmReceiver and schedules a repeating wake-up alarm.
 */
package com.renbevik.tddrivetool.presentation.homepage.licence

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.utils.AlarmReceiver

import java.net.InetAddress
import java.util.Calendar
import java.util.Date

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.apache.commons.net.ntp.NTPUDPClient

class LicenceKey: DialogFragment() {
    /**
     * Set only by newInstance; every callback goes through ?. so nothing is called on an instance
     * built any other way.
     */
    private var activity: LicenceActivity? = null
    private lateinit var licenceKey1EditText: EditText
    private lateinit var licenceKey2EditText: EditText
    private lateinit var licenceKey3EditText: EditText
    private lateinit var licenceKey4EditText: EditText
    private lateinit var licenceErrorText: TextView
    private lateinit var licenceRemainingText: TextView
    private lateinit var rootView: View

    /**
     * The positive button gets a null listener here and its real one in onDialogShow, because a
     * builder listener would dismiss the dialog after every click, even when the check fails.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = initViews()
        val adBuilder = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
                .setView(rootView)
                .setTitle(R.string.passwordTitle)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(resources.getString(R.string.exit), null)

        val ad = adBuilder.create()
        // Together with setCancelable(false), neither an outside touch nor Back closes the dialog,
        // so the user can only leave through OK or Exit.
        ad.setCanceledOnTouchOutside(false)
        ad.setCancelable(false)
        ad.setOnShowListener {onDialogShow(ad)}
        return ad
    }

    private fun initViews(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.activity_licence, null, false)
        licenceKey1EditText = view.findViewById(R.id.licence1Input)
        licenceKey2EditText = view.findViewById(R.id.licence2Input)
        licenceKey3EditText = view.findViewById(R.id.licence3Input)
        licenceKey4EditText = view.findViewById(R.id.licence4Input)
        licenceErrorText = view.findViewById(R.id.errorText)
        licenceRemainingText = view.findViewById(R.id.remainingText)
        // Matches the empty state, since no watcher has fired yet.
        licenceRemainingText.text = "Remaining: 16/16"
        val filter: InputFilter = object : InputFilter {
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): String? {
                // Any disallowed character rejects the whole insertion: pasting "AB-1" returns ""
                // and inserts none of the four characters, while returning null keeps the input
                // unchanged.
                for (i in start until end) {
                    if (!Character.isLetterOrDigit(source!![i])) {
                        return ""
                    }
                }
                return null
            }
        }
        // Appending keeps whatever filters the layout already set on each field instead of
        // replacing them.
        run {
            licenceKey1EditText.setFilters(licenceKey1EditText.getFilters().plus(filter))
            licenceKey2EditText.setFilters(licenceKey2EditText.getFilters().plus(filter))
            licenceKey3EditText.setFilters(licenceKey3EditText.getFilters().plus(filter))
            licenceKey4EditText.setFilters(licenceKey4EditText.getFilters().plus(filter))
        }
        editTextFormatter()
        return view

    }

    /**
     * getButton returns the buttons only once the dialog is shown, so the listeners are attached
     * from the show listener.
     */
    private fun onDialogShow(dialog: AlertDialog) {
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        positiveButton.setOnClickListener {
            onDoneClicked(dialog)
        }

        negativeButton.setOnClickListener { onExit() }
    }

    private fun onDoneClicked(dialog: AlertDialog) {
        isAValidName(licenceErrorText, licenceKey1EditText, licenceKey2EditText,
            licenceKey3EditText,licenceKey4EditText, dialog)
    }

    /**
     * Disables OK, then checks for empty input, then for connectivity, then the key. A matching
     * key waits for the asynchronous time check, which alone dismisses the dialog. Every branch
     * that ends here re-enables OK, and the observer does so once the time arrives.
     */
    private fun isAValidName(errorText: TextView, licenceText1: EditText, licenceText2: EditText, licenceText3: EditText, licenceText4: EditText, dialog: AlertDialog): Boolean {
        var isValid = false
        val licencekeyEntered = resources.getString(R.string.licence_key)

        // Disable the 'OK' button until validation has finished so the user can not proceed meanwhile.
        val b = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        b.isEnabled = false

        // Only all four fields empty counts as empty; a partly filled key passes on to the online
        // check and then fails the comparison.
        if (licenceText1.text.isNullOrEmpty() && licenceText2.text.isNullOrEmpty() && licenceText3.text.isNullOrEmpty() && licenceText4.text.isNullOrEmpty()) {
            errorText.text = getString(R.string.empty_license)
            b.setEnabled(true)
        }else if(!isOnline(requireContext())){
            errorText.text = "Please check internet connection"
            b.setEnabled(true)
        }else {
            // The alarm and the time fetch start before the key is compared, so they run even when
            // the key turns out to be wrong.
            registerCheckforOnline(requireContext())
            getTime()
            val enteredKey =
                licenceText1.text.toString() + licenceText2.text.toString() + licenceText3.text.toString() + licenceText4.text.toString()
            // The entered key doubles as the AES key, which must be exactly 16 bytes long
            val encrypt = if (enteredKey.toByteArray().size == 16) encrypt(enteredKey, enteredKey) else null
            // The resource must equal the exact Base64.DEFAULT output of encrypt.
            if (licencekeyEntered == encrypt) {
                errorText.text = ""
                // Fires once the NTP task sets the flag to true. An expired licence keeps the
                // dialog open, and a valid one closes it and notifies the activity.
                isCheckedDate.observe(this, Observer { it ->
                    if (it) {
                        if (actualDate.after(expiryDate)) {
                            isLicenseExpired = true
                            errorText.text = resources.getString(R.string.passwordExpiry)
                        } else {
                            dialog.dismiss()
                            activity?.onSetLicense()
                        }
                        b.setEnabled(true)
                    }
                })
                // Read right away, before the fetch above can finish, so this reflects only an
                // expiry already recorded; isValid true therefore means just that the key matched.
                if (isLicenseExpired) {
                    errorText.text = resources.getString(R.string.passwordExpiry)
                    b.setEnabled(true)
                } else {
                    isValid = true
                }
            } else {
                errorText.text = getString(R.string.incorrect_license_key)
                b.setEnabled(true)
            }

        }

        return isValid
    }
    /**
     * With the 16-byte key used here, each of the 16 characters is narrowed into one IV byte. GCM
     * adds its default 16-byte tag, so a 16-byte text gives 32 bytes, which is 44 Base64
     * characters.
     */
    private fun encrypt(text: String, password: String): String {
        val keyBytes = password.toByteArray()
        val key = SecretKeySpec(keyBytes, "AES")

        val iv = ByteArray(16)
        val charArray = password.toCharArray()
        for (i in charArray.indices) {
            iv[i] = charArray[i].toByte()
        }
        val ivParameterSpec = IvParameterSpec(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec)
        val encrypted = cipher.doFinal(text.toByteArray())
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    /**
     * Enables the AlarmReceiver component without killing the app, then schedules it through
     * AlarmManager; the manager and intent are kept in the shared alarmMgr and alarmIntent.
     */
    private fun registerCheckforOnline(context: Context){
        //enable alarm
        val receiver = ComponentName(context, AlarmReceiver::class.java)

        val pm = context.packageManager

        pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP)
        alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The same intent and request code 0 are used on every call, and AlarmManager replaces an
        // alarm set with an equal PendingIntent, so repeated clicks keep one schedule.
        alarmIntent = Intent(context, AlarmReceiver::class.java).let { intent ->
            PendingIntent.getBroadcast(context, 0, intent, 0)
        }

        // Holds only the current wall-clock time, the base for the first trigger; 72,000,000 ms is
        // 20 × 3,600,000.
        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = Date().time
        }

        // Repeat every 20 hours, starting 20 hours from now.
        alarmMgr?.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,calendar.timeInMillis + 72000000,
            72000000,
            alarmIntent
        )

    }


    /**
     * Runs the NTP query off the main thread so the UI is not blocked by network I/O.
     */
    private fun getTime(){
        class ConnectionUtility:AsyncTask<Void, Void, Void>() {

            /**
             * Device clock at task creation; it stays as the result whenever the NTP query fails,
             * so the expiry check then uses local time.
             */
            var time = Date()
            override fun doInBackground(vararg req: Void?): Void? {
                val client = NTPUDPClient()
                // Caps the wait for a reply at 3,000 ms.
                client.defaultTimeout = 3000
                val server = "time-a.nist.gov"

                // Any failure (lookup, timeout, socket) is swallowed, leaving time unchanged, and
                // the socket is closed in every case.
                try {
                    client.open() /* Initiates the UDP socket. */
                    val inetAddress = InetAddress.getByName(server)
                    val result = client.getTime(inetAddress)
                    val message = result.message
                    val ntpTime = message.transmitTimeStamp.time
                    time = Date(ntpTime)
                } catch (e: Exception) {

                } finally {
                    client.close() /* Closes the UDP socket. */
                }

                return null
            }
            /**
             * Runs on the main thread, where setting the flag's value triggers the observer in
             * isAValidName.
             */
            override fun onPostExecute(result: Void?) {
                actualDate = time
                isCheckedDate.value = true
            }
        }

        val connectionUtility = ConnectionUtility()
        connectionUtility.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Counts as online only when a network is active.
     */
    private fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up, only Wi-Fi or cellular transport qualifies; other transports such
            // as Ethernet return false.
            val nw = connectivityManager.activeNetwork ?: return false
            // The !! throws if the capabilities come back null for the active network.
            val actNw = connectivityManager.getNetworkCapabilities(nw)!!
            return when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                else -> false
            }
        } else {
            // Older APIs instead accept a network that is connected or still connecting.
            val nwInfo = connectivityManager.activeNetworkInfo ?: return false
            return nwInfo.isConnectedOrConnecting
        }
    }

    /**
     * Each watcher refreshes the remaining count, clears the error, and moves focus forward when
     * its field reaches 4 characters or back when it becomes empty. Focus always lands at the end
     * of the target field's text.
     */
    private fun editTextFormatter() {
        licenceKey1EditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Example: with 4, 4, 2 and 0 characters, 16 - 10 shows "Remaining: 6/16".
                val remaining = 16 - (s.length + licenceKey2EditText.text.length + licenceKey3EditText.text.length + licenceKey4EditText.text.length)
                licenceRemainingText.text = "Remaining: $remaining/16"
                licenceErrorText.text = ""
                if (s.length == 4) {
                    licenceKey2EditText.requestFocus()
                    licenceKey2EditText.setSelection(licenceKey2EditText.text.length)
                }
            }
        })
        licenceKey2EditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val remaining = 16 - (licenceKey1EditText.text.length + s.length + licenceKey3EditText.text.length + licenceKey4EditText.text.length)
                licenceRemainingText.text = "Remaining: $remaining/16"
                licenceErrorText.text = ""
                if (s.length == 4) {
                    licenceKey3EditText.requestFocus()
                    licenceKey3EditText.setSelection(licenceKey3EditText.text.length)
                }
                // Deleting the last character here sends the cursor back to the end of field 1, so
                // backspacing continues across fields.
                if(s.isEmpty()){
                    licenceKey1EditText.requestFocus()
                    licenceKey1EditText.setSelection(licenceKey1EditText.text.length)
                }
            }
        })
        licenceKey3EditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {

                val remaining = 16 - (licenceKey1EditText.text.length + licenceKey2EditText.text.length + s.length + licenceKey4EditText.text.length)
                licenceRemainingText.text = "Remaining: $remaining/16"
                licenceErrorText.text = ""
                if (s.length == 4) {
                    licenceKey4EditText.requestFocus()
                    licenceKey4EditText.setSelection(licenceKey4EditText.text.length)
                }
                if(s.isEmpty()){
                    licenceKey2EditText.requestFocus()
                    licenceKey2EditText.setSelection(licenceKey2EditText.text.length)
                }
            }
        })
        licenceKey4EditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val remaining = 16 - (licenceKey1EditText.text.length + licenceKey2EditText.text.length + licenceKey3EditText.text.length + s.length)
                licenceRemainingText.text = "Remaining: $remaining/16"
                licenceErrorText.text = ""
                // The last field has no forward move; it only steps back when cleared.
                if(s.isEmpty()){
                    licenceKey3EditText.requestFocus()
                    licenceKey3EditText.setSelection(licenceKey3EditText.text.length)
                }
            }
        })
    }

    /**
     * Dismisses first, then lets the activity decide how to exit.
     */
    private fun onExit() {
        dismiss()
        activity?.onExit()
    }

    companion object {
        /**
         * The activity goes into a field, not into the arguments, so callbacks reach it only on
         * instances created here.
         */
        fun newInstance(activity: LicenceActivity): LicenceKey {
            val frag = LicenceKey()
            frag.activity = activity
            return frag
        }
    }
}
