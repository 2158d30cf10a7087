package com.weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Size;

import androidx.camera.core.ImageCapture;

import com.weltavia.IQExternalDeviceAuth.NFCAuth;
import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;
import com.weltavia.smartaccess.SmartAccessActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executor;

/**
 * Badge-in at the smart gate. The page opens the gate screen (resumeSmartGateAccess); the
 * device's NFC reader reads a badge, the app looks the badge up among the zone's users, its camera
 * (CameraX over Robolectric's camera service) takes the photo and the page gets the SMART_GATE event.
 * The device's parts are stand-ins in the test: the tag reader's connection and the camera's picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SmartGateTest.TagReader.class, SmartGateTest.NdefTagReader.class, SmartGateTest.CameraPicture.class},
        instrumentedPackages = "androidx.camera.core")
public class SmartGateTest {

    /** The NFC reader's connection to a tag held to it. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class TagReader {
        @Implementation
        protected void connect() {
        }

        @Implementation
        protected void close() {
        }
    }

    /** The NDEF message the reader reads is the one the tag carries. */
    @Implements(Ndef.class)
    public static class NdefTagReader extends TagReader {
        @RealObject
        Ndef ndef;

        @Implementation
        protected NdefMessage getNdefMessage() {
            return ndef.getCachedNdefMessage();
        }
    }

    /** The camera's picture: a small JPEG written where the app asks for it. */
    @Implements(ImageCapture.class)
    public static class CameraPicture {
        @Implementation
        protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) throws Exception {
            Method file = options.getClass().getDeclaredMethod("getFile");
            file.setAccessible(true);
            File out = (File) file.invoke(options);
            Files.write(out.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(out))));
        }
    }

    @Test
    public void badgeAtTheGateScreenAndAtTheNfcScreen() throws Exception {
        addBackCamera();
        SignedIn s = new SignedIn();
        String events = s.host.page().exec("AnyConnect", "callJavaScript", new JSONArray());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        PageBridge.Result opened = s.call("AnyConnect", "resumeSmartGateAccess", new JSONArray().put(new JSONObject().put("type", 1)));
        assertTrue(opened.success);
        ActivityController<SmartAccessActivity> gate = Robolectric.buildActivity(SmartAccessActivity.class, shadowOf(s.app).getNextStartedActivity()).setup();
        // the badge is held to the reader once the screen's camera is up
        java.util.concurrent.Future<?> camera = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(s.app);
        for (int i = 0; i < 100 && !camera.isDone(); i++) {
            s.host.pump(java.time.Duration.ofMillis(100));
        }
        s.host.pump(java.time.Duration.ofMillis(500));
        gate.newIntent(badge("badge-0026"));
        JSONObject in = event(s, events, "onUserAuthenticated");
        assertTrue(in.getBoolean("isRegistered"));
        assertEquals(1, in.getInt("accessPoint"));
        assertEquals(26, in.getJSONObject("userDetails").getInt("id"));
        String photo = in.getJSONArray("Files").getJSONObject(0).getString("id");
        assertTrue(new File(Configuration.getQueuedFilePath(photo)).exists());
        assertTrue(new File(Configuration.getCurrentZoneSmartGateCache(photo)).exists());

        // the NFC-only screen: a badge the zone does not know is let through as not registered
        ActivityController<NFCAuth> nfc = Robolectric.buildActivity(NFCAuth.class, new Intent(s.app, NFCAuth.class).putExtra("accessType", 2)).setup();
        nfc.newIntent(badge("badge-9999"));
        JSONObject unknown = event(s, events, "onUserAuthenticated");
        assertFalse(unknown.getBoolean("isRegistered"));
        assertEquals(2, unknown.getInt("accessPoint"));

        // the page must say which access point
        assertFalse(s.call("AnyConnect", "resumeSmartGateAccess", new JSONArray().put(new JSONObject())).success);
    }

    @Test
    public void badgeLetThroughOpensTheGateRelayForTheRelayTime() throws Exception {
        File relay = new File(System.getProperty("posutil.relay"));
        relay.delete();
        SignedIn s = new SignedIn();
        // a denied badge leaves the relay off (the app would switch it before it answers)
        assertEquals("SUCCESS", s.answer("AnyConnect", "saveSmartAppItemDetails", authentication(true)).getString("status"));
        assertFalse(relay.exists());
        // a badge let through switches it on, and off once the relay time has passed
        assertEquals("SUCCESS", s.answer("AnyConnect", "saveSmartAppItemDetails", authentication(false)).getString("status"));
        long on = relayAt(s, relay, "1");
        long off = relayAt(s, relay, "0");
        // (less a step of the host's clock, which follows the real one in steps)
        assertTrue(off - on > Configuration.getSmartGateRelayTime() * 1000L - 100);
        assertTrue(s.call("AnyConnect", "getSyncQueue", new JSONArray("[{}]")).success);
    }

    /** The page's save of a badge-in at the gate, as it sends it after onUserAuthenticated. */
    private static String authentication(boolean denied) throws Exception {
        String id = java.util.UUID.randomUUID().toString();
        JSONObject data = new JSONObject().put("ObjectId", id).put("userId", 26).put("accessPoint", 1).put("accessDenied", denied);
        return new JSONArray().put(new JSONArray().put(new JSONObject().put("ObjectId", id)
                .put("Operation", "SmartAccess_Authentication").put("TransactionId", java.util.UUID.randomUUID().toString())
                .put("Name", "SmartAccess_Authentication").put("Data", data))).toString();
    }

    /** When the terminal's relay line (the file the stand-in writes) came to read the given state. */
    private static long relayAt(SignedIn s, File relay, String state) throws Exception {
        for (int i = 0; i < 200; i++) {
            s.host.pump(Duration.ofMillis(50));
            if (relay.exists() && state.equals(new String(Files.readAllBytes(relay.toPath())).trim())) {
                return relay.lastModified();
            }
        }
        throw new AssertionError("the relay is not " + state + "\n" + s.screen);
    }

    /** The intent the NFC reader gives the screen in front when a badge with an NDEF record is held to it. */
    private static Intent badge(String id) {
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", id.getBytes()));
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 128);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {ndef}, 0L);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    /** The device's back camera as the camera service describes it. */
    private static void addBackCamera() {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(camera);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {0x21, 0x22, 0x23}) { // the camera HAL's JPEG, private and YUV outputs
            for (Size size : new Size[] {new Size(1280, 720), new Size(640, 480), new Size(426, 240), new Size(320, 180)}) {
                sizes.addOutputSize(format, size);
            }
        }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", camera);
    }

    /** The next event of the given action the app sends the page through callJavaScript. */
    private static JSONObject event(SignedIn s, String callbackId, String action) throws Exception {
        for (int i = 0; i < 200; i++) {
            s.host.pump(Duration.ofMillis(50));
            for (PageBridge.Result r : s.host.page().poll()) {
                if (r.callbackId.equals(callbackId) && r.message instanceof JSONObject && action.equals(((JSONObject) r.message).optString("action"))) {
                    return ((JSONObject) r.message).getJSONObject("data");
                }
            }
        }
        throw new AssertionError("no " + action + " event\n" + s.screen);
    }
}
