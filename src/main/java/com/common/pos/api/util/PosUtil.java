/*
 * Controls device hardware by dispatching on a model string that is read once at class load. The
 * hardware covered is camera and relay power, LEDs and backlight, Wiegand output and input, RS485
 * mode, sensors, vendor storage, barcode reads and IR calibration. Each request goes to a native
 * posutil routine, a FaceUtil call, or shell writes to sysfs and GPIO files. Most static methods
 * are synchronized on the class, so hardware calls from different threads run one at a time, and
 * wrappers that call each other reenter the same lock. Instance state serves two sessions: Wiegand
 * input, which needs the Context constructor and registerBroadcastWiegandInput before
 * getWiegandInput, and IR calibration, where startAdjustIR opens a serial port and reader thread
 * whose hex stream checkResult turns into callback events until stopAdjustIR.
 */
package com.common.pos.api.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.common.face.api.FaceUtil;
import com.common.face.api.WiegandRd_Utils;
import com.common.face.api.WiegandRdlistener;
import com.telpo.tps550.api.serial.Serial;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

public class PosUtil {
    static {
        // Static initializers run in textual order, so this runs before internalModel is set;
        // every native method below resolves against this library, and a missing library fails
        // class initialization.
        System.loadLibrary("posutil");
    }

    /**
     * Every model check compares a constant against this value with equals, so an empty result
     * (the default when the property is absent or the lookup fails) matches no model branch and
     * methods take their default path.
     */
    private static String internalModel = getInternalModel();
    /**
     * Set only by the Context constructor; the Wiegand register and unregister methods use it, so
     * they need an instance built with that constructor.
     */
    private Context mContext = null;
    private IntentFilter mIntentFilter = null;
    /**
     * Registration happens when either field is null, and unRegisterBroadcastWiegandInput nulls
     * both together, so a second register call without unregistering does not add a second
     * receiver.
     */
    private WiegandInputReceiver wiegandInputReceiver = null;

    private WiegandRd_Utils wiegandRd;
    /**
     * Guards against adding the bridging WiegandRdlistener twice to the same wiegandRd; it is
     * reset whenever a new wiegandRd is made or the old one is closed.
     */
    private boolean hasAddListener;

    /**
     * Reads an Android system property by reflection on android.os.SystemProperties, which the
     * public SDK does not expose; get is static, so the receiver passed to invoke is ignored. Any
     * failure, such as a missing class or method, is printed and defaultValue is returned.
     */
    private static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getInternalModel() {
        return getProperty("ro.internal.model", "");
    }

    public PosUtil() {
    }

    public static synchronized int setCameraPower(int cameraID, int power) {
        // ID 0 goes to setCameraPower(power) and 1 to setIRCameraPower; any other ID returns -1
        // without touching hardware.
        if (cameraID == 0) return setCameraPower(power);
        else if (cameraID == 1) return setIRCameraPower(power);
        else return -1;
    }

    public static synchronized int setCameraPower(int power) {
        if ("TPS401B".equals(internalModel)) {
            // On this model camera power is applied by resetting the USB hub with the same power
            // value instead of the camera native call.
            return resetUsbHub(power);
        }
        return setCameraPowerJNI(power);
    }

    public static synchronized int setRelayPower(int power) {
        // Example on TPS970: setRelayPower(p) calls setRelayPower(1, p), which takes its own
        // TPS970 branch to FaceUtil.RelaysSet(1, p). On other models setRelayPower(1, p) comes
        // back here and reaches the native call, so the two methods never loop, and the reentrant
        // class lock lets the nested call proceed.
        if ("TPS970".equals(internalModel)) {
            return setRelayPower(1, power);
        }
        return setRelayPowerJNI(power);
    }

    public static synchronized int setRelayPower1(int power) {
        if ("TPS970".equals(internalModel)) {
            return setRelayPower(2, power);
        }
        // The platform property defaults to "rk" when unset, so boards without it take the RK
        // branch; only a value lacking "rk" selects the Qualcomm native call, and TPS967 has its
        // own relay-2 routine on RK.
        String plat = getProperty("ro.board.platform", "rk");
        if (plat.contains("rk")) {
            if ("TPS967".equals(internalModel)) {
                return setRelayPower2TPS967(power);
            } else {
                return setRelayPower2RK(power);
            }
        } else {
            return setRelayPower2Qualcomm(power);
        }
    }

    public static synchronized int setRelayPower(int num, int power) {
        // Off TPS970, relay numbers 1 and 2 route to the single-relay methods and any other number
        // returns -1; on TPS970 every number, including 0 or negatives, is passed to
        // FaceUtil.RelaysSet.
        if (num == 1) {
            if ("TPS970".equals(internalModel)) {
                return FaceUtil.RelaysSet(1, power);
            }
            return setRelayPower(power);
        } else if (num == 2) {
            if ("TPS970".equals(internalModel)) {
                return FaceUtil.RelaysSet(2, power);
            }
            return setRelayPower1(power);
        }
        if ("TPS970".equals(internalModel)) {
            return FaceUtil.RelaysSet(num, power);
        }
        return -1;
    }

