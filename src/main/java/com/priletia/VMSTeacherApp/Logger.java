/*
 * Appends timestamped lines to a log file whose folder and path come from PubVar.AppSettings, and
 * mirrors them to Logcat under the tag VMSLOG. log mirrors a line only when asked to, while
 * logError and logAlert always mirror and add a marker prefix. Failures while writing the file are
 * reported to Logcat and never thrown, so logging cannot break its callers.
 */
package com.priletia.VMSTeacherApp;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Logger {
    File logFile;
    public static void log(String LogText, boolean printOnConsole){
        try {
            WriteTolog(LogText);
            if (printOnConsole)
                Console(LogText);
        }catch (Exception ex){
            Log.d("error",ex.toString());
        }
    };

    public static void logError(String Data, Exception ex){
        try {
            String LogText = "###ERROR : In " + Data + "\n" + ex.toString();
            WriteTolog(LogText);
            Logger.Console(LogText);
        }catch (Exception exx){
            Logger.Console("Error in LogError "+Data+"\n"+exx.toString());
        }
    }

    public static void logAlert(String LogText){
        try {
            LogText = "###ALERT : " + LogText;
            WriteTolog(LogText);
            Logger.Console(LogText);
        }catch (Exception exx){
            Logger.Console("Error in LogError "+exx.toString());
        }

    }

    /**
     * mkdir creates only the last folder level, so the parent of AppPath must already exist. Each
     * call opens the file in append mode and closes it again, so earlier entries are kept.
     */
    private static void WriteTolog(String LogText){
        File logFile;
        File newFolder;

        newFolder = new File(PubVar.AppSettings.AppPath);
        try {
            if (!newFolder.exists()) {
                newFolder.mkdir();
            }
            logFile = new File(PubVar.AppSettings.AppLogFilePath);
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(logFile, true));
                // Line format: the timestamp from PubFun, then ": ", the text and a newline.
                writer.append(PubFun.GetCurrentDateTime() + ": " +LogText + "\n");
                writer.close();
            }
            catch (Exception ex)
            {
                Logger.Console("File Write Error. "+ex.toString()+"\n"+LogText);
            }
            finally
            {
                // Closes the writer again in case append threw before the close above; closing an
                // already closed writer has no effect.
                try { if (writer != null) writer.close(); } catch (Exception ex) { }
            }
        }
        catch (Exception ex)
        {
            Logger.Console("Log File or Log Folder Creation Error. "+ex.toString()+"\n"+LogText);
        }
    };


    public static void Console(String Datatoprinit){

        try {
            Log.d("VMSLOG", Datatoprinit);
        }catch (Exception ex){
            Log.d("VMSLOG", "SERIOUS ERROR"+Datatoprinit);
        }
    }
}
