// Stand-in for the face-recognition terminal vendor's Wiegand-input listener: receives each card
// number read on the terminal's Wiegand input as text.
package com.common.face.api;

public interface WiegandRdlistener {
    void onRecv(String text);
}
