/*
 * Bean for the reply to a recognition-by-URL request, holding a result code, a message and the
 * recognised text; it checks nothing, so callers must test result before they use text.
 */
package com.quadatra.voice.lib.http.model;

/**
 * Answer to a recognition request by file url. result 0 means text holds the recognised speech.
 */
public class SpeechRecognitionResp {
    private int result;
    private String msg;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
