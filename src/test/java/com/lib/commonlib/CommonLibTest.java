package com.lib.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.model.msgv1.LoginRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {

    @Test
    public void dispatchedMessageAndStatusReachTheListenerOnTheMainLooper() {
        List<Object> received = new ArrayList<>();
        MessageDispatch.getInstance().setListener(new MessageDispatch.Listener() {
            @Override
            public void onMessage(int messageId, Object message) {
                received.add(messageId);
                received.add(message);
            }

            @Override
            public void onSendResult(boolean success, int messageId, Object message) {
                received.add(success);
            }

            @Override
            public void onStatus(int status, String info) {
                received.add(status + " " + info);
            }

            @Override
            public void onError(int code, String info) {
                received.add(code);
            }
        });
        LoginRes res = new LoginRes();

        MessageDispatch.getInstance().dispatchMessage(res.getMessageId(), res);
        MessageDispatch.getInstance().dispatchStatus(3, "connect server success");
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, received.size());
        assertEquals(res.getMessageId(), received.get(0));
        assertSame(res, received.get(1));
        assertEquals("3 connect server success", received.get(2));
        MessageDispatch.getInstance().setListener(null);
    }

    @Test
    public void jsonRoundTripKeepsFieldsAndBadJsonGivesNull() {
        LoginRes res = new LoginRes();
        res.setResult(0);
        res.setMsg("ok");
        res.setLeaderMode((byte) 1);
        res.setLeaderId(42L);

        LoginRes back = (LoginRes) DataJsonTranslation.jsonToObject(DataJsonTranslation.objectToJson(res), LoginRes.class);

        assertEquals("ok", back.getMsg());
        assertEquals(Byte.valueOf((byte) 1), back.getLeaderMode());
        assertEquals(Long.valueOf(42L), back.getLeaderId());
        assertEquals(res.getMessageId(), back.getMessageId());
        assertNull(DataJsonTranslation.jsonToObject("{\"msg\": ", LoginRes.class));
        assertNull(DataJsonTranslation.jsonToObject("[1, 2]", LoginRes.class));
    }
}
