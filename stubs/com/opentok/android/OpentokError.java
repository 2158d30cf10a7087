// Stand-in for OpenTok's error report (see Session, which logs what went wrong).
package com.opentok.android;

public class OpentokError {

    OpentokError() {
    }
}
