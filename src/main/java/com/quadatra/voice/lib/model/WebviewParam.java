/*
 * Holds one version number, defaulting to VoiceParam.VERSION_2, set through a Builder whose
 * builder() passes itself to the public constructor.
 */
package com.quadatra.voice.lib.model;

/**
 * voicewebview param
 */

public class WebviewParam {

    private WebviewParam() {
    }

    private int version = VoiceParam.VERSION_2;

    public WebviewParam(Builder builder) {
        version = builder.version;
    }

    public int getVersion() {
        return version;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private int version = VoiceParam.VERSION_2;

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }
        /**
         * Each call returns a new instance; there is no setter, so version stays fixed once built.
         */
        public WebviewParam builder() {
            return new WebviewParam(this);
        }
    }
}
