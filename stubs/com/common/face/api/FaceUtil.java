// Stand-in for the face-recognition terminal vendor's FaceUtil (JNI access to the terminal's relays,
// GPIO lines, RS485 port, Wiegand output and sensor inputs). There is no such terminal here, so
// every call reports -1, the failure code PosUtil itself uses for hardware it cannot reach.
package com.common.face.api;

public class FaceUtil {

    private static final int NO_DEVICE = -1;

    private FaceUtil() {
    }

    public static int RelaysSet(int relay, int power) {
        return NO_DEVICE;
    }

    public static int GPIOSet(String line, int value) {
        return NO_DEVICE;
    }

    public static int ExtInputGetState(String input) {
        return NO_DEVICE;
    }

    public static int RS485SetMode(int mode) {
        return NO_DEVICE;
    }

    public static void WiegandSetBitLength(int bits) {
    }

    public static int WiegandSend(long data) {
        return NO_DEVICE;
    }
}
