// Stand-in for the NetEase NIM SDK (not served by any registry): typed settings for the call's
// media. They are kept as given; nothing here encodes or plays media.
package com.netease.nimlib.sdk.avchat.model;

import java.util.HashMap;
import java.util.Map;

public class AVChatParameters {

    /** A setting's name together with the type of its value. */
    public static final class Key<T> {
        private final String name;

        private Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final Key<Integer> KEY_DEVICE_FIXED_ROTATION = new Key<Integer>("device_fixed_rotation");
    public static final Key<String> KEY_VIDEO_ENCODER_MODE = new Key<String>("video_encoder_mode");
    public static final Key<String> KEY_VIDEO_DECODER_MODE = new Key<String>("video_decoder_mode");
    public static final Key<Integer> KEY_VIDEO_QUALITY = new Key<Integer>("video_quality");
    public static final Key<Integer> KEY_VIDEO_FRAME_RATE = new Key<Integer>("video_frame_rate");
    public static final Key<Integer> KEY_VIDEO_FIXED_CROP_RATIO = new Key<Integer>("video_fixed_crop_ratio");
    public static final Key<String> KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL =
            new Key<String>("audio_effect_automatic_gain_control");
    public static final Key<Integer> KEY_AUDIO_EFFECT_AGC_COMPRESSION_GAIN_DB =
            new Key<Integer>("audio_effect_agc_compression_gain_db");
    public static final Key<Integer> KEY_AUDIO_EFFECT_AGC_TARGET_LEVEL_DBFS =
            new Key<Integer>("audio_effect_agc_target_level_dbfs");

    private final Map<Key<?>, Object> values = new HashMap<>();

    public void setInteger(Key<Integer> key, int value) {
        values.put(key, value);
    }

    public void setString(Key<String> key, String value) {
        values.put(key, value);
    }
}
