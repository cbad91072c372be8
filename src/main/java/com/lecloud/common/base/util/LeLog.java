/*
 * Logs through Android's Log, and in KLogConsoleFile mode also appends error lines as "tag: msg"
 * to LeCloud/log.txt on external storage. getLogText reads that same file back whole, which is how
 * the log dialog shows earlier playback errors. Both use getLogFile, so they always agree on the
 * path.
 */
package com.lecloud.common.base.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

public class LeLog {
    public enum LeLogMode {
        KLogConsoleFile
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(LeLogMode mode, String tag, String msg) {
        Log.e(tag, msg);
        if (mode == LeLogMode.KLogConsoleFile) {
            File file = getLogFile();
            // The LeCloud folder may not exist yet, and without mkdirs the FileWriter would throw
            // on the first write.
            file.getParentFile().mkdirs();
            // Opened in append mode, so each error adds a line instead of replacing the file.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.w(tag, "log file not written", e);
            }
        }
    }

    public static String getLogText() {
        try {
            return new String(Files.readAllBytes(getLogFile().toPath()));
        } catch (IOException e) {
            // A missing or unreadable file yields empty text rather than an error.
            return "";
        }
    }

    private static File getLogFile() {
        return new File(Environment.getExternalStorageDirectory(), "LeCloud/log.txt");
    }
}
