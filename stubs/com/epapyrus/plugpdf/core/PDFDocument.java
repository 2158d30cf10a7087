// Stand-in for the licensed PDF renderer's document. Since PlugPDF.init accepts no licence key,
// it behaves as the renderer does without a licence: opening a document throws
// IllegalStateException, so no page is counted, measured or drawn.
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class PDFDocument {

    public PDFDocument(String filePath, String password) {
        throw PlugPDF.notLicensed();
    }

    public PDFDocument(byte[] data, int length, String password) {
        throw PlugPDF.notLicensed();
    }

    public int getPageCount() {
        throw PlugPDF.notLicensed();
    }

    public PointF getPageSize(int pageIndex) {
        throw PlugPDF.notLicensed();
    }

    public void flattenAnnots() {
        throw PlugPDF.notLicensed();
    }

    public void drawPage(int pageIndex, Bitmap bitmap, int pageWidth, int pageHeight,
                         int x, int y, int width, int height) {
        throw PlugPDF.notLicensed();
    }

    public void release() {
    }
}
