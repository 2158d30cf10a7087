package com.weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.iqar.CustomGLSurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * J39 and J40: the AR view the page puts behind the web view (IQARPlugin) and the Unity launcher.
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

        // the Unity launcher answers each action at once and starts no player
        for (String action : new String[] {"startUnity", "SHOW_UNITY", "SMARTITEM_CREATED"}) {
            PageBridge.Result r = s.call("UnityLauncher", action, new JSONArray().put(new JSONObject()
                    .put("objectid", "9001").put("waypointGuid", "9C0D1E2F-0004-4A1B-8C2D-000000006001").put("currentUserId", "26")));
            assertTrue(r.success);
        }
        s.host.pump(Duration.ofMillis(300));
        for (Intent i; (i = shadowOf(s.app).getNextStartedActivity()) != null; ) {
            assertNull(String.valueOf(i), i.getComponent());
        }
    }
}
