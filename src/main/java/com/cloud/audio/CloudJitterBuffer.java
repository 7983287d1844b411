/*
 * Adapts the JitterBuffer interface to the native Jitter class by copying each field of the
 * interface's JitterBufferPackage into a Jitter.JitterBufferPacket before the native call. Three
 * scratch packets, one each for put, get and update-delay, are created lazily and then reused, so
 * an instance carries shared mutable state between calls. Get and update-delay copy the scratch
 * fields back into the caller's packet afterward, so values set natively reach the caller. Calls
 * that take only a handle pass straight through.
 */
package com.cloud.audio;

import com.norletix.audio.interfaces.JitterBuffer;

public class CloudJitterBuffer implements JitterBuffer{

    /**
     * One Jitter object serves all buffers; which native buffer is used depends on the long handle
     * each method receives.
     */
    private Jitter jitter = new Jitter();
    private Jitter.JitterBufferPacket putJitterBufferPacket;
    private Jitter.JitterBufferPacket getJitterBufferPacket;
    private Jitter.JitterBufferPacket delayJitterBufferPacket;

    @Override
    public long audio_buffer_init(int step_size) {
        return jitter.audio_buffer_init(step_size);
    }

    @Override
    public void audio_buffer_destroy(long jitter) {
        this.jitter.audio_buffer_destroy(jitter);
    }

    @Override
    public void audio_buffer_put(long jitter, JitterBufferPackage packet) {
        // When packet is null, the scratch packet keeps the fields of the previous put (or
        // defaults on first use), and those are submitted again.
        if (putJitterBufferPacket == null) {
            putJitterBufferPacket = new Jitter.JitterBufferPacket();
        }
        if (packet != null) {
            // The data array is copied by reference, so the caller and the native side share the
            // same bytes.
            putJitterBufferPacket.data = packet.data;
            putJitterBufferPacket.len = packet.len;
            putJitterBufferPacket.sequence = packet.sequence;
            putJitterBufferPacket.span = packet.span;
            putJitterBufferPacket.timestamp = packet.timestamp;
            putJitterBufferPacket.user_data = packet.user_data;
        }
        this.jitter.audio_buffer_put(jitter, putJitterBufferPacket);
    }

    @Override
    public int audio_buffer_get(long jitter, JitterBufferPackage packet, int desired_span,
            int[] current_timestamp) {
        if (getJitterBufferPacket == null) {
            getJitterBufferPacket = new Jitter.JitterBufferPacket();
        }
        if (packet != null) {
            getJitterBufferPacket.data = packet.data;
            getJitterBufferPacket.len = packet.len;
            getJitterBufferPacket.sequence = packet.sequence;
            getJitterBufferPacket.span = packet.span;
            getJitterBufferPacket.timestamp = packet.timestamp;
            getJitterBufferPacket.user_data = packet.user_data;
        }
        int result =  this.jitter.audio_buffer_get(jitter, getJitterBufferPacket, desired_span, current_timestamp);
        // Copying back after the call lets fields set by the native get appear in the caller's
        // packet; a null packet leaves the result only in the scratch packet.
        if (packet != null) {
            packet.data = getJitterBufferPacket.data;
            packet.len = getJitterBufferPacket.len;
            packet.sequence = getJitterBufferPacket.sequence;
            packet.span = getJitterBufferPacket.span;
            packet.timestamp = getJitterBufferPacket.timestamp;
            packet.user_data = getJitterBufferPacket.user_data;
        }
        return result;
    }

    @Override
    public int audio_buffer_get_pointer_timestamp(long jitter) {
        return this.jitter.audio_buffer_get_pointer_timestamp(jitter);
    }

    @Override
    public void audio_buffer_tick(long jitter) {
        this.jitter.audio_buffer_tick(jitter);
    }

    @Override
    public int audio_buffer_ctl(long jitter, int request, int[] ptr) {

        return this.jitter.audio_buffer_ctl(jitter, request, ptr);
    }

    @Override
    public int audio_buffer_update_delay(long jitter, JitterBufferPackage packet, int[] start_offset) {
        if (delayJitterBufferPacket == null) {
            delayJitterBufferPacket = new Jitter.JitterBufferPacket();
        }
        // A non-null packet round-trips through the scratch packet as in audio_buffer_get.
        if (packet != null) {
            delayJitterBufferPacket.data = packet.data;
            delayJitterBufferPacket.len = packet.len;
            delayJitterBufferPacket.sequence = packet.sequence;
            delayJitterBufferPacket.span = packet.span;
            delayJitterBufferPacket.timestamp = packet.timestamp;
            delayJitterBufferPacket.user_data = packet.user_data;

            int result = this.jitter.audio_buffer_update_delay(jitter, delayJitterBufferPacket, start_offset);
            packet.data = delayJitterBufferPacket.data;
            packet.len = delayJitterBufferPacket.len;
            packet.sequence = delayJitterBufferPacket.sequence;
            packet.span = delayJitterBufferPacket.span;
            packet.timestamp = delayJitterBufferPacket.timestamp;
            packet.user_data = delayJitterBufferPacket.user_data;
            return result;
        } else {
            // A null packet makes both packet and start_offset null for the native call, so the
            // caller's start_offset array is not passed on.
            return this.jitter.audio_buffer_update_delay(jitter, null, null);
        }


    }

}
