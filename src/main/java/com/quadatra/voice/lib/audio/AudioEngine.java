/*
 * Connects a recorder, a player and a jitter buffer into one two-way voice path. Remote packets
 * given to pushData are stored per context in the buffer. The player pulls from playbackSource,
 * which decodes each context's packet (Opus or AMR) and mixes the results into one PCM array.
 * Microphone PCM goes the other way: recordDataCallback cancels echo unless a wired headset is in,
 * encodes each frame, and after codeNum frames hands one packed ByteAudioData to the data
 * callback. contextMap holds per-context state, and start must run before pushData, because
 * pushData drops data while contextMap is null.
 */
package com.quadatra.voice.lib.audio;

import android.content.Context;
import android.media.AudioManager;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.AudioStatusReceiver;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioPlayerImpl;
import com.norletix.audio.base.AudioRecordImpl;
import com.norletix.audio.buffer.AudioJitterBufferJavaImpl;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.interfaces.IAudioPlayer;
import com.norletix.audio.interfaces.IAudioRecord;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.mix.Mix;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 音频引擎:处理远程数据拿到后，同时处理麦克风数据,录制，播放，编解码
 *
 */
public class AudioEngine {


    /**
     * Factory for a fresh engine; the setters return this, so configuration calls can be chained
     * before start.
     */
    public static AudioEngine create() {
        return new AudioEngine();
    }

    /**
     * Shared by recorder, player and both decoders, which read framesPerBuffer, codeNum, sample
     * rate, codec format and stream type from it; start substitutes a default AudioParam when none
     * was set.
     */
    private AudioParam param;

    public AudioEngine setParam(AudioParam param) {
        this.param = param;
        return this;
    }


    public IAudioRecord getRecorder() {
        return recorder;
    }

    public IAudioPlayer getPlayer() {
        return player;
    }

    public IAudioBuffer getBuffer() {
        return buffer;
    }

