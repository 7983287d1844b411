/*
 * Contract for a buffer that takes T items, returns V results, and removes entries by string key.
 */
package com.norletix.audio.interfaces;

import com.norletix.audio.model.AudioParam;

public interface IBuffer<T,V> {
    public void setParam(AudioParam param);
    public void init();
    public void release();
    public void addData(T data);
    public V getData();
    public void removeData(String string);
}
