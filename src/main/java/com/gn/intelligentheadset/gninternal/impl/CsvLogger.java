/*
 * Appends semicolon-separated rows to a timestamped CSV file in the root of external storage
 * through one shared instance, created on first use. The constructor names the file after the
 * current time and writes a "Start" row. Each writeLog call then reopens the file and adds one
 * row: a fixed first field, a timestamp, the action and every parameter. scanLogFile hands the
 * file path to the Android media scanner.
 */
package com.gn.intelligentheadset.gninternal.impl;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CsvLogger {

  /**
   * Pattern S prints milliseconds without padding, so 7 ms appears as .7 and 250 ms as .250; Z
   * adds the numeric zone offset.
   */
  SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S Z");
  private static CsvLogger instance = null;
  File logFile;
  private MediaScannerConnection scanner;

  public static CsvLogger getInstance()
  {
    // Created on the first call; later calls return the same logger, so the process keeps writing
    // to one file.
    if (instance == null) instance = new CsvLogger();
    return instance;
  }

  private CsvLogger()
  {
    SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    // A logger created at 14:05:09 writes to a file named log_ followed by the date digits, then
    // -140509.csv.
    String fileName = "log_" + fileTimeFormat.format(new Date()) + ".csv";
    logFile = new File(Environment.getExternalStorageDirectory(), fileName);
    writeLog("Start");
  }

  public void scanLogFile(Context context)
  {
    // A null context is ignored and nothing is scanned.
    if (context == null) return;
    try {
      MediaScannerConnection.scanFile(context, new String[] {logFile.getCanonicalPath()}, null, null);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  public void writeLog(String action, Object... params)
  {
    StringBuilder line = new StringBuilder();
    line.append("TestXa");line.append(";");
    line.append(timeFormat.format(new Date()));line.append(";");
    line.append(action);line.append(";");
    for (Object p : params)
    {
      // NaN floats and doubles are written as 0, so writeLog("x", 1.5f, Float.NaN) ends its row
      // with 1.5;0;. Other values go through StringBuilder.append, so null appears as the text
      // null.
      if (p instanceof Float && ((Float)p).isNaN())
        line.append(0);
      else if (p instanceof Double && ((Double)p).isNaN())
        line.append(0);
      else
        line.append(p);
      line.append(";");
    }
    line.append("\n");
    // Reopened in append mode for each row, so rows from earlier calls are kept; closed even when
    // the append fails.
    try (FileWriter writer = new FileWriter(logFile, true)) {
      writer.append(line.toString());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
