/*
 * Declares a file cache with a settable root directory, an init step and path registration.
 */
package com.quadatra.voice.lib.callback;

public interface FileCache {
    void setRootDir(String dir);
    String getRootDir();
    void init();
    void addFile(String path);
}
