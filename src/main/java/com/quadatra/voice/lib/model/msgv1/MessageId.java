package com.quadatra.voice.lib.model.msgv1;

/**
 * Shares its simple name with msg.MessageId, so the package decides which ids apply. Here
 * 0x07/0x08 are the group list, while msg.MessageId uses 0x09/0x10 for the mic list. 0x20 to 0x23
 * are 32 to 35 decimal.
 */
public class MessageId {

    // 群麦上麦请求 发送该请求，服务端会将客户端加入麦序中
    public static final int MSG_LOGIN = 0x01;

    // 登陆响应 服务端回复的麦序列表
    public static final int MSG_LOGIN_RES = 0x02;

    // 群麦下麦请求 发送该次消息，服务端会将客户端踢出麦序
    public static final int MSG_LOOUT = 0x03;

    // 下麦响应 服务端回复,对客户端直接做下麦操作
    public static final int MSG_LOOUT_RES = 0x04;

    // 抢麦请求 发送请求，服务端直接把该客户端放到麦位
    public static final int MSG_MIC_REQ = 0x05;

    // 抢麦请求响应 服务端返回是否抢麦成功消息，麦序等
    public static final int MSG_MIC_REQ_RES = 0x06;

    // 获取群组列表请求
    public static final int MSG_GET_TROOPS_LIST_REQ = 0x07;

    // 获取群组列表响应
    public static final int MSG_GET_TROOPS_LIST_RES = 0x08;

    // 动作通知 通知动作是保存在 actionList 里的，
    // 例如用户登陆后，服务器上会有一份actionList 登陆后的动作应该是 加入群麦，
    // 而在群麦进行过程中的动作应该是 中断
    // 客户端收到该消息后，解析 actionList.getAction() 后根据枚举 action进行处理下一步的动作
    public static final int MSG_ACTION_NOTIFY = 0x11;

    // 普通消息请求
    public static final int MSG_MESSAGE = 0x12;

    // 普通消息响应
    public static final int MSG_MESSAGE_RES = 0x13;

    // 登录通知：
    public static final int MSG_LOGIN_NOTIFY = 0x14;

    // 退出通知：
    public static final int MSG_LOGOUT_NOTIFY = 0x15;

    // 麦序模式设置请求
    public static final int MSG_MIC_MODE_SETTING = 0x16;

    // 麦序模式设置响应
    public static final int MSG_MIC_MODE_SETTING_RES = 0x17;

    // 麦序状态变更通知
    public static final int MSG_MIC_STATE_NOTIFY = 0x18;

    // 麦序模式变更通知
    public static final int MSG_MODE_CHANGE_NOTIFY = 0x19;

    // 群组成员变更通知
    public static final int MSG_TROOPS_CHANGE_NOTIFY = 0x20;

    // 用户被踢出群组通知
    public static final int MSG_TROOPS_KICK_OUT_NOTIFY = 0x21;

    // 群成员语音模式变更通知
    public static final int MSG_TROOPS_MODE_CHANGE_NOTIFY = 0x22;

    // 群成员使用状态变更通知
    public static final int MSG_USER_STATE_NOTIFY = 0x23;



}
