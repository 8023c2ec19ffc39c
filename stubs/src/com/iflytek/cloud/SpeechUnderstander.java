// Stand-in for the iFlytek speech SDK (not served by any registry): speech understanding. No
// microphone or speech engine runs here: while a session listens, the host (or a test) says what
// the microphone hears with hear(text); stopUnderstanding() then understands that text and answers
// on the main thread. The understanding reads English reminders ("remind me to read at 8 pm
// tomorrow", "every Monday and Friday at 7:30 get up") and answers in the SDK's JSON shape:
//   {"rc":0,"text":..,"service":"schedule","operation":"CREATE",
//    "semantic":{"slots":{"content":..,"datetime":{"date":"yyyy-MM-dd","time":"HH:mm:ss"},"repeat":"W1,W5"}}}
// "repeat" only for weekly reminders; rc 4 when the text names no time; nothing heard is
// SpeechError 10118. Nothing in the answer comes from anywhere but the text heard.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the iFlytek SDK, which records the microphone and sends the audio to its cloud service,
 * this class captures no audio, so onVolumeChanged and onEvent are never called. Text given to the
 * static hear goes to whichever instance last called startUnderstanding and has not yet stopped or
 * cancelled. That instance is held in one static field, so starting a second instance takes
 * hearing away from the first.
 */
public class SpeechUnderstander {

    /** The session that listens now, the one hear() speaks to. */
    private static SpeechUnderstander listening;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SpeechUnderstanderListener listener;
    private final StringBuilder heard = new StringBuilder();

    private SpeechUnderstander() {
    }

    public static SpeechUnderstander createUnderstander(Context context, InitListener initListener) {
        SpeechUnderstander understander = new SpeechUnderstander();
        if (initListener != null) {
            // Init always reports success here, because no engine is loaded, so a listener's
            // branch for a failing init code is never reached.
            initListener.onInit(ErrorCode.SUCCESS);
        }
        return understander;
    }

    /** What the microphone hears now; taken by the listening session, else dropped. */
    public static void hear(String text) {
        SpeechUnderstander understander = listening;
        if (understander != null && text != null) {
            if (understander.heard.length() > 0) {
                understander.heard.append(' ');
            }
            understander.heard.append(text);
        }
    }

