package com.weltavia.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.weltavia.dal.PropertiesRepo;
import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** setProperty keeps a name/value pair in the zone database, a later value replacing it. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {

    @Test
    public void setPropertyStoresAndReplacesTheValue() throws Exception {
        SignedIn s = new SignedIn();
        assertEquals("SUCCESS", SignInTest.answer(s, "SiteHandler", "setProperty", new JSONArray("[{\"name\":\"theme\",\"value\":\"dark\"}]")).getString("status"));
        assertEquals("SUCCESS", SignInTest.answer(s, "SiteHandler", "setProperty", new JSONArray("[{\"name\":\"theme\",\"value\":\"light\"}]")).getString("status"));
        assertEquals("light", new PropertiesRepo().getProperties("theme").toJson().getString("value"));
        // a pair without its value is refused
        assertFalse(s.call("SiteHandler", "setProperty", new JSONArray("[{\"name\":\"theme\"}]")).success);
        assertEquals("light", new PropertiesRepo().getProperties("theme").toJson().getString("value"));
        // the page reads it back; a name never stored answers FAIL with the empty lastZoneData
        assertEquals("light", SignInTest.data(s, "SiteHandler", "getProperty", new JSONArray("[{\"name\":\"theme\"}]")).getString("value"));
        JSONObject missing = SignInTest.answer(s, "SiteHandler", "getProperty", new JSONArray("[{\"name\":\"font\"}]"));
        assertEquals("FAIL", missing.getString("status"));
        assertEquals("lastZoneData", missing.getJSONObject("data").getString("name"));
    }
}
