// Stand-in for the licensed PDF renderer's entry point. init(context, key) is the renderer's licence
// check; the stand-in accepts no key, so init always throws and the app's own error path runs.
// Without an accepted licence the renderer opens no document (see PDFDocument).
package com.epapyrus.plugpdf.core;

import android.content.Context;

public class PlugPDF {

    private PlugPDF() {
    }

    /** Always refuses the key. */
    public static void init(Context context, String key) throws Exception {
        throw new Exception("PlugPDF licence key refused");
    }

    /** The error every renderer call ends in while no licence is accepted. */
    static IllegalStateException notLicensed() {
        return new IllegalStateException("PlugPDF is not initialised with an accepted licence key");
    }
}
