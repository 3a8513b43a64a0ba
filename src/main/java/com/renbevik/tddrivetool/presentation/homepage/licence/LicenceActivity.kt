package com.renbevik.tddrivetool.presentation.homepage.licence

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.Repository
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import java.text.SimpleDateFormat

class LicenceActivity : AppCompatActivity() {
    var isLicenseExpired = false

    private fun promptForLicense() {

        val dialog = LicenceKey.newInstance(this)
        // Not cancelable, so back or an outside tap cannot dismiss the licence prompt.
        dialog?.isCancelable = false
        dialog?.show(supportFragmentManager, "Licence")

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loading_progress_overlay)

        // to try to check licence.. if it exists.. user will not be prompted to enter license.
        val sharedRepository = Repository.getSharedRepository(this)!!

        // fixed licence expiry date
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val expectedDate = "28/02/2023"
        // Sets the top-level expiryDate; the date parses in the device's default time zone.
        expiryDate = sdf.parse(expectedDate)!!

        // to prompt a user to enter a valid licence
        if (!sharedRepository.isLicenseSet()) {
            promptForLicense()
        } else {
            // open home page activity
            startActivity(Intent(applicationContext, HomePageActivity::class.java)
                .apply {
                    // clear the stack so you cant go back to licence page
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                })
        }



    }

    fun onSetLicense() {
        // Assigns the shared homepage sharedRepository, not the local value from onCreate.
        sharedRepository = Repository.getSharedRepository(this)!!
        sharedRepository.setLicense()
        startActivity(Intent(applicationContext, HomePageActivity::class.java))
        // Finishing here keeps back on the home page from returning to this screen.
        this.finish()

    }

    /**
     * Closes every activity in this task, not only this one.
     */
    fun onExit() {
        //exit the app
        finishAffinity()

    }

}
