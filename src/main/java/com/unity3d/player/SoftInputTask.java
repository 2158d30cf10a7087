/*
 * Stores a keyboard result and, when a() runs, either calls a UnityPlayer helper on reset or sends
 * non-null text natively, then reports closing when state is 1.
 */
package com.unity3d.player;

/** Pushes the soft keyboard's text and closed state to the native player. */
final class SoftInputTask extends UnityPlayer.c {
    final UnityPlayer player;
    final boolean reset;
    final String inputString;
    final int state;

    SoftInputTask(UnityPlayer unityPlayer, boolean reset, String inputString, int state) {
        // The qualified super call binds unityPlayer as the enclosing instance the inner
        // superclass needs.
        unityPlayer.super((byte) 0);
        this.player = unityPlayer;
        this.reset = reset;
        this.inputString = inputString;
        this.state = state;
    }

    @Override
    public final void a() {
        if (this.reset) {
            UnityPlayer.access$6600(player);
        } else {
            // Null text skips the native call entirely.
            if (this.inputString != null) {
                player.nativeSetInputString(this.inputString);
            }
        }
        // This check follows both branches, so a reset with state 1 still reports the keyboard
        // closed.
        if (this.state == 1) {
            this.player.nativeSoftInputClosed();
        }
    }
}
