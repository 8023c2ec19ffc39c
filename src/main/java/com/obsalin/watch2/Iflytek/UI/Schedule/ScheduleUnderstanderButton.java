/*
 * Turns a press-and-hold gesture into one iFlytek speech understanding session and, where
 * possible, a parsed schedule. Touch down checks the microphone permission, creates the
 * understander once and starts listening. Lifting the finger stops the session so it can finish,
 * while a cancelled gesture cancels it. onResult and onError send each outcome to one of the
 * callback's methods, and parseSchedule turns the JSON result into a ScheduleInfo. The
 * understander lives until the view is detached.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 按住说话添加日程: held down it listens, released it has the speech understood, and a
 * reminder understood ("schedule" service with a date and time) becomes a new ScheduleInfo for
 * the listener: content from the "content" slot, time from "datetime", weekly days from
 * "repeat" ("W1,W3", 1 Monday ... 7 Sunday).
 */
public class ScheduleUnderstanderButton extends AppCompatButton {

    public interface ScheduleUnderstandListener {
        /** Something was said but no reminder came of it. */
        void onUnderstandError();

        /** Nothing was said. */
        void onUnderstandEmpty();

        void onScheduleParsed(ScheduleInfo scheduleInfo);

        /** The microphone may not be used. */
        void onRecordPermissionNeeded();
    }

    private ScheduleUnderstandListener scheduleUnderstandListener;
    private SpeechUnderstander understander;

    public ScheduleUnderstanderButton(Context context) {
        super(context);
        setText(R.string.schedule_hold_to_speak);
    }

    public ScheduleUnderstanderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.schedule_hold_to_speak);
    }

    public void setScheduleUnderstandListener(ScheduleUnderstandListener listener) {
        scheduleUnderstandListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (scheduleUnderstandListener != null) {
                        scheduleUnderstandListener.onRecordPermissionNeeded();
                    }
                    // Consumed without starting a session, so the later up event finds nothing to
                    // stop.
                    return true;
                }
                // Created on first use and reused for later presses.
                if (understander == null) {
                    understander = SpeechUnderstander.createUnderstander(getContext(), null);
                }
                setPressed(true);
                setText(R.string.schedule_release_to_finish);
                understander.startUnderstanding(understanderListener);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                setText(R.string.schedule_hold_to_speak);
                // Only a running session is stopped or cancelled, so an up event after a refused
                // permission does nothing here.
                if (understander != null && understander.isUnderstanding()) {
                    // Stopping ends recording and lets the understanding finish; cancel abandons
                    // the session.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        understander.stopUnderstanding();
                    } else {
                        understander.cancel();
                    }
                }
                return true;
            default:
                // Every event is consumed, so the button keeps the whole gesture.
                return true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (understander != null) {
            // Frees the engine when the button leaves the window.
            understander.destroy();
        }
        super.onDetachedFromWindow();
    }

    private final SpeechUnderstanderListener understanderListener = new SpeechUnderstanderListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(UnderstanderResult result) {
            // With no listener, the result is dropped.
            if (scheduleUnderstandListener == null) {
                return;
            }
            String resultText = result == null ? null : result.getResultString();
            if (TextUtils.isEmpty(resultText)) {
                scheduleUnderstandListener.onUnderstandEmpty();
                return;
            }
            JSONObject resultJson = JSON.parseObject(resultText);
            // A missing or empty "text" field means nothing was heard, so it is reported as empty
            // rather than as an error.
            if (TextUtils.isEmpty(resultJson.getString("text"))) {
                scheduleUnderstandListener.onUnderstandEmpty();
                return;
            }
            ScheduleInfo scheduleInfo = parseSchedule(resultJson);
            // Text that was heard but yields no schedule with a readable date and time is an
            // error.
            if (scheduleInfo == null) {
                scheduleUnderstandListener.onUnderstandError();
            } else {
                scheduleUnderstandListener.onScheduleParsed(scheduleInfo);
            }
        }

        @Override
        public void onError(SpeechError error) {
            if (scheduleUnderstandListener == null) {
                return;
            }
            // No detected speech counts as empty, the same as an empty result; every other error
            // code counts as an error.
            if (error.getErrorCode() == SpeechError.ERROR_NO_SPEECH) {
                scheduleUnderstandListener.onUnderstandEmpty();
            } else {
                scheduleUnderstandListener.onUnderstandError();
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * A new schedule (id "-1", on) from an understanding, or null when it is no reminder or its
     * date and time cannot be read.
     */
    private static ScheduleInfo parseSchedule(JSONObject resultJson) {
        // Accepts only rc 0 with service "schedule".
        if (resultJson.getIntValue("rc") != 0 || !"schedule".equals(resultJson.getString("service"))) {
            return null;
        }
        JSONObject semantic = resultJson.getJSONObject("semantic");
        JSONObject slots = semantic == null ? null : semantic.getJSONObject("slots");
        // Each level may be absent, and any missing level ends in null.
        JSONObject datetime = slots == null ? null : slots.getJSONObject("datetime");
        if (datetime == null || TextUtils.isEmpty(datetime.getString("date")) || TextUtils.isEmpty(datetime.getString("time"))) {
            return null;
        }

        ScheduleInfo scheduleInfo = new ScheduleInfo();
        try {
            // The date and time strings are joined with a space and parsed in the device's default
            // time zone. getTime gives milliseconds, which are divided by 1000 for the seconds
            // that the adapter's ×1000 expects.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            scheduleInfo.setTime(format.parse(datetime.getString("date") + " " + datetime.getString("time")).getTime() / 1000);
        } catch (ParseException e) {
            return null;
        }
        // Content is not checked; a missing slot leaves it null.
        scheduleInfo.setContent(slots.getString("content"));

        String repeat = slots.getString("repeat");
        if (!TextUtils.isEmpty(repeat)) {
            ArrayList<Integer> days = new ArrayList<>();
            // Example: "W1, W3" splits to "W1" and " W3", which are trimmed and stripped of W to
            // give 1 and 3. Entries that do not parse are skipped.
            for (String day : repeat.split(",")) {
                try {
                    days.add(Integer.parseInt(day.trim().replace("W", "")));
                } catch (NumberFormatException e) {
                    // not a day
                }
            }
            // If no day parsed, the schedule stays one-off.
            if (!days.isEmpty()) {
                scheduleInfo.setRepeatType(1);
                scheduleInfo.setWeekList(days);
            }
        }
        return scheduleInfo;
    }
}
