/*
 * Uploads one local file to the server named in PubVar.Profile over a plain TCP socket and records
 * the outcome in the local database. Send writes a 1000-byte header built by GetHeaderData from
 * the cursor's current row: "<vms>", then name=value pairs joined by "&", padded with spaces by
 * stuffCharacters. It then writes the file bytes and "</vms>", and reads a two-character reply. A
 * reply of "ok" runs the caller's update SQL through onPostSendImage, with the file id in place of
 * %%ID%%; any other reply resets TIMEVALUE for that FILEID. All instance methods reach VMS3DB
 * through the Context given to the constructor.
 */
package com.priletia.VMSTeacherApp;

import android.content.Context;
import android.database.Cursor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class SendImage {

    Context ServiceContext = null;
    /**
     * Each header is padded to this many characters and exactly this many bytes are written, so
     * the header fills a fixed slot ahead of the file bytes.
     */
    private static final int HeaderLength = 1000 ;
    /**
     * Goes in front of the header text; its closing pair, EndTransmeter, is written after the file
     * body.
     */
    private static final String StartTransmeter = "<vms>" ;
    private static final String EndTransmeter = "</vms>" ;

    public SendImage(Context context)
    {
        ServiceContext = context ;
    }

    /**
     * Returns true only when the server replies "ok" and the update query succeeds. It returns
     * false for a short or null path, a missing file, any other reply, or any exception, which is
     * logged. Images must already be positioned on the row that describes this file, because the
     * header is read from its current row.
     */
    public Boolean Send(String strFileId,String filePath , Cursor Images,  String strFileUpdateSQL)
    {
        Boolean isProcessed = false ;
        OutputStream out = null;
        Socket socket = null ;
        BufferedReader in = null ;
        InputStreamReader stm = null ;
        File imagefile = null;
        try
        {
            socket = new Socket();
            // A null path, or one of five characters or fewer, is skipped without connecting, and
            // false is returned.
            if(null != filePath && filePath.length() > 5) {
                // Every "file:" occurrence is removed, so a URI-style value becomes a plain file
                // system path.
                if (filePath.contains("file:"))
                    filePath = filePath.replace("file:", "");

                imagefile = new File(filePath);
                if (imagefile.exists()) {
                    // The header is built before connecting; the connect then waits up to 30000
                    // ms.
                    byte[] buffer = GetHeaderData(Images);
                    socket.connect(new InetSocketAddress(PubVar.Profile.ServerIPAddress, PubVar.Profile.ServerPort), 30000);
                    out = socket.getOutputStream();
                    // This write needs a buffer of at least 1000 bytes, which the padding in
                    // GetHeaderData provides; a shorter buffer makes write throw, and the outer
                    // catch handles it.
                    out.write(buffer, 0, HeaderLength);
                    out.flush();

                    // The body goes in chunks of up to 8000 bytes, and only the count actually
                    // read is written, so a last partial chunk carries no bytes left from the one
                    // before.
                    buffer = new byte[8000];
                    InputStream s = new FileInputStream(imagefile);
                    BufferedInputStream bis = new BufferedInputStream(s);
                    int count;
                    try {
                        while ((count = bis.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                            out.flush();
                        }
                    } catch (Exception ex) {
                        Logger.log("File Send Error id " + strFileId + " - " + ex.toString(), true);
                        // a part of the file must not be closed with the end marker
                        throw ex;
                    } finally {
                        bis.close();
                    }

                    buffer = EndTransmeter.getBytes();
                    // "</vms>" is exactly 6 bytes, so the whole end marker is sent.
                    out.write(buffer, 0, 6);
                    out.flush();

                    stm = new InputStreamReader(socket.getInputStream());
                    in = new BufferedReader(stm);
                    // Pre-filled with spaces, so if the stream ends before two characters arrive,
                    // the reply cannot equal "ok".
                    char temp[] = {' ', ' '};

                    // the reply may come in more than one packet
                    int got = 0, n;
                    while (got < 2 && (n = in.read(temp, got, 2 - got)) > 0) got += n;

                    String resp = String.valueOf(temp);
                    resp = (resp == null)? "" : resp;
                    if (resp.equals("ok")) {
                        isProcessed = onPostSendImage(strFileId,strFileUpdateSQL, filePath);
                    } else {
                        // Any reply other than "ok" sets TIMEVALUE back to 0 for this FILEID, and
                        // Send returns false.
                        VMS3DB.getInstance(ServiceContext).ExecuteQuery("UPDATE FILE SET TIMEVALUE = 0 WHERE FILEID=" + strFileId);
                        Logger.Console("Send Data Error id " + strFileId + ". Ok not received " + resp);
                    }
                    //close all the objects
                    stm.close();
                    in.close();
                    socket.close();

                    if (out != null)
                        out.close();
                }
            }

        }
        catch (Exception ex)
        {
            // Connection, stream and database errors all end here, and the method returns false.
            Logger.log("[MasterService]:[SendImage]: " + ex.toString(), true);
        }
        finally
        {
            // closing the socket closes its streams too, on every path
            try { socket.close(); } catch (Exception ex) { }
        }
        return isProcessed;
    }

    private static byte[] GetHeaderData(Cursor cursor)
    {
        String strHeader = "" ;
        try {
            for (String name : cursor.getColumnNames()) {
                String strCol = name;
                String valCol = PubFun.isNULL(cursor,strCol,"");
                // A column whose upper-cased name contains IMAGEPATH sends the IMEI, an underscore
                // and the name PubFun.GetFileNameFromPath takes from the stored path, instead of
                // the path itself.
                if(strCol.toUpperCase().contains("IMAGEPATH")==true){
                    valCol = PubVar.Profile.IMEI + "_" + PubFun.GetFileNameFromPath(valCol);
                }

                // The separator is added only once the text is longer than three characters, so
                // the first pair gets no leading "&".
                if(strHeader.length() > 3)
                    strHeader = strHeader + "&";

                strHeader = strHeader + strCol + "=" + valCol;
            }
            strHeader = StartTransmeter + strHeader;

            // Example: a 940-character header gets 60 spaces and reaches 1000.
            strHeader = strHeader + stuffCharacters(HeaderLength - strHeader.length(), " ");
        } catch (Exception ex) {
            Logger.log("Send Image:GetHeaderData: " + ex.toString(), true);
        }
        return strHeader.getBytes();
    }

    /**
     * Returns a string of count spaces. A negative count throws inside the body, is logged, and ""
     * is returned; null is returned only if that logging itself throws.
     */
    private static String stuffCharacters(int count, String chars)
    {
        String retstring = "";
        try
        {
            char []nlist = new char[count];
            Arrays.fill(nlist,' ');
            retstring = new String(nlist);
        }
        catch (Exception ex)
        {
            try {
                Logger.Console("Error stuffCharacters: " + ex.toString());
            } catch (Exception ex1) {
                Logger.log("[MasterService]:[stuffCharacters]: " + ex1.toString(), true);
                retstring = null;
            }
        }
        return retstring ;
    }

    /**
     * Replaces every %%ID%% regardless of case; for example, "... WHERE FILEID=%%ID%%" with id 42
     * becomes "... WHERE FILEID=42". It returns the ExecuteQuery result, or false if anything
     * throws.
     */
    protected boolean onPostSendImage(String ImageID, String UpdateSQL, String ImagePath)
    {
        Boolean isReturn = false ;
        try
        {
            String qry = UpdateSQL.replaceAll("(?i)%%ID%%", ImageID);
            VMS3DB dataAccess = VMS3DB.getInstance(ServiceContext);
            isReturn = dataAccess.ExecuteQuery(qry);
        }
        catch(Exception ex)
        {
            Logger.log("Send Image onPostSendImage: " + ex.toString(),true);
        }
        finally
        {
            return isReturn ;
        }
    }

    private void DeleteImageFromSDCard(String SQL,String Tablename,String KeyName ,String KeyImagePath)
    {
        String strImagepath = "" ;
        String strKey  = "" ;
        try
        {
            VMS3DB dataAccess = VMS3DB.getInstance(ServiceContext);

            Cursor cursor = dataAccess.FireQuery(SQL);
            if(cursor != null)
            {
                if(cursor.getCount() > 0)
                {
                    while(cursor != null)
                    {
                        strImagepath = PubFun.isNULL(cursor, KeyImagePath, "") ;
                        strKey = PubFun.isNULL(cursor, KeyName, "0") ;

                        if (Tablename.equalsIgnoreCase("IMAGES")) {
                            if (null != strImagepath && strImagepath.length() > 5) {
                                if (strImagepath.contains("file:"))
                                    strImagepath = strImagepath.replace("file:", "");

                                File sent = new File(strImagepath);
                                if (sent.exists())
                                    sent.delete();
                            }
                        }

                        String sql = "DELETE FROM " + Tablename + " WHERE " + KeyName + " = '" + strKey + "'";
                        dataAccess.ExecuteQuery(sql);
                        if(!cursor.moveToNext())
                        {
                            cursor.close() ;
                            break;
                        }
                    }
                }
            }

        }
        catch(Exception ex)
        {
            Logger.log("[MasterService]:[DeleteImageFromSDCard]: " + ex.toString(),true);
        }
    }
}
