/*
 * Shows the menu screen reached after a successful login. It requires the username that
 * SignInActivity passes in, draws a background image and wires three buttons. Logout blanks the
 * stored login and password, clears the keep-logged flag and closes this screen. Scan opens
 * MainActivity and passes the same username on, and about opens AboutActivity.
 */
package com.velletor.gebecertnfctool.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.LinearLayout
import com.velletor.gebecertnfctool.R
import com.velletor.gebecertnfctool.utils.Constants
import com.velletor.gebecertnfctool.utils.GlideApp

class AfterLoginActivity : AppCompatActivity() {
    private var mUsername = ""
    private val mInstance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        actionBar?.hide()

        // The "username" extra is required: getStringExtra returns null when it is absent, and the
        // `!!` then throws.
        mUsername = intent.getStringExtra("username")!!

        setContentView(R.layout.activity_after_login)

        GlideApp.with(this)
            .load(R.drawable.bg_image)
            .centerCrop()
            .into(findViewById<ImageView>(R.id.mBgImage))

        findViewById<LinearLayout>(R.id.mLogout)?.setOnClickListener {
            val sharedPref = this.getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            // Blanking both strings and clearing the flag stops SignInActivity's auto-login, which
            // needs the flag set and both strings non-empty. commit() writes synchronously before
            // the screen finishes.
            editor.putString(Constants.USER_LOGIN, "")
            editor.putString(Constants.USER_PASSWORD, "")
            editor.putBoolean(Constants.KEEP_LOGGED, false)
            editor.commit()
            // SignInActivity was not finished when it launched this screen, so finishing here
            // returns to the sign-in form.
            mInstance.finish()
        }

        findViewById<LinearLayout>(R.id.mScan)?.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("username", mUsername)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.mAbout)?.setOnClickListener {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }
    }
}
