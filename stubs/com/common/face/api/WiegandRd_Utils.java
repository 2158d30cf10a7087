// Stand-in for the face-recognition terminal vendor's Wiegand reader (the terminal's Wiegand input).
// There is no such reader here: it never opens, keeps the listeners it is given and never calls them.
package com.common.face.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WiegandRd_Utils {

    private final List<WiegandRdlistener> listeners = new ArrayList<>();

    public WiegandRd_Utils(Context context) {
    }

    /** False: no Wiegand reader is present. */
    public boolean isOpen() {
        return false;
    }

    public void addListener(WiegandRdlistener listener) {
        listeners.add(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    public void close() {
        listeners.clear();
    }
}
