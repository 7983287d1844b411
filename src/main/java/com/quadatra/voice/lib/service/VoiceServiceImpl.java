/*
 * Runs a voice chat session: it registers a login over HTTP, connects a TCP signalling link to the
 * host that registration returns, and streams AMR audio both ways through an audio engine. Public
 * calls, TCP callbacks and network status changes are posted to one background handler, so session
 * state such as the stored login, the register result and the connection is changed on a single
 * thread. The login flow is sendMessage, then doRegister, then onTroopsInfo, then connectTcp, and
 * then sendLoginMessage once the connection reports state 0. Received messages are converted,
 * acted on and then dispatched to listeners. init must run before any other call, and release
 * undoes it.
 */
package com.quadatra.voice.lib.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cloud.audio.CloudCodecJni;
import com.quadatra.voice.lib.audio.AudioEngine;
import com.quadatra.voice.lib.cdn.CdnQueryClient;
import com.quadatra.voice.lib.common.SdkInitializer;
import com.quadatra.voice.lib.common.UserProfile;
import com.quadatra.voice.lib.config.ReleaseServerConfig;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.config.TestServerConfig;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.VoiceService;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.LogoutRes;
import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msgv1.ModeChangeNotify;
import com.quadatra.voice.lib.model.msgv1.UserMicInfo;
import com.quadatra.voice.lib.tcp.LegacyTlvConnection;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.log.LogStorage;
import com.lib.commonlib.net.IpUtils;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;
import com.lib.commonlib.utils.network.NetworkUtil;
import com.norletix.audio.buffer.AudioBufferJavaImplNew;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Implements the voice service by joining an HTTP register client, a TLV TCP connector, an audio
 * engine and a network status receiver, with each component created in initComponents.
 */
public class VoiceServiceImpl implements VoiceService {

    private LegacyTlvConnection tcpConnector;
    private volatile boolean connected = false;
    /**
     * The login currently in force; null means logged out or never logged in, and registerAgain,
     * sendLoginMessage and the network listener all check it before they register or log in.
     */
    private Login loginRequest;
    /**
     * Set only after every component exists, so release and the reconnect paths act only on a
     * fully built service.
     */
    private boolean initialized = false;
    /**
     * Runs on the shared back looper and serializes message sending, registration retries and
     * received-message handling.
     */
    private Handler backgroundHandler;
    private Handler mainHandler;
    private NetworkStatusReceiver netStatusReceiver;
    private RegisterClient registerClient;
    private SignalConverter signalConverter;
    private MessageEncoder messageEncoder;
    /**
     * Result of the last successful register; sendLoginMessage needs it, together with
     * loginRequest, to build the TCP login.
     */
    private GetTroopsInfoResp troopsInfo;
    private VolumeCallback volumeCallback;
    private NetStatusListener netStatusListener;
    private LogStorage logStorage;
    private VoiceParam param;

    /**
     * mode, leaderMode and leaderId are set from a successful login response and from mode change
     * notifications.
     */
    private int mode = 0;
    private Byte leaderMode = 0;
    private String leaderId;

    /**
     * One request object that is reused for every outgoing voice frame; its fields are overwritten
     * per frame in audioDataCallback.
     */
    private VoiceMessageReq voiceMessage;

    private AudioEngine audioEngine;
    private AudioParam audioParam;

    /**
     * Both handlers are created here rather than in init, so they exist before any message can be
     * posted; CommonLib must already provide its back looper.
     */
    public VoiceServiceImpl() {
        this.backgroundHandler = new Handler(CommonLib.getInstance().getBackLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The order matters: param is stored before initComponents reads its stream type, and the
     * server config is chosen before SdkInitializer and the CDN query run. The init-finish status
     * goes out only after initialized is set.
     */
    @Override
    public void init(Context context, String appId, VoiceParam param) {

        MLog.i("voice service config : " + DataJsonTranslation.objectToJson(param));
        this.param = param;

        UserProfile.getInstance().setAppId(appId);

        // Registers the message classes with the TLV manager before any connection exists, so
        // incoming signals can be decoded into typed messages.
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());

        // Any env value other than these two leaves whatever server config is already set in
        // place.
        switch (param.getEnv()) {
            case VoiceParam.ENV_TEST:
                ServerConfigManager.getInstance().setServerConfig(new TestServerConfig());
                break;
            case VoiceParam.ENV_PRODUCT_INLAND:
                ServerConfigManager.getInstance().setServerConfig(new ReleaseServerConfig());
                break;
        }

        SdkInitializer.init(context,appId);

        initComponents();

        initialized = true;

        MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_INIT_FINISH, "init finish");
    }

