/*
 * Shows the about screen: after its layout is set, the version text reads the app title followed
 * by the installed package's versionName.
 */
package com.quararix.icm_calculator_kotlin

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evenbetgaming.icm_calculator.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        // Package info flags 0 ask for no extra data; only versionName is read.
        findViewById<TextView>(R.id.textVersion).text =
            "Poker ICM Calculator " + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