    public int startUnderstanding(SpeechUnderstanderListener listener) {
        this.listener = listener;
        heard.setLength(0);
        listening = this;
        final SpeechUnderstanderListener started = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                started.onBeginOfSpeech();
            }
        });
        // Always returns SUCCESS. The real SDK can return an error code here, but no start can
        // fail in this class, and a null listener is not refused.
        return ErrorCode.SUCCESS;
    }

    public boolean isUnderstanding() {
        return listening == this;
    }

    /** Ends listening and answers from what was heard. */
    public void stopUnderstanding() {
        if (listening != this) {
            return;
        }
        listening = null;
        final SpeechUnderstanderListener stopped = listener;
        final String text = heard.toString().trim();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopped.onEndOfSpeech();
                if (text.isEmpty()) {
                    stopped.onError(new SpeechError(SpeechError.ERROR_NO_SPEECH, "No speech heard"));
                } else {
                    // Dates in the answer are counted from the device clock when stopUnderstanding
                    // is called, not from when the words were heard.
                    stopped.onResult(new UnderstanderResult(understand(text, Calendar.getInstance())));
                }
            }
        });
    }

    /** Ends listening without an answer. */
    public void cancel() {
        if (listening == this) {
            listening = null;
        }
    }

    public void destroy() {
        cancel();
    }

    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    private static final Pattern CLOCK = Pattern.compile(
            "\\b(?:at\\s+)?(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm|a\\.m\\.|p\\.m\\.|o'clock)(?=\\W|$)"
                    + "|\\bat\\s+(\\d{1,2})(?::(\\d{2}))?\\b"
                    + "|\\b(\\d{1,2}):(\\d{2})\\b");
    private static final Pattern ISO_DATE = Pattern.compile("\\b(?:on\\s+)?(\\d{4})-(\\d{1,2})-(\\d{1,2})\\b");
    private static final Pattern IN_DAYS = Pattern.compile("\\bin\\s+(\\d{1,3})\\s+days?\\b");
    private static final Pattern EVERY = Pattern.compile(
            "\\bevery\\s+(day|weekday|weekend|(?:(?:monday|tuesday|wednesday|thursday|friday|saturday|sunday)(?:\\s*(?:,|and)\\s*)?)+)|\\bdaily\\b");
    private static final Pattern ON_DAY = Pattern.compile("\\b(?:on\\s+|next\\s+)?(monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\b");

    /** The JSON answer for a text, dates reckoned from now. */
    static String understand(String text, Calendar now) {
        String rest = " " + text.toLowerCase(Locale.ROOT) + " ";
        try {
            JSONObject answer = new JSONObject();
            answer.put("text", text);

            // the clock time
            Matcher clock = CLOCK.matcher(rest);
            if (!clock.find()) {
                answer.put("rc", 4);
                return answer.toString();
            }
            int hour;
            int minute;
            if (clock.group(1) != null) {
                hour = Integer.parseInt(clock.group(1));
                minute = clock.group(2) == null ? 0 : Integer.parseInt(clock.group(2));
                String half = clock.group(3);
                if (half.startsWith("p") && hour < 12) {
                    hour += 12;
                } else if (half.startsWith("a") && hour == 12) {
                    hour = 0;
                }
            } else if (clock.group(4) != null) {
                hour = Integer.parseInt(clock.group(4));
                minute = clock.group(5) == null ? 0 : Integer.parseInt(clock.group(5));
            } else {
                hour = Integer.parseInt(clock.group(6));
                minute = Integer.parseInt(clock.group(7));
            }
            if (hour > 23 || minute > 59) {
                answer.put("rc", 4);
                return answer.toString();
            }
            rest = cut(rest, clock);
            if (rest.contains(" tonight ") && hour < 12) {
                hour += 12;
            }

            // the day: weekly days, a date, a day word or the next time the clock comes round
            Calendar when = (Calendar) now.clone();
            when.set(Calendar.SECOND, 0);
            when.set(Calendar.MILLISECOND, 0);
            when.set(Calendar.HOUR_OF_DAY, hour);
            when.set(Calendar.MINUTE, minute);
            TreeSet<Integer> repeat = new TreeSet<>();
            Matcher every = EVERY.matcher(rest);
            Matcher isoDate = ISO_DATE.matcher(rest);
            Matcher inDays = IN_DAYS.matcher(rest);
            Matcher onDay = ON_DAY.matcher(rest);
            if (every.find()) {
                String days = every.group(1) == null ? "day" : every.group(1);
                if (days.equals("day")) {
                    addDays(repeat, 1, 7);
                } else if (days.equals("weekday")) {
                    addDays(repeat, 1, 5);
                } else if (days.equals("weekend")) {
                    addDays(repeat, 6, 7);
                } else {
                    for (int i = 0; i < DAYS.length; i++) {
                        if (days.contains(DAYS[i])) {
                            repeat.add(i + 1);
                        }
                    }
                }
                rest = cut(rest, every);
            } else if (isoDate.find()) {
                when.set(Integer.parseInt(isoDate.group(1)), Integer.parseInt(isoDate.group(2)) - 1,
                        Integer.parseInt(isoDate.group(3)));
                rest = cut(rest, isoDate);
            } else if (inDays.find()) {
                when.add(Calendar.DAY_OF_MONTH, Integer.parseInt(inDays.group(1)));
                rest = cut(rest, inDays);
            } else if (rest.contains(" the day after tomorrow ")) {
                when.add(Calendar.DAY_OF_MONTH, 2);
                rest = rest.replace(" the day after tomorrow ", " ");
            } else if (rest.contains(" tomorrow ")) {
                when.add(Calendar.DAY_OF_MONTH, 1);
                rest = rest.replace(" tomorrow ", " ");
            } else if (onDay.find()) {
                // the next such day; today only while the time is still ahead
                int wanted = dayNumber(onDay.group(1));
                int today = (when.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
                int ahead = (wanted - today + 7) % 7;
                if (ahead == 0 && !when.after(now)) {
                    ahead = 7;
                }
                when.add(Calendar.DAY_OF_MONTH, ahead);
                rest = cut(rest, onDay);
            } else if (!when.after(now)) {
                when.add(Calendar.DAY_OF_MONTH, 1);
            }
            rest = rest.replace(" today ", " ").replace(" tonight ", " ");

            // what is left says what to do
            String content = rest.replaceAll("[.!?,]+", " ").trim().replaceAll("\\s+", " ");
            content = content.replaceFirst("^(please\\s+)?(remind me\\s*)?(to\\s+|that\\s+|about\\s+)?", "");
            content = content.replaceFirst("\\s+(to|on|at|in)$", "");

            JSONObject datetime = new JSONObject();
            datetime.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(when.getTime()));
            datetime.put("time", new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(when.getTime()));
            JSONObject slots = new JSONObject();
            slots.put("content", content);
            slots.put("datetime", datetime);
            if (!repeat.isEmpty()) {
                StringBuilder days = new StringBuilder();
                for (Integer day : repeat) {
                    days.append(days.length() == 0 ? "W" : ",W").append(day);
                }
                slots.put("repeat", days.toString());
            }
            JSONObject semantic = new JSONObject();
            semantic.put("slots", slots);
            answer.put("rc", 0);
            answer.put("service", "schedule");
            answer.put("operation", "CREATE");
            answer.put("semantic", semantic);
            return answer.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String cut(String text, Matcher found) {
        return text.substring(0, found.start()) + " " + text.substring(found.end());
    }

    private static void addDays(TreeSet<Integer> days, int from, int to) {
        for (int day = from; day <= to; day++) {
            days.add(day);
        }
    }

    /** 1 Monday ... 7 Sunday. */
    private static int dayNumber(String name) {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i].equals(name)) {
                return i + 1;
            }
        }
        return 1;
    }
}
