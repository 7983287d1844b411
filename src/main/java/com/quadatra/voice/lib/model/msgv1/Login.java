/*
 * Login request message that carries third-party user info and a password, tagged with the login
 * message id.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 登陆请求
 */

public class Login extends BaseSendMessage {

    private ThirdUser thirdUser;  // 第三方登陆信息

    private String password;

    public Login() {
        // MessageId here is the same-package msgv1 class, so the id is 0x01.
        super(MessageId.MSG_LOGIN);
    }

    public ThirdUser getThirdUser() {
        return thirdUser;
    }

    public void setThirdUser(ThirdUser thirdUser) {
        this.thirdUser = thirdUser;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
