/*
 * Shows the about screen without an action bar, with the build's version name after a fixed label
 * in the version field.
 */
package com.velletor.gebecertnfctool.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.velletor.gebecertnfctool.BuildConfig
import com.velletor.gebecertnfctool.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hides whichever action bar the theme supplies.
        supportActionBar?.hide()
        actionBar?.hide()

        setContentView(R.layout.activity_about)

        findViewById<TextView>(R.id.mVersion)?.text = "版本 " + BuildConfig.VERSION_NAME
    }
}
