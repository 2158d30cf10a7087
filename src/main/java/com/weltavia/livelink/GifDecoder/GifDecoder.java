package com.weltavia.livelink.GifDecoder;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF (87a or 89a) held in memory into its frames, one after another.
 * <p>
 * {@link #read(byte[])} parses the stream once and keeps, per frame, its place, size, colours,
 * delay and where its LZW data starts. {@link #getNextFrame()} then decodes the current frame and
 * draws it over the frames before it, following each frame's disposal method, so the returned
 * bitmap is the whole picture as it should show at that point. {@link #advance()} moves on and
 * wraps round after the last frame. Bitmaps and work arrays come from a {@link BitmapProvider}.
 */
public class GifDecoder {

    /**
     * Supplies and takes back the bitmaps and arrays the decoder works with, so a caller can pool
     * them.
     */
    public interface BitmapProvider {

        Bitmap obtain(int width, int height, Bitmap.Config config);

        void release(Bitmap bitmap);

        byte[] obtainByteArray(int size);

        void release(byte[] bytes);

        int[] obtainIntArray(int size);

        void release(int[] array);
    }

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_NO_FRAMES = 2;

    /** No NETSCAPE2.0 block: the animation plays once. */
    public static final int LOOP_ONCE = -1;
    /** NETSCAPE2.0 loop count 0: the animation repeats for ever. */
    public static final int LOOP_FOREVER = 0;

    private static final int DISPOSAL_NONE = 1;
    private static final int DISPOSAL_BACKGROUND = 2;
    private static final int DISPOSAL_PREVIOUS = 3;

    /** Delays below 20 ms are shown at 100 ms, as browsers do, since many files carry 0. */
    private static final int MIN_DELAY_MS = 20;
    private static final int DEFAULT_DELAY_MS = 100;

    private static final int MAX_LZW_CODES = 4096;

    private static class Frame {
        int x, y, width, height;
        boolean interlaced;
        int[] colorTable;
        boolean transparency;
        int transparentIndex;
        int disposal;
        int delayMs;
        int dataOffset;
        int lzwMinCodeSize;
    }

    private final BitmapProvider mBitmapProvider;
    private final List<Frame> mFrames = new ArrayList<>();
    private byte[] mData;
    private int mPos;
    private int mWidth;
    private int mHeight;
    private int mLoopCount = LOOP_ONCE;
    private int mStatus = STATUS_OK;

    private int mFrameIndex = -1;
    private int mLastDrawnIndex = -1;
    private int[] mCanvas;
    private int[] mSavedCanvas;
    private byte[] mPixelIndices;
    private Bitmap mBitmap;

    private final short[] mPrefix = new short[MAX_LZW_CODES];
    private final byte[] mSuffix = new byte[MAX_LZW_CODES];
    private final byte[] mPixelStack = new byte[MAX_LZW_CODES + 1];

    public GifDecoder(BitmapProvider bitmapProvider) {
        mBitmapProvider = bitmapProvider;
    }

    /**
     * Parses a whole GIF. Returns STATUS_OK when at least one frame was found; a file cut short
     * keeps the frames begun before the cut.
     */
    public int read(byte[] data) {
        clear();
        mData = data;
        mPos = 0;
        mStatus = STATUS_OK;
        if (data == null || data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            mStatus = STATUS_FORMAT_ERROR;
            return mStatus;
        }
        mPos = 6;
        try {
            readContents();
        } catch (ArrayIndexOutOfBoundsException e) {
            // Truncated stream: the frames parsed so far are kept.
        }
        if (mFrames.isEmpty() && mStatus == STATUS_OK)
            mStatus = STATUS_NO_FRAMES;
        return mStatus;
    }

    private void readContents() {
        mWidth = readShort();
        mHeight = readShort();
        int packed = readByte();
        readByte(); // background colour index; disposal to background clears to transparent
        readByte(); // pixel aspect ratio
        int[] globalColorTable = null;
        if ((packed & 0x80) != 0)
            globalColorTable = readColorTable(2 << (packed & 0x07));
        if (mWidth <= 0 || mHeight <= 0) {
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }

        // Graphic control values apply to the next image only.
        int disposal = 0;
        int delayMs = 0;
        boolean transparency = false;
        int transparentIndex = 0;

        while (mPos < mData.length) {
            int blockType = readByte();
            if (blockType == 0x2C) {
                Frame frame = new Frame();
                frame.x = readShort();
                frame.y = readShort();
                frame.width = readShort();
                frame.height = readShort();
                int imagePacked = readByte();
                frame.interlaced = (imagePacked & 0x40) != 0;
                frame.colorTable = (imagePacked & 0x80) != 0
                        ? readColorTable(2 << (imagePacked & 0x07)) : globalColorTable;
                frame.disposal = disposal;
                frame.delayMs = delayMs < MIN_DELAY_MS ? DEFAULT_DELAY_MS : delayMs;
                frame.transparency = transparency;
                frame.transparentIndex = transparentIndex;
                frame.lzwMinCodeSize = readByte();
                frame.dataOffset = mPos;
                // Added before its data is skipped, so a frame cut short still shows its part.
                if (frame.colorTable != null && frame.width > 0 && frame.height > 0
                        && frame.lzwMinCodeSize >= 1 && frame.lzwMinCodeSize <= 11)
                    mFrames.add(frame);
                skipSubBlocks();
                disposal = 0;
                delayMs = 0;
                transparency = false;
                transparentIndex = 0;
            } else if (blockType == 0x21) {
                int label = readByte();
                if (label == 0xF9) {
                    readByte(); // block size, always 4
                    int gcePacked = readByte();
                    disposal = (gcePacked >> 2) & 0x07;
                    transparency = (gcePacked & 0x01) != 0;
                    delayMs = readShort() * 10;
                    transparentIndex = readByte();
                    skipSubBlocks();
                } else if (label == 0xFF) {
                    readApplicationExtension();
                } else {
                    skipSubBlocks();
                }
            } else if (blockType == 0x3B) {
                break;
            } else {
                // An unknown block cannot be skipped safely, so parsing stops here.
                break;
            }
        }
    }

    private void readApplicationExtension() {
        int blockSize = readByte();
        StringBuilder identifier = new StringBuilder();
        for (int i = 0; i < blockSize; i++)
            identifier.append((char) readByte());
        if ("NETSCAPE2.0".equals(identifier.toString())) {
            int size;
            while ((size = readByte()) > 0) {
                int start = mPos;
                if (size >= 3 && (mData[start] & 0x07) == 1)
                    mLoopCount = (mData[start + 1] & 0xFF) | ((mData[start + 2] & 0xFF) << 8);
                mPos = start + size;
            }
        } else {
            skipSubBlocks();
        }
    }

    private int[] readColorTable(int count) {
        int[] table = new int[256];
        for (int i = 0; i < count; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void skipSubBlocks() {
        int size;
        while ((size = readByte()) > 0)
            mPos += size;
    }

    private int readByte() {
        return mData[mPos++] & 0xFF;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    public int getStatus() {
        return mStatus;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    /**
     * LOOP_ONCE, LOOP_FOREVER, or how many times the animation repeats after the first play.
     */
    public int getLoopCount() {
        return mLoopCount;
    }

    public int getCurrentFrameIndex() {
        return mFrameIndex;
    }

    /**
     * Moves to the next frame, back to the first after the last. Returns false when there are no
     * frames.
     */
    public boolean advance() {
        if (mFrames.isEmpty())
            return false;
        mFrameIndex = (mFrameIndex + 1) % mFrames.size();
        return true;
    }

    /**
     * How long the current frame shows, in milliseconds.
     */
    public int getNextDelay() {
        if (mFrameIndex < 0 || mFrameIndex >= mFrames.size())
            return 0;
        return mFrames.get(mFrameIndex).delayMs;
    }

    /**
     * The picture with the current frame drawn in, or null before the first advance() or when
     * there are no frames. The same bitmap is reused for every frame.
     */
    public Bitmap getNextFrame() {
        if (mFrames.isEmpty() || mFrameIndex < 0)
            return null;
        int size = mWidth * mHeight;
        if (mCanvas == null) {
            mCanvas = mBitmapProvider.obtainIntArray(size);
            mSavedCanvas = mBitmapProvider.obtainIntArray(size);
            mBitmap = mBitmapProvider.obtain(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        }

        if (mFrameIndex == mLastDrawnIndex)
            return mBitmap;
        // Frames build on each other, so going back (a new loop) starts from a clear picture.
        if (mFrameIndex < mLastDrawnIndex || mLastDrawnIndex < 0) {
            Arrays.fill(mCanvas, 0, size, 0);
            mLastDrawnIndex = -1;
        }
        for (int i = mLastDrawnIndex + 1; i <= mFrameIndex; i++) {
            if (i > 0)
                disposePrevious(mFrames.get(i - 1));
            Frame frame = mFrames.get(i);
            if (frame.disposal == DISPOSAL_PREVIOUS)
                System.arraycopy(mCanvas, 0, mSavedCanvas, 0, size);
            drawFrame(frame);
        }
        mLastDrawnIndex = mFrameIndex;

        mBitmap.setPixels(mCanvas, 0, mWidth, 0, 0, mWidth, mHeight);
        return mBitmap;
    }

    private void disposePrevious(Frame previous) {
        if (previous.disposal == DISPOSAL_BACKGROUND) {
            int right = Math.min(previous.x + previous.width, mWidth);
            int bottom = Math.min(previous.y + previous.height, mHeight);
            for (int row = previous.y; row < bottom; row++) {
                int start = row * mWidth;
                if (previous.x < right)
                    Arrays.fill(mCanvas, start + previous.x, start + right, 0);
            }
        } else if (previous.disposal == DISPOSAL_PREVIOUS) {
            System.arraycopy(mSavedCanvas, 0, mCanvas, 0, mWidth * mHeight);
        }
    }

    private void drawFrame(Frame frame) {
        int pixelCount = frame.width * frame.height;
        if (mPixelIndices == null || mPixelIndices.length < pixelCount) {
            if (mPixelIndices != null)
                mBitmapProvider.release(mPixelIndices);
            mPixelIndices = mBitmapProvider.obtainByteArray(pixelCount);
        }
        int decoded = decodeLzw(frame, mPixelIndices, pixelCount);

        int[] colors = frame.colorTable;
        int pass = 0;
        int step = frame.interlaced ? 8 : 1;
        int row = 0;
        for (int line = 0; line < frame.height; line++) {
            int canvasRow = row + frame.y;
            int lineStart = line * frame.width;
            if (canvasRow < mHeight && lineStart < decoded) {
                int lineEnd = Math.min(lineStart + frame.width, decoded);
                int dest = canvasRow * mWidth + frame.x;
                int maxX = mWidth - frame.x;
                for (int src = lineStart, x = 0; src < lineEnd; src++, x++) {
                    if (x >= maxX)
                        break;
                    int index = mPixelIndices[src] & 0xFF;
                    if (frame.transparency && index == frame.transparentIndex)
                        continue;
                    mCanvas[dest + x] = colors[index];
                }
            }
            // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4,
            // every 4th from 2, every 2nd from 1.
            row += step;
            if (frame.interlaced) {
                while (row >= frame.height && pass < 3) {
                    pass++;
                    if (pass == 1) {
                        row = 4;
                    } else if (pass == 2) {
                        row = 2;
                        step = 4;
                    } else {
                        row = 1;
                        step = 2;
                    }
                }
            }
        }
    }

    /**
     * Decodes the frame's LZW data into colour indices and returns how many it got; a short or
     * broken stream leaves the rest of the frame undrawn.
     */
    private int decodeLzw(Frame frame, byte[] out, int pixelCount) {
        int minCodeSize = frame.lzwMinCodeSize;
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int nextCode = clearCode + 2;
        int oldCode = -1;
        int firstChar = 0;

        for (int code = 0; code < clearCode; code++) {
            mPrefix[code] = 0;
            mSuffix[code] = (byte) code;
        }

        int pos = frame.dataOffset;
        int blockRemaining = 0;
        int bits = 0;
        int datum = 0;
        int count = 0;

        while (count < pixelCount) {
            // Codes are packed least significant bit first across the data sub-blocks.
            while (bits < codeSize) {
                if (blockRemaining == 0) {
                    if (pos >= mData.length)
                        return count;
                    blockRemaining = mData[pos++] & 0xFF;
                    if (blockRemaining == 0)
                        return count;
                }
                if (pos >= mData.length)
                    return count;
                datum |= (mData[pos++] & 0xFF) << bits;
                bits += 8;
                blockRemaining--;
            }
            int code = datum & codeMask;
            datum >>>= codeSize;
            bits -= codeSize;

            if (code == clearCode) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                nextCode = clearCode + 2;
                oldCode = -1;
                continue;
            }
            if (code == endCode)
                return count;

            if (oldCode == -1) {
                if (code >= clearCode)
                    return count;
                out[count++] = mSuffix[code];
                oldCode = code;
                firstChar = code;
                continue;
            }

            int inCode = code;
            int top = 0;
            if (code >= nextCode) {
                if (code > nextCode)
                    return count;
                // The code being defined right now: the previous string plus its own first
                // character.
                mPixelStack[top++] = (byte) firstChar;
                code = oldCode;
            }
            while (code >= clearCode) {
                mPixelStack[top++] = mSuffix[code];
                code = mPrefix[code];
            }
            firstChar = mSuffix[code] & 0xFF;
            mPixelStack[top++] = (byte) firstChar;

            if (nextCode < MAX_LZW_CODES) {
                mPrefix[nextCode] = (short) oldCode;
                mSuffix[nextCode] = (byte) firstChar;
                nextCode++;
                if ((nextCode & codeMask) == 0 && nextCode < MAX_LZW_CODES) {
                    codeSize++;
                    codeMask = (1 << codeSize) - 1;
                }
            }
            oldCode = inCode;

            while (top > 0 && count < pixelCount)
                out[count++] = mPixelStack[--top];
        }
        return count;
    }

    /**
     * Gives the bitmap and arrays back to the provider and forgets the stream.
     */
    public void clear() {
        mFrames.clear();
        mData = null;
        mWidth = 0;
        mHeight = 0;
        mLoopCount = LOOP_ONCE;
        mFrameIndex = -1;
        mLastDrawnIndex = -1;
        if (mCanvas != null) {
            mBitmapProvider.release(mCanvas);
            mBitmapProvider.release(mSavedCanvas);
            mCanvas = null;
            mSavedCanvas = null;
        }
        if (mPixelIndices != null) {
            mBitmapProvider.release(mPixelIndices);
            mPixelIndices = null;
        }
        if (mBitmap != null) {
            mBitmapProvider.release(mBitmap);
            mBitmap = null;
        }
    }
}
