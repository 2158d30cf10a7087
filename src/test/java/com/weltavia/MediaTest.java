/*
 * Drives the page's MediaLauncher and MediaLauncherNew plugin calls through a signed-in app host.
 * Robolectric does not run the activities the app starts for a result, so the test builds each one
 * from the recorded intent, clicks through it, and passes its result code and intent back to the
 * app activity. The camera shadow makes the capture screen's shutter yield real JPEG bytes, so the
 * queued files it checks are non-empty. The first photo's queued file is reused as the chooser's
 * pick and as the upload source, so the later steps depend on that first capture.
 */
package com.weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;

import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;
import com.weltavia.iqmobile.FileBrowseActivity;
import com.weltavia.media.AnyConnectMediaActivityMaterial;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Taking a photo through MediaLauncher's capture screen (the device's camera gives a JPEG),
 * choosing a file and uploading it to a URL the page gives (the stand-in zone server's upload).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.CameraThatTakesPictures.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MediaTest {

    /** The device's camera: a picture taken is a small JPEG. */
    @Implements(Camera.class)
    public static class CameraThatTakesPictures extends ShadowCamera {
        /**
         * The Camera this shadow stands in for, handed back to the JPEG callback so the capture
         * code receives the same camera object it called.
         */
        @RealObject
        Camera camera;

        /**
         * Only the jpeg callback is invoked, synchronously within the click; the shutter and raw
         * callbacks are never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A solid-colour 64x48 bitmap compressed at quality 90 gives a small JPEG whose bytes
            // become the captured picture.
            Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            scene.eraseColor(0xFF3A7BD5);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Test
    public void takePictureChooseFileAndUpload() throws Exception {
        SignedIn s = new SignedIn();
        // Registers one back-facing camera under id 0 so the capture screen has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Granted up front so neither the plugin nor the capture screen stops to request these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        // the capture screen opens on the photo mode; one picture, then upload
        String take = s.host.page().exec("MediaLauncher", "takePicture", new JSONArray().put(new JSONObject()));
        // Gives the plugin time to start the capture screen, whose intent is then read from the
        // app activity's shadow.
        s.host.pump(Duration.ofMillis(200));
        Intent opened = shadowOf(s.app).getNextStartedActivityForResult().intent;
        assertEquals("photo", opened.getStringExtra("CAMERA"));
        // setup() takes the screen through create, start and resume so its views and camera
        // preview exist before the click.
        AnyConnectMediaActivityMaterial capture = Robolectric.buildActivity(AnyConnectMediaActivityMaterial.class, opened).setup().get();
        s.host.pump(Duration.ofMillis(200));
        // One press of the capture button takes one picture, which is why the media count below
        // reads "1".
        capture.findViewById(R.id.ac_action_fabbutton).performClick();
        s.host.pump(Duration.ofMillis(500));
        assertEquals("1", ((android.widget.TextView) capture.findViewById(R.id.ac_action_mediacount)).getText().toString());
        // The right-hand action ends the screen with its result; that result reaches the plugin
        // only once receiveResult hands it back with the same intent.
        capture.findViewById(R.id.ib_right_ation).performClick();
        assertTrue(capture.isFinishing());
        shadowOf(s.app).receiveResult(opened, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // Data[0].id is the key Configuration turns into the queued file's path; a non-zero length
        // shows the JPEG bytes were written there.
        JSONObject photo = (JSONObject) answer(s, take).message;
        assertEquals("CAMERA", photo.getString("DeviceName"));
        JSONObject file = photo.getJSONArray("Data").getJSONObject(0);
        File queued = new File(Configuration.getQueuedFilePath(file.getString("id")));
        assertTrue(queued.length() > 0);

        // the same through MediaLauncherNew: the screen opens, and the picture comes back to its call
        String takeNew = s.host.page().exec("MediaLauncherNew", "takePicture", new JSONArray().put(new JSONObject()
                .put("Url", "http://localhost:8765/").put("MessageID", "M-1").put("SmartAppId", "101").put("SmartItemId", "5001")));
        // Same round trip as above; this call's MessageID "M-1" must come back unchanged in the
        // answer.
        s.host.pump(Duration.ofMillis(300));
        opened = shadowOf(s.app).getNextStartedActivityForResult().intent;
        capture = Robolectric.buildActivity(AnyConnectMediaActivityMaterial.class, opened).setup().get();
        capture.findViewById(R.id.ac_action_fabbutton).performClick();
        s.host.pump(Duration.ofMillis(500));
        capture.findViewById(R.id.ib_right_ation).performClick();
        shadowOf(s.app).receiveResult(opened, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        JSONObject photoNew = (JSONObject) answer(s, takeNew).message;
        assertEquals("M-1", photoNew.getString("MessageID"));
        assertTrue(new File(Configuration.getQueuedFilePath(photoNew.getJSONArray("Data").getJSONObject(0).getString("id"))).length() > 0);

        // the page chooses a file: the chooser's pick comes back as its path
        String choose = s.host.page().exec("MediaLauncher", "chooseFile", new JSONArray().put(new JSONObject()
                .put("Url", "http://localhost:8765/").put("MessageID", "M-2")));
        s.host.pump(Duration.ofMillis(200));
        Intent browse = shadowOf(s.app).getNextStartedActivityForResult().intent;
        FileBrowseActivity browser = Robolectric.buildActivity(FileBrowseActivity.class, browse).setup().get();
        // FileBrowseActivity opens a system chooser; answering it with the first photo's file URI
        // means the returned path must equal that file's path.
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(queued)));
        // Lets the browser turn the chooser's pick into its own result before that result is read.
        s.host.pump(Duration.ofMillis(200));
        shadowOf(s.app).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        JSONObject chosen = (JSONObject) answer(s, choose).message;
        assertEquals("FILE", chosen.getString("DeviceName"));
        assertEquals("M-2", chosen.getString("MessageID"));
        assertEquals(queued.getPath(), chosen.getJSONArray("Data").getJSONObject(0).getString("Value"));

        // the page uploads the picture to the zone server's upload address
        PageBridge.Result uploaded = s.call("MediaLauncher", "uploadFile", new JSONArray().put(new JSONObject()
                .put("Url", "http://localhost:8765/enterprisedesktop/anyconnect/devicedata/upload?uploadtype=media&deviceid=phone-1")
                .put("filepath", queued.getPath()).put("MessageID", "M-3")));
        assertTrue(String.valueOf(uploaded), uploaded.success);
        assertEquals("FileId", ((JSONObject) uploaded.message).getJSONArray("Data").getJSONObject(0).getString("Name"));
        // The stored copy is found by name suffix, and the first match is compared byte for byte
        // with the source.
        File[] kept = new File(ZoneServerProcess.store(), "uploads/media/phone-1").listFiles((dir, name) -> name.endsWith(queued.getName()));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(queued.toPath()), Files.readAllBytes(kept[0].toPath())));
        // an address that takes no upload gives an empty list
        PageBridge.Result refused = s.call("MediaLauncher", "uploadFile", new JSONArray().put(new JSONObject()
                .put("Url", "http://localhost:8765/no/upload/here").put("filepath", queued.getPath())));
        // The upload fails at that address, yet the call still answers with a message whose Data
        // list is empty.
        assertEquals(0, ((JSONObject) refused.message).getJSONArray("Data").length());
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s of app time. Results with status 0 or
     * keepCallback set are passed over, so only the final answer for the callback id is returned.
     */
    private static PageBridge.Result answer(SignedIn s, String callbackId) throws Exception {
        for (int i = 0; i < 200; i++) {
            s.host.pump(Duration.ofMillis(50));
            for (PageBridge.Result r : s.host.page().poll()) {
                if (r.callbackId.equals(callbackId) && r.status != 0 && !r.keepCallback) {
                    return r;
                }
            }
        }
        throw new AssertionError("no answer to " + callbackId + "\n" + s.screen);
    }
}
