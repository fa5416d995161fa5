package com.velletor.gebecertnfctool.writer

import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable

import java.io.IOException

/**
 * Write data to the NFC tag as a single external type record.
 */
class NdefWriter(private var mContext: Context) {

    /**
     * Create NFC message from the strings and write it using Intent
     * @param id - first part of the message
     * @param payload - second part of the message
     * @param intent - current intent from the activity
     */
    fun createNFCMessage(id: String, payload: String, intent: Intent?): Boolean {
        val externalType = "com.example.nfc.mynfcreader:nfcapp"
        // The record payload is "***", then the id, a colon, then the payload, encoded as UTF-8.
        // For example, id "A1" and payload "xyz" give "***A1:xyz". An empty id gives "***:xyz".
        val recordPayload = "***" + id + ":" + payload
        // The external type record has an empty id.
        val nfcRecord = NdefRecord(
            NdefRecord.TNF_EXTERNAL_TYPE, externalType.toByteArray(), ByteArray(0)
            , recordPayload.toByteArray(Charsets.UTF_8))
        val nfcMessage = NdefMessage(arrayOf(nfcRecord))

        // A null intent, or an intent without a tag extra, yields false. With a null tag, Ndef and
        // NdefFormatable find no tech, so the write is never attempted.
        return intent?.let {
            // Get the Tag from the Intent
            val tag = it
                .getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            writeMessageToTag(nfcMessage, tag)
        } ?: false
    }



    /**
     * Writing a NFC Message to the NFC Tag.
     * Tags that are not NDEF formatted get formatted with the message.
     */
    private fun writeMessageToTag(nfcMessage: NdefMessage, tag: Tag?): Boolean {

        // Any exception from the tag, including a lost connection mid-write, returns false rather
        // than propagating.
        return try {
            // check if the tag is NDEF formatted
            val nDefTag = Ndef.get(tag)

            // NDEF formatted
            if (nDefTag != null) {
                nDefTag.connect() // Open a connection on the NFC tag

                // The size check uses the whole encoded message, not just the payload, so it also
                // counts the record header and type bytes.
                if (nDefTag.maxSize < nfcMessage.toByteArray().size) {
                    // Message to large to write to NFC tag
                    nDefTag.close()
                    return false
                }
                if (nDefTag.isWritable) {
                    // we can write to it
                    try {
                        nDefTag.writeNdefMessage(nfcMessage)
                    } finally {
                        nDefTag.close() // Close the connection
                    }
                    return true
                }
                // Tag is read-only
                nDefTag.close()
                return false
            }

            // If the tag is not NDEF formatted, we need to format it to NDEF
            val ndefFormatable = NdefFormatable.get(tag)
                ?: // Failure if the tag is not formatable
                return false

            try {
                ndefFormatable.connect()
                // Formatting writes the message in the same step, so no separate write follows.
                ndefFormatable.format(nfcMessage)
                true
            } catch (e: IOException) {
                //Error in formatting the tag
                false
            } finally {
                //close the connection
                ndefFormatable.close()
            }
        } catch (e: Exception) {
            // Error related to the Tag methods
            false
        }
    }



}
