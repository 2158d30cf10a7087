// Stand-in for the scanner device SDK's key helper, used by CommonUtil's support log. The SDK's
// app-key format is its own and is not known here, so no expiry date is read from the key: the
// stand-in returns null, which the log prints as "null".
package com.pelrofen.view;

public class b {

    private b() {
    }

    public static String getExpireDate(String appKey) {
        return null;
    }
}
