/*
 * Signs in, then checks how setDataSyncSettings and setExternalGpsSettings merge into the zone's
 * app settings and switch express mode. It also checks how the settings screen opened by
 * showSettingsOption reflects the zone and reports a receiver choice back to the page, and which
 * store page openPlayStore opens. The shadow application queues the activities the app starts, and
 * the test takes them from that queue in order. The queue is therefore drained first, leaving only
 * the activities these calls start.
 */
package com.weltavia.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.weltavia.R;
import com.weltavia.host.SignedIn;
import com.weltavia.iqmobile.settings.AppSettings;
import com.weltavia.iqmobile.settings.SettingsActivity;
import com.weltavia.service.Configuration;
import com.weltavia.service.tasks.ZoneSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The zone's sync and GPS settings, the settings screen and the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SignedIn s;

    private JSONObject call(String action, String args) throws Exception {
        return s.answer("AnyConnect", action, args);
    }

    @Test
    public void settingsAreKeptAndTheSettingsScreenShowsThem() throws Exception {
        s = new SignedIn();
        // A 2-second quiet period lets the start-up results settle before the queue is drained.
        s.host.call("AnyConnect", "callJavaScript", new JSONArray(), Duration.ofSeconds(2));
        // Each getNextStartedActivity call removes one intent, so the empty loop drains the queue.
        while (shadowOf(s.app).getNextStartedActivity() != null) {
            // what the app started before (its permission requests)
        }

        // sync settings merge into the zone's app settings; express mode follows them
        assertEquals("Success", call("setDataSyncSettings", "[{turnOffSyncing:false, syncMode:{Wifi:true, Cellular:false}, expressMode:true}]").getString("message"));
        assertTrue(Configuration.isExpressMode());
        // Only rtkport is sent; the nested object lands under the receiver's key of the same
        // settings object.
        assertEquals("Success", call("setExternalGpsSettings", "[{Trimble:{RtkNtripSettings:{rtkport:'2101'}}}]").getString("message"));
        JSONObject saved = ZoneSettings.getAppSettings();
        assertTrue(saved.getBoolean("expressMode"));
        assertFalse(saved.getJSONObject("syncMode").getBoolean("Cellular"));
        assertEquals("2101", saved.getJSONObject("Trimble").getJSONObject("RtkNtripSettings").getString("rtkport"));
        // A partial update: expressMode flips to false while the receiver block stays.
        call("setDataSyncSettings", "[{expressMode:false}]");
        assertFalse(Configuration.isExpressMode());
        assertTrue(ZoneSettings.getAppSettings().has("Trimble"));
        // turning syncing off needs the sync modes: it is kept, and the call fails
        assertEquals("IO_EXCEPTION", call("setDataSyncSettings", "[{turnOffSyncing:true}]").getString("code"));
        assertTrue(ZoneSettings.getAppSettings().getBoolean("turnOffSyncing"));

        // the settings screen, with what the signed-in zone allows
        assertEquals("SUCCESS", call("showSettingsOption", "[]").getString("status"));
        // showSettingsOption starts the settings screen for a result; the shadow only records the
        // intent, so the test builds the activity itself from that intent.
        ShadowActivity.IntentForResult opened = shadowOf(s.app).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settings);
        // 1.0.0 is the version summary this build shows in its settings.
        assertEquals("1.0.0", settings.findPreference(screen.getString(R.string.key_app_version)).getSummary());
        Preference reinitialize = settings.findPreference(screen.getString(R.string.key_advanced_reinitialization));
        assertTrue(reinitialize.isEnabled());
        // The debug entry is absent for this zone, so findPreference returns null.
        assertNull(settings.findPreference(screen.getString(R.string.key_debug)));
        // the user picks the Trimble receiver: kept, and the page is told
        ListPreference gps = settings.findPreference(screen.getString(R.string.key_external_device_gps));
        assertEquals("None", gps.getValue());
        // callChangeListener runs the preference's listener, and setValue follows only if the
        // listener accepts, which is the order a user's pick takes.
        if (gps.callChangeListener("Trimble")) {
            gps.setValue("Trimble");
        }
        s.host.pump(Duration.ofSeconds(1));
        // After a second of pumping, the choice is stored in AppSettings.
        assertEquals("Trimble", AppSettings.getInstance().getGpsType());
        // A further plugin round trip, after which the screen log must hold the settingsChange
        // event with the new receiver.
        s.call("AnyConnect", "getApplicationFlavor", new JSONArray());
        assertTrue(s.screen.toString(), s.screen.toString().contains("\"action\":\"settingsChange\"") && s.screen.toString().contains("\"externalGPS\":\"Trimble\""));

        // the Play Store page the page names
        assertEquals("SUCCESS", call("openPlayStore", "[\"market://details?id=com.weltavia\"]").getString("status"));
        Intent store = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The intent views exactly the URI the page passed.
        assertEquals(Uri.parse("market://details?id=com.weltavia"), store.getData());
        // no page named: the app's own page
        assertEquals("SUCCESS", call("openPlayStore", "[]").getString("status"));
        // With no argument, the app builds the store's web URL from its own package name.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + s.app.getPackageName()), shadowOf(s.app).getNextStartedActivity().getData());
    }
}
