/*
 * Abstract callback taking a status flag, output path and total page count.
 */
package com.weltavia.pdftoimagelibrary;

public abstract class PdfConverterCallback {

    public abstract void onCompleted(boolean status, String outputPath,int totalPages);

}
