/*
 * Holds the settings for a speech-recognition request and turns them into a parameter JSON string
 * and a request URL. Setters change fields in place. toParamJson writes seven parameters in a
 * fixed order, and getUrl appends the URL-encoded request id as the id query parameter.
 */
package com.quadatra.voice.lib.common.baidu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Config {
    private String cuid = "21514t23f4";
    private int taskId;
    private String format = "pcm";
    private int appid;
    private String apikey;
    private String secretkey;
    private String requestId = "abc";
    private int sampleRate = 16000;

    /**
     * Chunk size returned by getTruncDataSize; no setter changes it from 320.
     */
    private int trunkDataSize = 320;

    private String url = "http://vop.baidu.com/open/asr";


    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    /**
     * Builds the JSON by hand in LinkedHashMap insertion order. String values are wrapped in
     * quotes and numbers are written bare, so appid 5 gives "appid":5 and the default format gives
     * "format":"pcm". apikey and secretkey must be set before this is called, since a null value
     * reaches toString.
     */
    public String toParamJson(){
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("appid", appid);
        map.put("apikey", apikey);
        map.put("secretkey", secretkey);
        map.put("format", format);
        map.put("task_id", taskId);
        map.put("sample_rate", sampleRate);
        map.put("cuid", cuid);

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Map.Entry<String, Object> en : map.entrySet()) {
            String key = en.getKey();
            Object value = en.getValue();


            sb.append("\"").append(key).append("\"");
            sb.append(":");
            if (value instanceof String) {
                sb.append("\"");
            }
            sb.append(value.toString());
            if (value instanceof String) {
                sb.append("\"");
            }
            sb.append(",");
        }
        // Removes the comma after the last pair; the map always holds seven entries, so there is
        // always one to drop.
        sb.delete(sb.length() - 1, sb.length());
        sb.append("}");

        return sb.toString();

    }

    public int getTruncDataSize() {
        return trunkDataSize;
    }

    /**
     * With the default request id this returns the base URL followed by ?id=abc; it would return
     * null only if UTF-8 were unsupported, which every Java platform must support.
     */
    public String getUrl() {
        String s = null;
        try {
            s = url + "?id=" + URLEncoder.encode(requestId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("url1:" + s);
        return s;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

}
