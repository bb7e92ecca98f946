/*
 * Confirmation screen for leaving the app: "No" closes only this screen, and "Yes" finishes every
 * activity in the task's affinity and then ends the process.
 */
package com.lorronia.contactconverter.activities

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.lorronia.contactconverter.R
import kotlin.system.exitProcess

class ExitActivity : AppCompatActivity() {

    private fun exitApp() {
        finishAffinity()
        // Ends the process after finishing the activities.
        exitProcess(0)
    }

    private fun initView() {
        findViewById<AppCompatButton>(R.id.btnNo)?.setOnClickListener {
            finish()
        }
        findViewById<AppCompatButton>(R.id.btnYes)?.setOnClickListener {
            exitApp()
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)
        initView()
        // Set after the content view so this window fills the whole screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
