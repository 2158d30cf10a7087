// Stand-in for the Unity engine's player view. No engine is loaded: the player is a plain view
// that keeps the soft-keyboard text and closed state which SoftInputTask hands to it.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    private String inputString;
    private boolean softInputClosed;

    public UnityPlayer(Context context) {
        super(context);
    }

    void nativeSetInputString(String s) {
        inputString = s;
        softInputClosed = false;
    }

    void nativeSoftInputClosed() {
        softInputClosed = true;
    }

    /** Clears the soft-keyboard text (SoftInputTask's reset). */
    static void access$6600(UnityPlayer player) {
        player.inputString = "";
    }

    /** A task for the player: run() calls a(). */
    abstract class c implements Runnable {

        c(byte unused) {
        }

        public abstract void a();

        @Override
        public final void run() {
            a();
        }
    }
}
