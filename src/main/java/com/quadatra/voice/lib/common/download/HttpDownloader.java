/*
 * Implements SpeechApi over HTTP: uploading amr audio in pieces, recognizing an uploaded file by
 * its URL, downloading files, fetching recognizer parameters, and streaming recognition. Results
 * and errors go straight to the callback on whichever thread finishes the work. Streaming
 * recognition keeps its connection, streams and buffers in instance fields shared across calls.
 * Pieces of one utterance must therefore arrive one at a time and in order, starting with total 0
 * and ending with a piece marked END_PIECE, and only one stream may run at once.
 */
package com.quadatra.voice.lib.common.download;

import android.os.Handler;
import android.os.Looper;

import com.quadatra.voice.lib.common.UserProfile;
import com.quadatra.voice.lib.common.baidu.AsrResult;
import com.quadatra.voice.lib.common.baidu.Config;
import com.quadatra.voice.lib.common.baidu.TlvUtil;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.http.model.Recparam;
import com.quadatra.voice.lib.http.model.SpeechRecognitionResp;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.quadatra.voice.lib.http.model.UploadResp;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.http.OkHttpClientImpl;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.UUID;

public class HttpDownloader implements SpeechApi {

    private OkHttpClientImpl httpClient;
    private Handler mainHandler;


