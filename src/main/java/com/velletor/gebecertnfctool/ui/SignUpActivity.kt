/*
 * Collects a first name, last name, email and a repeated password, checks them on the device, and
 * registers the account by posting JSON to the server's register endpoint. The click listener set
 * up in onCreate either sends the request or shows an error toast. makeRequest hides the form
 * behind a progress view until the response or the error listener puts it back. One Volley queue
 * is created on the first send, reused by later sends, and stopped in onDestroy. A reply whose
 * status is "1" closes the activity.
 */
package com.velletor.gebecertnfctool.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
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

class SignUpActivity : AppCompatActivity() {
    private var mFirstName: EditText? = null
    private var mLastName: EditText? = null
    private var mEmail: EditText? = null
    private var mPassword: EditText? = null
    private var mPasswordAgain: EditText? = null
    private var mSignUpButton: TextView? = null
    private var mProgress: RelativeLayout? = null
    private var mBody: RelativeLayout? = null
    /**
     * Stays null until makeRequest first runs, so onDestroy only stops a queue that was actually
     * created.
     */
    private var mQueue: RequestQueue? = null

    /**
     * The activity itself, passed as the context to the AppHelper toasts inside the listeners.
     */
    private val mInstance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        supportActionBar?.hide()
        actionBar?.hide()

        mFirstName = findViewById(R.id.mFirstName)
        mLastName = findViewById(R.id.mLastName)
        mEmail = findViewById(R.id.mEmail)
        mSignUpButton = findViewById(R.id.mSignUpButton)
        mBody = findViewById(R.id.mBody)
        mProgress = findViewById(R.id.mProgress)
        mPassword = findViewById(R.id.mPassword)
        mPasswordAgain = findViewById(R.id.mPasswordAgain)

        mSignUpButton?.setOnClickListener {
            // Each field is checked on its own, so isValid ends false if any one of the five is
            // empty.
            var isValid = true
            if (TextUtils.isEmpty(mFirstName?.text))
                isValid = false
            if (TextUtils.isEmpty(mLastName?.text))
                isValid = false
            if (TextUtils.isEmpty(mEmail?.text))
                isValid = false
            if (TextUtils.isEmpty(mPassword?.text))
                isValid = false
            if (TextUtils.isEmpty(mPasswordAgain?.text))
                isValid = false
            // Compares the text as strings, so two empty password fields count as matching. An
            // all-empty form therefore takes the "fields missing" branch, while "abc" against
            // "abd" takes the mismatch branch.
            val isPasswordAreSame = mPasswordAgain?.text?.toString() == mPassword?.text?.toString()

            // The four branches cover every combination of the two flags, and only the case where
            // both are true sends anything.
            if (isValid && isPasswordAreSame) {
                makeRequest()
            } else if (!isValid && isPasswordAreSame) {
                AppHelper.showErrorToast(mInstance, "各个领域都需要填充")
            } else if (isValid && !isPasswordAreSame) {
                AppHelper.showErrorToast(mInstance, "密码字段内容不匹配！")
            } else {
                AppHelper.showErrorToast(mInstance, "各个领域都需要填充")
                AppHelper.showErrorToast(mInstance, "密码不匹配！")
            }
        }
    }

    private fun makeRequest() {
        // Hides the form and shows progress before sending; both listeners reverse this.
        mBody?.visibility = View.GONE
        mProgress?.visibility = View.VISIBLE
        // Reuses the stored queue, or creates one and keeps it for later sends and for onDestroy.
        val queue = mQueue ?: Volley.newRequestQueue(this).also { mQueue = it }

        val url = "${Constants.URL}/register/account"

        // Only four values go into the body; the repeated password is used only for the local
        // check.
        val request = JSONObject()
        request.put("firstName", mFirstName?.text?.toString())
        request.put("lastName", mLastName?.text?.toString())
        request.put("email", mEmail?.text?.toString())
        request.put("password", mPassword?.text?.toString())

        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, request,
                Response.Listener { response ->
                    mBody?.visibility = View.VISIBLE
                    // The view is restored before parsing, so the form comes back whatever the
                    // status turns out to be.
                    mProgress?.visibility = View.GONE

                    try {
                        // Success requires the value "1"; a missing status key throws here and gets
                        // the error message too.
                        if(response.getString("status") == "1"){
                            AppHelper.showToast(mInstance, "您的帐户已成功创建！")
                            finishActivity()
                        }else{
                            AppHelper.showErrorToast(mInstance, "尝试注册新帐户时出错")
                        }
                    } catch (e: Exception) {
                        Log.e("Error", e.localizedMessage ?: "Error")
                        AppHelper.showErrorToast(mInstance, "尝试注册新帐户时出错")
                    }

                }, Response.ErrorListener {
            // Handles network and HTTP failures by restoring the form and writing a log line.
            mBody?.visibility = View.VISIBLE
            mProgress?.visibility = View.GONE
            Log.e("Error", "Error")
        })

        queue.add(jsonObjectRequest)
    }

    override fun onDestroy() {
        // Stops the queue's dispatching only if a sign-up was ever sent.
        mQueue?.stop()
        super.onDestroy()
    }

    private fun finishActivity(){
        this.finish()
    }
}