    /**
     * Takes effect only if called before start, which initialises whichever buffer is set and
     * creates a jitter buffer only when this is still null.
     */
    public AudioEngine setBuffer(IAudioBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    /**
     * Names the context under which the local microphone level is reported to volumeCallback;
     * while null, recorded packets report no volume.
     */
    public AudioEngine setContext(String context) {
        this.playContext = context;
        return this;
    }

    public AudioEngine setVolumeCallback(VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
        return this;
    }

    /**
     * On a restart the existing player, recorder, buffer and receiver are reused, but param and
     * every callback are applied to them again.
     */
    public void start() {
        if (param == null) {
            param = new AudioParam();
        }

        if (player == null) {
            player = new AudioPlayerImpl();
        }
        player.setParam(param);
        player.setAudioDataObtain(playbackSource);
        player.setAudioStatusCallback(stateCallback);
        player.setAudioDataCallback(playerDataCallback);

        if (recorder == null) {
            recorder = new AudioRecordImpl();
        }
        recorder.setParam(param);
        recorder.setAudioStatusCallback(recordStateCallback);
        recorder.setAudioDataCallback(recordDataCallback);

        if (buffer == null) {
            buffer = new AudioJitterBufferJavaImpl();
        }
        buffer.init();

        if (statusReceiver == null) {
            statusReceiver = new AudioStatusReceiver();
        }
        statusReceiver.setStatusCallback(headsetCallback);
        // Registered with the application context from CommonLib; stop unregisters it.
        statusReceiver.register(CommonLib.getInstance().getContext());

        if (contextMap == null) {
            contextMap = new ConcurrentHashMap<String, Boolean>();
        }

        // Outgoing packets are numbered from 0 again after each start.
        timeStamp = 0;
    }

    /**
     * contextMap is cleared rather than dropped, so after a restart any context pushed again is
     * enabled anew; the audio mode is set back to normal last.
     */
    public void stop() {
        if (player != null) {
            player.stop();
        }

        if (recorder != null) {
            recorder.stop();
        }

        if (buffer != null) {
            buffer.release();
        }

        if (statusReceiver != null) {
            statusReceiver.unRegister();
        }
        if (contextMap != null) {
            contextMap.clear();
        }
        resetAudioMode();
    }

    /**
     * Does nothing before start, because contextMap is still null. Enabling also opens a slot for
     * the context in the buffer.
     */
    public void enableContext(String context) {
        if (contextMap != null) {
            contextMap.put(context, true);
            if (buffer != null) {
                buffer.addBuffer(context);
            }
        }
    }

    /**
     * Nothing is freed here: the next playback pass skips this context and releaseClosedContext
     * then closes its decoder and buffer slot.
     */
    public void disableContext(String context) {
        if (contextMap != null) {
            contextMap.put(context, false);
        }
    }

    public void clearContexts() {
        if (contextMap != null) {
            contextMap.clear();
        }
    }

    /**
     * A context with no entry is enabled on its first packet. For example, the first packet from
     * "A" puts A=true, opens A's buffer slot and is then stored. A context set to false has an
     * entry, so it is not re-enabled and its packets are dropped.
     */
    public void pushData(ByteAudioData data) {
        if (contextMap == null)
            return;
        Boolean enabled = contextMap.get(data.getContext());
        if (enabled == null) {
            /*默认打开上下文连接*/
            enableContext(data.getContext());
        }

        if (buffer != null && contextMap.get(data.getContext()) != null && contextMap.get(data.getContext())) {

            buffer.addData(data);
        }

    }

    private AudioDataCallback dataCallback;

    public void setDataCallback(AudioDataCallback callback) {
        dataCallback = callback;
    }

    private ArrayList<short[]> decodedFrames;
    /**
     * Pulled by the player for each chunk of playback; a null result means there was nothing to
     * play in this pass.
     */
    private AudioDataObtain<short[]> playbackSource = new AudioDataObtain<short[]>() {
        @Override
        public short[] getData() {
            return getMixAudioData();
        }

        private short[] getMixAudioData() {

            if (buffer == null || param == null) {
                return null;
            }
            if (decodedFrames == null)
                decodedFrames = new ArrayList<short[]>();
            decodedFrames.clear();

            if (audioCacheQueue == null) {
                audioCacheQueue = new ArrayList<short[]>();
            }
            // Sized to hold one packet of codeNum frames, e.g. framesPerBuffer 160 and codeNum 3
            // give 480 samples; it is allocated only on the first pass.
            if (shortBuff == null)
                shortBuff = new short[param.framesPerBuffer * param.codeNum];
            // Every packet the buffer hands out for this pass is decoded into shortBuff in turn
            // and copied out before the next one overwrites it.
            List<ByteAudioData> data = (List<ByteAudioData>) buffer.getData();

            if (!stop) {
                int length = 0;
                // The mix is as long as the longest packet decoded in this pass.
                int mixLength = 0;
                for (ByteAudioData audioData : data) {
                    /*从buffer取出数据，然后解码，再进行混音处理*/
                    Boolean enabled = contextMap.get(audioData.getContext());
                    // Only contexts explicitly set to false are skipped; a context missing from
                    // the map is still decoded.
                    if (enabled != null && !enabled)
                        continue;

                    switch (audioData.getVoiceEncodeType()) {
                        //窄频处理
                        case AudioParam.AUDIO_FORMAT_OPUS:
                            length = narrowBandTransform.transform(audioData, shortBuff);
                            break;
                        //宽频处理
                        case AudioParam.AUDIO_FORMAT_AMR:
                            length = wideBandTransform.transform(audioData, shortBuff);
                            break;
                        default:
                            // An unknown type decodes nothing, so no earlier samples are reused.
                            length = 0;
                            break;
                    }

                    if (length > 0) {

                        short[] temp;
                        // Arrays from the previous mix are recycled instead of allocated. Every
                        // array in decodedFrames goes back to audioCacheQueue after the loop. Each
                        // holds a whole shortBuff, zero past this packet's samples.
                        if (audioCacheQueue.size() > 0) {
                            temp = audioCacheQueue.remove(0);
                        } else {
                            temp = new short[shortBuff.length];
                        }
                        System.arraycopy(shortBuff, 0, temp, 0, length);
                        Arrays.fill(temp, length, temp.length, (short) 0);
                        mixLength = Math.max(mixLength, length);
                        decodedFrames.add(temp);
                        // Only packets that produced samples are handed back to the buffer's cache
                        // and reported to volumeCallback.
                        buffer.cache(audioData);
                        if (volumeCallback != null) {
                            volumeCallback.onVolumeLevel(audioData.getContext(), audioData.getLevel());
                        }
                    }

                }

                // The arrays go back to the cache queue here, but they stay in decodedFrames and
                // are read by the mix below; they are not overwritten until the next pass takes
                // them again.
                int decodedCount = decodedFrames.size();
                for (short[] tmp : decodedFrames) {
                    audioCacheQueue.add(tmp);
                }

                // Disabled contexts are released after decoding; they were already skipped above,
                // so none of their data reaches this mix.
                releaseClosedContext();
                if (decodedCount > 0) {

                    // The mix length is the longest decoded length in this pass. The same mData
                    // array is returned each time, so the player must consume it before the next
                    // call.
                    if (mData == null || mData.length != mixLength) {
                        // For example, packets of 320 and 480 samples give a 480-sample mix, and
                        // the shorter one adds zeros past sample 320 (see the fill above).
                        mData = new short[mixLength];
                    }
                    mData = Mix.mixAudio(decodedFrames, mData.length, mData);
                    return mData;
                }


            }
            return null;


        }
    };

    private ArrayList<short[]> audioCacheQueue;

    /**
     * 关闭释放上下文
     */
    private void releaseClosedContext() {
        // Each entry set to false has its decoder closed and its buffer slot removed, while the
        // entry itself stays in the map as false.
        Iterator<Map.Entry<String, Boolean>> it = contextMap.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry<String, Boolean> entry = it.next();
            if (!entry.getValue()) {
                CodecManager.getInstance().closeDecodeHandler(entry.getKey());
                buffer.removeBuffer(entry.getKey());
            }
        }
    }

