/*
 * Collects the voice library's shared constants: log tag and path, send outcomes, message and mic
 * types, recording modes, init and connection statuses, error codes, the text length limit, room
 * notification kinds, mic modes and leader modes.
 */
package com.quadatra.voice.lib.contants;

public class VoiceConstant {

    public static final String LogTag = "RealTimeVoice";
    public static final String LogPath = "Log";

    public static final boolean SEND_SUCCESS = true;
    public static final boolean SEND_FAIL = false;

    /**
     * Message types are bytes: 0 and 1 are remote voice and text, 2 is a local recording, and 3 is
     * a local recording with text.
     */
    public static final byte MSG_TYPE_VOICE = 0;   //远端的讲话信息--语音数据
    public static final byte MSG_TYPE_TEXT = 1;    //远端讲话信息--------文本数据
    public static final byte MSG_TYPE_AUDIO_RECORD = 2;   //本端的讲话信息-语音数据
    public static final byte MSG_TYPE_TEXT_AND_AUDIO_RECORD = 3; //本端的讲话信息，语音+文本
    public static final byte MIC_TYPE_UP = 1;  //广播麦序信息 上麦
    public static final byte MIC_TYPE_DOWN = 0; //广播麦序信息 下麦
    public static final int RECORD_MODE_DEFAULT = 1; //仅是录音
    public static final int RECORD_MODE_UPLOAD = 2;  //录音，后上传
    public static final int RECORD_MODE_UPLOAD_DISCERN = 3; //录音，上传并识别


    /**
     * Init and connection statuses share one range from 0 to 7, so each value names a single
     * state.
     */
    public static final int STATUS_INITED = 0;  //初始化完毕
    public static final int STATUS_HAVE_NOT_INIT = 1; //还未初始化
    public static final int STATUS_INIT_FINISH = 2; //初始化未完成
    public static final int STATUS_CONNECTED_SUCCESS = 3;  //连接服务器成功
    public static final int STATUS_CONNECTED_FAIL = 4;   //连接服务器失败
    public static final int STATUS_FORMAT_MIS_MATCH = 5; //硬件不支持所要求的录音格式
    public static final int STATUS_HAVE_NOT_RECORD_AUDIO_PERMISSION = 6;  //没有录音权限
    public static final int STATUS_NET_IS_NOT_CONNECTED = 7; //网络未连接


    /**
     * Error codes restart at 0, so they overlap the status numbers and the two sets must not be
     * mixed.
     */
    public static final int ERROR_PLAY_ERROR = 0; //播放错误
    public static final int ERROR_RECORD_ERROR = 1; //录音时错误
    public static final int ERROR_IP_ADDRESS_ERROR = 2; //ipaddress地址非法

    public static final int MAX_MESSAGE_TEXT_LEN = 1024; //最大的文本消息长度

    public static final int LOGIN_NOTIFY = 1; //房间中登入通知
    public static final int LOGOUT_NOTIFY = 2; //房间中登出通知


    public static final  int MIC_MODE_FREE = 0; //自由麦
    public static final  int MIC_MODE_ROBMIC = 1; //抢麦
    public static final  int MIC_MODE_LEADER = 2; //主持人通知

    /**
     * These two mode values are bytes, unlike the int mic modes above, and reuse 0 and 1.
     */
    public static final  byte MODE_NO_LEADER = 0; //没有主持人模式
    public static final  byte MIC_HAVE_LEADER = 1; //有主持人模式





}
