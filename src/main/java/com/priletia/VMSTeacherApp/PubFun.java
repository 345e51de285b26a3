/*
 * Holds static helpers that never throw to their callers: each one turns null, parse failures and
 * I/O errors into a default value, an empty string, null or false, and logs the failures through
 * Logger. The file helpers share CopyStream, which closes both streams it is given, and they
 * resolve content: and file: strings through getRealPathFromURI and getPath. getPath needs a
 * Context, and CreateBinaryFile and getRealPathFromURI read PubVar.AppSettings.AppContext, so that
 * setting must be filled before they run. ProcessSendToList writes receiver rows through VMS3DB
 * with bound parameters, and its SQL itself skips receivers that are already recorded.
 */
package com.priletia.VMSTeacherApp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the activities, the sync classes and Ykode: null and number checks,
 * cursor and JSON reads, files, and the receiver list of a transaction.
 */
public class PubFun {

    //----------------------------------------------strings and values--------------------------------
    public static String IsNull(String Value) {
        return Value == null ? "" : Value;
    }

    /**
     * The Default is used when the map is null, the key is absent, or the key maps to null; an
     * empty string stored under the key is returned as it is.
     */
    public static String IsNull(Map<String, String> Values, String Key, String Default) {
        if (Values == null || Values.get(Key) == null)
            return Default;
        return Values.get(Key);
    }

    public static String isNULL(String Value, String Default) {
        return Value == null ? Default : Value;
    }

    /**
     * Input is trimmed before parsing: " 42 " gives 42, while "4.2", "" and null (turned into "")
     * all give Default.
     */
    public static int IsNumeric(String Value, int Default) {
        try {
            return Integer.parseInt(IsNull(Value).trim());
        } catch (Exception ex) {
            return Default;
        }
    }

    /**
     * Same as the int version but parses a long, so "3000000000" succeeds here and would fall back
     * to Default there.
     */
    public static long IsNumeric(String Value, long Default) {
        try {
            return Long.parseLong(IsNull(Value).trim());
        } catch (Exception ex) {
            return Default;
        }
    }

    // doubles single quotes so a value can sit inside an SQL string literal
    public static String quote(String Value) {
        // Example: O'Neil becomes O''Neil; null becomes "".
        return IsNull(Value).replace("'", "''");
    }

    /**
     * A malformed escape such as "%zz" makes URLDecoder throw, and the raw text is then returned
     * unchanged; on success a '+' decodes to a space.
     */
    public static String DecodeUrl(String Value) {
        try {
            return URLDecoder.decode(IsNull(Value), "UTF-8");
        } catch (Exception ex) {
            return IsNull(Value);
        }
    }

    // replaces literal text, not a regular expression
    public static String replaceAll(String Find, String Replacement, String Source, boolean IgnoreCase) {
        // A null Source comes back as null; an empty or null Find returns Source untouched, so the
        // empty pattern never matches between every character.
        if (Source == null || Find == null || Find.length() == 0)
            return Source;
        // Pattern.quote makes characters like "." or "*" in Find match only themselves, and the
        // optional flag adds case-insensitive matching.
        Pattern FindPattern = Pattern.compile(Pattern.quote(Find), IgnoreCase ? Pattern.CASE_INSENSITIVE : 0);
        // quoteReplacement keeps "$" and "\" in Replacement literal; a null Replacement deletes
        // every match.
        return FindPattern.matcher(Source).replaceAll(Matcher.quoteReplacement(IsNull(Replacement)));
    }

    //----------------------------------------------cursors-------------------------------------------
    public static String isNULL(Cursor CursorObj, String Column, String Default) {
        // getColumnIndex returns -1 for an unknown column, so a missing column, an SQL NULL and
        // any cursor error all yield Default.
        try {
            int Index = CursorObj.getColumnIndex(Column);
            if (Index < 0 || CursorObj.isNull(Index))
                return Default;
            return CursorObj.getString(Index);
        } catch (Exception ex) {
            return Default;
        }
    }

