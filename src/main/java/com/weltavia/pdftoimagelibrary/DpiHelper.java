package com.weltavia.pdftoimagelibrary;

import android.graphics.PointF;

public final class DpiHelper {

    private DpiHelper() {
    }

    /**
     * Converts PDF page size from one DPI to another DPI.
     *
     * @param pdfSize The PDF page size to be converted.
     * @param from    The DPI to be converted from.
     * @param to      The DPI to be converted to.
     * @return The converted PDF page size.
     */
    public static PointF convertDPI(PointF pdfSize, int from, int to) {
        // Float division keeps the fraction. For example, 612 x 792 converted from 72 to 150 DPI
        // gives a rate of 2.0833 and a size of 1275 x 1650.
        float rate = to / (float) from;
        float width = pdfSize.x * rate;
        float height = pdfSize.y * rate;
        return new PointF(width, height);
    }

    /**
     * Converts PDF page size from one DPI to another DPI.
     *
     * @param width  The width of PDF page.
     * @param height The height of PDF page.
     * @param from   The DPI to be converted from.
     * @param to     The DPI to be converted to.
     * @return The converted PDF page size.
     */
    public static PointF convertDPI(int width, int height, int from, int to) {
        float rate = to / (float) from;
        return new PointF(width * rate, height * rate);
    }

    /**
     * Returns the suitable DPI for a PDF page size.
     * This method returns a low quality DPI
     * if the PDF page size is larger than A2 size.
     *
     * @param pdfSize The PDF page size.
     * @param dpi     The desired DPI.
     * @return The suitable DPI for the PDF page size.
     */
    public static int getDPI(PointF pdfSize, int dpi) {
        // Width and height are checked separately against A2 as given, with no rotation. Any page
        // over either limit renders at 75 DPI whatever dpi was asked for.
        if (pdfSize.x <= Constants.ISO_216_PageFormats.A2.getWidth() &&
                pdfSize.y <= Constants.ISO_216_PageFormats.A2.getHeight()) {
            return dpi;
        } else {
            return 75;
        }
    }
}
