package com.cloud.audio;

/**
 * Holds the native jitter buffer entry points. Every call after audio_buffer_init takes the handle
 * it returned, until audio_buffer_destroy.
 */
public class Jitter {
	
	 /**
	  * The native side reads and writes these public fields directly, so they must keep these
	  * names and types.
	  */
	 public static class JitterBufferPacket{
	        public byte[] data; /**< Data bytes contained in the packet */
	        public int len; /**< Length of the packet in bytes */
	        public int timestamp; /**< Timestamp for the packet */
	        public int span; /**< Time covered by the packet (timestamp units) */
	        public short sequence; /**< RTP Sequence number if available (0 otherwise) */
	        public int user_data; /**< Put whatever data you like here (it's ignored) */
	    }
	 
	 public native long audio_buffer_init(int step_size);
	    public native void audio_buffer_destroy(long jitter);
	    public native void audio_buffer_put(long jitter, JitterBufferPacket packet);
	    public native int audio_buffer_get(long jitter, JitterBufferPacket packet,
	            int desired_span, int[] current_timestamp);
	    public native int audio_buffer_get_pointer_timestamp(long jitter);
	    public native void audio_buffer_tick(long jitter);
	    public native int audio_buffer_ctl(long jitter, int request, int[] ptr);
	    public native int audio_buffer_update_delay(long jitter, JitterBufferPacket packet, int[]start_offset);

}
