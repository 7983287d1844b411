/*
 * Queries a configuration service for the access addresses of named services. Each query packs the
 * app id, a key and a list of service names into a request object. It serialises that object to
 * JSON, encrypts it with the shared AES cipher, hex-encodes the bytes and posts them
 * asynchronously to the URL held by the server config manager. The reply is hex-decoded,
 * decrypted, parsed into a CdnResponse and only logged, so nothing is stored or returned to
 * callers.
 */
package com.quadatra.voice.lib.cdn;

import com.quadatra.voice.lib.cdn.codec.AesCipher;
import com.quadatra.voice.lib.cdn.codec.HexCodec;
import com.quadatra.voice.lib.cdn.query.CdnResponse;
import com.quadatra.voice.lib.cdn.query.QueryRequest;
import com.quadatra.voice.lib.common.UserProfile;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.lib.commonlib.http.OkHttpClientImpl;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CdnQueryClient {

    private OkHttpClientImpl httpClient;
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * client; the client is created lazily on the first call.
     */
    private volatile static CdnQueryClient instance = null;

    public static CdnQueryClient getInstance() {
        if (instance == null) {
            synchronized (CdnQueryClient.class) {
                if (instance == null) {
                    instance = new CdnQueryClient();
                }
            }
        }
        return instance;
    }

    private CdnQueryClient() {
        httpClient = new OkHttpClientImpl();
    }


    /**
     * Fires two independent asynchronous queries, one per key, each asking for a single service;
     * their replies can arrive in either order.
     */
    public void queryAccessServices() {
        List<String> list4VoiceCdn = new ArrayList<>();
        list4VoiceCdn.add("voiceudp_access");
        queryCdn("100090", list4VoiceCdn);

        List<String> list4DnsCdn = new ArrayList<>();
        list4DnsCdn.add("dns_access");
        queryCdn("100077", list4DnsCdn);
    }

    /**
     * Returns as soon as the request is enqueued. Any failure while serialising, encrypting or
     * enqueueing is caught and logged, so callers get no error signal.
     */
    private void queryCdn(String key, List<String> services) {
        String cpid = UserProfile.getInstance().getAppId();
        QueryRequest request = QueryRequest.of(cpid, key, services);

        try {
            String queryReq = DataJsonTranslation.objectToJson(request);
            byte[] bytesReq = AesCipher.getInstance().encrypt(queryReq);
            String hexReq = HexCodec.bytesToHex(bytesReq);

            httpClient.enqueue(ServerConfigManager.getInstance().getCdnUrl(), hexReq, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    MLog.e("queryCdn error " + e);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    if (response.isSuccessful()) {
                        // The body is expected to be the hex text of an encrypted payload, the
                        // same encoding the request used.
                        String resp = response.body().string();
                        //打印返回的json值
                        MLog.i("queryCdn res : " + resp);

                        byte[] bytes = null;
                        try {
                            bytes = AesCipher.getInstance().decrypt(HexCodec.hexToBytes(resp));
                        } catch (Exception e) {
                            e.printStackTrace();
                            MLog.e("queryCdn decode error " + e);
                            // Stops on bad hex or a failed decrypt, so nothing is parsed or logged
                            // as a result.
                            return;
                        }

                        String raw = new String(bytes, "utf-8");
                        CdnResponse cdnRsp = (CdnResponse) DataJsonTranslation.jsonToObject(raw, CdnResponse.class);
                        MLog.i("cdn res : " + raw);
                        MLog.i("CdnResp res : " + DataJsonTranslation.objectToJson(cdnRsp));
                    } else {
                        MLog.i("queryCdn not success");
                        response.close();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("queryCdn Exception error " + e);
        }
    }


}
