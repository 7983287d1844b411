/*
 * Describes one voice-transfer packet: payload bytes and length, tag, packet total, last-packet
 * flag, recognition flag, success flag and file id, each set and read through plain accessors.
 */
package com.quadatra.voice.lib.http.model;

/**
 * 只用于语音传输的数据包
 */

public class TransmitPiece {

    /**
     * These two values are meant for isEnd; since isEnd is a plain int, setIsEnd accepts any
     * number.
     */
    public static final int END_PIECE = 1;     // 是最后一个包
    public static final int NOT_END_PIECE = 0; // 不是最后一个包

    private byte[] piece;

    /**
     * length is set on its own and is not taken from piece.length, so setPiece leaves it
     * unchanged.
     */
    private int length;

    private int tag;          // 数据包标识

    private int total;        // 总共多少个包

    private int isDiscern;     // 是否进行语音识别
    private boolean success;  // 该包是否转换成功

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public byte[] getPiece() {
        return piece;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Stores the array reference itself, so later writes to the caller's array show through
     * getPiece.
     */
    public void setPiece(byte[] piece) {
        this.piece = piece;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public  int getIsDiscern() {
        return isDiscern;
    }

    public void setIsDiscern(int isDiscern) {
        this.isDiscern = isDiscern;
    }

    // 是否是最后一个
    private int isEnd;

    public int getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(int isEnd) {
        this.isEnd = isEnd;
    }

    // 对应的语音文件ID
    private String mFileId;

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        this.mFileId = fileId;
    }
}
