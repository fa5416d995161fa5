/*
 * Reads NFC tags while this screen is in the foreground and, unless scan-only mode is on,
 * registers each read with a remote service through Volley. A tag intent arrives in onNewIntent.
 * resolveIntent takes the tag id and the time stored in the tag's NDEF text. makeRequest posts
 * these with the last known location and the username. If the first response is clean, a new time
 * is written to the tag and a second request confirms it; that response becomes a Product, is
 * shown, and after 4000 ms ProductActivity opens. The mIsAllowed flag closes for 3000 ms after
 * each intent, and one mQueue carries every request.
 */
package com.velletor.gebecertnfctool.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.SwitchCompat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.velletor.gebecertnfctool.R
import com.velletor.gebecertnfctool.model.Product
import com.velletor.gebecertnfctool.parser.NdefMessageParser
import com.velletor.gebecertnfctool.utils.Base64Util
import com.velletor.gebecertnfctool.utils.Constants
import com.velletor.gebecertnfctool.utils.CurrentLocationManager
import com.velletor.gebecertnfctool.utils.GlideApp
import com.velletor.gebecertnfctool.utils.Utils
import com.velletor.gebecertnfctool.writer.NdefWriter
import com.google.gson.Gson
import org.json.JSONObject
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class MainActivity : Activity() {

        /**
         * Reopens this same activity with SINGLE_TOP, so dispatched tags reach onNewIntent instead
         * of starting a new instance; stays null when the device has no adapter.
         */
        private var mPendingIntent: PendingIntent? = null
        private var mNfcAdapter: NfcAdapter? = null
        /**
         * Only the timer from the latest pass through resolveIntent is kept here, so onDestroy can
         * cancel only that one.
         */
        private var mTimer: Timer? = null
        /**
         * Created lazily by the first makeRequest call and stopped in onDestroy.
         */
        private var mQueue: RequestQueue? = null

        private var mText: TextView? = null

        private var mNdefWriter: NdefWriter? = null

        /**
         * Mirrors the switch; when true a scan only shows the id and stored time, and no request
         * is sent.
         */
        private var mIsScanOnly: Boolean = false

        /**
         * Gate checked first in resolveIntent; false from a handled intent until the 3000 ms timer
         * posts it back to true.
         */
        var mIsAllowed: Boolean = true

        private var mContext: Context? = null
        /**
         * Taken from the "username" extra and sent as "email" in every request; empty when the
         * extra is absent.
         */
        private var mUsername: String = ""

        private var mCurrentLocationManager: CurrentLocationManager? = null
        /**
         * Refreshed on each onResume, so a request carries the location from the last resume
         * rather than from the moment of the scan.
         */
        private var mLastKnownLocation: JSONObject? = null

        /**
         * Filled from the confirming second response; showProduct and openProductActivity read it.
         */
        private var mProduct: Product? = null

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContentView(R.layout.activity_main)
                mContext = applicationContext

                mUsername = intent?.getStringExtra("username") ?: ""

                mNfcAdapter = NfcAdapter.getDefaultAdapter(this)
                mText = findViewById<TextView>(R.id.text)

                mNdefWriter = NdefWriter(applicationContext)

                // Glide shows the loading drawable in the logo view.
                GlideApp.with(mContext!!).load(R.drawable.loading).into(findViewById<ImageView>(R.id.mLogo))

                findViewById<ImageView>(R.id.mCloseErrorButton)?.setOnClickListener { v  ->
                        hideErrorLayout()
                }

                findViewById<ImageView>(R.id.mCloseSuccessButton)?.setOnClickListener { v  ->
                        hideSuccessLayout()
                }

                findViewById<ImageView>(R.id.mCloseNotFoundButton)?.setOnClickListener { v  ->
                        hideNotFoundLayout()
                }

                // Without an adapter the screen toasts and finishes; the return skips the pending
                // intent and location manager setup, so both stay null.
                if (NfcAdapter.getDefaultAdapter(this) == null) {
                        Toast.makeText(this, "\u8be5\u8bbe\u5907\u4e0d\u652f\u6301NFC\u3002", Toast.LENGTH_LONG)
                                .show()
                        finish()

                        return
                }
                mPendingIntent = PendingIntent.getActivity(this, 0,
                        Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)

                mCurrentLocationManager = CurrentLocationManager(mContext!!, this)

                // The switch can be flipped at any time; the next scan reads the new value.
                findViewById<SwitchCompat>(R.id.mOnlyScanSwitch)?.setOnCheckedChangeListener { _, b ->
                        mIsScanOnly = b
                }
        }

        override fun onResume() {
                super.onResume()
                // Read before dispatch is enabled, so the first tag after a resume already has
                // this location.
                mLastKnownLocation = mCurrentLocationManager?.getCurrentLocation()

                enableNFCReader(true)
        }

        /**
         * Only the true case does anything. With NFC turned off it opens the settings screen but
         * still enables dispatch; null filters and tech lists send every tag type to this activity
         * while it is in front.
         */
        private fun enableNFCReader(enable: Boolean) {
                if (enable) {
                        mNfcAdapter?.also {
                                if (!it.isEnabled) {
                                        showNFCSettings()
                                }
                                it.enableForegroundDispatch(this, mPendingIntent, null, null)
                        }
                }
        }

        override fun onDestroy() {
                mTimer?.cancel()
                mQueue?.stop()
                super.onDestroy()
        }

        override fun onNewIntent(intent: Intent) {
                // Stored so that getIntent returns the latest tag intent, which the second request
                // later passes on.
                setIntent(intent)
                resolveIntent(intent)
        }

        private fun showNFCSettings() {
                Toast.makeText(this, "\u60a8\u9700\u8981\u542f\u7528NFC", Toast.LENGTH_SHORT).show()
                val intent = Intent(Settings.ACTION_NFC_SETTINGS)
                startActivity(intent)
        }

        /**
         * Handles one tag intent. NDEF tags give a stored time that is sent as the old time. Other
         * tags use the current time for both the old and the new time.
         */
        private fun resolveIntent(intent: Intent) {
                val action = intent.action

                // Intents that arrive while the gate is closed are dropped and do not restart the
                // timer.
                if (!mIsAllowed) {
                        return
                }

                if (action == NfcAdapter.ACTION_TAG_DISCOVERED ||
                        action == NfcAdapter.ACTION_TECH_DISCOVERED ||
                        action == NfcAdapter.ACTION_NDEF_DISCOVERED) {

                        val rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)

                        if (rawMsgs != null) {
                                val msgs = Array(rawMsgs.size) { i -> rawMsgs[i] as NdefMessage }
                                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)!!

                                // convertToString ends each record with a newline; removing them
                                // joins all records of the first message into one string.
                                val msgContent = convertToString(msgs).replace("\n", "")

                                // The second colon-separated part is the stored time; with no
                                // colon the whole text is used. Examples: "tag:12345" gives
                                // "12345" and 12345L, "12345" gives 12345L, "a:b:c" gives "b", and
                                // an empty text gives "" and a null oldTimeInMs.
                                val splitParts = msgContent.split(":")
                                val oldTimeInMsStr = if (splitParts.size > 1) splitParts[1]
                                else if (splitParts.isNotEmpty()) splitParts[0]
                                else "0"
                                val oldTimeInMs = oldTimeInMsStr.toLongOrNull()

                                if(mIsScanOnly) {
                                        // Shows the raw string, so a non-numeric stored time still
                                        // appears here.
                                        val message = "ID: " + Utils.toHex(tag.id) +  "\n" + oldTimeInMsStr

                                        displayNfcMessages(message)
                                } else {

                                        // Clears the text view before the request; results appear
                                        // in the result layouts instead.
                                        displayNfcMessages("")

                                        // Epoch milliseconds. The first request sends "null" as
                                        // newtime, and this value is written to the tag and sent
                                        // in the second.
                                        val newTimeInMs = getCurrentTime()

                                        makeRequest(
                                                Utils.toHex(tag.id),
                                                oldTimeInMs,
                                                newTimeInMs,
                                                msgContent,
                                                intent,
                                                false,
                                                true
                                        )
                                }

                        } else {

                                // Tags without an NDEF message end up here. NdefRecord only
                                // accepts a TNF_UNKNOWN record whose type is empty, which is why
                                // mimeType is empty.
                                val mimeType = ""
                                val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)
                                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)!!

                                val tagDump = dumpTagData(tag)
                                val payload = tagDump.toByteArray()

                                val newTag = NdefRecord(NdefRecord.TNF_UNKNOWN, mimeType.toByteArray(), id, payload)
                                val msg = NdefMessage(arrayOf(newTag))

                                val msgs = arrayOf(msg)

                                if(mIsScanOnly) {
                                        val message = "ID: " + Utils.toHex(tag.id)

                                        displayNfcMessages(message)
                                } else {

                                        // One timestamp serves as both old and new time, and info
                                        // is the literal string "null".
                                        val timeInMs = getCurrentTime()

                                        makeRequest(
                                                Utils.toHex(tag.id),
                                                timeInMs,
                                                timeInMs,
                                                "null",
                                                intent,
                                                false,
                                                true
                                        )
                                }
                        }
                }

                // Any intent that passes the gate closes it, NFC action or not. The timer thread
                // posts to the main looper so the flag is written on the UI thread, and cancel
                // ends that timer's thread.
                mIsAllowed = false

                mTimer = Timer()
                mTimer?.schedule(object : TimerTask() {
                        override fun run() {
                                Handler(Looper.getMainLooper()).post {
                                        mIsAllowed = true
                                        mTimer?.cancel()
                                }
                        }
                }, 3000)
        }

        private fun showNotWriteDialog() {
                Toast.makeText(mContext!!,"\u68c0\u6d4b\u4ea7\u54c1\u7684\u64cd\u4f5c\u5931\u8d25\u3002\u8bf7\u518d\u8bd5\u4e00\u6b21\u3002", Toast.LENGTH_SHORT).show()
        }

        private fun showSuccessWriteDialog() {
                Toast.makeText(mContext!!,"Operation of detecting product is success. New data inserted.", Toast.LENGTH_SHORT).show()
        }

        /**
         * Builds a text summary of the tag: its id in four encodings from Utils, then the tech
         * class names without their package, e.g. "android.nfc.tech.NfcA" becomes "NfcA".
         */
        private fun dumpTagData(tag: Tag): String {

                val sb = StringBuilder()

                val id = tag.id

                sb.append("ID (hex): ")
                        .append(Utils.toHex(id))
                        .append('\n')
                sb.append("ID (reversed hex): ")
                        .append(Utils.toReversedHex(id))
                        .append('\n')
                sb.append("ID (dec): ")
                        .append(Utils.toDec(id))
                        .append('\n')
                sb.append("ID (reversed dec): ")
                        .append(Utils.toReversedDec(id))
                        .append('\n')

                val prefix = "android.nfc.tech."
                sb.append("Technologies: ")
                for (tech in tag.techList) {
                        sb.append(tech.substring(prefix.length)).append(", ")
                }

                // Drops the trailing ", " after the last tech; with an empty tech list it would
                // remove the ": " of the label instead.
                sb.delete(sb.length - 2, sb.length)

                return sb.toString()
        }

        /**
         * Only the first message is parsed. Each record's str() is followed by a newline, and a
         * null or empty array gives "".
         */
        private fun convertToString(msgs: Array<NdefMessage>?): String {

                return if (msgs != null && msgs.isNotEmpty()) {
                        val builder = StringBuilder()

                        val records = NdefMessageParser.parse(msgs[0])
                        for (i in records.indices) {
                                val record = records[i]
                                val str = record.str()

                                builder.append(str)
                                        .append("\n")
                        }

                        builder.toString()
                } else ""
        }

        private fun displayNfcMessages(msgs: String) {
                mText?.setText(msgs)
        }

        /**
         * Same value as epoch milliseconds in UTC; the time zone of the Calendar does not change
         * it.
         */
        private fun getCurrentTime(): Long {
                val c: Calendar = Calendar.getInstance()
                return c.getTimeInMillis()
        }

        /**
         * Sends one registration request. The first call (sendNewTime false, isLast true) checks
         * the tag. On a clean response it writes newTime to the tag and calls itself with
         * sendNewTime true and isLast false, and the response to that call is shown as the
         * product. Defaults are unused by the callers here, which pass every argument.
         */
        private fun makeRequest(
                id: String? = null,
                oldTime: Long? = null,
                newTime: Long? = null,
                info: String? = null,
                nfcIntent: Intent,
                sendNewTime: Boolean = false,
                isLast: Boolean = false
        ) {
                // One Volley queue serves every request of this screen and stops with it.
                val queue = mQueue ?: Volley.newRequestQueue(this).also { mQueue = it }

                // A null oldTime becomes the text "null" before Base64Util.encode.
                val oldTimeBase64 = Base64Util.encode(oldTime.toString())
                val newTimeBase64 = Base64Util.encode(newTime.toString())

                val url = Constants.URL + "/register/request"

                val jsonParams = JSONObject()
                jsonParams.put("id", id)
                jsonParams.put("oldtime", oldTimeBase64)

                // Only the confirming call sends the encoded new time; the first call sends the
                // text "null".
                if(sendNewTime) {
                        jsonParams.put("newtime", newTimeBase64)
                } else {
                        jsonParams.put("newtime", "null")
                }

                // Falls back to the number 0 when no location was read.
                jsonParams.put("longitude", mLastKnownLocation?.getString("longitude") ?: 0)
                jsonParams.put("latitude", mLastKnownLocation?.getString("latitude") ?: 0)
                jsonParams.put("email", mUsername)
                jsonParams.put("device", "android")
                jsonParams.put("info", info)

                val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, jsonParams,
                        Response.Listener { response ->
                                try {
                                        // isNull is true for a missing key or a JSON null, so a
                                        // non-null "error" value wins even when "not_found" is
                                        // also set.
                                        if (!response.isNull("error")) {
                                                showErrorLayout()
                                        } else if(!response.isNull("not_found")) {
                                                showNotFoundLayout()
                                        } else {
                                                // First response: write the new time to the tag, then confirm it with a second request
                                                if (!sendNewTime && isLast) {
                                                        // The write uses the tag from nfcIntent; only a true
                                                        // result leads to the confirming request, and false
                                                        // or a missing writer gives the failure toast.
                                                        val isWrite = mNdefWriter?.createNFCMessage(
                                                                id ?: "",
                                                                newTime.toString(),
                                                                nfcIntent
                                                        )

                                                        if (isWrite == true) {
                                                                // isLast false sends this response past the write
                                                                // step to product parsing, so the chain ends after
                                                                // two requests.
                                                                makeRequest(id, oldTime, newTime, info, intent, true, false)
                                                        } else {
                                                                showNotWriteDialog()
                                                        }
                                                        // Keeps the first response from being parsed and
                                                        // shown as a product.
                                                        return@Listener
                                                }

                                                val gson = Gson()
                                                // The whole response body is mapped onto Product;
                                                // fields missing from it stay as Gson leaves them.
                                                mProduct = gson.fromJson(response.toString(), Product::class.java)

                                                showProduct()
                                        }
                                } catch (e: Exception) {
                                        // Parse or write failures leave the layouts as they are
                                        // and say that the check failed.
                                        Log.e("Error", e.localizedMessage ?: "Error")
                                        showNotWriteDialog()
                                }
                        },

                        Response.ErrorListener { error ->
                                Toast.makeText(mContext!!,"\u7f51\u7edc\u9519\u8bef", Toast.LENGTH_LONG).show()

                                // Network failures only toast and log; the result layouts and
                                // mProduct keep their previous state.
                                Log.e("Error", "Error")

                        })

                queue.add(jsonObjectRequest)
        }

        /**
         * Passes the product's image and video URLs; if mProduct is null, both extras are null.
         */
        public fun openProductActivity() {
                val intent: Intent = Intent(this, ProductActivity::class.java)
                intent.putExtra(Constants.IMAGE_URL, mProduct?.image)
                intent.putExtra(Constants.VIDEO_URL, mProduct?.video)
                startActivity(intent)
        }

        private fun showProduct() {
                // Fills the two text fields before the panel becomes visible.
                findViewById<TextView>(R.id.mOpenedText)?.setText(mProduct?.openedText)
                findViewById<TextView>(R.id.mOpenedDate)?.setText(mProduct?.openedDate)

                showSuccessLayout()

                // The result stays on screen for 4000 ms. Then the fields are cleared, all result
                // layouts are hidden and the product screen opens. Each success starts its own
                // Timer, which ends once it has fired.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                        override fun run() {
                                Handler(Looper.getMainLooper()).post {
                                        findViewById<TextView>(R.id.mOpenedText)?.setText("")
                                        findViewById<TextView>(R.id.mOpenedDate)?.setText("")

                                        hideSuccessLayout()
                                        hideErrorLayout()
                                        hideNotFoundLayout()

                                        openProductActivity()
                                        timer.cancel()
                                }
                        }
                }, 4000)
        }

        /**
         * Each show or hide method sets all three layouts, so at most one result panel is ever
         * visible.
         */
        private fun showNotFoundLayout() {
                findViewById<RelativeLayout>(R.id.mSuccessLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mErrorLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.setVisibility(View.VISIBLE)
        }

        /**
         * Same effect as hideErrorLayout and hideSuccessLayout, so any close button clears every
         * panel.
         */
        fun hideNotFoundLayout() {
                findViewById<RelativeLayout>(R.id.mSuccessLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mErrorLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.setVisibility(View.GONE)
        }

        private fun showErrorLayout() {
                findViewById<RelativeLayout>(R.id.mSuccessLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mErrorLayout)?.setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.setVisibility(View.GONE)
        }

        /**
         * Hides all three panels, the same as the other two hide methods.
         */
        fun hideErrorLayout() {
                findViewById<RelativeLayout>(R.id.mSuccessLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mErrorLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.setVisibility(View.GONE)
        }

        private fun showSuccessLayout() {
                // Called only from showProduct, which hides the panels again after 4000 ms.
                findViewById<RelativeLayout>(R.id.mSuccessLayout)?.setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.mErrorLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.setVisibility(View.GONE)
        }

        /**
         * Also called by the success timer, so it runs even when the user has already closed the
         * panel.
         */
        fun hideSuccessLayout() {
                findViewById<RelativeLayout>(R.id.mSuccessLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mErrorLayout)?.setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.setVisibility(View.GONE)
        }

}
