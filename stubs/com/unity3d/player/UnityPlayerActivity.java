// Stand-in for the Unity player's activity. No engine is loaded: it shows the UnityPlayer stand-in
// as its view and keeps the smart item (JSON) that the app's UnityLauncher starts it with.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    /** The smart item the Unity view was started for, as the launcher built it. */
    String smartItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smartItem = getIntent().getStringExtra("smartItem");
        setContentView(new UnityPlayer(this));
    }
}
