/*
 * Keeps a bounded list of cached .amr file paths from one root directory and deletes the oldest
 * tracked files once more than maxCacheSize are listed. Every read and write of the list runs as a
 * task on one single-thread executor, so the scan started by init and each addFile update run one
 * at a time, in submit order. setRootDir must come before init, or the scan only logs and returns.
 */
package com.quadatra.voice.lib.common;

import com.quadatra.voice.lib.callback.FileCache;
import com.lib.commonlib.utils.MLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileCacheImpl implements FileCache {

    private String path;
    private int maxCacheSize = 10;
    private List<String> cachedFiles;
    /**
     * cachedFiles is touched only inside tasks on this single worker, so the list needs no lock.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void setRootDir(String path) {
        this.path = path;
        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only the last path level, and its result is not checked.
            file.mkdir();
        }
    }

    @Override
    public String getRootDir() {
        return path;
    }

    @Override
    public void init() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    trimCache();
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.e("trim error " + e);
                }
            }
        });
    }

    /**
     * Appends every .amr name in the root as an absolute path, then removes from the front until
     * at most maxCacheSize remain. With 13 files, the first 3 returned by File.list are deleted,
     * so which files go depends on that listing order.
     */
    private void trimCache() {
        if (path == null) {
            MLog.i("please run setPath");
            return;
        }

        if (cachedFiles == null) {
            cachedFiles = new ArrayList<>();
        }

        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            String[] list = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".amr");
                }
            });
            if (list != null && list.length > 0) {
                for (String name : list) {
                    cachedFiles.add(new File(file, name).getAbsolutePath());
                }
                while (cachedFiles.size() > maxCacheSize) {
                    deleteFile(cachedFiles.remove(0));
                }
            }
        } else {
            MLog.i(path + " is not exists");
        }
    }

    @Override
    public void addFile(final String path) {
        if (path == null) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cachedFiles == null) {
                        trimCache();
                    }
                    // A path already tracked is not added again, so the same file counts once.
                    if (!cachedFiles.contains(path)) {
                        cachedFiles.add(path);
                    }

                    // One removal is enough here: after the earlier trim the list holds at most 10
                    // paths, and one add makes at most 11.
                    if (cachedFiles.size() > maxCacheSize) {
                        deleteFile(cachedFiles.remove(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.e("addFile error " + e);
                }
            }
        });
    }

    /**
     * The result of delete is not checked, and the log line is written either way.
     */
    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            MLog.i("voice file cache delete " + file.getAbsolutePath());
        }
    }
}
