/*
 * Bean that VoiceRecorder fills once when a recording stops and hands to onFinish. fileId,
 * filePath and ext1 are copied from the RecordParam, duration comes from the frame count, and url
 * and text are set only by a successful upload.
 */
package com.quadatra.voice.lib.model;

/**
 * What a finished recording reports through RecordCallback.onFinish: the file and, after an
 * upload, its download url and the recognised text (null when not asked for).
 */
public class VoiceFileInfo {

    private String fileId;
    private String filePath;
    /**
     * Milliseconds of audio in the file (20 ms per AMR frame).
     */
    private int duration;
    /**
     * Stays null unless an upload mode succeeded.
     */
    private String url;
    private String text;
    /**
     * Passed through unchanged from the RecordParam given to startRecord.
     */
    private String ext1;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }
}
