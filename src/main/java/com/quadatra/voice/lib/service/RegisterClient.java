/*
 * Builds a registration request from the Login and the stored app id, posts it as JSON to the
 * configured register URL, and maps the HTTP answer onto the callback's onResult or onError. A
 * successful registration also writes the returned yunvaId into UserProfile before the callback
 * runs.
 */
package com.quadatra.voice.lib.service;

import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.http.OkHttpClientImpl;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.common.UserProfile;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Registers a login over HTTP at the register URL, on the caller's thread. The callback gets the
 * GetTroopsInfoResp on success (the user's id is then stored in UserProfile), a LoginRes with the
 * server's result and msg when the server refuses, or the error when there is no answer.
 */
public class RegisterClient {

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final OkHttpClientImpl httpClient = new OkHttpClientImpl();

    public void register(Login login, final HttpRequestCallback callback) {
        // The login's user id goes into yunvaId and its room id into troopsId. The app id comes
        // from UserProfile, not from the Login.
        GetTroopsInfoReq request = new GetTroopsInfoReq();
        request.setAppId(UserProfile.getInstance().getAppId());
        request.setYunvaId(login.getUserId());
        request.setPassword(login.getPassword());
        request.setTroopsId(login.getRoomId());

        httpClient.execute(ServerConfigManager.getInstance().getRegisterUrl(),
                DataJsonTranslation.objectToJson(request), CONTENT_TYPE, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status never reads the body, and the status code travels in
                        // the error message; for example, a 500 answer yields "register failed,
                        // http 500".
                        if (!response.isSuccessful()) {
                            callback.onError(new IOException("register failed, http " + response.code()));
                            return;
                        }
                        GetTroopsInfoResp resp = (GetTroopsInfoResp) DataJsonTranslation.jsonToObject(
                                response.body().string(), GetTroopsInfoResp.class);
                        // A null result from parsing counts as an unreadable answer, not as a
                        // refusal.
                        if (resp == null) {
                            callback.onError(new IOException("register answer unreadable"));
                        } else if (resp.getResult() != 0) {
                            LoginRes loginRes = new LoginRes();
                            loginRes.setResult(resp.getResult());
                            loginRes.setMsg(resp.getMsg());
                            callback.onResult(loginRes);
                        } else {
                            // Stored before onResult, so code run by the callback already sees the
                            // new id.
                            UserProfile.getInstance().setYunvaId(String.valueOf(resp.getYunvaId()));
                            callback.onResult(resp);
                        }
                    }
                });
    }
}
