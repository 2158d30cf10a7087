package com.weltavia.pdftoimagelibrary;

/**
 * Constants of the PDF to image conversion.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * ISO 216 page formats. Sizes are given in millimetres and returned in PDF points (1/72 inch),
     * the unit of PDF page sizes.
     */
    public enum ISO_216_PageFormats {
        A2(420, 594);

        private static final float POINTS_PER_MM = 72f / 25.4f;

        private final int widthMm;
        private final int heightMm;

        ISO_216_PageFormats(int widthMm, int heightMm) {
            this.widthMm = widthMm;
            this.heightMm = heightMm;
        }

        public float getWidth() {
            return widthMm * POINTS_PER_MM;
        }

        public float getHeight() {
            return heightMm * POINTS_PER_MM;
        }
    }
}
