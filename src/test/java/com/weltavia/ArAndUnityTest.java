package com.weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayerActivity;
import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.iqar.CustomGLSurfaceView;
import com.weltavia.iqmobile.plugin.UnityLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The AR view the page puts behind the web view (IQARPlugin) and the Unity launcher.
 * The device has no ARCore, so the AR session stops where ARCore is installed; the heading stays
 * where it was.
 */
@RunWith(RobolectricTestRunner.class)
public class ArAndUnityTest {

    @Test
    public void arViewOverTheWebViewAndUnityLauncher() throws Exception {
        SignedIn s = new SignedIn();
        RelativeLayout container = s.app.findViewById(R.id.glviewcontainer);

        PageBridge.Result started = s.call("IQARPlugin", "startIQAR", new JSONArray());
        assertEquals(0.0, ((JSONObject) started.message).getDouble("rotation"), 0.0);
        s.host.pump(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(0) instanceof CustomGLSurfaceView);
        // without ARCore on the device the app asks for it to be installed
        Intent install = shadowOf(s.app).getNextStartedActivity();
        assertEquals("com.google.ar.core.InstallActivity", install.getComponent().getClassName());
        assertEquals(0.0, ((JSONObject) s.call("IQARPlugin", "getIQARPosition", new JSONArray()).message).getDouble("rotation"), 0.0);

        // reset takes the AR view away again and leaves the page's call open
        assertTrue(s.host.call("IQARPlugin", "resetIQARCore", new JSONArray(), Duration.ofSeconds(2)).isEmpty());
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(0, container.getChildCount());

        // the Unity launcher starts the Unity player for the page's item, as the launcher builds it
        PageBridge.Result r = s.call("UnityLauncher", "startUnity", new JSONArray().put(new JSONObject()
                .put("objectid", "9001").put("waypointGuid", "9C0D1E2F-0004-4A1B-8C2D-000000006001").put("currentUserId", "26")));
        assertTrue(r.success);
        s.host.pump(Duration.ofMillis(300));
        ShadowActivity.IntentForResult unity = shadowOf(s.app).getNextStartedActivityForResult();
        assertEquals(UnityPlayerActivity.class.getName(), unity.intent.getComponent().getClassName());
        assertEquals(UnityLauncher.UNITY_ACTIVITY, unity.requestCode);
        assertNotNull("not in the manifest", s.app.getPackageManager().resolveActivity(unity.intent, 0));
        JSONObject item = new JSONObject(unity.intent.getStringExtra("smartItem"));
        assertEquals("9001", item.getString("baseObjectId"));
        assertEquals("9C0D1E2F-0004-4A1B-8C2D-000000006001", item.getString("guid"));
        assertEquals("26", item.getString("userid"));
        assertTrue(item.getBoolean("isMobile"));
        // an empty array and the other actions start nothing more
        assertTrue(s.call("UnityLauncher", "startUnity", new JSONArray()).success);
        for (String action : new String[] {"SHOW_UNITY", "SMARTITEM_CREATED"}) {
            assertTrue(s.call("UnityLauncher", action, new JSONArray().put(new JSONObject().put("objectid", "9001"))).success);
        }
        s.host.pump(Duration.ofMillis(300));
        int unityStarts = 0;
        for (Intent i; (i = shadowOf(s.app).getNextStartedActivity()) != null; ) {
            unityStarts += i.getComponent() != null && UnityPlayerActivity.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, unityStarts);
    }
}