    public static String isNULLAndEmpty(Cursor CursorObj, String Column, String Default) {
        String Value = isNULL(CursorObj, Column, Default);
        // An empty string is treated like a missing value, so a blank column also gives Default.
        return Value.length() == 0 ? Default : Value;
    }

    // true when the column is missing or holds SQL NULL
    public static boolean isNULLChk(Cursor CursorObj, String Column) {
        return isNULL(CursorObj, Column, null) == null;
    }

    //----------------------------------------------JSON----------------------------------------------
    public static JSONObject GetJsonObject(String JsonText) {
        // Returns null, not an empty object, when the text is not a JSON object, so callers must
        // check before use.
        try {
            return new JSONObject(IsNull(JsonText).trim());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Absent keys and JSON null give ""; other values go through toString, so a number 5 gives "5"
     * and a nested object gives its JSON text.
     */
    public static String GetJsonStr(JSONObject JsonObj, String Key) {
        if (JsonObj == null || !JsonObj.has(Key) || JsonObj.isNull(Key))
            return "";
        return JsonObj.opt(Key).toString();
    }

    public static JSONArray GetJsonArray(JSONObject JsonObj, String Key) {
        // Null when the object is null, or when the key is missing or does not hold an array.
        return JsonObj == null ? null : JsonObj.optJSONArray(Key);
    }

    //----------------------------------------------intents and time----------------------------------
    public static String GetIntentData(String Key, Intent IntentObj) {
        // Any extra type is turned into text with String.valueOf, so an int extra 3 gives "3"; a
        // missing intent, bundle or key gives "".
        if (IntentObj == null || IntentObj.getExtras() == null || IntentObj.getExtras().get(Key) == null)
            return "";
        return String.valueOf(IntentObj.getExtras().get(Key));
    }

    public static String GetCurrentDateTime() {
        // Formats in the device's default time zone on a 24-hour clock, for example 2-digit month
        // and day padded with zeros.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static long GetTimeMilliSecond() {
        return System.currentTimeMillis();
    }

    //----------------------------------------------files---------------------------------------------
    public static boolean CreteDirectorIfNotExists(String Path) {
        File Folder = new File(Path);
        // True when the folder already exists or mkdirs creates it with its parents; false when
        // creation fails or the path names an existing plain file.
        return Folder.isDirectory() || Folder.mkdirs();
    }

    // returns the file path, or "" when it could not be written
    public static String CreateFile(String Content, String Folder, String FilePath) {
        try {
            // The result of the folder step is not checked; if the folder is missing,
            // FileOutputStream throws and the method returns "".
            CreteDirectorIfNotExists(Folder);
            OutputStream Out = new FileOutputStream(FilePath);
            // Overwrites any existing file, writing the content as UTF-8; null content writes an
            // empty file.
            Out.write(IsNull(Content).getBytes("UTF-8"));
            Out.close();
            return FilePath;
        } catch (Exception ex) {
            Logger.log("Error in CreateFile " + ex.toString(), true);
            return "";
        }
    }

    public static String CreateBinaryFile(int RawId, String Folder, String FileName) {
        try {
            CreteDirectorIfNotExists(Folder);
            String FilePath = Folder + "/" + FileName;
            // Needs PubVar.AppSettings.AppContext to be set; if it is null, the exception is
            // caught and "" is returned.
            InputStream In = PubVar.AppSettings.AppContext.getResources().openRawResource(RawId);
            CopyStream(In, new FileOutputStream(FilePath));
            return FilePath;
        } catch (Exception ex) {
            Logger.log("Error in CreateBinaryFile " + ex.toString(), true);
            return "";
        }
    }

    public static String GetRawFileInString(int RawId, Context ContextObj) {
        try {
            return convertStreamToString(ContextObj.getResources().openRawResource(RawId));
        } catch (Exception ex) {
            Logger.log("Error in GetRawFileInString " + ex.toString(), true);
            return "";
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; the input stream is closed by
     * CopyStream.
     */
    public static String convertStreamToString(InputStream In) throws java.io.IOException {
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        CopyStream(In, Out);
        return Out.toString("UTF-8");
    }

    /**
     * Copies in 8 KB blocks until read returns 0 or -1, then closes both streams, so callers hand
     * over both streams and must not reuse them.
     */
    private static void CopyStream(InputStream In, OutputStream Out) throws java.io.IOException {
        byte[] Buffer = new byte[8192];
        int Count;
        while ((Count = In.read(Buffer)) > 0)
            Out.write(Buffer, 0, Count);
        In.close();
        Out.close();
    }

    // copies the file into Folder under a free name; returns the new path, or "" on failure
    public static String CopyFile(String FilePath, String Folder) {
        try {
            // Accepts content: and file: strings as well as plain paths, resolving them first
            // through getRealPathFromURI.
            File Source = new File(getRealPathFromURI(FilePath));
            CreteDirectorIfNotExists(Folder);
            File Target = new File(Folder, Source.getName());
            // Picks the first free name: if beach.png exists, it tries 1_beach.png, then
            // 2_beach.png, and so on.
            for (int i = 1; Target.exists(); i++)
                Target = new File(Folder, i + "_" + Source.getName());
            CopyStream(new FileInputStream(Source), new FileOutputStream(Target));
            return Target.getAbsolutePath();
        } catch (Exception ex) {
            Logger.log("Error in CopyFile " + ex.toString(), true);
            return "";
        }
    }

    public static String GetFileNameFromPath(String FilePath) {
        String Path = IsNull(FilePath);
        // lastIndexOf gives -1 when there is no slash, so the whole string is returned;
        // "a/b/c.txt" gives "c.txt".
        return Path.substring(Path.lastIndexOf("/") + 1);
    }

    public static String GetFileExtention(String FilePath) {
        String Name = GetFileNameFromPath(FilePath);
        // Only the file name is searched, so a dot in a folder name is ignored: "archive.tar.gz"
        // gives "gz", and "README" gives "".
        return Name.lastIndexOf(".") < 0 ? "" : Name.substring(Name.lastIndexOf(".") + 1);
    }

    // recompresses a picture at its own size (PNG stays PNG), keeping the old file unless the new one is smaller
    public static boolean CompressImage(String FilePath) {
        try {
            String Path = getRealPathFromURI(FilePath);
            // decodeFile returns null for anything it cannot read as a picture, and that case
            // reports false without touching the file.
            Bitmap Image = BitmapFactory.decodeFile(Path);
            if (Image == null)
                return false;
            ByteArrayOutputStream Out = new ByteArrayOutputStream();
            // Any extension other than png is written as JPEG at quality 75 under the same name;
            // PNG output is lossless.
            Image.compress(GetFileExtention(Path).equalsIgnoreCase("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 75, Out);
            // When the new bytes are not smaller than the file on disk, the original is kept and
            // the result is still true.
            if (Out.size() >= new File(Path).length())
                return true;
            FileOutputStream FileOut = new FileOutputStream(Path);
            Out.writeTo(FileOut);
            FileOut.close();
            return true;
        } catch (Exception ex) {
            Logger.log("Error in CompressImage " + ex.toString(), true);
            return false;
        }
    }

    // a file path for what a picker returns: a file: path, or a content: uri (copied when the
    // provider has no file behind it)
    public static String getPath(Context ContextObj, Uri UriObj) {
        if (UriObj == null)
            return "";
        if (!"content".equalsIgnoreCase(UriObj.getScheme()))
            return IsNull(UriObj.getPath());
        Cursor CursorObj = null;
        try {
            CursorObj = ContextObj.getContentResolver().query(UriObj, null, null, null, null);
            String Name = "attachment";
            if (CursorObj != null && CursorObj.moveToFirst()) {
                // The provider's DATA column is used only when it names a file that exists;
                // otherwise the content is copied.
                String Data = isNULL(CursorObj, MediaStore.MediaColumns.DATA, "");
                if (Data.length() > 0 && new File(Data).exists())
                    return Data;
                // The display name, or "attachment" when it is empty or missing, becomes the name
                // of the copy.
                Name = isNULLAndEmpty(CursorObj, OpenableColumns.DISPLAY_NAME, Name);
            }
            CreteDirectorIfNotExists(PubVar.AppSettings.AppTempPath);
            // The millisecond prefix keeps repeated picks of the same name apart, and
            // GetFileNameFromPath drops any folder part a provider puts in the display name.
            File Target = new File(PubVar.AppSettings.AppTempPath, System.currentTimeMillis() + "_" + GetFileNameFromPath(Name));
            CopyStream(ContextObj.getContentResolver().openInputStream(UriObj), new FileOutputStream(Target));
            return Target.getAbsolutePath();
        } catch (Exception ex) {
            Logger.log("Error in getPath " + ex.toString(), true);
            return "";
        } finally {
            if (CursorObj != null)
                CursorObj.close();
        }
    }

    /**
     * The scheme test ignores case; any other string, including a plain path, is returned
     * unchanged, and null becomes "".
     */
    public static String getRealPathFromURI(String Path) {
        String Value = IsNull(Path);
        if (Value.toLowerCase().startsWith("content:"))
            return getPath(PubVar.AppSettings.AppContext, Uri.parse(Value));
        if (Value.toLowerCase().startsWith("file:"))
            return IsNull(Uri.parse(Value).getPath());
        return Value;
    }

    //----------------------------------------------receivers-----------------------------------------
    /**
     * Records the receivers of transaction TranId: one id, or a comma separated list. Holiday and
     * event receivers go to SCHOOLCALENDER, pta to PTAMEETINGS, the rest to MESSAGE, the tables
     * that Activity_SelectReceipients deletes them from. A receiver already listed is not added
     * twice.
     */
    public static void ProcessSendToList(String Ids, String Type, String TranId, Context ContextObj, String FileCategory) {
        try {
            String Table = "MESSAGE";
            // A null FileCategory or Type throws here, and the error is only logged, so nothing is
            // inserted.
            if (FileCategory.equalsIgnoreCase("holiday") || FileCategory.equalsIgnoreCase("event"))
                Table = "SCHOOLCALENDER";
            else if (FileCategory.equalsIgnoreCase("pta"))
                Table = "PTAMEETINGS";

            // For an unknown Type, the bare "?" is bound to the Id, so RECEIVERNAME becomes the Id
            // itself.
            String NameQuery = "?";
            if (Type.equalsIgnoreCase("child"))
                NameQuery = "(SELECT CHILDNAME FROM CHILDLIST WHERE CHILDID=?)";
            else if (Type.equalsIgnoreCase("div"))
                NameQuery = "(SELECT CLASSNAME || ' ' || DIVNAME FROM CLASS WHERE DIVID=?)";
            else if (Type.equalsIgnoreCase("Branch"))
                NameQuery = "(SELECT BRANCHNAME FROM BRANCH WHERE BRANCHID=?)";

            // The table name comes only from the three fixed names above, and every value is
            // bound. The NOT EXISTS clause on transaction, receiver id and type is what prevents
            // duplicates. IFNULL falls back to "Type Id" when the lookup finds no row, for example
            // "child 999".
            String Sql = "INSERT INTO " + Table + " (TRANSACTIONID, RECEIVERID, RECEIVERTYPE, RECEIVERNAME, FILECATEGORY) "
                    + "SELECT ?, ?, ?, IFNULL(" + NameQuery + ", ?), ? WHERE NOT EXISTS (SELECT 1 FROM " + Table
                    + " WHERE TRANSACTIONID=? AND RECEIVERID=? AND RECEIVERTYPE=?)";
            VMS3DB DbObj = VMS3DB.getInstance(ContextObj);
            // split drops trailing empty pieces and the length check skips blank ones, so "41,42,"
            // and " 41 , ,42" both insert 41 and 42.
            for (String Id : IsNull(Ids).split(",")) {
                Id = Id.trim();
                if (Id.length() > 0)
                    DbObj.ExecuteQuery(Sql, new Object[]{TranId, Id, Type, Id, Type + " " + Id, FileCategory, TranId, Id, Type});
            }
        } catch (Exception ex) {
            Logger.log("Error in ProcessSendToList " + ex.toString(), true);
        }
    }
}
