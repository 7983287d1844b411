/*
 * Bean for the server's reply to each uploaded piece. VoiceRecorder keeps only the latest one and
 * treats a non-zero result or a null url as a failed upload.
 */
package com.quadatra.voice.lib.http.model;

/**
 * Answer to one uploaded piece. After the last piece url is where the joined file can be
 * downloaded, and text holds the recognised speech when recognition was asked for.
 */
public class UploadResp {
    /**
     * 0 means the piece was taken.
     */
    private int result;
    /**
     * Server error text, which VoiceRecorder puts into the onError message when an upload fails.
     */
    private String msg;
    private String url;
    private String text;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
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
}
