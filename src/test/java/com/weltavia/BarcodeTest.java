/*
 * Drives the BarcodeScanner plugin end to end under Robolectric, then checks AnyConnect's barcode
 * image. The test registers a back camera, grants the camera permission, and opens the scanner
 * screen from the page's scan call. It then gives the preview a surface texture and feeds it NV21
 * frames built by frame, each holding a QR code, until the activity finishes. After that it passes
 * the activity's result back to the app and waits in answer for the page's reply. The camera and
 * field helpers use reflection to reach into zxing's preview for the live Camera.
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
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renvovia.plugins.barcodescanner.BarcodeScannerActivity;
import com.weltavia.host.AppHost;
import com.weltavia.host.PageBridge;
import com.weltavia.iqmobile.IQMobile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Scanning a code with the BarcodeScanner plugin and its scanner screen (the device's camera
 * gives a frame with a QR code through Robolectric's Camera), and AnyConnect getBarcodeImage.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    @Test
    public void scanAQrCodeAndMakeOne() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // Set before the AppHost is created and started, so the app already sees it on startup.
        AppHost.setOnline(true);
        AppHost host = new AppHost(new PrintStream(screen, true));
        IQMobile app = host.start();
        // the device: a back camera, and the user allowed the app to use it
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera index 0 is registered as facing back, so the scanner's camera lookup finds a back
        // camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // The permission is granted before the scan starts, so the scanner can go straight to
        // opening the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // the page asks for a scan in kiosk mode: the scanner screen opens with the page's title
        String scan = host.page().exec("BarcodeScanner", "scan", new JSONArray().put(new JSONObject().put("kioskMode", true).put("title", "Badge")));
        // The intent the scan call started for a result is kept, because the same intent is handed
        // to receiveResult later to match the reply to this request.
        Intent opened = shadowOf(app).getNextStartedActivityForResult().intent;
        // setup() runs the activity through its startup lifecycle, and visible() attaches its
        // views to a window so they get laid out and the preview gets a real size.
        ActivityController<BarcodeScannerActivity> scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, opened).setup().visible();
        BarcodeScannerActivity activity = scanner.get();
        assertEquals("Badge", ((android.widget.TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // In kiosk mode the camera toggle is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toggle_camera).getVisibility());

        // the display gives the preview its surface, and the camera sees a QR code until the scanner has read it
        ShadowActivity shadow = shadowOf(activity);
        // Makes sure the surface is handed over only once, and only after layout has given the
        // TextureView a non-zero width.
        boolean surfaceShown = false;
        // Up to 200 rounds of 50 ms, about 10 s of simulated time, stopping early once the scanner
        // finishes with a result.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            // The preview's private textureView field is read again each round, because it may
            // still be null in early rounds. The null check below covers that.
            android.view.TextureView surface = (android.view.TextureView) field(com.journeyapps.barcodescanner.CameraPreview.class, "textureView")
                    .get(((com.journeyapps.barcodescanner.DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView());
            if (surface != null && !surfaceShown && surface.getWidth() > 0) {
                // A SurfaceTexture is made here and the listener is told it is available, as would
                // happen after layout on a device. This lets the preview go on to open the camera
                // and start previewing.
                android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(0);
                surface.setSurfaceTexture(texture);
                surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
                surfaceShown = true;
            }
            Camera camera = camera(activity);
            // A frame is sent only while the shadow camera is previewing, and it is sized to the
            // preview size the scanner chose, so the NV21 buffer matches what the decoder reads.
            if (camera != null && shadowOf(camera).isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(frame("BADGE-0042", size.width, size.height));
            }
            // Lets 50 ms of the host's pending work run, so the decoder and the main looper can
            // handle the frame just sent.
            host.pump(Duration.ofMillis(50));
        }
        assertTrue("the scanner read the code", activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The finished activity's result code and intent are passed to the app explicitly, as
        // onActivityResult would receive them, so the plugin can answer the page's scan call.
        shadowOf(app).receiveResult(opened, shadow.getResultCode(), shadow.getResultIntent());
        JSONObject scanned = (JSONObject) answer(host, scan).message;
        assertEquals("BADGE-0042", scanned.getString("text"));
        assertEquals("QR_CODE", scanned.getString("format"));
        assertFalse(scanned.getBoolean("cancelled"));

        // closing the scanner answers the scan as cancelled
        scan = host.page().exec("BarcodeScanner", "scan", new JSONArray());
        opened = shadowOf(app).getNextStartedActivityForResult().intent;
        // Without visible(), the screen is not shown. The close button is clicked before any
        // camera work starts.
        activity = Robolectric.buildActivity(BarcodeScannerActivity.class, opened).setup().get();
        activity.findViewById(R.id.imageView_close).performClick();
        // The cancelled result has to be delivered to the app in the same way as the successful
        // one before the page gets its answer.
        shadowOf(app).receiveResult(opened, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertTrue(((JSONObject) answer(host, scan).message).getBoolean("cancelled"));

        // the page asks for the image of a code: a PNG that reads back as the value
        PageBridge.Result image = host.call("AnyConnect", "getBarcodeImage",
                new JSONArray().put(new JSONObject().put("value", "ITEM-9001").put("type", "generateQRCode")), Duration.ofSeconds(10)).get(0);
        // The image comes back as base64 PNG text in the data field. Reading it back with zxing's
        // QRCodeReader shows the bytes form a QR code of the requested value.
        byte[] png = Base64.decode(((JSONObject) image.message).getString("data"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals("ITEM-9001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        // a kind of image it does not make is refused
        PageBridge.Result other = host.call("AnyConnect", "getBarcodeImage",
                new JSONArray().put(new JSONObject().put("value", "ITEM-9001").put("type", "pdf417")), Duration.ofSeconds(10)).get(0);
        // With type pdf417 the call comes back with success false.
        assertFalse(other.success);
    }

    /** The scanner's camera (zxing's CameraPreview -> CameraInstance -> CameraManager -> Camera). */
    private static Camera camera(BarcodeScannerActivity activity) throws Exception {
        // Follows the chain one private field at a time. Any null link means the camera is not
        // open yet, so the method returns null instead of throwing, and the loop just tries again
        // next round.
        Object view = ((com.journeyapps.barcodescanner.DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView();
        Object instance = field(com.journeyapps.barcodescanner.CameraPreview.class, "cameraInstance").get(view);
        Object manager = instance == null ? null : field(instance.getClass(), "cameraManager").get(instance);
        return manager == null ? null : (Camera) field(manager.getClass(), "camera").get(manager);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones, so
        // each hop passes the class that declares the field. setAccessible lifts the private
        // access check.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A camera preview frame (NV21) showing the QR code of the text in the middle of a white scene. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is half the shorter side. A 640x480 preview gets a 240x240 code, placed at left
        // 200 and top 120 by the lines below.
        int side = Math.min(width, height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution,
        // width*height*3/2 bytes in all. For 640x480 that is 307200 luma bytes plus 153600 chroma
        // bytes, 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Filling every byte with 0xFF makes the luma plane white. The next fill resets the chroma
        // bytes to 128, the neutral value, so the scene has no colour.
        java.util.Arrays.fill(nv21, (byte) 0xFF);
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Dark modules become luma 0 (black). Only the luma plane is written, at row top+y
                // and column left+x.
                if (code.get(x, y)) {
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    /**
     * Pumps 50 ms at a time for up to 200 rounds and returns the first result for this callback id
     * whose status is not 0, passing over results with status 0. If no such result arrives, the
     * test fails.
     */
    private static PageBridge.Result answer(AppHost host, String callbackId) throws Exception {
        for (int i = 0; i < 200; i++) {
            host.pump(Duration.ofMillis(50));
            for (PageBridge.Result r : host.page().poll()) {
                // Results for other callbacks that turn up in the same poll are skipped here and
                // not kept.
                if (r.callbackId.equals(callbackId) && r.status != 0) {
                    return r;
                }
            }
        }
        throw new AssertionError("no answer to " + callbackId);
    }
}
