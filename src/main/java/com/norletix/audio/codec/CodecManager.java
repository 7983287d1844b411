/*
 * Process-wide owner of a native codec that keeps one encode and one decode handle per context
 * string. Encode, decode, gain, echo cancellation and voice detection calls are routed to it.
 * setJniSoName and setCodecJni must be called before init, which derives amrPerBuffer, builds the
 * codec, loads the library, applies codecParam and starts the codec. After init, handles are
 * opened per context, looked up on every encode or decode, and destroyed singly or all at once.
 * release destroys them all and then shuts the codec down.
 */
package com.norletix.audio.codec;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.interfaces.ICodec;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Description: 编解码管理类</p>
 *
 */
public class CodecManager {
    /**
     * Handle and format for a context are written together on open, but close removes only the
     * handle, so an old format stays until the next open of that context overwrites it.
     */
    private Map<String, Long> encodeHandles = new ConcurrentHashMap<String, Long>();
    private Map<String, Integer> encodeFormats = new ConcurrentHashMap<String, Integer>();
    private Map<String, Long> decodeHandles = new ConcurrentHashMap<String, Long>();
    private Map<String, Integer> decodeFormats = new ConcurrentHashMap<String, Integer>();
    // 创建单例
    private volatile static CodecManager instance = null;
    private ICodec<short[], byte[]> codec;
    private CodecJni codecJni;
    /**
     * setParams is called only in init, so the values of a replacement reach the codec only on the
     * next init; audioCodeFormat, however, is read directly by the open methods.
     */
    private CodecParam codecParam = new CodecParam();
    private String soName;
    private volatile boolean initialized;

    private CodecManager(){

    }

    /**
     * Double-checked locking; volatile on instance makes the fully built object visible to threads
     * that skip the lock.
     */
    public static CodecManager getInstance(){
        if (instance == null) {
            synchronized (CodecManager.class) {
                if (instance == null) {
                    instance = new CodecManager();
                }
            }
        }
        return instance;
    }

    public CodecParam getCodecParam() {
        return codecParam;
    }

    public void setCodecParam(CodecParam codecParam) {
        this.codecParam = codecParam;
    }

    public void setCodecJni(CodecJni codecJni) {
        this.codecJni = codecJni;
    }

    public void setJniSoName(String jniSoName) {
        this.soName = jniSoName;
    }

    /**
     * Whether init has run, and release has not since.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        MLog.i("CodecManager  init");
        if (TextUtils.isEmpty(soName)) {
            throw new RuntimeException("jniSoName is empty ,please set first");
        }
        // Derived from the compression level before setParams, so the codec sees it.
        this.codecParam.amrPerBuffer = Pcm2AmrRateLevel.getBytesPer100Ms(codecParam.level);
        if (codecJni != null) {
            codec = new AudioCodecImpl(codecJni);
        } else {
            throw new RuntimeException("codecJni == null ,please set first");
        }
        // A load failure is logged rather than thrown, so init goes on and initialized still
        // becomes true.
        loadJniLibrary();
        codec.setParams(codecParam);
        codec.init();
        initialized = true;
    }

    private void loadJniLibrary() {
        try {
            System.loadLibrary(soName);
        }catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            MLog.e("loadSo erro " + e);
        }
    }

    /**
     * Needs init to have run, since codec is assigned only there; handles are destroyed before the
     * codec is released.
     */
    public void release(){
        MLog.i("CodecManager  release");
        closeAllDecode();
        closeAllEncode();
        codec.release();
        initialized = false;
    }

    /**
     * 设置增益
     *
     * @param agcMode   模式
     * @param agcLevel  agcLevel
     */
    public void setAgc(int agcMode, int agcLevel) {
        // Does nothing before init.
        if (codec != null) {
            this.codec.setAgc(agcMode, agcLevel);
        }
    }

    /**
     * 编码
     *
     * @return 返回编码后的数据长度
     */
    public int encode(String context, short[] data, byte[] out,int isDtx) {
        // Returns -1 when no encode handle is open for this context. The handle is read once, so
        // a close on another thread can't empty it between the check and the call.
        Long handle = encodeHandles.get(context);
        if (handle != null) {
            return codec.encoder(handle, encodeFormats.get(context), data, out,isDtx);
        } else {
            return -1;
        }

    }
    /**
     * Same lookup and -1 result as the DTX overload, without the flag.
     */
    public int encode(String context, short[] data, byte[] out) {
        Long handle = encodeHandles.get(context);
        if (handle != null) {
            return codec.encoder(handle, encodeFormats.get(context), data, out);
        } else {
            return -1;
        }

    }