    /**
     * Sets up the codec before the audio engine starts, so the engine encodes with matching
     * parameters; the TCP connector is then built, with its callbacks running on
     * backgroundHandler.
     */
    private void initComponents() {

        audioParam = new AudioParam();
        audioParam.audioCodeFormat = AudioParam.AUDIO_FORMAT_AMR;
        audioParam.sampleSizeInHz = AudioParam.SAMPLE_SIZE_IN_HZ_8000;
        audioParam.setStreamType(param.getStreamType());
        audioParam.aecLoopCount = 1;
        // FRAMES_PER_BUFFER is static, so this setting applies to every AudioParam user in the
        // process. With 160 frames at 8000 Hz, each buffer holds 20 ms of audio.
        AudioParam.FRAMES_PER_BUFFER = AudioParam.FRAMES_PER_BUFFER_160;
        audioParam.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;

        // The codec parameters are copied from audioParam (AMR, 8000 Hz, 160 frames, one AEC
        // loop), so the encoder and the engine agree on the frame layout.
        CodecParam codecParam = CodecManager.getInstance().getCodecParam();
        codecParam.sampleSizeInHz = audioParam.sampleSizeInHz;
        codecParam.audioCodeFormat = audioParam.audioCodeFormat;
        codecParam.framesPerBuffer = audioParam.framesPerBuffer;
        codecParam.aecLoopCount = audioParam.aecLoopCount;

        CodecManager.getInstance().setCodecParam(codecParam);

        CodecManager.getInstance().setJniSoName("quadatra");
        CodecManager.getInstance().setCodecJni(new CloudCodecJni());

        CodecManager.getInstance().init();

        audioEngine = AudioEngine.create();
        audioEngine.setParam(audioParam);
        audioEngine.setDataCallback(audioDataCallback);
        audioEngine.setVolumeCallback(engineVolumeCallback);
        audioEngine.setBuffer(new AudioBufferJavaImplNew());
        audioEngine.start();

        signalConverter = new SignalConverter();
        messageEncoder = new MessageEncoder();
        messageEncoder.init();

        tcpConnector = new LegacyTlvConnection();

        tcpConnector.setTransport(new DefaultTcpClient());

        tcpConnector.setConnectCallBack(new TcpCallback());
        tcpConnector.setHandler(backgroundHandler);

        // The receiver reports connectivity changes to NetStatusListener, which drops or
        // re-registers the session.
        netStatusReceiver = new NetworkStatusReceiver();
        netStatusListener = new NetStatusListener();
        netStatusReceiver.setNetStatusCallback(netStatusListener);
        netStatusReceiver.setEnable(true);
        netStatusReceiver.register(CommonLib.getInstance().getContext());

        MLog.setLogTag(VoiceConstant.LogTag);

        logStorage = new LogStorage();
        logStorage.setContext(CommonLib.getInstance().getContext());
        logStorage.setLogFilePath(VoiceConstant.LogPath);
        logStorage.setLogTag(VoiceConstant.LogTag);
        logStorage.start();

        CdnQueryClient.getInstance().queryAccessServices();
    }

    /**
     * Guarded by initialized, so a second call, or a call before init, does nothing. Pending
     * handler work such as a delayed registerAgain is removed first, so nothing re-registers while
     * the components are torn down.
     */
    @Override
    public void release() {
        if (initialized) {
            initialized = false;
            backgroundHandler.removeCallbacksAndMessages(null);
            mainHandler.removeCallbacksAndMessages(null);
            netStatusReceiver.unRegister();
            audioEngine.stop();
            // Clearing the volume callback stops engine volume events after the engine is stopped.
            audioEngine.setVolumeCallback(null);
            tcpConnector.disConnect();
            messageEncoder.release();
            logStorage.stop();
            CodecManager.getInstance().release();
        }
    }

