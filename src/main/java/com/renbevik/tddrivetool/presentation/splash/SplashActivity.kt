/*
 * Shows the splash layout for two seconds, then opens LicenceActivity and finishes itself.
 * onCreate posts the delayed Runnable and onDestroy removes it, so it cannot run after the
 * activity is destroyed. The isFinishing check also skips navigation if the activity is already
 * closing.
 */
package com.renbevik.tddrivetool.presentation.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.licence.LicenceActivity

class SplashActivity : AppCompatActivity() {
    private var mDelayHandler: Handler? = null
    private val SPLASH_DELAY: Long = 2000
    private val mRunnable : Runnable = Runnable {
        if (!isFinishing) {
            val intent = Intent(applicationContext, LicenceActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        mDelayHandler = Handler()
        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
    }

    override fun onDestroy() {
        if (mDelayHandler != null) {
            mDelayHandler!!.removeCallbacks(mRunnable)
        }
        super.onDestroy()
    }
}
