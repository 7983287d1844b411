/*
 * Enumerates numbered status codes, each with descriptive text and a mutable extra string;
 * statusOf finds a constant by its number.
 */
package com.quadatra.voice.lib.contants;

public enum Status {

    Statu1(1, "config complete"), Statu2(2, "had inited"),Statu3(3, "登出请求"),Statu4(4, "登出请求响应"),Statu5(5, "心跳请求")
    ,Statu6(6, "心跳请求响应"),Statu7(7, "查询房间人数请求"),Statu8(8, "查询房间人数请求响应")
    ,Statu9(9, "发送消息请求");



    Status(int status, String statusInfo) {
        this.status = status;
        this.statusInfo = statusInfo;
        // Every constant starts with an empty extra string, which setExtra can replace.
        this.extra = "";
    }

    private int status;

    private String statusInfo;

    private String extra;




    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Linear scan over the nine constants; returns null for a number that is not listed, such as 0
     * or 10.
     */
    public static Status statusOf(int status){
        for(Status s : values()){
            if(s.status ==status) return s;
        }
        return null;
    }



}