    /**
     * Work is posted to backgroundHandler so that sending runs in order with TCP callbacks and
     * network changes on one thread. A login goes through HTTP register first; logout is handled
     * locally; every other message id is encoded and sent on the TCP link.
     */
    @Override
    public <Msg extends BaseMessage> void sendMessage(final Msg msg) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                // login messages carry the password, so their body is not logged
                MLog.d("Name :" + msg.getClass().getSimpleName() + ", sendMessage  : "
                        + (msg instanceof Login ? "" : DataJsonTranslation.objectToJson(msg)));

                switch (msg.getMessageId()) {
                    case MessageId.MSG_LOGIN:
                        // The login is kept even when the network is down, so NetStatusListener
                        // can register with it once connectivity returns.
                        loginRequest = (Login) msg;
                        if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                            doRegister((Login) msg);
                        } else {
                            MLog.i("net is not connected, login fail");
                            MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_NET_IS_NOT_CONNECTED, "net is not connected, login fail");
                        }
                        break;
                    case MessageId.MSG_MIC_REQ:
                        tcpConnector.sendSignal(messageEncoder.encode(msg));
                        break;
                    case MessageId.MSG_LOOUT:
                        sendLogout((Logout) msg);
                        break;
                    case MessageId.MSG_MIC_MODE_SETTING:
                        tcpConnector.sendSignal(messageEncoder.encode(msg));
                        break;
                    default:
                        tcpConnector.sendSignal(messageEncoder.encode(msg));
                        break;
                }
            }
        });
    }

    /**
     * Registers over HTTP with a lazily created client that is then reused. A GetTroopsInfoResp
     * result holds the host and token for the TCP login and moves the flow to onTroopsInfo. A
     * LoginRes result or an error is dispatched as a login response and leads to a delayed retry.
     */
    private void doRegister(final Login request) {

        MLog.d("doRegister");

        if (registerClient == null) {
            registerClient = new RegisterClient();
        }

        registerClient.register(request, new HttpRequestCallback() {
            @Override
            public void onResult(Object object) {

                MLog.d("doRegister  onResult : " + DataJsonTranslation.objectToJson(object));
                if (object instanceof LoginRes) {
                    MessageDispatch.getInstance().dispatchMessage(MessageId.MSG_LOGIN_RES, object);
                    // The userId and password are cleared on this request before retrying. When
                    // the call came from sendMessage or registerAgain, this request is the stored
                    // loginRequest, so the retry uses it with those fields null.
                    if (loginRequest != null && initialized) { //login fail
                        MLog.i("login fail ,clear userId and password,login again");
                        request.setPassword(null);
                        request.setUserId(null);
                        registerAgain();
                    }
                } else if (object instanceof GetTroopsInfoResp) {
                    GetTroopsInfoResp response = (GetTroopsInfoResp) object;
                    // The troops id is kept in UserProfile's email field, which audioDataCallback
                    // later reads as the troops id of each voice frame.
                    UserProfile.getInstance().setEmail(response.getTroopsId());
                    troopsInfo = response;
                    onTroopsInfo(response);
                }
            }

            // Builds a LoginRes with result -1 and the exception message, so listeners see failure
            // on the same message id as a server reply, then schedules a retry.
            @Override
            public void onError(Exception e) {
                MLog.e("doRegister onError ", e);
                LoginRes loginRes = new LoginRes();
                loginRes.setResult(-1);
                loginRes.setMsg(e.getMessage());
                MessageDispatch.getInstance().dispatchMessage(MessageId.MSG_LOGIN_RES, loginRes);
                registerAgain();
            }
        });
    }

    /**
     * Retries registration after 4000 ms. loginRequest is checked again when the task runs,
     * because a logout in the meantime clears it. release removes any task still pending.
     */
    private void registerAgain() {
        if (loginRequest != null && initialized) {
            backgroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loginRequest == null) {
                        MLog.i("logged out, not register again");
                    } else if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                        MLog.i(" delayDoRegisterAgain");
                        doRegister(loginRequest);
                    } else {
                        MLog.i("net is not connected, can not register");
                        MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_NET_IS_NOT_CONNECTED, "net is not connected, can not register");
                    }
                }
            }, 4000L);
        }
    }

    /**
     * Audio contexts are cleared for the new session, and the host is then checked to be non-empty
     * and IPv4, with an error dispatched otherwise. If the host differs from the one last
     * connected to, the old link is dropped. A live link gets the login at once; otherwise
     * connectTcp runs and the login goes out when the connection reports state 0.
     */
    private void onTroopsInfo(GetTroopsInfoResp response) {

        audioEngine.clearContexts();

        if (TextUtils.isEmpty(response.getHost())) {
            MessageDispatch.getInstance().dispatchError(VoiceConstant.ERROR_IP_ADDRESS_ERROR, "ip address is empty");
            return;
        }

        if (!IpUtils.checkIsIpv4(response.getHost())) {
            MessageDispatch.getInstance().dispatchError(VoiceConstant.ERROR_IP_ADDRESS_ERROR, "ip address format error");
            return;
        }

        // The connection param is null before the first connectTcp, so the host comparison is
        // skipped on a first login.
        if (tcpConnector.getConnectionParam() != null) {
            if (!response.getHost().equals(tcpConnector.getConnectionParam().getHost())) {
                MLog.i("ip address change,  disconnect");
                tcpConnector.disConnect();
            }
        }

        if (tcpConnector.isConnected()) {
            sendLoginMessage();
        } else {
            connectTcp(response.getHost(), response.getPort());
        }
    }

    /**
     * Needs both the stored login and the register result; it is called from onTroopsInfo and on
     * connection state 0, and only logs when either is missing. The user info is sent as a JSON
     * string with the action type null, and the uid and nickname are set only when a third-party
     * user is present.
     */
    private void sendLoginMessage() {
        MLog.d("sendLoginMessage");
        if (loginRequest != null && troopsInfo != null) {
            LoginReq loginReq = MessageBuilderV1.buildLoginReq();
            loginReq.setTroopsId(troopsInfo.getTroopsId());
            loginReq.setToken(troopsInfo.getToken());
            UserMicInfo userInfo = new UserMicInfo();
            userInfo.setActionType(null);
            userInfo.setYunvaId(loginRequest.getUserId());
            if (loginRequest.getThirdUser() != null) {
                userInfo.setUid(loginRequest.getThirdUser().getUid());
                userInfo.setNickname(loginRequest.getThirdUser().getNickname());
            }
            loginReq.setUserInfo(DataJsonTranslation.objectToJson(userInfo));
            tcpConnector.sendSignal(loginReq);
        } else {
            MLog.i("have not register");
        }
    }

    private void sendLogout(Logout request) {

        // Recording stops before the logout is sent, so no further voice frames are queued for a
        // session that is ending. The stored login and register result are dropped, so neither a
        // network change nor a reconnect registers or logs in again.
        stopPush();
        loginRequest = null;
        troopsInfo = null;

        tcpConnector.sendSignal(messageEncoder.encode(request));
    }

    /**
     * The host saved here is what onTroopsInfo compares against, and the reconnect in
     * onConnectionStatus reuses this param.
     */
    private void connectTcp(String ip, int port) {
        ConnectionParam connectionParam = ConnectionParam.create().setAddress(ip, port)
                .setType("TCP")
                .build();
        MLog.d("Tcp Param : " + DataJsonTranslation.objectToJson(connectionParam));
        tcpConnector.setConfigParam(connectionParam);
        tcpConnector.connect();
    }

    /**
     * Needs the record permission; otherwise a status is dispatched and nothing starts. The engine
     * context is set to the user's id before recording, so outgoing frames carry it.
     */
    @Override
    public void startPush() {

        if (audioEngine != null) {
            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                audioEngine.setContext(UserProfile.getInstance().getYunvaId());
                audioEngine.getRecorder().start();
            } else {
                MLog.i("had not recrord aduio permission,please request first");
                MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_HAVE_NOT_RECORD_AUDIO_PERMISSION, "had not recrord aduio permission,please request first");
            }
        }
    }

    @Override
    public void stopPush() {
        if (audioEngine != null) {
            audioEngine.getRecorder().stop();
        }
    }

    /**
     * Starts playback of all received audio; called after a successful login.
     */
    @Override
    public void startPull() {

        if (audioEngine != null) {
            audioEngine.getPlayer().start();
        }
    }

    @Override
    public void stopPull() {
        if (audioEngine != null) {
            audioEngine.getPlayer().stop();
        }
    }

    /**
     * Enables playback for one sender's context, which matches the id that onSignal writes into
     * each received frame.
     */
    @Override
    public void startPull(String userId) {

        if (audioEngine != null) {
            MLog.i("start pull : " + userId);
            audioEngine.enableContext(userId);
        }
    }

    @Override
    public void stopPull(String userId) {
        if (audioEngine != null) {
            MLog.i("stop pull : " + userId);
            audioEngine.disableContext(userId);
        }
    }

    /**
     * The callback is invoked on the main thread through engineVolumeCallback.
     */
    @Override
    public void setVolumeCallback(VolumeCallback callback) {
        this.volumeCallback = callback;
    }

    private class TcpCallback implements IConnectCallBack {

        /**
         * Voice frames are pushed to the engine on the calling thread without a post. Other
         * signals are converted there and then handled on backgroundHandler.
         */
        public void onSignal(TlvSignal signal) {

            if (signal == null) {
                MLog.i("onReceive messageReceived == null");
                return;
            }
            switch (signal.getHeader().getMsgCode()) {
                // Heartbeats are neither converted nor dispatched.
                case HeartbeatReq.MSG_CODE:
                    // heartbeat, nothing to handle
                    break;
                default:
                    if (signal instanceof VoiceMessageNotify) {
                        VoiceMessageNotify message = (VoiceMessageNotify) signal;
                        // The frame object comes from the engine's buffer. It is tagged as AMR at
                        // 8000 Hz with the sender's id as context, so per-user pull can select it.
                        ByteAudioData audioData = (ByteAudioData) audioEngine.getBuffer().obtain();
                        audioData.setData(message.getMsg());
                        audioData.setVoiceEncodeType(AudioParam.AUDIO_FORMAT_AMR);
                        audioData.setContext(String.valueOf(message.getYunvaId()));
                        audioData.setSampleRate(AudioParam.SAMPLE_SIZE_IN_HZ_8000);
                        audioEngine.pushData(audioData);

                    } else {
                        MLog.d(signal.getClass().getSimpleName() + " onReceive \uff1a " + DataJsonTranslation.objectToJson(signal));
                        // A signal the converter returns null for is dropped inside the posted
                        // task without being dispatched.
                        final BaseMessage message = signalConverter.convert(signal);
                        backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (message != null) {
                                    switch (message.getMessageId()) {
                                        case MessageId.MSG_LOGIN_RES:
                                            LoginRes loginRes = (LoginRes) message;
                                            // On result 0 the heartbeat and playback start, and
                                            // mode and leader data are recorded; a null leader
                                            // mode becomes 0. Other results are only dispatched.
                                            if (loginRes.getResult() == 0) {
                                                MLog.i("login success");
                                                onLoginSuccess(loginRes);
                                                mode = loginRes.getMode();
                                                leaderMode = loginRes.getLeaderMode() == null ? 0 : loginRes.getLeaderMode();
                                                leaderId = String.valueOf(loginRes.getLeaderId());
                                            }
                                            break;
                                        case MessageId.MSG_LOOUT_RES:
                                            LogoutRes logoutRes = (LogoutRes) message;
                                            if (logoutRes.getResult() == 0) {
                                                MLog.i("logout success");
                                            }
                                            break;
                                        case MessageId.MSG_MIC_REQ_RES:
                                            MicReqRes micReqRes = (MicReqRes) message;
                                            // A failed mic request leaves recording as it is; on
                                            // success, MIC_TYPE_UP starts recording and any other
                                            // mic type stops it.
                                            if (micReqRes.getResult() == 0) {
                                                if (micReqRes.getMicType() == VoiceConstant.MIC_TYPE_UP) {
                                                    startPush();
                                                } else {
                                                    stopPush();
                                                }
                                            }
                                            break;
                                        case MessageId.MSG_MODE_CHANGE_NOTIFY:
                                            ModeChangeNotify modeChangeNotify = (ModeChangeNotify) message;
                                            mode = modeChangeNotify.getMode();
                                            leaderMode = modeChangeNotify.getLeaderMode();
                                            // leaderId is set only when the leader mode equals
                                            // MIC_HAVE_LEADER; a null or other value clears it.
                                            if (modeChangeNotify.getLeaderMode() != null && modeChangeNotify.getLeaderMode() == VoiceConstant.MIC_HAVE_LEADER) {
                                                leaderId = modeChangeNotify.getUserId();
                                            } else {
                                                leaderId = null;
                                            }
                                            break;
                                    }
                                    // Every converted message is dispatched after the switch,
                                    // including ids the switch does not handle.
                                    MessageDispatch.getInstance().dispatchMessage(message.getMessageId(), message);
                                }
                            }
                        });
                    }
            }
        }

        /**
         * Passes the send outcome to the encoder by message id and ignores signals without a
         * header or id.
         */
        public void onSendResult(boolean success, TlvSignal signal) {
            if (signal != null) {
                if (signal.getHeader() != null) {
                    if (signal.getHeader().getMessageId() != null) {
                        messageEncoder.handleSendResult(signal.getHeader().getMessageId(), success);
                    }
                }
            }
        }

        /**
         * State 0 sends the login and reports a connected status. States 2, 5 and 8 drop any live
         * link and reconnect only while initialized and the network is up. Other states are only
         * logged.
         */
        @Override
        public void onConnectionStatus(ConnectionState state) {
            MLog.i(" Connection State : " + state.connectionState);
            switch (state.connectionState) {
                case 0:
                    sendLoginMessage();
                    MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_CONNECTED_SUCCESS, "connect server success");
                    break;
                case 2:
                case 5:
                case 8:
                    if (initialized) {
                        disconnectTcp();
                        if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                            MLog.i("tcp reconnect");
                            // Reconnects with the connection param set by the last connectTcp.
                            tcpConnector.connect();
                        } else {
                            MLog.i("net is not connected ,not reconnect");
                        }
                    }
                    break;
            }
        }

        @Override
        public void onSend(boolean success, Object message) {
            onSendResult(success, (TlvSignal) message);
        }

        @Override
        public void onReceive(Object message) {
            onSignal((TlvSignal) message);
        }
    }

    private void onLoginSuccess(LoginRes loginRes) {

        tcpConnector.startHeartbeat();

        startPull();

    }

    /**
     * Disconnects only when connected, so it can run on any path without checking first.
     */
    private void disconnectTcp() {
        if (tcpConnector.isConnected()) {
            tcpConnector.disConnect();
        } else {
            MLog.i("tcpNetServic is not connected");
        }
    }


    /**
     * Each encoded frame is copied into the shared voiceMessage with the current troops id and
     * user id. A frame produced while the link is down is dropped rather than queued.
     */
    private AudioDataCallback audioDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int type, Object data, int level) {
            switch (type) {
                // Only type 4 is sent to the server. Other types from the engine are ignored.
                case AudioConstants.TYPE_BYTE_AUDIO_DATA:
                    ByteAudioData audioData = (ByteAudioData) data;
                    if (voiceMessage == null) {
                        voiceMessage = MessageBuilderV1.buildVoiceMessageReq();
                    }
                    voiceMessage.setMsg(audioData.getData());
                    voiceMessage.setTroopsId(UserProfile.getInstance().getEmail());
                    voiceMessage.setYunvaId(Long.valueOf(UserProfile.getInstance().getYunvaId()));
                    voiceMessage.setExpand("");

                    if (tcpConnector.isConnected()) {
                        tcpConnector.sendSignal(voiceMessage);
                    }

                    break;
            }
        }
    };


    /**
     * Moves volume events to the main thread. volumeCallback is read when the task runs, so
     * setting it to null after a post suppresses that delivery.
     */
    private VolumeCallback engineVolumeCallback = new VolumeCallback() {
        @Override
        public void onVolumeLevel(final String context, final int volume) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (volumeCallback != null) {
                        volumeCallback.onVolumeLevel(context, volume);
                    }
                }
            });
        }
    };

    /**
     * Status 0 drops the TCP link. Statuses 1 and 2 register again when a login is stored and the
     * link is down, and any other status is ignored. The work is posted to backgroundHandler to
     * keep it in order with the rest of the session.
     */
    private class NetStatusListener implements NetworkStatusReceiver.NetStatusCallback {
        @Override
        public void onStatus(final int status) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    MLog.i("cur net status : " + status);
                    switch (status) {
                        case 0:
                            disconnectTcp();
                            break;
                        case 1:
                        case 2:
                            if (!tcpConnector.isConnected()) {
                                if (loginRequest != null) {
                                    doRegister(loginRequest);
                                }
                            } else {
                                MLog.i("onStatus tcpNetService isConnected");
                            }
                            break;
                    }
                }
            });
        }
    }
}
