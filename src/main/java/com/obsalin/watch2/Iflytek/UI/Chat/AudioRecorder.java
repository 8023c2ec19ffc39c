/*
 * Records microphone audio to a new AMR narrowband file in a given directory, using one shared
 * MediaRecorder. start opens the file and the recorder, then tells the RecordListener whether it
 * started or failed. getVolumeLevel reads the amplitude only while isRecording is set. stop
 * releases the recorder and keeps the file; cancel also deletes it. A non-null recorder field
 * means a recording is open, so stop or cancel must run before a later start can open a new file.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.media.AudioManager;
import android.media.MediaRecorder;

import java.io.File;
import java.util.UUID;

public class AudioRecorder {

    private String fileName;
    private String directory;
    private int volume;
    private boolean isRecording;
    private MediaRecorder recorder = null;
    private static AudioRecorder instance;
    public RecordListener listener;
    private String outputPath;
    public interface  RecordListener {
        void onRecordStart();
        void onRecordError();
    }

    public AudioRecorder(String directory) {
        this.directory = directory;
    }

    /**
     * The directory argument is used only on the first call; later calls return the existing
     * recorder whatever directory they pass.
     */
    public static AudioRecorder getInstance(String directory) {
        if (instance == null) {
            synchronized (AudioManager.class) {
                if (instance == null) {
                    instance = new AudioRecorder(directory);
                }
            }
        }
        return instance;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * recordLimit is in seconds, so 60 becomes a max duration of 60000 ms. If a recorder is still
     * open from an earlier start, no new file is made and onRecordStart fires again for it.
     */
    public void start(final int recordLimit) {
        isRecording = false;
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (recorder == null) {
            fileName = generateFileName();
            outputPath = new File(dir, fileName).getAbsolutePath();
            recorder = new MediaRecorder();
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setAudioEncodingBitRate(12200);
                recorder.setAudioSamplingRate(8000);
                recorder.setMaxDuration(recordLimit * 1000);
                recorder.setOutputFile(outputPath);
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                System.out.print(e.getMessage());
                recorder.release();
                recorder = null;
                if (listener != null) {
                    listener.onRecordError();
                }
            }
        }
        if (recorder != null) {
            isRecording = true;
            if (listener != null) {
                listener.onRecordStart();
            }
        }
    }


    private String generateFileName() {
        return UUID.randomUUID().toString() + ".amr";
    }

    // Maps the current amplitude to a level between 1 and 7
    public int getVolumeLevel(int level) {
        if (isRecording) {
            int interval = 49 / level;
                // An amplitude of 10000 gives 10000 / 3000.0 = 3.33, which truncates to 3; any
                // value from 21000 up is clamped to 7.
                volume = (int) (recorder.getMaxAmplitude() / 3000.0);
            if (volume > 7) {
                volume = 7;
            } else if (volume < 1) {
                volume = 1;
            }
        } else {
            volume = 1;
        }
        return volume;
    }

    public void stop() {
        isRecording = false;
        if (recorder != null) {
            // MediaRecorder.stop throws if no valid data was recorded, so it is caught and release
            // still runs.
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }


    public void cancel() {
        stop();
        // Only outputPath is cleared; fileName keeps the name of the deleted file.
        if (outputPath != null) {
            File file = new File(outputPath);
            file.delete();
            outputPath = null;
        }
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The file of the last start, until cancel.
     */
    public String getOutputPath() {
        return outputPath;
    }

}
