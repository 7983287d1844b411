/*
 * Runs a voice-room client. init picks the server environment, then builds a TCP session
 * connection for signalling, a UDP TLV connection for audio, a timed pending-request tracker, a
 * message codec, the audio engine and a network-status receiver. Outgoing messages are encoded on
 * a background handler and sent over UDP or TCP, with login, logout and mic requests handled
 * specially. A successful login response starts playback and heartbeat and opens UDP to the host
 * the server returns. The flags initialized, loggedIn and micUp and the cached login drive
 * reconnection and mic recovery, and every other method relies on init having run first.
 */
package com.quadatra.voice.lib.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cloud.audio.CloudCodecJni;
import com.quadatra.voice.lib.audio.AudioEngine;
import com.quadatra.voice.lib.callback.MessageCallback;
import com.quadatra.voice.lib.common.PendingRequestQueue;
import com.quadatra.voice.lib.common.SdkInitializer;
import com.quadatra.voice.lib.common.UserProfile;
import com.quadatra.voice.lib.config.ReleaseServerConfig;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.config.TestServerConfig;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.VoiceService;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.tcp.SessionConnection;
import com.quadatra.voice.lib.tcp.TlvConnection;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.log.LogStorage;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.client.DefaultUdpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;
import com.lib.commonlib.utils.network.NetworkUtil;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.signal.TlvSignal;

public class VoiceServiceImpl implements VoiceService {
    /**
     * Set when an incoming audio packet's sample rate or encoding differs from audioParam, and
     * cleared by the next matching packet, so the mismatch status goes out once per run of bad
     * packets rather than once per packet.
     */
    private volatile boolean audioFormatMismatched = false;
    private SessionConnection tcpService;
    private TlvConnection udpService;
    private NetworkStatusReceiver networkReceiver;
    private NetStatusListener netStatusListener;
    /**
     * sendMessage, TCP signal handling, network-status handling and delayed reconnects are all
     * posted here, so they run one after another on the library's back looper.
     */
    private Handler backgroundHandler = new Handler(CommonLib.getInstance().getBackLooper());
    /**
     * Used only to deliver volume levels to the app on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from init until release; both connection callbacks and reconnectTcp check it, so a
     * released service never reconnects.
     */
    private boolean initialized = false;
    private VoiceParam voiceParam;
    private AudioParam audioParam;
    private VolumeCallback volumeCallback;
    private LogStorage logStorage;
    /**
     * Remembers that the user is on the mic; onLoginRoomResp sends a fresh mic-up request after
     * any later successful login while it is true. Cleared by logout, a mic-down request or
     * response, and release.
     */
    private volatile boolean micUp = false;
    /**
     * Set only by a successful login response and cleared by disconnectAll or a failed login; mic
     * requests are rejected locally while it is false.
     */
    private volatile boolean loggedIn = false;
    /**
     * Last valid Login. It is resent whenever TCP reports state 0, and network-restore reconnects
     * need it. Cleared on logout or when a login lacks a room or user id.
     */
    private Login cachedLogin;
    private AudioEngine audioEngine;
    /**
     * Holds login and mic requests until their response cancels them; if none arrives in time it
     * calls requestTimeoutListener.
     */
    private MessageCallback requestTracker;
    private MessageConverter messageCodec;

