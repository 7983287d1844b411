// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * While started, appends every MLog line to {files dir}/{log file path}/{log tag}.log.
 */
public class LogStorage {

    private static volatile LogStorage current;

    private Context context;
    private String logFilePath = "Log";
    private String logTag = "CommonLib";
    private Writer writer;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public synchronized void start() {
        if (writer != null || context == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), logFilePath);
        try {
            dir.mkdirs();
            writer = new FileWriter(new File(dir, logTag + ".log"), true);
            current = this;
        } catch (IOException e) {
            Log.e(logTag, "log file open error", e);
        }
    }

    public synchronized void stop() {
        if (current == this) {
            current = null;
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    /** Called by MLog for each line; written to the started storage, if any. */
    public static void write(String level, String tag, String msg) {
        LogStorage storage = current;
        if (storage != null) {
            storage.append(level, tag, msg);
        }
    }

    private synchronized void append(String level, String tag, String msg) {
        if (writer == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            writer.flush();
        } catch (IOException ignored) {
        }
    }
}
