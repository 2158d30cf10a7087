package com.weltavia.iq3dviewer.iq360.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the JPEG frames of a motion-JPEG stream (multipart/x-mixed-replace). Each part starts with
 * headers, usually with a Content-Length, followed by one JPEG image. Without a Content-Length the
 * image is read up to its end-of-image marker.
 */
public class MJpegInputStream extends DataInputStream {
    private static final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
    private static final byte[] EOI_MARKER = {(byte) 0xFF, (byte) 0xD9};
    private static final String CONTENT_LENGTH = "content-length:";
    // Longest run of part headers searched for the start of an image.
    private static final int HEADER_MAX_LENGTH = 100000;
    // Largest image read when the part has no Content-Length.
    private static final int FRAME_MAX_LENGTH = 4 * 1024 * 1024;
    private static final int BUFFER_SIZE = 64 * 1024;

    public MJpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, BUFFER_SIZE));
    }

    /**
     * Reads the next frame and decodes it; blocks until a whole frame has arrived.
     *
     * @return the frame, or null when the bytes read do not decode as an image
     * @throws IOException when the stream ends or fails
     */
    public Bitmap readMJpegFrame() throws IOException {
        byte[] jpeg = readJpeg();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private byte[] readJpeg() throws IOException {
        mark(HEADER_MAX_LENGTH);
        int headerLength = indexAfter(SOI_MARKER, HEADER_MAX_LENGTH);
        reset();
        if (headerLength < 0) {
            throw new IOException("No JPEG start within " + HEADER_MAX_LENGTH + " bytes");
        }
        byte[] header = new byte[headerLength - SOI_MARKER.length];
        readFully(header);

        int contentLength = parseContentLength(header);
        if (contentLength > 0) {
            byte[] frame = new byte[contentLength];
            readFully(frame);
            return frame;
        }

        // No usable length: copy through the end-of-image marker.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int matched = 0;
        while (frame.size() < FRAME_MAX_LENGTH) {
            int b = read();
            if (b < 0) {
                throw new IOException("Stream ended inside a frame");
            }
            frame.write(b);
            if ((byte) b == EOI_MARKER[matched]) {
                matched++;
                if (matched == EOI_MARKER.length) {
                    return frame.toByteArray();
                }
            } else {
                matched = (byte) b == EOI_MARKER[0] ? 1 : 0;
            }
        }
        throw new IOException("Frame larger than " + FRAME_MAX_LENGTH + " bytes");
    }

    /**
     * Number of bytes up to and including the first occurrence of the sequence within limit
     * bytes, or -1 when it does not occur. Consumes the bytes it reads.
     */
    private int indexAfter(byte[] sequence, int limit) throws IOException {
        int matched = 0;
        for (int i = 0; i < limit; i++) {
            int b = read();
            if (b < 0) {
                throw new IOException("Stream ended");
            }
            if ((byte) b == sequence[matched]) {
                matched++;
                if (matched == sequence.length) {
                    return i + 1;
                }
            } else {
                matched = (byte) b == sequence[0] ? 1 : 0;
            }
        }
        return -1;
    }

    // Content-Length of the part headers, or -1 when absent or not a number.
    private static int parseContentLength(byte[] header) {
        String text = new String(header, StandardCharsets.ISO_8859_1);
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.toLowerCase(Locale.US).startsWith(CONTENT_LENGTH)) {
                try {
                    return Integer.parseInt(trimmed.substring(CONTENT_LENGTH.length()).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