    public HttpDownloader() {
        this.httpClient = new OkHttpClientImpl();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void uploadPiece(TransmitPiece piece, byte[] headerData, final HttpRequestCallback<UploadResp> callback) {
        // Only the first piece (total 0) gets headerData prepended: an h-byte header and a p-byte
        // piece become one h+p byte array.
        byte[] data;
        //语音开始的一片，需要将头部数据与音频数据合并为一条数据。
        if (piece.getTotal() == 0) {
            data = new byte[piece.getPiece().length + headerData.length];
            System.arraycopy(headerData, 0, data, 0, headerData.length);
            System.arraycopy(piece.getPiece(), 0, data, headerData.length, piece.getPiece().length);
        } else {
            data = piece.getPiece();
        }
        String uploadUrl = buildUploadUrl(piece.getIsDiscern(), piece.getIsEnd(), piece.getFileId(), piece.getTotal());
        httpClient.execute(uploadUrl, data, new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                notifyError(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String content = response.body().string();
                    UploadResp resp = (UploadResp) DataJsonTranslation.jsonToObject(content, UploadResp.class);
                    notifyResult(resp, callback);
                } else {
                    notifyError(new Exception("upload fail " + piece.getFileId()), callback);
                }
            }
        });
    }

    @Override
    public void recognizeSpeech(String podUrl, final HttpRequestCallback<SpeechRecognitionResp> callback) {
        // Despite the method name, this is a form-style parameter string sent as the request body
        // with an octet-stream content type.
        String body = buildRecognitionUrl(podUrl);
        httpClient.execute(ServerConfigManager.getInstance().getSpeechDiscernUrl(), body, "application/octet-stream", new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                notifyError(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    String content = response.body().string();
                    SpeechRecognitionResp reqResp = (SpeechRecognitionResp) DataJsonTranslation.jsonToObject(content,
                            SpeechRecognitionResp.class);
                    notifyResult(reqResp, callback);
                } else {
                    notifyError(new Exception("speechRecognition fail "), callback);
                }
            }
        });


    }

    /**
     * yunvaId is sent as its String hashCode, not as the raw value. dataIndex is total and
     * dataSize is total+1, so piece index 2 sends dataIndex=2&dataSize=3. No value is URL-encoded.
     */
    private String buildUploadUrl(int isDiscern, int isEnd, String fileId, int total) {
        StringBuilder builder = new StringBuilder();
        builder.append(ServerConfigManager.getInstance().getUploadUrl()).append("?");
        builder.append("appId=").append(UserProfile.getInstance().getAppId());
        builder.append("&yunvaId=").append(UserProfile.getInstance().getYunvaId().hashCode());
        builder.append("&format=").append("amr");
        builder.append("&needDiscern=").append(isDiscern); //是否需要语音识别
        builder.append("&fileId=").append(fileId);
        builder.append("&dataIndex=").append(total);
        builder.append("&dataSize=").append(total + 1);
        builder.append("&finishFlag=").append(isEnd);// 是否是最后一段 0:还有下一段  1：最后一段
        return builder.toString();
    }

    /**
     * Returns the recognition request body, not a URL. podUrl is appended unencoded, and cuid is a
     * new 32-character hex UUID on each call.
     */
    public String buildRecognitionUrl(String podUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append("appId=").append(UserProfile.getInstance().getAppId());
        builder.append("&yunvaId=").append(UserProfile.getInstance().getYunvaId().hashCode());
        builder.append("&format=").append("amr");
        builder.append("&rate=").append("8000");
        builder.append("&channel=").append(1);
        builder.append("&url=").append(podUrl);
        builder.append("&lan=").append("zh");
        builder.append("&textType=").append(0);
        builder.append("&len=").append(0);
        builder.append("&extName=").append("amr");
        builder.append("&cuid=").append(UUID.randomUUID().toString().replace("-", ""));
        return builder.toString();
    }

    @Override
    public void downloadFile(String url, final String filePath, final HttpRequestCallback<String> callback) {
        httpClient.enqueue(url, null, "application/octet-stream", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    FileOutputStream fos = null;
                    try {
                        // Creates or overwrites the file at filePath.
                        fos = new FileOutputStream(filePath);
                        InputStream is = response.body().byteStream();
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies the body in 1 KB chunks until read returns -1.
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        // The callback gets the path before the finally block flushes and closes
                        // the file stream.
                        notifyResult(filePath, callback);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        notifyError(e, callback);
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyError(e, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyError(e, callback);
                    } finally {
                        // fos is flushed and closed whether or not the copy succeeded, and so is
                        // the response.
                        if (fos != null) {
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        response.close();
                    }
                } else {
                    response.close();
                    notifyError(new Exception("downloadFile fail \uff1a " + url), callback);
                }
            }
        });
    }

    @Override
    public void requestRecparam(String appId, String uuid, final HttpRequestCallback<Recparam> callback) {
        // appId and uuid are joined into the form body without encoding.
        String body = "appid=" + appId + "&uuid=" + uuid;
        httpClient.enqueue(ServerConfigManager.getInstance().getAppInfoUrl(), body, "application/x-www-form-urlencoded", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String content = response.body().string();
                    Recparam recparam = (Recparam) DataJsonTranslation.jsonToObject(content, Recparam.class);
                    notifyResult(recparam, callback);
                } else {
                    notifyError(new Exception("speechRecognition fail "), callback);
                }
            }
        });
    }

    /**
     * The same 640-byte array carries outgoing audio chunks and incoming reply bytes. recResult
     * holds up to 16 × 640 = 10240 reply bytes, and a longer reply makes put throw
     * BufferOverflowException, which the general catch reports.
     */
    private byte[] buffer = new byte[640];
    private ByteBuffer recResult = ByteBuffer.allocate(buffer.length * 16);
    /**
     * volatile so a null set after an error is seen by the next call. While it is null, the next
     * piece opens a new connection.
     */
    private volatile HttpURLConnection connection;
    private DataOutputStream dataOut;
    private DataInputStream dataIn;

    /**
     * 流式语音识别，请求 id 取前 64 个字符
     *
     * @param piece
     * @param id
     * @param config
     * @param callback
     */
    @Override
    public void streamRecognize(TransmitPiece piece, String id, Config config, final HttpRequestCallback<AsrResult> callback) {

        try {
            // id must have at least 64 characters, or substring throws and the general catch
            // reports it. The URL is rebuilt on every call but used only when a connection is
            // opened.
            String asrUrlPath = ServerConfigManager.getInstance().getAsrUrl() + "?id=" + id.substring(0, 64);
            URL url = new URL(asrUrlPath);
            if (connection == null) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(1000 * 60);
                connection.setReadTimeout(1000 * 60);
                connection.setRequestMethod("POST");
                // Chunk length 0 picks the default chunk size, so audio can stream without knowing
                // the total length in advance.
                connection.setChunkedStreamingMode(0);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "bds/tlv");
                dataOut = new DataOutputStream(connection.getOutputStream());
            }

            byte[] data;
            // The first piece gets the AMR-WB header prepended, and the config parameter TLV frame
            // is written before any audio.
            if (piece.getTotal() == 0) {
                data = new byte[piece.getPiece().length + AudioConstants.AMR_HEAD_WB.length];
                System.arraycopy(AudioConstants.AMR_HEAD_WB, 0, data, 0, AudioConstants.AMR_HEAD_WB.length);
                System.arraycopy(piece.getPiece(), 0, data, AudioConstants.AMR_HEAD_WB.length, piece.getPiece().length);
                dataOut.write(TlvUtil.paramUpload(config.toParamJson()));
                dataOut.flush();
            } else {
                data = piece.getPiece();
            }

            InputStream inputs = new ByteArrayInputStream(data);
            int len;
            // Audio goes out as 640-byte TLV data frames. For example, 1500 bytes become frames of
            // 640, 640 and 220.
            while ((len = inputs.read(buffer)) > 0) {
                dataOut.write(TlvUtil.dataUpload(buffer, len));
                dataOut.flush();
            }
            inputs.close();

            // Only the end piece sends the finish frame and reads the reply. getResponseCode
            // blocks until the server answers or the 60-second read timeout expires.
            if (piece.getIsEnd() == TransmitPiece.END_PIECE) {
                dataOut.write(TlvUtil.dataFinish());
                dataOut.flush();

                // 读取服务器下发数据
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String result = "";
                    dataIn = new DataInputStream(connection.getInputStream());
                    recResult.clear();
                    while ((len = dataIn.read(buffer)) > 0) {
                        recResult.put(buffer, 0, len);
                    }
                    recResult.flip();
                    byte[] dstBuffer = new byte[recResult.remaining()];
                    recResult.get(dstBuffer);
                    // If several result frames arrive, the last one wins. If none arrives, the
                    // empty string is parsed, and a null parse is reported as an error.
                    for (TlvUtil.Result decodeData : TlvUtil.decode(dstBuffer)) {
                        if (decodeData.type == TlvUtil.TYPE_DOWNLOAD_RESULT) {
                            result = decodeData.result;
                        }
                    }
                    MLog.d("asr receive : " + result);
                    AsrResult asrResult = (AsrResult) DataJsonTranslation.jsonToObject(result, AsrResult.class);
                    if (asrResult != null) {
                        notifyResult(asrResult, callback);
                    } else {
                        notifyError(new Exception("asrResult is null"), callback);
                    }

                } else {
                    MLog.d("asr getResponseCode != 200");
                    notifyError(new Exception("asr getResponseCode != 200"), callback);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            MLog.e("baiduRecognition MalformedURLException error", e);
            notifyError(e, callback);
            connection = null;
        } catch (IOException e) {
            e.printStackTrace();
            // After an I/O error the connection is closed and dropped, so the next piece opens a new
            // one.
            if (connection != null) {
                connection.disconnect();
            }
            connection = null;
            dataOut = null;
            MLog.e("baiduRecognition IOException error", e);
            notifyError(e, callback);
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("baiduRecognition Exception error --", e);
            notifyError(e, callback);
        } finally {
            // After the end piece, the streams and connection are always closed and cleared, even
            // after an error, so the next utterance starts fresh. For earlier pieces they stay
            // open for the following call.
            if (piece.getIsEnd() == TransmitPiece.END_PIECE) {
                if (dataIn != null) {
                    try {
                        dataIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    dataIn = null;
                }
                if (dataOut != null) {
                    try {
                        dataOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    dataOut = null;
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    }

    /**
     * Calls the callback directly on the current thread and skips a null callback.
     */
    private <T> void notifyResult(final T object, final HttpRequestCallback<T> callback) {
        if (callback != null) {
            callback.onResult(object);
        }
    }

    /**
     * Same as notifyResult, but for errors, with a raw callback type so any callback can be
     * passed.
     */
    private void notifyError(final Exception e, final HttpRequestCallback callback) {
        if (callback != null) {
            callback.onError(e);
        }
    }


}