    public static synchronized int selectRS485_RS232(int porter) {
        // Port selection is done by the native setUsbPsamPower with porter passed unchanged.
        return setUsbPsamPower(porter);
    }

    public static synchronized int setRs485Status(int status) {
        if ("TPS970".equals(internalModel)) {
            return FaceUtil.RS485SetMode(status);
        }
        // 100000 equals what setRs485Status(status, 100) would pass, since the two-argument form
        // multiplies by 1000; TPS970 takes no timeout and sets the mode through FaceUtil.
        return setRs485StatusJNI(status, 100000);

    }

    public static synchronized int setRs485Status(int status, int timeout) {
        // timeout is scaled by 1000, e.g. 5 becomes 5000; values above 2147483 overflow int when
        // scaled. There is no TPS970 branch here, so that model takes the native path too.
        return setRs485StatusJNI(status, timeout * 1000);
    }

    public static synchronized int getWg26Status(long parameter) {
        // The 32-bit, 34-bit and special senders also call WiegandSetBitLength, so the length is
        // set right before each send; the class lock keeps this set-and-send pair from
        // interleaving with those methods.
        if ("TPS970".equals(internalModel)) {
            FaceUtil.WiegandSetBitLength(26);
            return FaceUtil.WiegandSend(parameter);
        }
        return getWg26StatusJNI(parameter);
    }

    public static synchronized int getWg32Status(long parameter) {
        // Same pattern as getWg26Status with a 32-bit length; off TPS970 the native 32-bit routine
        // is used.
        if ("TPS970".equals(internalModel)) {
            FaceUtil.WiegandSetBitLength(32);
            return FaceUtil.WiegandSend(parameter);
        }
        return getWg32StatusJNI(parameter);
    }

    public static synchronized int getWg34Status(long parameter) {
        if ("TPS970".equals(internalModel)) {
            FaceUtil.WiegandSetBitLength(34);
            return FaceUtil.WiegandSend(parameter);
        }
        return getWg34StatusJNI(parameter);
    }

    public static synchronized int sendSpecialWG(String cardNumBin) {
        Log.d("tagg", "sendSpecialWG > cardNumBin[" + cardNumBin + "]");
        // On TPS970 the string's character count becomes the bit length and its base-2 value the
        // payload, e.g. "1011" sends 11 with length 4; non-binary characters or values beyond
        // Long.MAX_VALUE make parseLong throw NumberFormatException. Elsewhere the three-argument
        // overload is used with channel 100 and send count 2000, which returns -2 for null or
        // invalid strings.
        if ("TPS970".equals(internalModel)) {
            FaceUtil.WiegandSetBitLength(cardNumBin.length());
            return FaceUtil.WiegandSend(Long.parseLong(cardNumBin, 2));
        }
        return sendSpecialWG(cardNumBin, 100, 2000);
    }

