/*
 * Plays one audio file by reading compressed samples from track 0 with MediaExtractor, decoding
 * them with MediaCodec on a separate thread, and writing 16-bit PCM to a streaming mono
 * AudioTrack, after folding stereo output to one channel. start() creates that thread, which runs
 * initDecoder, initAudioTrack and decode in that order, then releases the codec, extractor and
 * track in a finally block. stop(), pause(), resume() and seekTo() only change fields that the
 * decode loop reads on each pass; stop() then waits for the thread to end. playStatusListener
 * events and progress updates are posted to the main looper, while playListener and the data
 * callback run on the play thread.
 */
package com.norletix.audio.music;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MusicPlayerImpl implements MusicPlayer {

    private MediaExtractor mMediaExtractor;
    private MediaCodec mDecoder;
    /**
     * Stays -1 until initDecoder reads the track's rate; initAudioTrack creates no track while it
     * is -1.
     */
    private int mSampleRate = -1;
    /**
     * Wait in microseconds (1 ms) for both dequeueInputBuffer and dequeueOutputBuffer, so a pass
     * of the decode loop never blocks long and soon notices stop, seek and pause.
     */
    private static final int TIMEOUT_US = 1000;

    /**
     * Twice AudioTrack's minimum buffer size for the rate, mono and 16-bit PCM; computed in
     * initAudioTrack.
     */
    private int mBufferSizeInBytes;
    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 是否在播放
     */
    private volatile boolean playFlag = false;

    /**
     * stop() joins this thread, so when stop returns the codec, extractor and AudioTrack have
     * already been released.
     */
    private volatile Thread playThread;

    /**
     * 播放的状态
     */
    private PlayStatusListener playStatusListener;
    /**
     * Gets STATUS_START directly on the play thread, unlike playStatusListener, whose events are
     * posted to the main looper.
     */
    private PlayStatusListener playListener;


    /**
     * Gets one ShortAudioData for each decoded output buffer, called on the play thread.
     */
    private MusicDataCallback musicDataCallback;


    /**
     * 暂停锁
     */
    private final Object pauseLock = new Object();


    /**
     * 是否暂停
     */
    private boolean pauseFlag = false;

    /**
     * Bound to the main looper; every playStatusListener and progress callback is posted through
     * it, so those listeners run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fetched at the start of decode; the output array is fetched again on
     * INFO_OUTPUT_BUFFERS_CHANGED because output indices refer to the current array.
     */
    private ByteBuffer[] mInputByteBuffers;
    private ByteBuffer[] mOutputByteBuffers;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * Scratch arrays that are reused across output buffers and reallocated when a buffer's size
     * changes: a 4096-byte buffer gives 2048 shorts, and 1024 after a stereo downmix.
     */
    private byte[] decodeBytePcm;
    private short[] pcmData;
    private short[] pcmDataChannel;


    /**
     * Created on the first output buffer and reused; later buffers only update its level, power,
     * channel and sample rate.
     */
    private AudioData audioData;


    private int pcmLen;


    /**
     * Track length in microseconds, from KEY_DURATION; seekTo clamps against it, so a seek made
     * before initDecoder has run clamps to 0.
     */
    private long duration = 0;

    /**
     * 播放了多久
     */
    private long playedDuration = 0;
    private long remainDuration = 0;

    /**
     * 指定播放到某个时间
     */
    private long seekPosition = 0;

    /**
     * 时间缓存，用于判断seek的时间变化
     */
    private long seekPositionCache = 0;

    private PlayProgressCallback playProgressCallback;


    /**
     * Opens filePath and takes only track 0; if its MIME type starts with audio, it creates a
     * decoder of that type, configures it and starts it. It fills mSampleRate and duration and
     * resets the progress fields. An IOException from setDataSource or from codec creation reaches
     * the catch in start().
     */
    private void initDecoder() throws IOException {
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(filePath);
        int numTracks = mMediaExtractor.getTrackCount();
        //只使用第一条轨道
        if (numTracks > 0) {
            MediaFormat format = mMediaExtractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("audio")) {
                mMediaExtractor.selectTrack(0);
                mDecoder = MediaCodec.createDecoderByType(mime);

                // For AAC the track format is replaced by one built from sample rate and channel
                // count, with a newly generated csd-0, and the track's duration.
                if (mime.equals("audio/mp4a-latm")) {
                    //AAC解码器要设置csd-0
                    ByteBuffer csd = format.getByteBuffer("csd-0");
                    // Only logs the track's own csd-0; the decoder gets the csd-0 built by
                    // makeAacFormat instead.
                    for (int j = 0; j < csd.capacity(); j++) {
                        MLog.e("TAG", "csd : " + csd.array()[j]);
                    }
                    mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // The rebuilt config therefore always declares AAC LC, whatever profile the
                    // track uses.
                    int audioObjectType = 2; // AAC LC
                    long trackDuration = format.getLong(MediaFormat.KEY_DURATION);
                    format = makeAacFormat(audioObjectType, mSampleRate, channelCount);
                    // makeAacFormat sets no duration, so the track's value is copied over to be
                    // read below.
                    format.setLong(MediaFormat.KEY_DURATION, trackDuration);
                    // Decoded stereo is downmixed to one channel before it is written.
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                } else {
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                }

                // Read after the branch, so the rate and duration both come from the format the
                // decoder is configured with.
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                duration = format.getLong(MediaFormat.KEY_DURATION);
            }
            // No surface, no crypto and flags 0 configure it as a decoder.
            mDecoder.configure(format, null, null, 0);
        }
        playedDuration = 0;
        remainDuration = duration;
        MLog.i("numTracks : " + numTracks + " duration : " + duration + " playedDuration : " + playedDuration + " remainDuration: " + remainDuration);
        //开始解码以后才能获取ByteBuffer
        mDecoder.start();
    }


    /**
     * Builds a two-byte AudioSpecificConfig as csd-0: 5 bits of object type, 4 bits of the rate's
     * index in kSamplingFreq, then the channel count. Returns null when the rate is not in the
     * table.
     */
    private MediaFormat makeAacFormat(int audioObjectType, int samplerate, int channelCount) {

        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplerate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

        int kSamplingFreq[] = {
                96000, 88200, 64000, 48000, 44100,
                32000, 24000, 22050, 16000, 12000,
                11025, 8000
        };
        int sampleRateIndex = -1;
        for (int index = 0; index < kSamplingFreq.length; ++index) {
            if (kSamplingFreq[index] == samplerate) {
                MLog.i("kSamplingFreq " + kSamplingFreq[index] + " i : " + index);
                sampleRateIndex = index;
            }
        }
        if (sampleRateIndex == -1) {
            return null;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // With object type 2 and 44100 Hz (index 4), the first byte is (2 << 3) | (4 >> 1) = 18:
        // the type, then the top three bits of the index.
        byteBuffer.put((byte) ((audioObjectType << 3) | (sampleRateIndex >> 1)));
        byteBuffer.position(1);
        // The low bit of the index goes on top, then the channel count: for index 4 and 2
        // channels, (0 << 7) | (2 << 3) = 16.
        byteBuffer.put((byte) (((sampleRateIndex & 0x1) << 7) | (channelCount << 3)));
        // Sets limit 2 and position 0 so the codec reads both bytes.
        byteBuffer.flip();
        mediaFormat.setByteBuffer("csd-0", byteBuffer); // add csd-0
        //打印下CSD
        for (int j = 0; j < byteBuffer.capacity(); ++j) {
            MLog.e("csd : " + byteBuffer.array()[j]);
        }
        return mediaFormat;
    }


    /**
     * Each object is nulled after release, so the next start gets fresh ones; the
     * IllegalStateException from stop is caught so that release still runs.
     */
    private void releaseMediaCodec() {
        if (mDecoder != null) {

            try {
                MLog.i("releaseMediaCodec");
                mDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error,", e);
            }
            mDecoder.release();
            mDecoder = null;
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    @Override
    public void setDataSource(String path) {
        // Only initDecoder reads this, so a new path takes effect at the next start().
        this.filePath = path;
    }

    @Override
    public void start() {
        // A second start while the thread runs is ignored; playFlag is cleared at the end of the
        // thread, so start after a stop or a finish plays again.
        if (playFlag) {
            MLog.i(filePath + " : is play");
            return;
        }
        playFlag = true;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MLog.i("Music thread start");
                if (playListener != null) {
                    playListener.onStatus(MusicPlayerImpl.this, PlayStatusListener.STATUS_START, "start play :" + filePath);
                }
                // Posted before initialization, so the main-thread listener gets START even when
                // opening the file then fails, ahead of PLAY_ERROR.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (playStatusListener != null) {
                            playStatusListener.onStatus(MusicPlayerImpl.this, PlayStatusListener.STATUS_START, "start play :" + filePath);
                        }
                    }
                });
                try {
                    initDecoder();
                    initAudioTrack();
                    decode();
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.e("music file not found : " + e);
                    // Any exception from initialization or decoding lands here, not only a missing
                    // file, and is reported as PLAY_ERROR.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playStatusListener != null) {
                                playStatusListener.onStatus(MusicPlayerImpl.this, PlayStatusListener.STATUS_PLAY_ERROR, filePath + " : music file not found");
                            }
                        }
                    });
                } finally {
                    MLog.i("music palyer impl finally");
                    // Runs on every exit path, so resources are released before the thread ends
                    // and before a join in stop() returns.
                    releaseMediaCodec();
                    releaseAudioTrack();
                }
                // playFlag is still true only when the loop ended on its own: end of stream or an
                // exception. After stop() no FINISH is posted. After an error,
                // FINISH follows PLAY_ERROR.
                if (playFlag) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playStatusListener != null) {
                                playStatusListener.onStatus(MusicPlayerImpl.this, PlayStatusListener.STATUS_FINISH, filePath + " : music play finish");
                            }
                        }
                    });
                }
                // Cleared last, so isPlay() stays true until resources are released.
                playFlag = false;
                MLog.i("Music thread finish");
            }
        });
        playThread.setName("Music thread");
        playThread.start();

    }


    /**
     * Runs on the play thread. Each pass feeds one input sample, when an input buffer frees up
     * within TIMEOUT_US, and drains at most one output buffer. It stops on stop() or at the end of
     * the output stream.
     */
    public void decode() {
        // These are valid only after mDecoder.start() in initDecoder.
        mInputByteBuffers = mDecoder.getInputBuffers();
        mOutputByteBuffers = mDecoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();


        // First report: played 0 and remaining equal to duration, as initDecoder set them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playProgressCallback != null) {
                    playProgressCallback.onProgress(MusicPlayerImpl.this, duration, playedDuration, remainDuration);
                }
            }
        });
        MLog.i("decode loop start");
        while (playFlag) {
            //seek功能
            if (seekPositionCache != seekPosition) {
                seekPositionCache = seekPosition;
                MLog.d("seek to :" + seekPosition);
                // SEEK_TO_CLOSEST_SYNC can land before the requested time; the track is flushed so
                // audio queued from the old position is dropped.
                mMediaExtractor.seekTo(seekPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if (mAudioTrack != null) {
                    mAudioTrack.flush();
                }
            }
            /**
             * 获取input buffer索引，超过timeoutUs时间没有可用的则返回-1；
             *             设置到0，则函数不阻塞，没有可用的则立即返回-1；
             *             如果为负值，就一直等到有可用的。
             */
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);

            if (inIndex < 0) {
                // Nothing to feed this pass; the decoder's output is still drained below.
                MLog.d("inIndex : " + inIndex);
            } else {
                //根据返回的index拿到可以用的buffer
                ByteBuffer inputBuffer = mInputByteBuffers[inIndex];
                // 将数据填入inputBuffer
                int sampleSize = mMediaExtractor.readSampleData(inputBuffer, 0);
                // A negative size means the extractor has no more samples; the empty END_OF_STREAM
                // buffer lets the decoder mark its last output with the same flag.
                if (sampleSize < 0) {
                    MLog.i("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    //如果没有可以填充的数据，则通知数据流以及结束
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    //获取PTS
                    long presentationTimeUs = mMediaExtractor.getSampleTime();
                    //通知MediaDecode解码刚刚传入的数据
                    mDecoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);

                    // Progress follows the sample fed to the decoder, not the audio already heard:
                    // duration 10,000,000 and a sample at 2,500,000 give remaining 7,500,000 µs.
                    playedDuration = presentationTimeUs;
                    remainDuration = duration - playedDuration;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playProgressCallback != null) {
                                playProgressCallback.onProgress(MusicPlayerImpl.this, duration, playedDuration, remainDuration);
                            }
                        }
                    });
                    //MediaExtractor移动到下一取样处
                    mMediaExtractor.advance();
                }
            }

            //获取输出buffer index
            int outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);

            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    MLog.i("INFO_OUTPUT_BUFFERS_CHANGED");
                    mOutputByteBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    //获得了格式
                    MediaFormat newFormat = mDecoder.getOutputFormat();
                    MLog.i("New format " + newFormat);
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;

                default: {
                    //正常逻辑
                    ByteBuffer buffer = mOutputByteBuffers[outIndex];
                    // 将解码的数据拷贝到decodeBytePcm
                    if (decodeBytePcm == null || decodeBytePcm.length != mBufferInfo.size) {
                        decodeBytePcm = new byte[mBufferInfo.size];
                    }
                    buffer.get(decodeBytePcm);

                    // Resets position and limit before the buffer goes back to the codec.
                    buffer.clear();

                    // The channel count is read from the current output format for each buffer,
                    // since it can differ from the track's format.
                    MediaFormat outputFormat = mDecoder.getOutputFormat();
                    if (pcmData == null || pcmData.length != decodeBytePcm.length / 2) {
                        pcmData = new short[decodeBytePcm.length / 2];
                    }
                    // At two bytes per 16-bit sample, pcmData holds half as many entries as
                    // decodeBytePcm.
                    AudioDataUtils.toShortBigArray(decodeBytePcm, pcmData);
                    if (outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
                        if (pcmDataChannel == null || pcmDataChannel.length != pcmData.length / 2) {
                            pcmDataChannel = new short[pcmData.length / 2];
                        }
                        // Stereo is folded into half as many samples to match the mono AudioTrack;
                        // pcmData then points at the mono array.
                        AudioDataUtils.twoChannelToOne(pcmData, pcmDataChannel);
                        pcmData = pcmDataChannel;
                    }

                    if (mAudioTrack != null) {
                        //相当于保持音量不变，最大不超过原音
                        AudioDataUtils.adjustVolume(pcmData, pcmData, 1.0f);
                        // In stream mode this write blocks until the data is queued, which paces
                        // the loop to playback speed.
                        mAudioTrack.write(pcmData, 0, pcmData.length);
                    }
                    if (audioData == null) {
                        audioData = new ShortAudioData(pcmData, "");
                    }
                    audioData.setLevel(AudioDataUtils.computeLevel(pcmData));
                    // Power is the level divided by 10, so a level of 50 gives 5.0.
                    audioData.setAgvPower(audioData.getLevel() / 10f);
                    audioData.setChannel(1);
                    audioData.setSampleRate(mSampleRate);
                    //音频播放的PCM数据回调
                    callbackAudioData(AudioConstants.TYPE_SHORT_AUDIO_DATA, audioData);

                    // 释放buffer，否则会一直卡着
                    mDecoder.releaseOutputBuffer(outIndex, false);

                    break;
                }
            }

            // 判断音轨是否结束
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                MLog.i("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
            // Pause takes effect between passes, after the current buffer has been written.
            if (pauseFlag) {
                synchronized (pauseLock) {
                    try {
                        MLog.i("pause play music");
                        // Checked again under the lock: a resume() that came first is not waited for.
                        while (pauseFlag) {
                            pauseLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        MLog.i("decode loop finish");
    }

    private void callbackAudioData(int type, Object audioData) {
        if (musicDataCallback != null) {
            musicDataCallback.onData(type, audioData);
        }
    }

    private AudioTrack mAudioTrack;

    /**
     * Set in initDecoder, before initAudioTrack reads it: mono, as the PCM written is always mono.
     */
    private int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;

    /**
     * Runs after initDecoder has set mSampleRate and channelConfigPlay. It creates the track once,
     * only when a rate is known, on the voice-call stream, and starts it so streamed writes play
     * at once.
     */
    public void initAudioTrack() {
        if (mAudioTrack == null && mSampleRate != -1) {
            // For example, a minimum of 3,000 bytes gives 6,000.
            mBufferSizeInBytes = 2 * AudioTrack.getMinBufferSize(mSampleRate, channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRate, channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
    }

    /**
     * Flushes pending audio, then stops and releases the track; the exception from stop is caught
     * so release still runs, and nulling the field lets the next start create a new track.
     */
    private void releaseAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error", e);
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    @Override
    public void stop() {
        MLog.i("music play stop");
        // The decode loop ends at its next check of playFlag; resume() wakes a loop parked in the
        // pause wait so that it can see this, and join waits for the release in the finally block.
        playFlag = false;

        resume();
        if (playThread != null) {
            try {
                playThread.join();
                MLog.i("music play stop finish");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isPlay() {
        return playFlag;
    }

    @Override
    public boolean isPause() {
        return pauseFlag;
    }

    @Override
    public void pause() {
        // Only sets the flag; the decode loop parks on pauseLock at the end of its current pass,
        // and no status is posted.
        pauseFlag = true;
    }

    @Override
    public void resume() {
        // The flag is cleared before notify, so the woken loop's while check sees false and the
        // loop goes on.
        pauseFlag = false;
        synchronized (pauseLock) {
            pauseLock.notify();
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void setStatusListener(PlayStatusListener listener) {
        this.playStatusListener = listener;
    }

    @Override
    public void setListener(PlayStatusListener listener) {
        this.playListener = listener;
    }

    @Override
    public void setMusicDataCallback(MusicDataCallback callback) {
        this.musicDataCallback = callback;
    }

    @Override
    public void seekTo(long timeUs) {
        // Clamps to the range 0 to duration: with duration 180,000,000 µs, -5 becomes 0 and
        // 200,000,000 becomes 180,000,000. The play thread applies the seek on its next pass.
        if (timeUs < 0) {
            timeUs = 0;
        }
        if (timeUs > duration) {
            timeUs = duration;
        }
        // Cleared so that the decode loop seeks even to the position it last sought.
        seekPositionCache = -1;
        seekPosition = timeUs;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getPlayedDuration() {
        // Presentation time, in microseconds, of the last sample fed to the decoder.
        return playedDuration;
    }

    @Override
    public long getRemainDuration() {
        return remainDuration;
    }

    @Override
    public void setPlayProgressCallback(PlayProgressCallback callback) {
        this.playProgressCallback = callback;
    }

}
