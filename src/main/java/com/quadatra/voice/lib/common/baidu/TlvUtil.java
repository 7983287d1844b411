/*
 * Builds the frames sent to the stream recognition service and splits the reply bytes back into
 * frames. The three upload helpers all go through encode, which writes type and length into an
 * 8-byte header and copies the payload after it. decode walks a reply from offset 0, calling
 * decodeOne at each frame's end until a frame no longer fits.
 */
package com.quadatra.voice.lib.common.baidu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Frames are a 4-byte big-endian type, a 4-byte big-endian payload length, then the payload bytes.
 */
public class TlvUtil {
    public static final int TYPE_UPLOAD_PARAM = 0x10;
    public static final int TYPE_UPLOAD_DATA = 0x11;
    public static final int TYPE_UPLOAD_FINISH = 0x12;

    public static final int TYPE_DOWNLOAD_RESULT = 0x50;
    public static final int TYPE_DOWNLOAD_FINISH = 0x51;


    public static byte[] paramUpload(String content) {
        // getBytes() uses the platform default charset, which is UTF-8 on Android; the header
        // length counts bytes, not characters.
        return encode(TYPE_UPLOAD_PARAM, content.getBytes(), -1);
    }

    /**
     * Only the first length bytes of the buffer are sent, so a reused, partly filled buffer works.
     */
    public static byte[] dataUpload(byte[] bytes, int length) {
        return encode(TYPE_UPLOAD_DATA, bytes, length);
    }

    /**
     * This produces an 8-byte frame: type 0x12 followed by length 0.
     */
    public static byte[] dataFinish() {
        return encode(TYPE_UPLOAD_FINISH, new byte[0], 0);
    }

    /**
     * Throws if fewer than 8 bytes arrive. Decoding stops at the first incomplete frame, and any
     * bytes after it are dropped.
     */
    public static ArrayList<Result> decode(byte[] array) {
        if (array.length < 8) {
            throw new RuntimeException("bytes length is :" + array.length);
        }

        ArrayList<Result> resultList = new ArrayList<>();

        Result result;
        int last = 0;
        do {
            // Each frame is read where the previous one ended: a 3-byte payload at offset 0 ends
            // at 11, so the next header is read at 11.
            result = decodeOne(array, last);
            if (result != null) {
                last = result.byteEnd;
                resultList.add(result);
            }

        } while (result != null);

        return resultList;
    }


    /**
     * Returns null when fewer than 8 bytes remain or the stated length does not fit, and that null
     * is what stops the loop in decode.
     */
    private static Result decodeOne(byte[] array, int start) {
        if (array.length - start < 8) {
            return null;
        }

        int type = ByteBuffer.wrap(array, start, 4).order(ByteOrder.BIG_ENDIAN).asIntBuffer().get();
        int size = ByteBuffer.wrap(array, start + 4, 4).order(ByteOrder.BIG_ENDIAN).asIntBuffer().get();
        // A negative or overlong length ends decoding instead of reading past the array.
        if (size < 0 || size > array.length - start - 8) {
            return null;
        }
        String str = null;
        if (size > 0) {
            str = new String(array, start + 8, size);
        }

        Result result = new Result();
        result.type = type;
        // A zero-length frame still advances 8 bytes and leaves result null.
        result.byteEnd = start + size + 8;
        result.result = str;

        return result;
    }

    /**
     * A negative length means the whole array. The int view writes from offset 0 without moving
     * the buffer position, hence position(8) before the payload.
     */
    private static byte[] encode(int type, byte[] array, int length) {
        if (length < 0) {
            length = array.length;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(length + 8);
        // Example: type 0x11 with 320 bytes gives a 328-byte array of 00 00 00 11, then 00 00 01
        // 40, then the 320 data bytes.
        byteBuffer.asIntBuffer().put(type).put(length);
        byteBuffer.position(8);
        byteBuffer.put(array, 0, length);
        byteBuffer.position(0);
        return byteBuffer.array();
    }


    public static class Result {
        public int type;
        public String result;
        /**
         * decodeOne never sets this, so every decoded frame carries 0 here.
         */
        public int byteBegin;
        public int byteEnd;

        @Override
        public String toString() {
            return "type:" + Integer.toHexString(type) + " ; str :" + result;
        }
    }

}
