package com.quadatra.voice.lib.common.download;

import com.quadatra.voice.lib.common.baidu.AsrResult;
import com.quadatra.voice.lib.common.baidu.Config;
import com.quadatra.voice.lib.http.model.Recparam;
import com.quadatra.voice.lib.http.model.SpeechRecognitionResp;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.quadatra.voice.lib.http.model.UploadResp;
import com.lib.commonlib.http.HttpRequestCallback;

/**
 * app 和 网络层 api
 */
public interface SpeechApi {
    /**
     * 上传分段文件
     *
     * @param piece
     * @param headerData
     * @param callback
     */
    void uploadPiece(TransmitPiece piece, byte[] headerData, HttpRequestCallback<UploadResp> callback);

    /**
     * 语音识别
     *
     * @param podUrl
     * @param callback
     */
    void recognizeSpeech(String podUrl, HttpRequestCallback<SpeechRecognitionResp> callback);

    /**
     * 下载文件
     *
     * @param url
     * @param callback
     */
    void downloadFile(String url, String path, HttpRequestCallback<String> callback);


    /**
     * 请求参数
     *
     * @param callback
     */
    void requestRecparam(String appId, String uuid, HttpRequestCallback<Recparam> callback);

    /**
     * 流式语音识别
     *
     * @param piece
     * @param fileId
     * @param config
     * @param callback
     */
    void streamRecognize(TransmitPiece piece, String fileId, Config config, HttpRequestCallback<AsrResult> callback);
}
