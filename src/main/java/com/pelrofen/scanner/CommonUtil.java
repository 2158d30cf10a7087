/*
 * Builds a support log describing the running app: its package name, an MD5 hex fingerprint of its
 * first signing certificate, the supplied app key, and the shared static web response and init
 * code when they are set. getPkgSigKeyLog assembles the text, writes it through writeEror_to_txt
 * to a dated log file on external storage, and returns it. commentMsg maps init codes to fixed
 * Chinese messages.
 */
package com.pelrofen.scanner;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import com.pelrofen.view.b;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;

public class CommonUtil {

    public static final String DIR_LOG_RESULT = Environment.getExternalStorageDirectory() + "/PelrofenLog/";

    public static String webLoginfo = "";
    /**
     * The value -100 marks that no init code has been set; getPkgSigKeyLog skips the init lines
     * while it holds.
     */
    public static int code = -100;


    /**
     * Returns uppercase hex with two digits per digest byte, or null if the MD5 algorithm is
     * unavailable.
     */
    private static String stringMD5(byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input);
            byte[] byteArray = digest.digest();
            return byteArrayToHex(byteArray);
        } catch (Exception e) {
            return null;
        }
    }

    private static String byteArrayToHex(byte[] b) {
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        StringBuilder sb = new StringBuilder();

        for (byte aB : b) {
            // Shifting sign-extends negative bytes, so the mask keeps only the high nibble; e.g.
            // byte 0xA3 (-93) >> 4 is -6, and -6 & 15 is 10, giving 'A', then 0xA3 & 15 gives '3'.
            sb.append(hexDigits[aB >> 4 & 15]);
            sb.append(hexDigits[aB & 15]);
        }

        return sb.toString();
    }

    private static String getSignature(Context context, String pkg) {
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES, which fills info.signatures; a missing
            // package lands in the catch and yields null.
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 64);
            Signature[] arr = info.signatures;
            if(arr.length == 0) {
                return null;
            } else {
                // Only the first certificate is hashed, so multiple signers are reduced to one
                // fingerprint.
                return stringMD5(arr[0].toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each call replaces the file's contents with a single timestamped line, because the writer
     * opens without append; IOExceptions from creating or closing the file reach the caller, while
     * write failures are only printed.
     */
    public static void writeEror_to_txt(String error) throws IOException {
        File dirs = new File(DIR_LOG_RESULT);
        if(!dirs.exists()) {
            dirs.mkdirs();
        }

        File txt = new File(DIR_LOG_RESULT + "PelrofenLog.txt");
        if(!txt.exists()) {
            txt.createNewFile();
        }

        FileWriter fw = null;
        String str = "时间:" + get_nowDate() + "---error:" + error;

        try {
            fw = new FileWriter(txt, false);
            fw.write(str + "\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fw != null) {
                fw.close();
            }

        }

    }

    public static String get_nowDate() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, hence the +1; month and day are not zero-padded.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String date = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
        return date;
    }

    public static String getPkgSigKeyLog(Context context, String key) {
        StringBuffer sb = new StringBuffer();
        String pkg = context.getPackageName();
        String sig = getSignature(context, pkg);
        sb.append("请将下面日志发送给示例科技技术支持：");
        // When a value is null only the label is written and no newline follows, so the next label
        // runs onto the same line.
        sb.append("Pkg:" + (pkg == null?"":pkg+"\n"));
        sb.append("Sig:" + (sig == null?"":sig+"\n"));
        sb.append("Appkey:" + key + "\n");
        // The expiry line is added only for keys of at least 26 characters.
        if(key.length() >= 26) {
            sb.append("ExpireDate:" + b.getExpireDate(key) + "\n");
        }

        if(!TextUtils.isEmpty(webLoginfo)) {
            sb.append("web response:" + webLoginfo + "\n");
        }

        if(code != -100) {
            sb.append("init code:" + code + "\n");
            sb.append("init msg:" + commentMsg(code) + "\n");
        }

        // Logging failures are swallowed so the caller still gets the text.
        try {
            writeEror_to_txt(sb.toString());
        } catch (IOException e) {
        }

        return sb.toString();
    }

    /**
     * Returns null for any code not listed; -2 and 101 share one message by fall-through, while
     * -1/102 and -3/103 repeat the same text.
     */
    public static String commentMsg(int code) {
        String msg = null;
        switch(code) {
            case 0:
                msg = "初始化成功";
                break;
            case -1:
                msg = "AppKEY错误";
                break;
            case -2:
            case 101:
                msg = "包名有误";
                break;
            case -3:
                msg = "超过时间限制";
                break;
            case 102:
                msg = "AppKEY错误";
                break;
            case 103:
                msg = "超过时间限制";
                break;
            case 104:
                msg = "达到设备限制";
                break;
            case 201:
                msg = "签名有误";
                break;
            case 202:
                msg = "其他错误";
                break;
            case 203:
                msg = "服务器错误";
                break;
            case 204:
                msg = "网络错误";
                break;
            case 205:
                msg = "包名/签名错误";
        }

        return msg;
    }

}
