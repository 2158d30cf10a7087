package com.weltavia.pdftoimagelibrary;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Renders PDF pages to image files and makes first-page thumbnails. Page ranges are half-open:
 * conversion starts at startPageNum and stops before endPageNum. The map overload takes its page
 * count from the number of names and names each file from the map instead of the page number.
 */
public interface PdfToImageConverter {

    /**
     * @param filepath     Path of the pdf file to be converted in to images
     * @param outputPath   Path where the converted images are to be saved
     * @param dpi          DPI of output images
     * @param startPageNum specifies what page to be started the conversion from
     * @param endPageNum   specifies the page before which the conversion stops
     * @throws Exception
     */
    void convertPages(String filepath, String outputPath, int dpi, int startPageNum, int endPageNum) throws Exception;

    /**
     * Conver pages of pdf to images having name specific to the page name
     *
     * @param filepath     Path of the pdf file to be converted in to images
     * @param outputPath   Path where the converted images are to be saved
     * @param dpi          DPI of output images
     * @param startPageNum specifies what page to be started the conversion from
     * @param pageNames    names of each page. in case of a pdf converted for one case, the page number will not be sequential,
     *                     so page file's name will not match the page number
     * @throws Exception
     */
    void convertPages(String filepath, String outputPath, int dpi, int startPageNum, Map<String, String> pageNames) throws Exception;

    /**
     * Creates thumbnail of the first page of a pdf file
     *
     * @param filepath Path of the pdf file for which thumbnail has to be generated
     * @return Return bitmap object of the generated thumbnail
     * @throws Exception
     */
    Bitmap getThumbnail(String filepath) throws Exception;
}
