/*
 * An NFC screen for SmartGate access: it reads a tag while it is in the foreground, looks up the
 * user for the tag's payload and reports the outcome as a SMART_GATE UIMessageEvent with a JSON
 * body before navigating back up. onCreate reads the access point from the launching intent and
 * gets the NFC adapter. onResume turns on foreground dispatch so scanned tags arrive in
 * onNewIntent, which passes them to readFromNFC. The payload text goes to getTagUserDetails, which
 * queries UserRepo on a background task. Every exit path goes through postResponse: the back arrow
 * and a device with no NFC adapter report enable=false.
 */
package com.weltavia.IQExternalDeviceAuth;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.weltavia.R;
import com.weltavia.clientmodel.ClientUser;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.UserRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.UIMessageEvent;
import com.weltavia.media.imageutil.AsyncTask;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NFCAuth extends AppCompatActivity {

    private NfcAdapter mNfcAdapter;

    private static final String TAG = NFCAuth.class.getSimpleName();

    /**
     * Access point taken from the launching intent; its ordinal is sent back as "accessPoint".
     */
    private Constants.SmartGateAccessType smartGateAccessType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_smartgate_nfc);

        initData();
        initViews();
    }

    private void initData() {
        // The "accessType" int extra falls back to the UNDEFINED ordinal when it is absent, then
        // is converted back to the enum by fromInt.
        smartGateAccessType = Constants.SmartGateAccessType.fromInt(getIntent().getIntExtra("accessType", Constants.SmartGateAccessType.UNDEFINED.ordinal()));
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // A device with no NFC hardware reports a disabled result and leaves the screen right
        // away.
        if (mNfcAdapter == null) {
            postResponse(false, null);
        }
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("SmartGate Access");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow counts as cancelling: enable=false and no user.
            case android.R.id.home: // ToolBar Back Arrow.
                postResponse(false, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The app-wide UI event listener is registered only while this screen is in front and is
        // unregistered in onPause.
        IQMobile.appMobile.registerUIEventListener();

        // Intent
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Filter
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        IntentFilter[] filter = new IntentFilter[]{tech, tag, ndef};

        // Foreground dispatch sends tech, tag and NDEF discoveries to this activity through a
        // SINGLE_TOP PendingIntent, so a scan arrives in onNewIntent instead of starting another
        // instance.
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, pi, filter, null);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            // Foreground dispatch has to be turned off before the activity leaves the foreground,
            // which is why it is paired with onResume.
            mNfcAdapter.disableForegroundDispatch(this);
        }
        IQMobile.appMobile.unRegisterUIEventListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents that carry no tag skip reading and go straight to the superclass.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            readFromNFC(tag, intent);
        }
        super.onNewIntent(intent);
    }


    /**
     * Any exception thrown while reading is caught and logged by the outer catch, so a bad tag
     * yields no response and the screen stays open for another scan.
     */
    private void readFromNFC(Tag tag, Intent intent) {
        Ndef ndef = null;
        try {
            ndef = Ndef.get(tag);

            if (ndef != null) {
                ndef.connect();
                NdefMessage ndefMessage = ndef.getNdefMessage();
                if (ndefMessage != null) {
                    // The connected tag's message is only checked for presence; the payload
                    // actually used comes from the intent's EXTRA_NDEF_MESSAGES. If that extra is
                    // absent, nothing further happens.
                    Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                    if (rawMessages != null) {
                        NdefMessage[] messages = new NdefMessage[rawMessages.length];
                        for (int i = 0; i < rawMessages.length; i++) {
                            messages[i] = (NdefMessage) rawMessages[i];
                        }

                        // Only the first record of the first message is used; an empty record
                        // array throws, and the outer catch handles it.
                        NdefRecord record = messages[0].getRecords()[0];

                        ndef.close();

                        // The whole raw payload is decoded with the platform default charset,
                        // including any header bytes of the record type.
                        getTagUserDetails(new String(record.getPayload()));
                    }
                } else {
                    Toast.makeText(this, "Not able to read from NFC, Please try again...", Toast.LENGTH_LONG).show();
                }
            } else {
                // Tags without NDEF support are tried as formatable; tags with neither get a
                // toast.
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try {
                        format.connect();
                        NdefMessage ndefMessage = ndef.getNdefMessage();

                        if (ndefMessage != null) {
                            NdefRecord record = ndefMessage.getRecords()[0];
                            String strTagID = new String(record.getPayload());
                            ndef.close();
                            getTagUserDetails(strTagID);
                        } else {
                            Toast.makeText(this, "Not able to read from NFC, Please try again...", Toast.LENGTH_LONG).show();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(this, "NFC is not readable", Toast.LENGTH_LONG).show();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ndef != null) {
                try {
                    ndef.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void getTagUserDetails(final String nfcData) {
        // An empty or whitespace-only payload skips the lookup and reports enable=true with no
        // user, giving isRegistered false.
        if (nfcData != null && nfcData.trim().length() > 0) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    UserRepo userRepo = new UserRepo();
                    // The repository lookup runs off the UI thread; a null result also gives
                    // isRegistered false.
                    ClientUser userDetails = userRepo.getUserInfoForAuth(nfcData);
                    postResponse(true, userDetails);
                }
            });
        } else {
            postResponse(true, null);
        }

    }

    private void postResponse(boolean enable, ClientUser userDetails) {
        // The event is posted before leaving so subscribers get the result; navigateUpFromSameTask
        // finishes this activity and returns to its declared parent.
        EventBus.getDefault().post(new UIMessageEvent(UIMessageEvent.EventType.SMART_GATE, buildResponseObj(enable, userDetails)));
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * If anything throws while building, the whole object becomes null and the event carries null.
     */
    private JSONObject buildResponseObj(boolean enable, ClientUser userDetails) {
        JSONObject obj = new JSONObject();
        try {

            obj.put("type", "SmartGate");
            obj.put("enable", enable);
            obj.put("accessPoint", smartGateAccessType.ordinal());
            obj.put("deviceDetails", IQUtils.getDeviceDetails());
            obj.put("isRegistered", (userDetails != null));
            // org.json removes a key that is put with a null value, so when there is no user the
            // "userDetails" key is absent rather than null.
            obj.put("userDetails", (userDetails != null) ? userDetails.toJson() : null);

        } catch (Exception ex) {
            obj = null;
        }
        return obj;

    }

}
