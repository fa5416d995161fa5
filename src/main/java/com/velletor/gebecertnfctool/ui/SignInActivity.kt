/*
 * Login screen. It checks that both fields are filled, posts them as JSON to Constants.URL +
 * "/login/account" through a Volley queue, and on status "1" opens AfterLoginActivity with the
 * username. Preferences under Constants.PREF hold the keep-logged flag, which is written on every
 * checkbox change. They also hold the login and password, which are saved only after a successful
 * login with the box checked. On create, if the flag and both strings are set, the fields are
 * filled and the request is sent with no tap. During a request the form body is hidden and the
 * progress layout shown, and both response listeners reverse that.
 */
package com.velletor.gebecertnfctool.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.velletor.gebecertnfctool.R
import com.velletor.gebecertnfctool.utils.AppHelper
import com.velletor.gebecertnfctool.utils.Constants
import org.json.JSONObject

class SignInActivity : AppCompatActivity() {
    /**
     * These view fields are null until onCreate binds them, which is why every access uses `?.`.
     */
    private var mUsername: EditText? = null
    private var mPassword: EditText? = null
    private var mSignInButton: TextView? = null
    private var mSignUp: TextView? = null
    private var mForgetPassword: TextView? = null
    private var mBody: RelativeLayout? = null
    private var mProgress: RelativeLayout? = null
    private var mLoggedIn: CheckBox? = null
    private var mQueue: RequestQueue? = null
    private var mInstance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        mUsername = findViewById(R.id.mUsername)
        mPassword = findViewById(R.id.mPassword)
        mSignInButton = findViewById(R.id.mSignInButton)
        mSignUp = findViewById(R.id.mSignUp)
        mForgetPassword = findViewById(R.id.mForgetPassword)
        mBody = findViewById(R.id.mBody)
        mProgress = findViewById(R.id.mProgress)
        mLoggedIn = findViewById(R.id.mLoggedIn)

        supportActionBar?.hide()
        actionBar?.hide()

        mSignUp?.setOnClickListener {
            val intent = Intent(this, SignUpActivity::class.java)
            startActivity(intent)
        }

        mSignInButton?.setOnClickListener {
            var isUsername = true
            var isPassword = true

            // TextUtils.isEmpty is true for null or zero-length text, so input made only of spaces
            // counts as filled.
            if (TextUtils.isEmpty(mUsername?.text))
                isUsername = false

            if (TextUtils.isEmpty(mPassword?.text))
                isPassword = false

            // Each combination of missing fields gets its own message. Only when both are present
            // does the request go out.
            if (!isUsername && !isPassword) {
                AppHelper.showErrorToast(mInstance, "用户名和密码是必填字段")
                return@setOnClickListener
            }

            if (!isUsername && isPassword) {
                AppHelper.showErrorToast(mInstance, "用户名是必填字段")
                return@setOnClickListener
            }

            if (isUsername && !isPassword) {
                AppHelper.showErrorToast(mInstance, "密码是必填字段")
                return@setOnClickListener
            }

            makeRequest()
        }

        // Only the flag changes here. A stored login and password stay until a later successful
        // checked login overwrites them or logout in AfterLoginActivity blanks them.
        mLoggedIn?.setOnCheckedChangeListener { _, state ->
            val sharedPref = this.getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putBoolean(Constants.KEEP_LOGGED, state)
            editor.commit()
        }

        val sharedPref = this.getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE)
        val username = sharedPref.getString(Constants.USER_LOGIN, "")
        val password = sharedPref.getString(Constants.USER_PASSWORD, "")
        val keepLogged = sharedPref.getBoolean(Constants.KEEP_LOGGED, false)

        // If the stored flag is true, setting the box changes its state and fires the listener
        // above, which writes the same value back.
        mLoggedIn?.isChecked = keepLogged

        // Example: after logout both strings are "" and the flag is false, so the form just waits
        // for input.
        if (keepLogged && username != "" && password != "") {
            mUsername?.setText(username)
            mPassword?.setText(password)
            makeRequest()
        }
    }

    override fun onDestroy() {
        // Stops the queue's dispatch threads when the screen is destroyed. mQueue is still null if
        // no request was ever made.
        mQueue?.stop()
        super.onDestroy()
    }

    /**
     * Called only from the success path, and only when the keep-logged box is checked.
     */
    private fun saveLoginPass() {
        val sharedPref = this.getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString(Constants.USER_LOGIN, mUsername?.text?.toString())
        editor.putString(Constants.USER_PASSWORD, mPassword?.text?.toString())
        editor.commit()
    }

    private fun makeRequest() {
        mBody?.visibility = View.GONE
        mProgress?.visibility = View.VISIBLE

        // The queue is created on the first request and then reused for the life of the activity.
        val queue = mQueue ?: Volley.newRequestQueue(this).also { mQueue = it }
        val url: String = Constants.URL + "/login/account"

        val request = JSONObject()
        request.put("login", mUsername?.text?.toString())
        request.put("password", mPassword?.text?.toString())

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, url, request, Response.Listener { response ->
                mBody?.visibility = View.VISIBLE
                // The form is restored before the status is checked, so it reappears on success,
                // refusal and parse failure alike.
                mProgress?.visibility = View.GONE

                try {
                    // getString throws if "status" is missing. The catch below turns that into the
                    // same error toast as a refused login.
                    if (response.getString("status") == "1") {
                        if (mLoggedIn?.isChecked == true) {
                            saveLoginPass()
                        }

                        val intent = Intent(this, AfterLoginActivity::class.java)
                        intent.putExtra("username", mUsername?.text?.toString() ?: "")
                        // This screen is not finished, so the back button or logout returns to it
                        // with the fields still filled.
                        startActivity(intent)
                    } else {
                        AppHelper.showErrorToast(mInstance, "尝试登录时出错")
                    }
                } catch (ex: Exception) {
                    Log.e("Error", ex.localizedMessage ?: "Error")
                    AppHelper.showErrorToast(mInstance, "尝试登录时出错")
                }

            }, Response.ErrorListener {
                // A network or HTTP error only brings the form back and writes a log line. No
                // toast is shown in this case.
                mBody?.visibility = View.VISIBLE
                mProgress?.visibility = View.GONE

                Log.e("Error", "Error")
            }
        )

        queue.add(jsonObjectRequest)
    }
}
