/*
 * Appends time-stamped lines to a log file. initCmdLog creates the folder if needed and fixes the
 * file; each log call then opens it in append mode, writes one line and closes it, so no handle
 * stays open between calls. Both log methods lock the instance, so lines from concurrent callers
 * on one instance do not interleave.
 */
package com.renletro.cordova.commandtransfer;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes time-stamped lines to CmdLog.txt in the folder it is given; with echo set, each line also
 * goes to logcat.
 */
public class CmdLog {
    private final File file;
    private final boolean echo;

    private CmdLog(File file, boolean echo) {
        this.file = file;
        this.echo = echo;
    }

    public static CmdLog initCmdLog(String folder, boolean echo) {
        File dir = new File(folder);
        dir.mkdirs();
        return new CmdLog(new File(dir, "CmdLog.txt"), echo);
    }

    public synchronized void log(String text) {
        if (echo) Log.d("CmdLog", text);
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text);
        } catch (Exception e) {
            // A failed write reaches only logcat; callers never see it.
            Log.e("CmdLog", "log failed", e);
        }
    }

    public synchronized void log(Exception e) {
        java.io.StringWriter trace = new java.io.StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        log(trace.toString());
    }
}