    //混音后的数据
    private short[] mData;
    private short[] shortBuff;
    /**
     * Status reports from the player are received but not acted on.
     */
    private AudioStatusCallback stateCallback = new AudioStatusCallback() {
        @Override
        public void onStatus(int status, String statusInfo, String extra) {
        }

    };

    /**
     * Only short-array PCM from the player is forwarded to CodecManager; other data types fall
     * through unchanged.
     */
    private AudioDataCallback playerDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int type, Object data, int level) {
            switch (type) {
                case AudioConstants.TYPE_SHORT_ARRAY:
                    //pcm格式数据
                    short[] pcm = (short[]) data;
                    CodecManager.getInstance().setRenderData(pcm);
                    break;
            }
        }
    };

    /**
     * Recording start sets the audio route and opens the encoder under recordId. AMR picks narrow-
     * or wide-band by sample rate, and any other rate opens no encoder. Finish closes that encoder
     * and restores the normal audio mode.
     */
    private AudioStatusCallback recordStateCallback = new AudioStatusCallback() {
        @Override
        public void onStatus(int status, String statusInfo, String extra) {
            switch (status) {
                case AudioConstants.STATUS_START:
                    //打开编码器
                    configureAudioRoute();
                    switch (param.audioCodeFormat) {
                        case AudioParam.AUDIO_FORMAT_OPUS:
                            CodecManager.getInstance().openEncodeHandler(recordId, CodecParam.AUDIO_FORMAT_OPUS, CodecParam.DTX_DISABLE);
                            break;
                        case AudioParam.AUDIO_FORMAT_AMR:
                            if (param.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_8000) {
                                CodecManager.getInstance().openEncodeHandler(recordId, CodecParam.AUDIO_FORMAT_AMR, CodecParam.DTX_DISABLE);
                            } else if (param.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
                                CodecManager.getInstance().openEncodeHandler(recordId, CodecParam.AUDIO_FORMAT_AMR_WB, CodecParam.DTX_DISABLE);
                            }
                            break;
                    }
                    break;
                case AudioConstants.STATUS_FINISH:
                    CodecManager.getInstance().closeEncodeHandler(recordId);
                    resetAudioMode();
                    break;
            }
        }
    };

    /**
     * Holds one encoded frame and is reallocated whenever framesPerBuffer changes; pakBuffer
     * collects codeNum encoded frames, whose total must fit its 1024 bytes or put throws
     * BufferOverflowException.
     */
    private byte[] dst;
    private ByteBuffer pakBuffer;
    private int counter = 0;
    private long timeStamp;
    /**
     * One object is reused for every outgoing packet, and its data array comes from
     * encodeCachePool, which reuses one array per packet size. A receiver must copy what it keeps
     * before the next packet.
     */
    private ByteAudioData outData = new ByteAudioData();
    /**
     * Key under which the encoder is opened, used and closed in CodecManager.
     */
    private String recordId = "realTimeRecordId";
    private Map<Integer, byte[]> encodeCachePool = new HashMap<Integer, byte[]>();
    private AudioDataCallback recordDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int type, Object data, int level) {
            // Runs on every microphone frame; encoded frames pile up in pakBuffer until counter
            // reaches codeNum.
            if (dst == null || dst.length != param.framesPerBuffer) {
                dst = new byte[param.framesPerBuffer];
            }
            if (pakBuffer == null) {
                pakBuffer = ByteBuffer.allocate(1024);
            }

            switch (type) {
                case AudioConstants.TYPE_SHORT_ARRAY:
                    //录音的pcm源数据,需要给到编码器
                    short[] array = (short[]) data;

                    /*回音消除*/
                    if (!headsetPlugged) {
                        array = CodecManager.getInstance().echoCancellation(array);
                    }

                    // A result of 0 or less produces no output, and that frame does not count
                    // toward codeNum.
                    int len = CodecManager.getInstance().encode(recordId, array, dst, 0);

                    if (len > 0) {
                        counter++;
                        //单次编码结果体
                        pakBuffer.put(dst, 0, len);

                        // For example, with codeNum 3 three encoded frames become one packet with
                        // one timestamp; a level of 50 gives an average power of 5.0.
                        if (counter == param.codeNum) {
                            pakBuffer.flip();

                            byte[] temp = encodeCachePool.get(pakBuffer.remaining());
                            if (temp == null) {
                                temp = new byte[pakBuffer.remaining()];
                                encodeCachePool.put(pakBuffer.remaining(), temp);
                            }
                            pakBuffer.get(temp);

                            outData.setSampleRate(param.sampleSizeInHz);
                            outData.setData(temp);
                            outData.setVoiceEncodeType(param.audioCodeFormat);
                            outData.setTimeStamp(timeStamp++);
                            outData.setLevel(level);
                            outData.setAgvPower(level / 10f);

                            if (dataCallback != null) {
                                dataCallback.onData(AudioConstants.TYPE_BYTE_AUDIO_DATA, outData, level);
                            }
                            if (volumeCallback != null && playContext != null) {
                                volumeCallback.onVolumeLevel(playContext, level);
                            }

                            // Resetting both here starts the next packet empty; flip above had
                            // switched pakBuffer to reading for the copy into temp.
                            counter = 0;
                            pakBuffer.clear();
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Static, so it is shared by every engine instance and by both decoders; it holds one decoded
     * frame of framesPerBuffer samples.
     */
    private static short[] tempBuf;
    /**
     * One reusable byte array per frame size, so each encoded frame is copied out of the packet
     * without a new allocation.
     */
    private Map<Integer, byte[]> decodeCachePool = new HashMap<Integer, byte[]>();
    private AudioDataTransform<ByteAudioData, short[]> wideBandTransform = new AudioDataTransform<ByteAudioData, short[]>() {
        @Override
        public int transform(ByteAudioData input, short[] output) {
            return decode(input, output);
        }

        // Splits an AMR packet into frames, decodes each into tempBuf and appends full frames to
        // output, returning the total samples written. For example, three frames of 160 samples
        // give 480. The decoder for the context is opened on every call, with the narrow- or
        // wide-band format chosen by sample rate.
        public int decode(ByteAudioData input, short[] output) {

            if (tempBuf == null || tempBuf.length != param.framesPerBuffer) {
                tempBuf = new short[param.framesPerBuffer];
            }
            byte[] buf = input.getData();
            String context = input.getContext();

            int length = 0;

            if (buf == null || buf.length == 0) {
                return length;
            }

            if (param.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_8000) {
                CodecManager.getInstance().openDecodeHandler(context, CodecParam.AUDIO_FORMAT_AMR);
            } else if (param.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
                CodecManager.getInstance().openDecodeHandler(context, CodecParam.AUDIO_FORMAT_AMR_WB);
            }

            int readPos = 0;
            do {
                int frameLength;
                if (param.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
                    // Wide-band frames carry no length byte. The frame size is read from the frame
                    // header at readPos, and decoding stops on a size that is not positive or runs
                    // past the end of the data.
                    frameLength = Pcm2AmrRateLevel.getEncodeAudioAmrwbLen(buf, readPos);
                } else {
                    // Narrow-band AMR frame sizes are likewise read from the frame header at
                    // readPos.
                    frameLength = Pcm2AmrRateLevel.getEncodeAudioLen(buf, readPos);
                }
                if (frameLength <= 0 || frameLength > buf.length - readPos) {
                    return length;
                }
                byte[] byteData = decodeCachePool.get(frameLength);
                if (byteData == null) {
                    byteData = new byte[frameLength];
                    decodeCachePool.put(frameLength, byteData);
                }

                System.arraycopy(buf, readPos, byteData, 0, byteData.length);

                int decodeLen = CodecManager.getInstance().decode(context, byteData, tempBuf);

                // Once output is full no more frames are appended, even if the packet holds more.
                if (length == output.length) {
                    return length;
                }

                // Only a result that fills tempBuf exactly is kept; a shorter result is dropped,
                // but readPos still moves past that frame.
                if (tempBuf != null && decodeLen == tempBuf.length) {
                    if (decodeLen > output.length - length) {
                        return length;
                    }
                    // Voice activity is computed here, but its result is not used, so every full
                    // frame is kept.
                    CodecManager.getInstance().vadActiveVoiceRun(tempBuf, param.sampleSizeInHz);
                    System.arraycopy(tempBuf, 0, output, length, decodeLen);
                    length += decodeLen;
                }

                readPos += byteData.length;


            } while (readPos < buf.length);

            return length;
        }
    };

    private AudioDataTransform<ByteAudioData, short[]> narrowBandTransform = new AudioDataTransform<ByteAudioData, short[]>() {
        @Override
        public int transform(ByteAudioData input, short[] output) {
            return decode(input, output);
        }

        // The byte at readPos gives the frame's total length in bytes, and the copy starts at that
        // byte, so the decoder receives it too. For example, a packet starting 3,x,y,5 holds a
        // 3-byte frame, and the next frame begins at offset 3. Bytes above 127 read as negative
        // and end decoding.
        public int decode(ByteAudioData input, short[] output) {

            if (tempBuf == null) {
                tempBuf = new short[param.framesPerBuffer];
            }
            int babe;
            byte[] buf = input.getData();
            String context = input.getContext();
            int len = 0;

            if (buf == null || buf.length == 0) {
                return len;
            }

            CodecManager.getInstance().openDecodeHandler(context, CodecParam.AUDIO_FORMAT_OPUS);
            int readPos = 0;
            do {
                babe = buf[readPos];

                // The whole output is zeroed, including frames already decoded from this packet,
                // and the count so far is returned; at the start of a packet that count is 0, so
                // nothing is mixed.
                if (babe == 0) {
                    /*解码长度为0时,表示静音*/
                    Arrays.fill(output, (short) 0);
                    return len;
                }
                if (babe < 0 || babe > buf.length - readPos) {
                    return len;
                }
                //babe大小 源数据里的babe
                byte[] byteData = decodeCachePool.get(babe);
                if (byteData == null) {
                    byteData = new byte[babe];
                    decodeCachePool.put(babe, byteData);
                }
                System.arraycopy(buf, readPos, byteData, 0, byteData.length);
                int decodeLen = CodecManager.getInstance().decode(context, byteData, tempBuf);
                if (tempBuf != null && decodeLen == tempBuf.length) {
                    if (decodeLen > output.length - len) {
                        return len;
                    }
                    // A frame the VAD does not report as voice (result other than 1) is replaced
                    // by silence but still counts toward the returned length.
                    int vad = CodecManager.getInstance().vadActiveVoiceRun(tempBuf, param.sampleSizeInHz);
                    if (vad != 1) {
                        Arrays.fill(tempBuf, (short) 0);
                    }
                    System.arraycopy(tempBuf, 0, output, len, decodeLen);
                    len += decodeLen;
                }
                readPos += babe;
            } while (readPos < buf.length);

            return len;
        }
    };

    /**
     * decode returns 0 for any input, so no samples ever come out of this transform.
     */
    private AudioDataTransform<byte[], short[]> byteTransform = new AudioDataTransform<byte[], short[]>() {
        @Override
        public int transform(byte[] input, short[] output) {
            return decode(input, output);
        }

        public int decode(byte[] input, short[] output) {

            return 0;
        }
    };

    private IAudioBuffer buffer;
    private IAudioRecord recorder;
    private IAudioPlayer player;
    private AudioStatusReceiver statusReceiver;
    /**
     * Read on the playback thread; while true, every playback pass returns null.
     */
    private volatile boolean stop = false;
    private Map<String, Boolean> contextMap;
    private String playContext;
    /**
     * Set by configureAudioRoute and read by the recording path, which skips echo cancellation
     * while a wired headset is in.
     */
    protected volatile boolean headsetPlugged = false;
    /**
     * The status value is only logged; the route is worked out again from AudioManager's own
     * headset state.
     */
    private AudioStatusReceiver.StatusCallback headsetCallback = new AudioStatusReceiver.StatusCallback() {
        @Override
        public void onStatus(int status) {
            MLog.i("wired head set status : " + status);
            configureAudioRoute();
        }
    };
    private VolumeCallback volumeCallback;

    /**
     * Needs param to be set, since the non-Bluetooth branch reads its stream type. It is called
     * when recording starts and on every headset change.
     */
    protected void configureAudioRoute() {
        /*区分蓝牙/耳机/扬声器的逻辑*/
        AudioManager manager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        // With Bluetooth audio active, sound goes over SCO in communication mode. Otherwise the mode
        // follows the stream type, and the speaker is used only when no wired headset is plugged
        // in.
        if (manager.isBluetoothA2dpOn()) {
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            manager.setBluetoothScoOn(true);
            manager.startBluetoothSco();
        } else {
            if (param.streamType == AudioManager.STREAM_MUSIC) {
                manager.setMode(AudioManager.MODE_NORMAL);
            } else {
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            manager.setSpeakerphoneOn(!manager.isWiredHeadsetOn());
        }

        // Headset state is read again after routing and stored for the recording path.
        boolean wiredHeadsetOn = manager.isWiredHeadsetOn();
        if (wiredHeadsetOn) {
            MLog.i("耳机插拔状态： 插入");
            headsetPlugged = true;
        } else {
            MLog.i("耳机插拔状态： 拔出");
            headsetPlugged = false;
        }
    }

    /**
     * Called from stop and when recording finishes, so the device leaves communication mode
     * whenever the engine is not recording.
     */
    private void resetAudioMode() {
        AudioManager manager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        manager.setMode(AudioManager.MODE_NORMAL);
        // The SCO link that configureAudioRoute started is released; the next start routes again.
        if (manager.isBluetoothScoOn()) {
            manager.setBluetoothScoOn(false);
            manager.stopBluetoothSco();
        }
    }
}
