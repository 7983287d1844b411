/*
 * Holds recording settings (save path, mode, an optional file id and an optional extra value)
 * built through a fluent Builder whose builder() call copies its fields into a new instance;
 * setters still allow changes afterwards.
 */
package com.quadatra.voice.lib.model;

public class RecordParam {

    private String filePath; // 保存路径

    /**
     * The initial 1 only survives the private no-arg constructor; the Builder path overwrites it.
     */
    private int mode = 1;      // 模式

    private String fileId;   // 可空用于后续操作，例如获取与上传录制的文件等

    private String ext1;     // 可空 预留文件，一般为透传内容使用;

    private RecordParam(){}

    private RecordParam(Builder builder) {
        filePath = builder.filePath;
        mode = builder.mode;
        fileId = builder.fileId;
        ext1 = builder.ext1;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String extra) {
        this.ext1 = extra;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {

        private String filePath;

        /**
         * Starts at 0, so a RecordParam built without setMode gets mode 0, not 1.
         */
        private int mode;

        private String ext1;

        private String fileId;

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setFileId(String fileId) {
            this.fileId = fileId;
            return this;
        }

        public Builder setExt1(String ext1) {
            this.ext1 = ext1;
            return this;
        }

        /**
         * Each call makes a new RecordParam from the Builder's current values, so one Builder can
         * produce several.
         */
        public RecordParam builder() {
            return new RecordParam(this);
        }
    }
}
