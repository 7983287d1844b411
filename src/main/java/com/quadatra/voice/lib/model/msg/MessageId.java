package com.quadatra.voice.lib.model.msg;

/**
 * Values are hex: 0x10 is 16 and 0x11 is 17, so the list response does not follow 0x09 as 10. Ids
 * 0x07 and 0x08 are not defined here.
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

    // 获取麦序列表请求
    public static final int MSG_MIC_QUERY_LIST = 0x09;

    // 获取麦序列表请求响应
    public static final int MSG_MIC_QUERY_LIST_RES = 0x10;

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
}
