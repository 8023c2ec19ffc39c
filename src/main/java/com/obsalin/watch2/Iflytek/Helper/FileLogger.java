/*
 * Sends each message to logcat at debug level and then appends it, under a timestamp line, to a
 * single log file in the directory the shared model returns for "Log". log is the only public
 * entry point and ignores whether the file write worked.
 */
package com.obsalin.watch2.Iflytek.Helper;

import android.os.Environment;
import android.util.Log;

import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        writeLogFile(tag, msg);
    }

    /**
     * Returns the log file name after an attempt, or null when the directory cannot be created or
     * writing throws; the name is also returned when external storage is not mounted, in which
     * case nothing was written.
     */
    private static String writeLogFile(String tag, String msg) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        Date date = new Date();
        String time = format.format(date);
        StringBuilder stringBuilder = new StringBuilder();
        // Entry layout: the time as yyyy-MM-dd-HH-mm-ss, a CRLF, then "tag : msg" and another
        // CRLF.
        stringBuilder.append(time).append("\r\n").append(tag).append(" : ").append(msg).append("\r\n");

        try {
            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                File sdCardDir = AppManager.getInstance().getSharedModel().getDirectory(AppManager.getInstance().getContext(), "Log");
                if (!sdCardDir.exists()) {
                    if (!sdCardDir.mkdirs())
                        return null;
                }

                File logFile = new File(sdCardDir, "Example_debug_" + "Log" + ".log");

                //将提示信息追加到文件尾部
                FileOutputStream fos = new FileOutputStream(logFile, true);
                try {
                    // The stream was opened with append set to true, so earlier entries stay;
                    // getBytes uses the platform default charset, and the finally block closes the
                    // stream even if write throws.
                    fos.write(stringBuilder.toString().getBytes());
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            Log.e("LogUtil", "writing file fail : ", e);
            return null;
        }

        return "Example_debug_" + "Log" + ".log";
    }
}
