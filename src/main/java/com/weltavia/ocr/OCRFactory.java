/*
 * Maps an engine name, compared case-insensitively, to a reader; only "MLKit" is known, and any
 * other name returns null.
 */
package com.weltavia.ocr;

import com.weltavia.iqmobile.core.GenericCallBackHandler;

public class OCRFactory {
    public static OCRReader getReader(String ocrMachineName, GenericCallBackHandler callBackHandler) {
        if (ocrMachineName.equalsIgnoreCase("MLKit")) {
            return new MLKitReader(callBackHandler);
        }
        return null;
    }
}
