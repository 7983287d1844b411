/*
 * Plain bean for the JSON of a recognition result frame, holding an error number, an error message
 * and the result text; nothing here checks the values, so callers test errNo before reading
 * result.
 */
package com.quadatra.voice.lib.common.baidu;

/**
 * JSON carried by the type 0x50 frame of a stream recognition reply. errNo 0 means result holds
 * the recognised speech.
 */
public class AsrResult {
    private int errNo;
    private String errMsg;
    private String result;

    public int getErrNo() {
        return errNo;
    }

    public void setErrNo(int errNo) {
        this.errNo = errNo;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
