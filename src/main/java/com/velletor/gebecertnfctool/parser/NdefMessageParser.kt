package com.velletor.gebecertnfctool.parser

import android.nfc.NdefMessage

/**
 * Reads the records of an NDEF message as text. The tags this app writes hold one external-type
 * record whose payload is UTF-8 text.
 */
object NdefMessageParser {

    class ParsedNdefRecord(private val text: String) {
        fun str(): String = text
    }

    @JvmStatic
    fun parse(message: NdefMessage): List<ParsedNdefRecord> =
        message.records.map { ParsedNdefRecord(String(it.payload, Charsets.UTF_8)) }
}
