// Stand-in for the ad and billing library's splash screen: plain, shows nothing, starts the
// configured main activity with this intent's extras and finishes.
package com.zipoapps.premiumhelper.ui.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zipoapps.premiumhelper.PremiumHelper
import kd.a_2 as StandInLog

class PHSplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val main = PremiumHelper.A.a().configuration.mainActivityClass
        StandInLog.a("Splash: starting %s", main.simpleName)
        val next = Intent(this, main)
        intent.extras?.let { next.putExtras(it) }
        startActivity(next)
        finish()
    }
}