    /**
     * Must run after voiceParam is set, because audio and codec parameters are copied from it; the
     * TLV message classes are registered with TlvManager before either connection is created.
     */
    private void initComponents() {
        TlvManager.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());
        tcpService = new SessionConnection();
        tcpService.setTransport(new DefaultTcpClient());
        tcpService.setConnectCallBack(new TcpCallback());
        tcpService.setHandler(backgroundHandler);
        udpService = new TlvConnection();
        udpService.setTransport(new DefaultUdpClient());
        udpService.setConnectCallBack(new UdpCallback());
        requestTracker = new PendingRequestQueue();
        requestTracker.setHandler(requestTimeoutListener);
        requestTracker.init();
        messageCodec = new MessageConverter();
        messageCodec.init();
        audioParam = new AudioParam();
        // audioParam is also the reference that onUdpSignal checks incoming packets against, so
        // its rate and format must match what the codec is set to below.
        audioParam.audioCodeFormat = voiceParam.getAudioFormat();
        audioParam.sampleSizeInHz = voiceParam.getSampleSize();
        audioParam.setStreamType(voiceParam.getStreamType());
        // 16 kHz with audio format 1 uses double-sized frames
        if (voiceParam.getSampleSize() == AudioParam.SAMPLE_SIZE_IN_HZ_16000 && voiceParam.getAudioFormat() == VoiceParam.AUDIO_FORMAT_AMR) {
            // FRAMES_PER_BUFFER is static on AudioParam, so this changes it for every user of the
            // class. Example: 16000 Hz with AMR gives 320 frames and 2 AEC loops; any other pair
            // gives the FRAMES_PER_BUFFER_160 constant and 1 loop.
            AudioParam.FRAMES_PER_BUFFER = 320;
            audioParam.aecLoopCount = 2;
        } else {
            audioParam.aecLoopCount = 1;
            AudioParam.FRAMES_PER_BUFFER = AudioParam.FRAMES_PER_BUFFER_160;
        }
        audioParam.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;
        // The codec singleton gets the same rate, format, frame size and loop count as the engine,
        // so encoder and audio path agree on frame boundaries.
        CodecParam codecParam = CodecManager.getInstance().getCodecParam();
        codecParam.sampleSizeInHz = voiceParam.getSampleSize();
        codecParam.audioCodeFormat = voiceParam.getAudioFormat();
        codecParam.framesPerBuffer = audioParam.framesPerBuffer;
        codecParam.aecLoopCount = audioParam.aecLoopCount;
        CodecManager.getInstance().setCodecParam(codecParam);
        // The native library name and JNI binding must be in place before CodecManager.init is
        // called.
        CodecManager.getInstance().setJniSoName("quadatra");
        CodecManager.getInstance().setCodecJni(new CloudCodecJni());
        CodecManager.getInstance().init();
        audioEngine = AudioEngine.create();
        audioEngine.setParam(audioParam);
        audioEngine.setDataCallback(audioDataCallback);
        audioEngine.setVolumeCallback(volumeListener);
        // The engine runs from here on, but the recorder only starts in startPush and the player
        // only after login or startPull.
        audioEngine.start();
        networkReceiver = new NetworkStatusReceiver();
        netStatusListener = new NetStatusListener();
        networkReceiver.setNetStatusCallback(netStatusListener);
        networkReceiver.setEnable(true);
        // Registered with the app context; release unregisters it.
        networkReceiver.register(CommonLib.getInstance().getContext());
        MLog.setLogTag(VoiceConstant.LogTag);
        // File logging is only set up when MLog.logSaveToFileFlag is on; otherwise logStorage
        // stays null, hence the null check in release.
        if (MLog.logSaveToFileFlag) {
            logStorage = new LogStorage();
            MLog.i("debug version , open log save file ");
            logStorage.setContext(CommonLib.getInstance().getContext());
            logStorage.setLogFilePath(VoiceConstant.LogPath);
            logStorage.setLogTag(VoiceConstant.LogTag);
            logStorage.start();
        }
    }

    @Override
    public void init(Context context, String voiceAppId, VoiceParam param) {
        MLog.i("voice service config : " + DataJsonTranslation.objectToJson(param));
        initialized = true;
        voiceParam = param;
        UserProfile.getInstance().setAppId(voiceAppId);
        switch (param.getEnv()) {
            case VoiceParam.ENV_TEST:
                ServerConfigManager.getInstance().setServerConfig(new TestServerConfig());
                break;
            case VoiceParam.ENV_PRODUCT_INLAND:
                ServerConfigManager.getInstance().setServerConfig(new ReleaseServerConfig());
                break;
            default:
                break;
        }
        SdkInitializer.init(context, voiceAppId);
        initComponents();
        MessageDispatch.getInstance().dispatchStatus(3, "init finish");
    }

    /**
     * Host and port are read from ServerConfigManager on each call. The result arrives
     * asynchronously in TcpCallback.onConnectionStatus, where state 0 resends cachedLogin.
     */
    private void connectTcp() {
        ConnectionParam connectionParam = ConnectionParam.create()
                .setAddress(
                        ServerConfigManager.getInstance().getTcpHost(),
                        ServerConfigManager.getInstance().getTcpPort()
                ).setType("TCP").build();
        MLog.d("Tcp Param : " + DataJsonTranslation.objectToJson(connectionParam));
        tcpService.setConfigParam(connectionParam);
        tcpService.connect();
    }

    @Override
    public void release() {
        MLog.i("voice service release");
        if (initialized) {
            initialized = false;
            cancelScheduledReconnect();
            networkReceiver.unRegister();
            micUp = false;
            audioEngine.stop();
            audioEngine.setVolumeCallback(null);
            disconnectAll();
            requestTracker.release();
            messageCodec.clear();
            CodecManager.getInstance().release();
            if (logStorage != null)
                logStorage.stop();
        }
    }

    @Override
    public <Msg extends BaseMessage> void sendMessage(final Msg msg) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (msg == null) {
                    return;
                }
                TlvSignal signal = messageCodec.encode(msg);
                // message type 5 is sent over UDP, everything else over TCP
                if (signal.getHeader().getMsgType().byteValue() == 5) {
                    if (udpService != null && udpService.isConnected()) {
                        MLog.d("udp sendMessage :  " + msg.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(msg));
                        udpService.sendSignal(signal);
                    } else {
                        MLog.i("udp Net is not connect,seng fail : " + DataJsonTranslation.objectToJson(msg));
                        // When UDP is down the caller is told through dispatchMessage with false
                        // as the first argument instead of getting a response.
                        MessageDispatch.getInstance().dispatchMessage(false, msg.getMessageId(), msg);
                    }
                } else {
                    MLog.d("tcp sendMessage :  " + msg.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(msg));
                    handleOutgoingMessage(msg, signal);
                }
            }
        });
    }

    /**
     * Switches on message id: 1 is Login, 3 logout and 5 MicReq; any other id is handed to
     * tcpService.sendSignal as is.
     */
    private void handleOutgoingMessage(BaseMessage message, TlvSignal signal) {
        switch (message.getMessageId()) {
            case 1:
                MLog.i("login");
                // The login is cached before validation so a later connect can resend it; an
                // invalid one is uncached again below.
                cachedLogin = (Login) message;
                if (TextUtils.isEmpty(cachedLogin.getRoomId()) || TextUtils.isEmpty(cachedLogin.getUserId())) {
                    MLog.i("useId and roomId can not be null");
                    LoginRes res = new LoginRes();
                    // The serial number is copied so the caller can match this error reply to its
                    // request.
                    res.setMessageSerialNum(cachedLogin.getMessageSerialNum());
                    res.setResult(-1);
                    res.setMsg("useId and roomId can not be null");
                    MessageDispatch.getInstance().dispatchMessage(res.getMessageId(), res);
                    cachedLogin = null;
                    return;
                }
                // If TCP is down only a connect is started and this encoded signal is dropped.
                // Example: login while offline leads to connectTcp, then state 0 leads to
                // sendMessage(cachedLogin), which reaches this case again with TCP connected.
                if (tcpService.isConnected()) {
                    tcpService.sendSignal(signal);
                    // Registering the login means a missing LoginRoomResp (code 2) triggers the
                    // timeout listener, which reports failure and retries.
                    requestTracker.dispatch(message.getMessageId(), message);
                } else {
                    MLog.i("login , not connect ,connect first");
                    connectTcp();
                }
                break;
            case 3:
                MLog.i("logout  disconnect net");
                // micUp and cachedLogin are cleared first so no reconnect path brings the mic or
                // login back. The logout signal is only sent if TCP is up, and then both
                // connections are dropped.
                micUp = false;
                cachedLogin = null;
                if (tcpService.isConnected()) {
                    tcpService.sendSignal(signal);
                }
                requestTracker.clear();
                disconnectAll();
                break;
            case 5:
                MicReq req = (MicReq) message;
                // Without a login the request never leaves the device; the caller gets a -1
                // MicReqRes carrying the same mic type and serial number.
                if (loggedIn) {
                    if (req.getMicType().byteValue() == VoiceConstant.MIC_TYPE_DOWN) {
                        MLog.i("mic down");
                        // Mic-down stops recording before the server answers, while mic-up
                        // recording only starts when the OnMicResp (code 22) arrives.
                        micUp = false;
                        stopPush();
                    }
                    tcpService.sendSignal(signal);
                    requestTracker.dispatch(message.getMessageId(), message);
                } else {
                    MLog.i("have not login,please login first");
                    MicReqRes res = new MicReqRes();
                    res.setMicType(req.getMicType());
                    res.setMessageSerialNum(req.getMessageSerialNum());
                    res.setResult(-1);
                    res.setMsg("have not login,please login first");
                    MessageDispatch.getInstance().dispatchMessage(res.getMessageId(), res);
                }
                break;
            default:
                tcpService.sendSignal(signal);
        }
    }

    @Override
    public void startPush() {
        if (audioEngine != null) {
            audioEngine.setContext(UserProfile.getInstance().getYunvaId());
            audioEngine.getRecorder().start();
        }
    }

    @Override
    public void stopPush() {
        if (audioEngine != null)
            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                audioEngine.getRecorder().stop();
            } else {
                MLog.i("had not recrord aduio permission,please request first");
                MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_HAVE_NOT_RECORD_AUDIO_PERMISSION, "had not recrord aduio permission,please request first");
            }
    }

    @Override
    public void startPull() {
        if (audioEngine != null)
            audioEngine.getPlayer().start();
    }

    @Override
    public void stopPull() {
        if (audioEngine != null)
            audioEngine.getPlayer().stop();
    }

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

    @Override
    public void setVolumeCallback(VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }

    /**
     * Result 0 is success. Contexts from an earlier session are cleared, then UDP is opened to the
     * host, port and session id in the response. A user still marked micUp (for example after a
     * network drop, since disconnectAll keeps micUp) is put back on the mic: loggedIn is already
     * true, so case 5 in handleOutgoingMessage accepts the request.
     */
    private void onLoginRoomResp(LoginRoomResp response) {
        if (response.getResult().intValue() == 0) {
            loggedIn = true;
            MLog.i("login success ,start play");
            audioEngine.getPlayer().start();
            audioEngine.clearContexts();
            tcpService.startHeartbeat();
            ConnectionParam connectionParam = ConnectionParam.create()
                    .setAddress(response.getUdpHost(), response.getUdpPort())
                    .setType("UDP").setSessionId(response.getSessionId()).build();
            MLog.d("Udp Param : " + DataJsonTranslation.objectToJson(connectionParam));
            udpService.setConfigParam(connectionParam);
            udpService.connect();
            if (micUp) {
                MLog.i("forward is mic up status, recover mic up");
                sendMicRequest(VoiceConstant.MIC_TYPE_UP);
            }
        } else {
            // No retry here; the response is still decoded and dispatched to the app by
            // onTcpSignal afterwards.
            loggedIn = false;
            MLog.i("login fail : " + response.getMsg());
        }
    }

    /**
     * Goes through sendMessage so it follows the same path as an app request, including the
     * loggedIn check and tracker registration.
     */
    private void sendMicRequest(byte micType) {
        MicReq micReq = new MicReq();
        micReq.setMicType(micType);
        micReq.setAppId(UserProfile.getInstance().getAppId());
        micReq.setRoomId(UserProfile.getInstance().getAccessToken());
        micReq.setUserId(UserProfile.getInstance().getYunvaId());
        sendMessage(micReq);
    }

    /**
     * One instance, created on the first frame and refilled for every frame; each field is
     * overwritten per call.
     */
    private SendMessageReq sendReq;
    /**
     * Handles only TYPE_BYTE_AUDIO_DATA. Frames are sent straight through udpService instead of
     * sendMessage, so they are neither posted to backgroundHandler nor encoded by messageCodec,
     * and they are dropped without notice while UDP is down.
     */
    private AudioDataCallback audioDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int dataType, Object data, int audioLevel) {
            switch (dataType) {
                // encoded recorder data, forwarded over UDP
                case AudioConstants.TYPE_BYTE_AUDIO_DATA:
                    ByteAudioData codecData = (ByteAudioData) data;
                    if (sendReq == null)
                        sendReq = MessageBuilder.builderSendMessageReq();
                    sendReq.setRoomId(UserProfile.getInstance().getAccessToken());
                    sendReq.setUserId(UserProfile.getInstance().getYunvaId());
                    sendReq.setMsgType(VoiceConstant.MSG_TYPE_VOICE);
                    sendReq.setMsgBody(codecData.getData());
                    sendReq.setSampleRate(codecData.getSampleRate());
                    sendReq.setVoiceEncodeType(codecData.getVoiceEncodeType());
                    sendReq.setTimestemp(codecData.getTimeStamp());
                    // Average power is sent as a string; onUdpSignal parses it back with
                    // Float.valueOf.
                    sendReq.setAgvPower(String.valueOf(codecData.getAgvPower()));
                    sendReq.setExt1(null);
                    sendReq.setExt2("");
                    if (udpService != null && udpService.isConnected()) {
                        udpService.sendSignal(sendReq);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Moves engine volume levels from the engine's callback onto the main thread.
     */
    private VolumeCallback volumeListener = new VolumeCallback() {
        @Override
        public void onVolumeLevel(final String context, final int level) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (volumeCallback != null)
                        volumeCallback.onVolumeLevel(context, level);
                }
            });
        }
    };

    /**
     * onSend and onReceive cast the raw object to TlvSignal and forward it to the two methods
     * below.
     */
    private class TcpCallback implements IConnectCallBack {

        /**
         * Posted to backgroundHandler so responses are handled in order with outgoing sends. Codes
         * 2, 7, 9 and 22 get local handling first, and every non-null signal is then decoded and
         * dispatched to the app.
         */
        public void onTcpSignal(final TlvSignal tlvSignal) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tlvSignal != null) {
                        switch (tlvSignal.getHeader()
                                .getMsgCode()) {
                            case 2:
                                // The pending login is cancelled whatever the result, so the
                                // timeout listener never re-sends a login once any response has
                                // arrived.
                                requestTracker.cancel(1);
                                onLoginRoomResp((LoginRoomResp) tlvSignal);
                                break;
                            case 4:
                                MLog.i("logout success");
                                break;
                            case 7:
                                LoginRoomNotify loginRoomNotify = (LoginRoomNotify) tlvSignal;
                                startPull(loginRoomNotify.getUserId());
                                break;
                            case 9:
                                LogoutRoomNotify logoutRoomNotify = (LogoutRoomNotify) tlvSignal;
                                stopPull(logoutRoomNotify.getUserId());
                                break;
                            case 22:
                                OnMicResp onMicResp = (OnMicResp) tlvSignal;
                                // Cancelling id 5 stops the mic timeout; the response's mic type,
                                // not the requested one, decides whether recording starts or
                                // stops.
                                requestTracker.cancel(5);
                                if (onMicResp.getMicType().byteValue() == VoiceConstant.MIC_TYPE_UP) {
                                    micUp = true;
                                    startPush();
                                } else {
                                    micUp = false;
                                    stopPush();
                                }
                                break;
                            default:
                        }
                        dispatchReceivedSignal(tlvSignal);
                    }
                }
            });
        }

        /**
         * Tells the codec whether the message with this id went out; signals without a header or
         * message id are skipped.
         */
        public void onTcpSent(boolean success, TlvSignal sendSignal) {
            if (sendSignal != null) {
                if (sendSignal.getHeader() != null && sendSignal.getHeader().getMsgId() != null) {
                    messageCodec.complete(sendSignal.getHeader().getMsgId(), success);
                }
            }
        }

        @Override
        public void onConnectionStatus(ConnectionState state) {
            MLog.i(" Connection State : " + state.connectionState);
            switch (state.connectionState) {
                case 0:
                    if (cachedLogin != null) {
                        MLog.i("cacheLogin != null, login");
                        sendMessage(cachedLogin);
                    } else {
                        MLog.i("cacheLogin == null, callback connect server success");
                        MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_CONNECTED_SUCCESS, "connect server success");
                    }
                    break;
                case 2:
                case 5:
                case 8:
                    if (initialized) {
                        disconnectAll();
                        reconnectTcp();
                    } else {
                        MLog.i("no init,not reconnect");
                    }
            }
        }

        @Override
        public void onSend(boolean success, Object message) {
            onTcpSent(success, (TlvSignal) message);
        }

        @Override
        public void onReceive(Object message) {
            onTcpSignal((TlvSignal) message);
        }
    }

    /**
     * Reuses the config set by the last connectTcp. With no network it schedules itself again in
     * 10000 ms, so it polls every 10 s until the network is back or release cancels it.
     */
    private void reconnectTcp() {
        if (initialized) {
            if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                MLog.i("tcp reconnect");
                tcpService.connect();
            } else {
                MLog.i("net is not connected ,not reconnect");
                scheduleReconnect();
            }
        } else {
            MLog.i("no init,not reconnect");
        }
    }

    /**
     * Kept as one field instance so cancelScheduledReconnect can remove it with removeCallbacks; a
     * new Runnable each time could not be found and removed.
     */
    private Runnable delayConnectTask = new Runnable() {
        @Override
        public void run() {
            reconnectTcp();
        }
    };

    private void scheduleReconnect() {
        MLog.i("delayConnect");
        backgroundHandler.postDelayed(delayConnectTask, 10000L);
    }

    private void cancelScheduledReconnect() {
        MLog.i("cancerDelayConnect");
        backgroundHandler.removeCallbacks(delayConnectTask);
    }

    /**
     * Called by the tracker when a login or mic request gets no response in time. A login timeout
     * reports a -1 LoginRes and re-sends the same Login; each retry that finds TCP connected is
     * registered again, so retries continue until a response cancels it or disconnectAll clears
     * the tracker. A mic timeout only reports failure, and other ids are ignored.
     */
    private MessageCallback.MessageHandler requestTimeoutListener = new MessageCallback.MessageHandler() {
        @Override
        public final <Msg extends BaseMessage> void onMessage(int requestId, Msg msg) {
            MLog.i("time out message : " + msg.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(msg));
            switch (msg.getMessageId()) {
                case 1:
                    MLog.i("login time out");
                    Login login = (Login) msg;
                    LoginRes loginRes = new LoginRes();
                    loginRes.setMessageSerialNum(login.getMessageSerialNum());
                    loginRes.setResult(-1);
                    loginRes.setMsg("login time out, login again");
                    MessageDispatch.getInstance().dispatchMessage(loginRes.getMessageId(), loginRes);
                    sendMessage(msg);
                    break;
                case 5:
                    MLog.i("mic req time out");
                    MicReq req = (MicReq) msg;
                    MicReqRes res = new MicReqRes();
                    res.setMicType(req.getMicType());
                    res.setMessageSerialNum(req.getMessageSerialNum());
                    res.setResult(-1);
                    res.setMsg("mic req time out");
                    MessageDispatch.getInstance().dispatchMessage(res.getMessageId(), res);
                    break;
            }
        }
    };

    /**
     * Signals the codec cannot turn into a message come back as null and are dropped; the null
     * check on messageCodec covers calls made before init.
     */
    private void dispatchReceivedSignal(TlvSignal tlvSignal) {
        if (messageCodec != null) {
            BaseMessage receiveMsg = messageCodec.decode(tlvSignal);
            if (receiveMsg != null) {
                MLog.d("receive message :  " + receiveMsg.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(receiveMsg));
                MessageDispatch.getInstance().dispatchMessage(receiveMsg.getMessageId(), receiveMsg);
            }
        }

    }

    private class UdpCallback implements IConnectCallBack {

        /**
         * Unlike TCP, this is not posted to backgroundHandler and runs on whatever thread delivers
         * onReceive. Only code 5 is handled: voice packets go to the engine and other message
         * types are decoded and dispatched to the app.
         */
        public void onUdpSignal(TlvSignal signal) {
            if (signal != null) {
                switch (signal.getHeader()
                        .getMsgCode()) {
                    case 5:
                        SendMessageReq sendMessageReq = (SendMessageReq) signal;
                        // message type 0 carries audio data
                        if (sendMessageReq
                                .getMsgType().byteValue() == VoiceConstant.MSG_TYPE_VOICE) {
                            // Packets are only played when both rate and encoding equal the local
                            // audioParam. Example: local 16000 Hz and a packet at 8000 Hz means
                            // the packet is dropped and the status is sent once.
                            if (sendMessageReq.getSampleRate()
                                    .intValue() == audioParam.sampleSizeInHz
                                    && sendMessageReq.getVoiceEncodeType()
                                    .byteValue() == audioParam.audioCodeFormat) {
                                // A buffer from the engine's pool is filled and tagged with the
                                // sender's user id, the same key that enableContext and
                                // disableContext use.
                                ByteAudioData audioData = (ByteAudioData) audioEngine.getBuffer().obtain();
                                audioData.setData(sendMessageReq.getMsgBody());
                                audioData.setContext(sendMessageReq.getUserId());
                                audioData.setTimeStamp(sendMessageReq.getTimestemp());
                                audioData.setAgvPower(Float.valueOf(sendMessageReq.getAgvPower()));
                                // Example: an average power of 0.37 gives 3.7, which the int cast
                                // truncates to level 3.
                                audioData.setLevel((int) (audioData.getAgvPower() * 10.0F));
                                audioData.setSampleRate(sendMessageReq.getSampleRate());
                                audioData.setVoiceEncodeType(sendMessageReq.getVoiceEncodeType());
                                audioEngine.pushData(audioData);
                                audioFormatMismatched = false;
                            } else {
                                if (!audioFormatMismatched) {
                                    MLog.i("audio simaple rate or format not match");
                                    MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_FORMAT_MIS_MATCH, "audio simaple rate or format not match");
                                }
                                audioFormatMismatched = true;
                            }
                        } else {
                            dispatchReceivedSignal(signal);
                        }
                        break;
                    default:
                }
            }
        }

        /**
         * Only non-voice SendMessageReqs are reported to the codec; voice frames built in
         * audioDataCallback are skipped.
         */
        public void onUdpSent(boolean success, TlvSignal sendSignal) {
            if (sendSignal instanceof SendMessageReq) {
                SendMessageReq signal = (SendMessageReq) sendSignal;
                if (signal.getHeader() != null && signal.getHeader().getMsgId() != null && signal.getMsgType().byteValue() != VoiceConstant.MSG_TYPE_VOICE) {
                    messageCodec.complete(signal.getHeader().getMsgId(), success);
                }
            }
        }

        @Override
        public void onConnectionStatus(ConnectionState state) {
            switch (state.connectionState) {
                case 2:
                case 5:
                    if (initialized) {
                        MLog.i("Udp reconnect");
                        udpService.disConnect();
                        udpService.connect();
                    }
                    break;
            }
        }

        @Override
        public void onSend(boolean success, Object message) {
            onUdpSent(success, (TlvSignal) message);
        }

        @Override
        public void onReceive(Object message) {
            onUdpSignal((TlvSignal) message);
        }
    }

    /**
     * Clearing the tracker stops pending timeouts, so no login retry fires, and loggedIn goes
     * false. micUp and cachedLogin are kept so a later reconnect can restore both.
     */
    private void disconnectAll() {
        requestTracker.clear();
        loggedIn = false;
        if (tcpService.isConnected())
            tcpService.disConnect();
        else
            MLog.i("tcpNetServic is not connected");
        if (udpService.isConnected())
            udpService.disConnect();
        else
            MLog.i("udpNetService is not connected");
    }

    /**
     * Runs on backgroundHandler. Status 0 drops both connections. Status 1 or 2 reconnects TCP
     * only when it is down and a login is cached; the login is then resent from onConnectionStatus
     * state 0.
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
                            disconnectAll();
                            break;
                        case 1:
                        case 2:
                            if (!tcpService.isConnected() && cachedLogin != null) {
                                connectTcp();
                            } else {
                                MLog.i("tcpNetService.isConnected()");
                            }
                            break;
                    }
                }
            });
        }
    }
}