    // For 48 bits, builds the frame: odd parity 2, even parity, factory ID, 23-bit card number, odd parity 1
    public static synchronized int sendSpecialWG(String cardNumBin, int bitCount) {
        if (bitCount == 48) {
            Log.d("tagg", "48 cardNumBin[" + cardNumBin + "]");
            // The card number is normalized to exactly 23 bits: shorter strings are left-padded
            // with zeros and longer ones keep their last 23 characters, so a 25-bit string loses
            // its two leading bits.
            while (cardNumBin.length() < 23) {
                cardNumBin = "0" + cardNumBin;
            }
            if (cardNumBin.length() > 23) {
                cardNumBin = cardNumBin.substring(cardNumBin.length() - 23, cardNumBin.length());
            }
            // 22 zero bits for the factory ID make the frame 1 + 1 + 22 + 23 + 1 = 48 bits.
            String factoryID = "0000000000000000000000";
            // Working layout used only to pick parity inputs by position: indices 0 and 1 are
            // placeholders for the two leading parity bits, 2 to 23 the factory ID, 24 to 46 the
            // card number and 47 a placeholder for the trailing parity bit.
            String evenPairityBin = "00" + factoryID + cardNumBin + "0";
            // Only whether an entry is nonzero matters: it marks the 30 positions feeding the even
            // parity, pairs (3,4), (6,7) up to (45,46), i.e. indices from 3 to 46 where i mod 3 is
            // 0 or 1.
            int[] oddInt1 = new int[]{0, 0, 0, 3, 4, 0, 6, 7, 0, 9, 10, 0, 12, 13, 0, 15, 16, 0, 18, 19, 0, 21, 22, 0, 24, 25, 0, 27, 28, 0, 30, 31, 0, 33, 34, 0, 36, 37, 0, 39, 40, 0, 42, 43, 0, 45, 46, 0};
            // Nonzero entries mark the 30 positions feeding the first odd parity, pairs (2,3),
            // (5,6) up to (44,45), i.e. indices from 2 to 45 where i mod 3 is 2 or 0.
            int[] oddInt2 = new int[]{0, 0, 2, 3, 0, 5, 6, 0, 8, 9, 0, 11, 12, 0, 14, 15, 0, 17, 18, 0, 20, 21, 0, 23, 24, 0, 26, 27, 0, 29, 30, 0, 32, 33, 0, 35, 36, 0, 38, 39, 0, 41, 42, 0, 44, 45, 0, 0};
            String countEvenString = "";
            String countOddString1 = "";
            for (int i = 0; i < 48; i++) {
                if (oddInt1[i] != 0) {
                    countEvenString += evenPairityBin.charAt(i);
                }
                if (oddInt2[i] != 0) {
                    countOddString1 += evenPairityBin.charAt(i);
                }
            }
            int eventCount = 0;
            for (int i = 0; i < countEvenString.length(); i++) {
                if ('1' == countEvenString.charAt(i)) {
                    eventCount++;
                }
            }
            Log.d("tagg", "countEvenString[" + countEvenString + "] eventCount[" + eventCount + "]");
            String evenPairity = "";
            // Even parity: 1 is written only when the selected bits hold an odd number of ones, so
            // the count including the parity bit is even.
            if (eventCount % 2 == 0) {
                evenPairity = "0";
            } else {
                evenPairity = "1";
            }


            int odd1Count = 0;
            for (int i = 0; i < countOddString1.length(); i++) {
                if ('1' == countOddString1.charAt(i)) {
                    odd1Count++;
                }
            }
            Log.d("tagg", "countOddString1[" + countOddString1 + "] odd1Count[" + odd1Count + "]");

            String oddPairity1 = "";
            // Odd parity is the inverse: 1 when the selected bits hold an even number of ones, so
            // the total including this bit is odd.
            if (odd1Count % 2 == 0) {
                oddPairity1 = "1";
            } else {
                oddPairity1 = "0";
            }

            // The second odd parity covers every other bit of the final frame, the even parity and
            // the first odd parity included, which is why it is computed last.
            String countOddString2 = evenPairity + factoryID + cardNumBin + oddPairity1;
            int odd2Count = 0;
            for (int i = 0; i < countOddString2.length(); i++) {
                if ('1' == countOddString2.charAt(i)) {
                    odd2Count++;
                }
            }
            Log.d("tagg", "countOddString2[" + countOddString2 + "] odd2Count[" + odd2Count + "]");

            String oddPairity2 = "";
            if (odd2Count % 2 == 0) {
                oddPairity2 = "1";
            } else {
                oddPairity2 = "0";
            }

            // Worked example with card "1": padding puts its only 1 at index 46, which is in the
            // even set but not the first odd set, so even parity is 1 and odd parity 1 is 1;
            // countOddString2 then has three ones, so odd parity 2 is 0 and the frame reads 0, 1,
            // 44 zeros, 1, 1.
            String allWG = oddPairity2 + evenPairity + factoryID + cardNumBin + oddPairity1;
            Log.d("tagg", "allWG[" + allWG + "]\noddParity2[" + oddPairity2 + "]\nevenParity[" + evenPairity + "]\nfactoryID[" + factoryID + "]\ncardNumBin[" + cardNumBin + "]\noddParity1[" + oddPairity1 + "]\n ");
            // The 48-character result goes to the single-argument sendSpecialWG, which chooses the
            // TPS970 or native path.
            return sendSpecialWG(allWG);
        }
        // Any bit count other than 48 sends cardNumBin as given, without padding or parity.
        return sendSpecialWG(cardNumBin);
    }

    public PosUtil(Context context) {
        mContext = context;
    }

    public void registerBroadcastWiegandInput() {
        // TPS967 and F10 receive input as broadcasts with action com.android.action.WIEGANDINPUT;
        // TPS970 uses WiegandRd_Utils instead, and other models do nothing. On TPS970 this must
        // run before getWiegandInput, which uses wiegandRd.
        if ("TPS967".equals(internalModel) || "F10".equals(internalModel)) {
            if (mIntentFilter == null || wiegandInputReceiver == null) {
                mIntentFilter = new IntentFilter("com.android.action.WIEGANDINPUT");
                wiegandInputReceiver = new WiegandInputReceiver();
                mContext.registerReceiver(wiegandInputReceiver, mIntentFilter);
            }
        } else if ("TPS970".equals(internalModel)) {
            // Each call on TPS970 replaces wiegandRd with a new instance, so the flag is reset to
            // let getWiegandInput attach the bridge to the new object; the result of isOpen is not
            // checked.
            hasAddListener = false;
            wiegandRd = new WiegandRd_Utils(mContext);
            wiegandRd.isOpen();

        }


    }