    /**
     * 解码
     *
     * @return 返回解码后pcm有效数据数量
     */
    public int decode(String context, byte[] data, short[] pcm) {
        // As with encode, this returns -1 when the context has no decode handle.
        Long handle = decodeHandles.get(context);
        if (handle != null) {
            return codec.decode(handle, decodeFormats.get(context), data, pcm);
        } else {
            return -1;
        }

    }


    /**
     * 开启编码
     */
    public void openEncodeHandler(String context) {
        // codecParam.audioCodeFormat holds AudioParam's code, as both services set it (OPUS 0,
        // AMR 1); this maps it to CodecParam's (AMR 0, OPUS 1). Any other value opens nothing.
        switch (codecParam.audioCodeFormat){
            case CodecParam.AUDIO_FORMAT_AMR:
                openEncodeHandler(context, CodecParam.AUDIO_FORMAT_OPUS);
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                openEncodeHandler(context, CodecParam.AUDIO_FORMAT_AMR);
                break;
            default:
                break;
        }
    }

    /**
     * 开启编码
     */
    public synchronized void openEncodeHandler(String context, int format) {
        // Check and put happen under the manager's lock, so concurrent opens for one context make
        // one native handle. A second open does nothing, even with another format, and the first
        // format stays.
        if (encodeHandles.get(context) == null) {
            encodeHandles.put(context, this.codec.createEncodeHandle(format));
            encodeFormats.put(context, format);
        }
    }

    /**
     * Like the two-argument overload, but dtx is passed on to native handle creation.
     */
    public synchronized void openEncodeHandler(String context, int format, int dtx) {
        if (encodeHandles.get(context) == null) {
            encodeHandles.put(context, this.codec.createEncodeHandle(format, dtx));
            encodeFormats.put(context, format);
        }
    }

    /**
     * 开启解码
     */
    public void openDecodeHandler(String context) {
        // Same mapping from AudioParam's code as the encode side; others open nothing.
        switch (codecParam.audioCodeFormat){
            case CodecParam.AUDIO_FORMAT_AMR:
                openDecodeHandler(context, CodecParam.AUDIO_FORMAT_OPUS);
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                openDecodeHandler(context, CodecParam.AUDIO_FORMAT_AMR);
                break;
            default:
                break;
        }
    }

    /**
     * 开启解码
     *
     * @param format 解码格式
     */
    public synchronized void openDecodeHandler(String context, int format) {
        if (decodeHandles.get(context) == null) {
            decodeHandles.put(context, this.codec.createDecodeHandle(format));
            decodeFormats.put(context, format);
        }
    }


    /**
     * 关闭编码
     */
    public void closeEncodeHandler(String context){
        if (encodeHandles.get(context) != null){
            // Not synchronized with the open methods; remove yields the handle, and the format is
            // read afterwards, which works because close leaves the format entry in place.
            long handle = encodeHandles.remove(context);
            this.codec.destroyEncodeHandle(handle, encodeFormats.get(context));
        }
    }

    /**
     * 关闭解码
     */
    public void closeDecodeHandler(String context){
        if (decodeHandles.get(context)!=null){
            long handle = decodeHandles.remove(context);
            this.codec.destroyDecodeHandle(handle, decodeFormats.get(context));
        }
    }

    /**
     * 关闭所有解码
     */
    public void closeAllDecode(){
        // Destroys every open handle, then clears the map; decodeFormats is left as it is.
        Set<Entry<String, Long>> entries = decodeHandles.entrySet();
        for (Entry<String, Long> entry : entries) {
            this.codec.destroyDecodeHandle(entry.getValue(), decodeFormats.get(entry.getKey()));
        }
        decodeHandles.clear();
    }

    /**
     * 关闭所有编码
     */
    public void closeAllEncode() {
        Set<Entry<String, Long>> entries = encodeHandles.entrySet();
        for (Entry<String, Long> entry : entries) {
            this.codec.destroyEncodeHandle(entry.getValue(), encodeFormats.get(entry.getKey()));
        }
        encodeHandles.clear();
    }

    /**
     * 向AEC内部写入需要去除回声的数据
     */
    public void setRenderData(short[] outBufs){
        // These three calls need init, because codec is not checked for null here.
        this.codec.setRenderData(outBufs);
    }

    /**
     * 回声消除
     * @return 消除回声后的数据
     */
    public short[] echoCancellation(short[] datas){
        return this.codec.echoCancellation(datas);
    }
    
    /**
     * 语音活动检测
     */
     public int vadActiveVoiceRun(short[] data, int sampleHz) {
     return this.codec.vadActiveVoiceRun(data, sampleHz);
     }


}
