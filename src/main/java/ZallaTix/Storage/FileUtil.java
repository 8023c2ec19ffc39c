package ZallaTix.Storage;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Whole-file text reads and writes on local files and on the app's assets. Failures are thrown as
 * IOException for the caller to handle.
 */
public class FileUtil {

    private static final int BUFFER_SIZE = 8192;

    private FileUtil() {
    }

    /**
     * Reads the whole file as text in the given charset. A missing file throws
     * FileNotFoundException.
     */
    public static String readFile(File file, Charset charset) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        try {
            return readStream(inputStream, charset);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads the whole asset at path (relative to the assets folder, e.g. "config/default.json") as
     * text in the given charset. A missing asset throws FileNotFoundException.
     */
    public static String readFromAssets(Context context, String path, Charset charset) throws IOException {
        InputStream inputStream = context.getAssets().open(path);
        try {
            return readStream(inputStream, charset);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Writes content in the given charset, replacing the file or, with append, adding to its end.
     * Missing parent folders are created. A null content writes nothing but still creates or
     * (without append) empties the file.
     */
    public static void writeFile(File file, String content, Charset charset, boolean append) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("Cannot create folder " + parent.getAbsolutePath());
        }

        OutputStream outputStream = new FileOutputStream(file, append);
        try {
            if (content != null) {
                outputStream.write(content.getBytes(charset));
            }
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    private static String readStream(InputStream inputStream, Charset charset) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        return new String(outputStream.toByteArray(), charset);
    }
}
