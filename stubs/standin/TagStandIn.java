/*
 * Stand-in for an NFC tag, a device that Robolectric has not got: it starts blank, holds its id
 * and, once NdefFormatable has formatted it, its NDEF message in memory, answers the tag service
 * calls that Ndef and NdefFormatable make, and gives the intent that foreground dispatch sends
 * when it is scanned.
 */
package standin;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;

public class TagStandIn extends INfcTag.Stub {
    private static final int SUCCESS = 0;
    private static final int ERROR_IO = -1;
    private static final int HANDLE = 1;

    private final byte[] mId;
    private NdefMessage mMessage;
    private boolean mFormatted;

    public TagStandIn(byte[] id) {
        mId = id;
    }

    public NdefMessage getMessage() {
        return mMessage;
    }

    public Intent scanIntent() {
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag());
        intent.putExtra(NfcAdapter.EXTRA_ID, mId);
        if (mMessage != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{mMessage});
        }
        return intent;
    }

    private Tag tag() {
        Bundle extras = new Bundle();
        int tech = technology();
        if (mFormatted) {
            extras.putParcelable(Ndef.EXTRA_NDEF_MSG, mMessage);
            extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
            extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
            extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        }
        Tag tag = new Tag(mId, new int[]{tech}, new Bundle[]{extras}, HANDLE, 0, this);
        // Robolectric's connect() does not mark the technology connected, as the device would.
        tag.setConnectedTechnology(tech);
        return tag;
    }

    private int technology() {
        return mFormatted ? TagTechnology.NDEF : TagTechnology.NDEF_FORMATABLE;
    }

    @Override public int connect(int handle, int tech) { return SUCCESS; }
    @Override public int reconnect(int handle) { return SUCCESS; }
    @Override public int[] getTechList(int handle) { return new int[]{technology()}; }
    @Override public boolean isNdef(int handle) { return mFormatted; }
    /**
     * Reports the tag present on every call, whereas a real tag stops being present once it leaves
     * the field.
     */
    @Override public boolean isPresent(int handle) { return true; }
    /**
     * Gives null where a device's tag service returns the tag's answer; Android's tag technologies
     * turn a null result into an IOException, so raw transceive calls on this tag fail.
     */
    @Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) { return null; }
    @Override public NdefMessage ndefRead(int handle) { return mMessage; }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        if (!mFormatted) {
            return ERROR_IO;
        }
        mMessage = message;
        return SUCCESS;
    }

    @Override public int ndefMakeReadOnly(int handle) { return ERROR_IO; }
    @Override public boolean ndefIsWritable(int handle) { return true; }

    @Override
    public int formatNdef(int handle, byte[] key) {
        mFormatted = true;
        return SUCCESS;
    }

    @Override public Tag rediscover(int handle) { return tag(); }
    @Override public int setTimeout(int technology, int timeout) { return SUCCESS; }
    @Override public int getTimeout(int technology) { return 0; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int technology) { return 253; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
}