    /**
     * Both input paths read this field when data arrives, so replacing it redirects input without
     * registering anything again.
     */
    private WiegandInputListener wiegandInputListener;

    /**
     * Receives raw input bytes: the broadcast payload on TPS967 and F10, or the received text's
     * bytes on TPS970.
     */
    public interface WiegandInputListener {
        void wiegandInput(byte[] data);
    }

    public void getWiegandInput(WiegandInputListener listener) {
        // On TPS967 and F10 only the field is stored, as the receiver reads it; on TPS970 one
        // bridge is added per wiegandRd, so repeated calls only swap the target.
        wiegandInputListener = listener;
        if ("TPS970".equals(internalModel)) {
            if (!hasAddListener) {
                hasAddListener = true;
                wiegandRd.addListener(new WiegandRdlistener() {
                    @Override
                    public void onRecv(String Wattext) {
                        // The text is converted with the platform default charset, and the field
                        // is read at delivery time, so the latest listener gets the data.
                        wiegandInputListener.wiegandInput(Wattext.getBytes());
                    }
                });
            }
        }
    }

    private class WiegandInputReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.android.action.WIEGANDINPUT")) {
                Bundle bundle = intent.getExtras();
                byte[] data = bundle.getByteArray("data");
                // Intents without a byte-array "data" extra, or arriving before any listener is
                // set, are dropped.
                if (data != null && wiegandInputListener != null) {
                    wiegandInputListener.wiegandInput(data);
                }
            }
        }
    }

    public void unRegisterBroadcastWiegandInput() {
        // Skipped unless a receiver was registered, since unregisterReceiver throws
        // IllegalArgumentException for an unknown receiver; this also makes a repeated call
        // harmless here.
        if (mIntentFilter != null && wiegandInputReceiver != null) {
            mContext.unregisterReceiver(wiegandInputReceiver);
            mIntentFilter = null;
            wiegandInputReceiver = null;
        }
        if (wiegandRd != null) {
            // Resetting the flag lets a later register-and-get sequence add a fresh bridge to the
            // next wiegandRd.
            hasAddListener = false;
            wiegandRd.removeListeners();
            wiegandRd.close();
        }
    }

    public static synchronized int setLedPower(int power) {
        return setLedPowerJNI(power);
    }

    public static synchronized int setLedLight(int bright) {
        int result = -1;
        // F10: bright 0 writes 0 to hwen; any other value writes 1 there and bright - 1 to effect,
        // so bright 1 selects effect 0. controlF10Led then gets bright - 1 in both cases, which is
        // -1 for 0, and its result is returned.
        if ("F10".equals(internalModel)) {
            String path = "";
            if (bright == 0) {
                path = "echo 0 > " + "sys/bus/i2c/drivers/aw20036_led/1-003a/leds/aw20036_led/hwen";
                ShellUtils.execCommand(new String[]{path}, true);
            } else {
                path = "echo 1 > " + "sys/bus/i2c/drivers/aw20036_led/1-003a/leds/aw20036_led/hwen";
                String effectPath = "echo " + (bright - 1) + " > " + "sys/bus/i2c/drivers/aw20036_led/1-003a/leds/aw20036_led/effect";
                ShellUtils.execCommand(new String[]{path, effectPath}, true);
            }
            return controlF10Led(bright - 1);
        }
        // An unset platform counts as RK, as in setRelayPower1. On RK, TPS462 takes 0 or 1 through
        // setLedPower; other models take 0 to 255, passed to the native call as a decimal string
        // with its length or written by shell to a backlight file, and anything else returns -1.
        String plat = getProperty("ro.board.platform", "rk");
        if (plat.contains("rk")) {
            if ("TPS462".equals(internalModel) && bright >= 0 && bright <= 1) {
                result = setLedPower(bright);
            } else if (bright >= 0 && bright <= 255) {
                String bright1 = bright + "";
                if ("TPS980P".equals(internalModel)) {
                    result = setLedLightJNI(1, bright1, bright1.length());
                } else if ("TPS465".equals(internalModel) || "TPS467".equals(internalModel)
                        || "TPS468".equals(internalModel) || "TPS469".equals(internalModel)) {
                    // Neither this nor the TPS985 branch assigns result, so those models return -1
                    // whether or not the write happened.
                    ShellUtils.execCommand("echo " + bright + " > /sys/class/backlight/rk28_bl_sub/brightness", true);

                } else if ("TPS985".equals(internalModel)) {
                    ShellUtils.execCommand("echo " + bright + " > /sys/class/backlight/led-brightness/brightness", true);
                } else {
                    result = setLedLightJNI(0, bright1, bright1.length());
                }
            }
        } else {
            // Non-RK platforms accept only 0 to 31.
            if (bright >= 0 && bright <= 31) {
                result = setLedBright(bright);
            }
        }
        return result;
    }

    public static synchronized int getLedLight() {
        // Same model split as setLedLight: native type 1 for TPS980P, sysfs files for TPS465,
        // TPS467, TPS468 and TPS469 and for TPS985, native type 0 otherwise.
        if ("TPS980P".equals(internalModel)) {
            return getLedLightJNI(1);
        } else if ("TPS465".equals(internalModel) || "TPS467".equals(internalModel)
                || "TPS468".equals(internalModel) || "TPS469".equals(internalModel)) {
            try {
                // Integer.valueOf throws on a null or non-numeric successMsg, which the catch
                // turns into -1.
                return Integer.valueOf(ShellUtils.execCommand("cat /sys/class/backlight/rk28_bl_sub/brightness", true).successMsg);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("TPS985".equals(internalModel)) {
            try {
                return Integer.valueOf(ShellUtils.execCommand("cat /sys/class/backlight/led-brightness/brightness", true).successMsg);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return getLedLightJNI(0);
    }

    public static synchronized int setColorLed(int power, int color) {
        // Colors 1, 2 and 3 are mapped to codes 60, 61 and 62; other values pass through, so 60 to
        // 62 can also be passed directly. On TPS970 only 60, 61 and 4 are handled, so color 3
        // returns -1 there; TPS988 maps 5, 4 and 61 to native indexes 1, 2 and 3, and other models
        // get the mapped code.
        if (color == 1) {
            color = 60;
        } else if (color == 2) {
            color = 61;
        } else if (color == 3) {
            color = 62;
        }
        if ("TPS970".equals(internalModel)) {
            if (color == 60) {
                return FaceUtil.GPIOSet("white_led_en", power);
            } else if (color == 61) {
                return FaceUtil.GPIOSet("red_led_en", power);
            } else if (color == 4) {
                return FaceUtil.GPIOSet("blue_led_en", power);

            }
            return -1;
        } else if ("TPS988".equals(internalModel)) {
            if (color == 5) {
                return TPS988SetColorLedPower(1, power);
            } else if (color == 4) {
                return TPS988SetColorLedPower(2, power);
            } else if (color == 61) {
                return TPS988SetColorLedPower(3, power);

            }
            return -1;
        }
        return setColorLedJNI(power, color);
    }

    public static synchronized String read_VendorStorage(int selection) {
        // Returns null for a null result, the text "null" or "NULL", or any string with a
        // character above 127, such as an accented letter; only 7-bit text is returned.
        String data = readVendorStorage(selection);
        if (!(data == null || data.equals("null") || data.equals("NULL"))) {
            for (int i = 0; i < data.length(); i++) {
                char tmp = data.charAt(i);
                if (tmp < 0 || tmp > 127) {
                    return null;
                }
            }
            return data;
        }
        return null;
    }

    public static synchronized int write_VendorStorage(String data, int selection) {
        if (data != null) {
            // The 512 limit applies to the byte count from getBytes in the platform default
            // charset, while the native call receives data.length() in characters. A 600-character
            // ASCII string returns -1, as does null, without calling native code.
            if (data.getBytes().length <= 512) {
                return writeVendorStorage(data, data.length(), selection);
            }
        }
        return -1;
    }

    public static synchronized int setBell(int status) {
        // The bell is driven through the native setEMC with status unchanged.
        return setEMC(status);
    }

    public static synchronized int getPriximitySensorStatus() {
        if ("TPS970".equals(internalModel)) {
            return FaceUtil.ExtInputGetState("SenProximity") != 0 ? 1 : 0;
        }
        // Reads sensor type 0; on TPS970 that is the SenProximity input, reported as 1 for any
        // nonzero state.
        return getPriximitySensorStatus(0);
    }

    public static synchronized int getPriximitySensorStatus400b(int typesofeSensor) {
        return getPriximitySensorStatus(typesofeSensor);
    }

    public static synchronized int getPriximitySensorStatus(int type) {
        // TPS970: types 0, 4 and 5 report 1 when the named input is nonzero, type 1 (SenHall) is
        // inverted and reports 1 when it is 0, and other types give -1. TPS985: type 1 reports 1
        // only when getStatus985(3) is exactly "0", null giving 0; types 6, 7 and 8 read
        // getStatus985(1), (2) and (4) and map "1" and "0", anything else giving -1.
        if ("TPS970".equals(internalModel)) {
            if (type == 0) {
                return FaceUtil.ExtInputGetState("SenProximity") != 0 ? 1 : 0;
            } else if (type == 1) {
                return FaceUtil.ExtInputGetState("SenHall") == 0 ? 1 : 0;
            } else if (type == 4) {
                return FaceUtil.ExtInputGetState("SenLight") != 0 ? 1 : 0;
            } else if (type == 5) {
                return FaceUtil.ExtInputGetState("SenStand") != 0 ? 1 : 0;
            }
            return -1;
        }
        if ("TPS985".equals(internalModel)) {
            if (type == 1) {
                return "0".equals(getStatus985(3)) ? 1 : 0;
            } else if (type == 6) {
                String text = getStatus985(1);
                if ("1".equals(text)) {
                    return 1;
                } else if ("0".equals(text)) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (type == 7) {
                String text = getStatus985(2);
                if ("1".equals(text)) {
                    return 1;
                } else if ("0".equals(text)) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (type == 8) {
                String text = getStatus985(4);
                if ("1".equals(text)) {
                    return 1;
                } else if ("0".equals(text)) {
                    return 0;
                } else {
                    return -1;
                }
            }
            return -1;
        }
        return getPriximitySensorStatusJNI(type);
    }

    public static synchronized void microwavePowerControl(int device) {
        // GPIO 144 is exported and set as output on every call before the write; device 1 drives
        // it high and any other value low. Shell results are not checked.
        ShellUtils.execCommand("echo 144 > /sys/class/gpio/export", true);
        ShellUtils.execCommand("echo out > /sys/class/gpio/gpio144/direction", true);
        if (device == 1) {
            ShellUtils.execCommand("echo 1 > /sys/class/gpio/gpio144/value", true);
        } else {
            ShellUtils.execCommand("echo 0 > /sys/class/gpio/gpio144/value", true);
        }
    }

    public static synchronized String getStatus985(int type) {
        // Types 1 and 4 export GPIO 153 and 84 respectively, set them as input and return the
        // shell's successMsg from reading the value; types 2 and 3 read the first line of the
        // door_status or door_open file; any other type returns null.
        if (type == 1) {
            ShellUtils.execCommand("echo 153 > /sys/class/gpio/export", true);
            ShellUtils.execCommand("echo in > /sys/class/gpio/gpio153/direction", true);
            return ShellUtils.execCommand("cat /sys/class/gpio/gpio153/value", true).successMsg;
        } else if (type == 2 || type == 3) {
            String status = null;
            FileReader fr = null;
            BufferedReader br = null;
            try {
                // Only reached with type 2 or 3, so the null file name in the nested conditional
                // is never used.
                fr = new FileReader(type == 2 ? "sys/class/telpoio/door_status" : type == 3 ? "sys/class/telpoio/door_open" : null);
                br = new BufferedReader(fr);
                status = br.readLine();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // null when the file cannot be opened or read, or is empty; the readers are closed in
            // finally, buffered reader first.
            return status;
        } else if (type == 4) {
            ShellUtils.execCommand("echo 84 > /sys/class/gpio/export", true);
            ShellUtils.execCommand("echo in > /sys/class/gpio/gpio84/direction", true);
            return ShellUtils.execCommand("cat /sys/class/gpio/gpio84/value", true).successMsg;
        } else {
            return null;
        }
    }


    public static synchronized int controlLedBright(int id, int bright) {
        // The overloads pick the native routine by whether bright is an int or a long.
        return controlLedBrightInt(id, bright);
    }

    public static synchronized int controlLedBright(int id, long bright) {
        return controlLedBrightLong(id, bright);
    }


    public static synchronized int sendSpecialWG(String binString, int channel, int sendTimes) {
        if (binString == null) {
            return -2;
        }
        // The string, its length as bit count, the channel and the send count are what reach
        // specialWG.
        int bitLen = binString.length();
        // -2 for an invalid bit string, channel or send count
        if (bitLen > 128 || bitLen < 1 || channel > 500 || channel < 1 ||
                sendTimes > 5000 || sendTimes < 1 || !isBin(binString)) {
            // Example: a 26-character binary string with channel 100 and 2000 sends passes;
            // "10102" fails isBin and a 129-character string fails the length check, both
            // returning -2.
            return -2;
        }

        return specialWG(binString, bitLen, channel, sendTimes);
    }

    /**
     * True only when every character is '0' or '1'; an empty string yields true, but the caller
     * rejects length 0 first.
     */
    private static boolean isBin(String binc) {
        for (int i = 0; i < binc.length(); i++) {
            if (binc.charAt(i) == '1' || binc.charAt(i) == '0')
                continue;
            else return false;
        }
        return true;
    }

    public static synchronized String barcode_scaner(int mode) throws Exception {
        // decodeRead fills this 2048-byte buffer and returns the byte count or a negative code, -2
        // meaning timeout; the first i bytes are decoded as UTF-8, and every other negative code
        // becomes the same "Read Error".
        byte[] rec_con = new byte[2 * 1024];
        int i = decodeRead(mode, rec_con);
        if (i < 0) {
            if (i == -2) {
                throw new Exception("Read Timeout");
            } else {
                throw new Exception("Read Error");
            }
        } else {
            String strData = new String(rec_con, 0, i, "UTF-8");
            return strData;
        }

    }

    public static synchronized int setIRLed(int status) {
        return setIRLedJNI(status);
    }


    private static synchronized int setBackLight(int bright) {
        // Accepts 0 to 255 and passes the value as a decimal string with its length; TPS980P and
        // TPS985 use native type 1 and other models type 0, matching getBackLight below.
        int result = -1;
        if (bright >= 0 && bright <= 255) {
            String bright1 = bright + "";
            if ("TPS980P".equals(internalModel)
                    || "TPS985".equals(internalModel)) {
                result = setBackLightJNI(1, bright1, bright1.length());
            } else {
                result = setBackLightJNI(0, bright1, bright1.length());
            }

        }

        return result;
    }

    private static synchronized int getBackLight() {
        if ("TPS980P".equals(internalModel)
                || "TPS985".equals(internalModel)) {
            return getBackLightJNI(1);
        }
        return getBackLightJNI(0);
    }

    /**
     * Invoked from the reader thread, not the caller's thread, once per recognized 7-byte frame.
     */
    public interface AdjustIrCallback {
        void adjusting();

        void adjustSuccess();

        void adjustFail();
    }

    private AdjustIrCallback callback;
    private Serial serial;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Serial session state created lazily by startAdjustIR and released by stopAdjustIR; the
     * reader thread reads mInputStream on each pass, so once it is nulled reads yield nothing.
     */
    private ReadThread readThread;

    /*
     *   start adjust infrared calibration
     *
     *   callback : infrared adjust result callback
     *   delay : delay time (ms) to send command after this function be calling
     */
    public void startAdjustIR(AdjustIrCallback callback, int delay) {
        // Defaults to /dev/ttyS0; only TPS455 switches to /dev/ttyS4, and the TPS980P branch keeps
        // the default.
        String path = "/dev/ttyS0";
        if ("TPS455".equals(internalModel)) {
            path = "/dev/ttyS4";
        } else if ("TPS980P".equals(internalModel)) {
            path = "/dev/ttyS0";
        }
        startAdjustIR(path, callback, delay);
    }

    /*
     *   start adjust infrared calibration
     *
     *   devPath : infrared adjust com port device
     *   callback : infrared adjust result callback
     *   delay : delay time (ms) to send command after this function be calling
     */
    public void startAdjustIR(String devPath, AdjustIrCallback callback, final int delay) {
        // Each piece is created only when missing, so repeated calls reuse the open port and
        // reader thread, and the first call's callback and device path stay in force until
        // stopAdjustIR clears them.
        try {
            if (this.callback == null) {
                this.callback = callback;
            }
            if (serial == null) {
                serial = new Serial(devPath, 115200, 0);
            }
            if (mOutputStream == null) {
                mOutputStream = serial.getOutputStream();
            }
            if (mInputStream == null) {
                mInputStream = serial.getInputStream();
            }

            if (readThread == null) {
                readThread = new ReadThread();
                readThread.start();
            }

            // A negative delay opens the port and starts reading without sending the start
            // command; otherwise a separate thread sleeps delay ms and writes the command, so the
            // caller does not block, and failures there are only printed.
            if (delay >= 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(delay);
                            mOutputStream.write(Utils.toBytes("53353541"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAdjustIR() {
        try {
            // Clearing callback first means frames parsed during teardown produce no callbacks;
            // the thread is then interrupted and dropped and the output stream and port closed.
            // adjustIRBuffer is not cleared, so leftover hex carries into the next session.
            callback = null;
            if (readThread != null) {
                readThread.interrupt();
                readThread = null;
            }
            mInputStream = null;
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (serial != null) {
                serial.close();
                serial = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds received bytes as hex text between reads so a frame split across reads is reassembled;
     * checkResult trims it to whatever follows the last consumed frame.
     */
    private StringBuffer adjustIRBuffer = new StringBuffer();

    private boolean isContainZero(byte[] buffer) {
        // The reader drops any chunk containing a zero byte as a whole, so no zero byte ever
        // reaches adjustIRBuffer.
        if (buffer == null) {
            return false;
        }
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == 0x00) {
                return true;
            }
        }
        return false;
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Loops until interrupted, reading up to 64 bytes per pass; with no input stream size
            // is 0 and the loop spins on empty chunks. Each accepted chunk is appended and the
            // whole buffer rescanned.
            while (!isInterrupted()) {
                try {
                    int size;
                    byte[] buffer = new byte[64];
                    size = mInputStream != null ? mInputStream.read(buffer) : 0;
                    byte[] data = Arrays.copyOfRange(buffer, 0, size);
                    Log.d("tagg", "buffer[" + Utils.toHexString(data) + "]");
                    if (!isContainZero(data)) {
                        adjustIRBuffer.append(Utils.toHexString(data));
                        checkResult(adjustIRBuffer.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Scans the hex buffer for 7-byte frames starting with 0x53 and reports the calibration state
    private void checkResult(String resultData) {
        if (resultData == null) {
            return;
        }
        while (resultData.contains("53")) {
            int index = resultData.indexOf("53");
            // A frame must begin at an even offset so "53" is a whole byte rather than the tail of
            // one byte and the head of the next; in "0535" the match at index 1 is skipped.
            while (index >= 0 && index % 2 != 0) {
                index = resultData.indexOf("53", index + 1);
            }
            if (index < 0) {
                break;
            }
            // 14 hex characters make the 7-byte frame; if fewer remain, the frame is incomplete
            // and the buffer is kept for the next read to finish it.
            if (index + 13 >= resultData.length()) {
                break;
            }
            String frameData = resultData.substring(index, index + 14);
            if ("53FF36FF36FF41".equals(frameData)) {
                Log.d("tagg", "adjusting ...");
                if (callback != null) {
                    callback.adjusting();
                }
            } else if ("53FF4FFF4BFF41".equals(frameData)) {
                Log.d("tagg", "adjust success ...");
                if (callback != null) {
                    callback.adjustSuccess();
                }
            } else if ("53FF4EFF4FFF41".equals(frameData)) {
                Log.d("tagg", "adjust failed ...");
                if (callback != null) {
                    callback.adjustFail();
                }
            }
            // Whether or not the frame matched, everything up to its end, including bytes before
            // the 53, is discarded. Example: "0153FF4FFF4BFF41AA" matches at index 2, calls
            // adjustSuccess and leaves "AA".
            adjustIRBuffer.setLength(0);
            resultData = resultData.substring(index + 14, resultData.length());
            adjustIRBuffer.append(resultData);
        }
    }

    /**
     * Native entry points in the posutil library; all but decodeRead and TPM315ioControl are
     * synchronized and share the class lock with the wrappers above.
     */
    private static synchronized native int setCameraPowerJNI(int power);

    private static synchronized native int setRelayPowerJNI(int power);

    public static synchronized native int setEMC(int status);

    public static synchronized native int setRelayPower2Qualcomm(int power);

    private static synchronized native int setRelayPower2TPS967(int power);

    private static synchronized native int setRelayPower2RK(int power);

    public static synchronized native int setIRCameraPower(int power);

    public static synchronized native int setSimPower(int power);

    public static synchronized native int setIdcardPower(int power);

    private static synchronized native int setLedPowerJNI(int power);

    private static synchronized native int setColorLedJNI(int power, int color);

    public static synchronized native int setFlushLedPower(int power);

    public static synchronized native int setWGD0(int power);

    public static synchronized native int setWGD1(int power);

    public static synchronized native int setMoneyBoxPower(int power);

    public static synchronized native int setLanPower(int power);

    private static synchronized native int setLedLightJNI(int type, String hexBright, int length);


    public static synchronized native int jiahuiControlLed(int type, int bright);

    public static synchronized native int setLedBright(int bright);

    private static synchronized native String readVendorStorage(int choose);

    private static synchronized native int writeVendorStorage(String s, int length, int choose);

    public static synchronized native int getBellStatus();

    private static synchronized native int getPriximitySensorStatusJNI(int type);

    private static synchronized native int specialWG(String prt, int len, int channel, int sendTimes);

    private static native int decodeRead(int port, byte[] rec_con);

    public static native int TPM315ioControl(int type, int data);

    public static synchronized native int setUsbPsamPower(int type);

    public static synchronized native int resetCameraIPC(int type);

    public static synchronized native int resetUsbHub(int type);

    public static synchronized native int setSimPowerKey(int type);

    public static synchronized native int setSimRest(int type);

    public static synchronized native int setMsrPower(int type);

    public static synchronized native int getMsrPower2();

    public static synchronized native int setOTGPower(int type);

    public static synchronized native int TPS988SetColorLedPower(int type, int data);

    public static synchronized native int resetBT();

    private static synchronized native int setRs485StatusJNI(int status, int timeout);

    @Deprecated
    private static synchronized native int setBackLightJNI(int type, String hexBright, int length);

    @Deprecated
    private static synchronized native int getBackLightJNI(int type);

    private static synchronized native int getLedLightJNI(int type);

    private static synchronized native int getWg26StatusJNI(long parameter);

    private static synchronized native int getWg32StatusJNI(long parameter);

    private static synchronized native int getWg34StatusJNI(long parameter);

    private static synchronized native int controlF10Led(int bright);

    private static synchronized native int controlLedBrightInt(int bright, int num);

    private static synchronized native int controlLedBrightLong(int bright, long num);

    private static synchronized native int setIRLedJNI(int power);

}
