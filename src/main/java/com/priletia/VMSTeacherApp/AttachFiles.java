/*
 * Headless activity that attaches files to a transaction: the FILETYPE extra picks camera capture,
 * a multi-select image gallery, or an any-type document picker, while TRANID and FILECATEGORY tag
 * the result. onActivityResult hands the outcome to ProcessFiles, which turns each selection into
 * a path and calls InsertFileInDb. That method refuses files over the size limit, copies the file
 * into the app temp folder if needed, gathers image size or video minutes, compresses images, and
 * inserts one FILE row per file with the teacher's id and name. Every outcome of InsertFileInDb
 * ends in finish.
 */
package com.priletia.VMSTeacherApp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AttachFiles extends Activity {
    /**
     * Request codes passed to startActivityForResult and compared in ProcessFiles to tell a camera
     * result from a picker result.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int SELECT_FILE = 0;

    String FileType = "";

    String Category = "";
    String TranId = "";
    String Type = "";

    /**
     * Set by createImageFile with a "file:" prefix; a camera result carries no path, so
     * ProcessFiles inserts this one.
     */
    String strLocalImagePath = "";
    String strGalleryImagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read once here; a FILETYPE matching none of the three values launches
        // nothing.
        FileType = PubFun.GetIntentData("FILETYPE", getIntent());
        TranId = PubFun.GetIntentData("TRANID", getIntent());
        Category = PubFun.GetIntentData("FILECATEGORY", getIntent());

        if (FileType.equalsIgnoreCase("CAMERAPICTURE")) {
            TakeNewPicture();

        } else if (FileType.equalsIgnoreCase("GALLERY")) {
            chooseFromGallary();

        } else if (FileType.equalsIgnoreCase("DOCUMENT")) {
            chooseDocument();
        }
    }

    private void TakeNewPicture() {
        try {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //while less than sdk 24 use this method else use next method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Before Android N a plain file Uri is handed to the camera app.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
            } else {
                // From N on, handing a file Uri to another app throws FileUriExposedException, so
                // a FileProvider content Uri is used; its authority, package name plus
                // ".provider", must match the provider declared for the app.
                File File = new File(createImageFile().getPath());

                Uri UriObj = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", File);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, UriObj);
            }

            // Starts the capture only when some app can handle it; otherwise no request is made.
            if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                startActivityForResult(cameraIntent, REQUEST_CAMERA);
            }
        } catch (Exception ex) {
            Logger.log("NewPicture:" + ex.toString(), true);
        }
    }

    private File createImageFile() {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            // Images go under the app-specific external files directory in VMSEDUT/Sent, created
            // on first use.
            File storageDir = new File(getExternalFilesDir(null) + "/VMSEDUT" + "/Sent");    //directly storing to sent

            if (!storageDir.exists() && !storageDir.isDirectory()) {
                storageDir.mkdirs();
            }

            // createTempFile adds random characters after the timestamp prefix, so two shots in
            // the same second still get distinct names.
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            strLocalImagePath = "file:" + image.getAbsolutePath();

            return image;
        } catch (Exception ex) {
            Logger.log("[NewImageWithDescription]:[createImageFile]:" + ex.toString(), true);
            return null;
        }
    }

    private void chooseFromGallary() {

        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            // Multiple selection returns the picks as ClipData, which ProcessFiles walks item by
            // item.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            getIntent().putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);

        } catch (Exception ex) {
            Logger.log("error in chooseFromGallary" + ex.toString(), true);
        }
    }

    private void chooseDocument() {

        try {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.putExtra(Intent.ACTION_OPEN_DOCUMENT, true);
            getIntent().putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);

        } catch (Exception ex) {
            Logger.log("error in chooseFromGallary" + ex.toString(), true);
        }
    }

    /**
     * Camera results insert the path saved before capture; picker results insert either each
     * ClipData item or the single data Uri, each resolved by PubFun.getPath. A cancelled or
     * unknown result closes the activity without inserting.
     */
    private void ProcessFiles(int requestCode, int resultCode, Intent data) {
        try {
            if(requestCode==REQUEST_CAMERA && resultCode == RESULT_OK){
                InsertFileInDb(strLocalImagePath);
            }
            else if(requestCode==SELECT_FILE && resultCode == RESULT_OK && data!=null){
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};

                //if data is null then get it from managed query
                if(data==null){

                    Cursor cursor = managedQuery(selectedImage, filePath, null, null, null);
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        strGalleryImagePath = cursor.getString(column_index);
                    } else if (selectedImage != null) {
                        strGalleryImagePath = selectedImage.getPath();
                    }

                    //insert in DB
                    InsertFileInDb(strGalleryImagePath);
                }
                //else get if from multiple selection type.
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clipData = data.getClipData();
                    String filePaths = "";

                    if (clipData != null) {
                        // Each selected item is inserted on its own, so one pick of three images
                        // produces three FILE rows.
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri uri = clipData.getItemAt(i).getUri();

                            filePaths = PubFun.getPath(this, uri);
                            InsertFileInDb(filePaths);
                        }
                    } else {
                        filePaths = PubFun.getPath(this, data.getData());

                        InsertFileInDb(filePaths);
                    }
                } else {

                    String filePaths = PubFun.getPath(this, data.getData());
                    InsertFileInDb(filePaths);
                }
            }
            else{
                finish();
            }
        }catch (Exception ex){
            Logger.log("Error in ProcessFiles"+ex.toString(),true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            ProcessFiles(requestCode, resultCode, data);

        } catch (Exception ex) {
            Logger.log("[NewImageWithDescription]:[onActivityResult]: " + ex.toString(), true);
        }
    }

    private void InsertFileInDb(String FilePath) {
        try {
            // The limit is in megabytes, compared after two integer divisions: 30000000 bytes
            // gives 28 and is refused, while 26500000 gives 25, not above 25, and is accepted.
            int MaxCompresedFileSize = 25;
            long CompressedFileSize = Integer.valueOf(getFileSize(FilePath));
            if ((CompressedFileSize / 1024 / 1024) > MaxCompresedFileSize) {
                Toast.makeText(this, "The Allowed Size To Upload Is Less Than "+MaxCompresedFileSize+"MB, So Please Try Compressing File Or Upload Shorter File.", Toast.LENGTH_LONG).show();
                finish();
            }
            else if (FilePath.length() > 5) {

                //we first check if file is in temp folder if not then copy it in temp folder.
                if (FilePath.indexOf(PubVar.AppSettings.AppTempPath) < 0)
                    FilePath = PubFun.CopyFile(FilePath, PubVar.AppSettings.AppTempPath);

                //check again
                if (FilePath.length() < 1) {
                    // An empty path here means copying into AppTempPath gave back no usable path.
                    Toast.makeText(this, "Error Saving File to Temp Path, Please Try Again.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Logger.log("---Image after getting exact path--::" + FilePath, true);
                    // The extension decides the extra metadata: images get height and width,
                    // videos a duration, and all other types keep "0" for all three.
                    String ext = PubFun.GetFileExtention(FilePath);
                    String Duration = "0", Height = "0", Width = "0";

                    if (ext.equalsIgnoreCase("JPG") || ext.equalsIgnoreCase("JPEG") || ext.equalsIgnoreCase("PNG") || ext.equalsIgnoreCase("BMP")) {
                        String Result = PubVar.getHeightWidth(FilePath);
                        // The result is split at the comma; the first part is stored as height,
                        // the second as width.
                        String ResultData[] = Result.split(",");
                        Height = ResultData[0];
                        Width = ResultData[1];

                        //first compress image here, then only send it here
                        PubFun.CompressImage(FilePath);
                    }
                    else if (ext.equalsIgnoreCase("AVI") || ext.equalsIgnoreCase("MPEG") || ext.equalsIgnoreCase("MP4") || ext.equalsIgnoreCase("3GP")) {
                        // Only the four video extensions reach getDuration.
                        Duration = getDuration(FilePath);
                    }
                    // Placeholders are replaced one at a time; text values pass through EscapeSql,
                    // while sizes, dimensions, the date and the teacher id are put in as they
                    // come.
                    String strsql = "INSERT INTO FILE (TRANSACTIONID,FILEPATH ,FILETYPE ,HEIGHT , WIDTH, DURATION , FILESIZEKB, FILEENTRYDATE,FILENAME, FROMID, FROMNAME, FILECATEGORY) VALUES('%TRANSACTIONID%','%FILEPATH%','%FILETYPE%','%HEIGHT%','%WIDTH%','%DURATION%','%FILESIZEKB%','%FILEENTRYDATE%','%FILENAME%','%FROMID%','%FROMNAME%','%FILECATEGORY%')";
                    strsql = strsql.replace("%TRANSACTIONID%", EscapeSql(TranId));
                    strsql = strsql.replace("%FILEPATH%", EscapeSql(FilePath));
                    strsql = strsql.replace("%FILETYPE%", EscapeSql(ext));
                    strsql = strsql.replace("%DURATION%", Duration);
                    strsql = strsql.replace("%HEIGHT%", Height);
                    strsql = strsql.replace("%WIDTH%", Width);
                    strsql = strsql.replace("%FILESIZEKB%", getFileSize(FilePath));
                    strsql = strsql.replace("%FILEENTRYDATE%", PubFun.GetCurrentDateTime());
                    strsql = strsql.replace("%FILENAME%", EscapeSql(PubFun.GetFileNameFromPath(FilePath)));
                    strsql = strsql.replace("%FROMID%", String.valueOf(PubVar.Profile.TeacherId));
                    strsql = strsql.replace("%FROMNAME%", EscapeSql(PubVar.Profile.TeacherName));
                    strsql = strsql.replace("%FILECATEGORY%", EscapeSql(Category));

                    VMS3DB DBObj = VMS3DB.getInstance(AttachFiles.this);

                    // Either result closes the activity; a failed insert only adds a toast first.
                    boolean DbResult = DBObj.ExecuteQuery(strsql);
                    if (DbResult) {
                        //close all activities if this file has been selected.
                        finish();
                    } else {
                        Toast.makeText(this, "Error Saving File, Please Try Again.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            } else {
                // Reached when the path is five characters or shorter, which is taken as no
                // selection.
                Toast.makeText(this, "No Files were chosen, Try Again.", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception ex) {
            Logger.log("Error in insertIntoDB" + ex.toString(), true);
            Toast.makeText(this, "Error Saving File, Please Try Again.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private static String EscapeSql(String Value) {
        // Example: O'Brien becomes O''Brien; a null value is returned as null.
        return Value == null ? null : Value.replace("'", "''");
    }

    /**
     * Returns the byte length from File.length as text, or "0" when the file is absent or any
     * error occurs; the name first passes through PubFun.getRealPathFromURI.
     */
    private String getFileSize(String FName) {
        String FSize = "0";
        try {
            File F = new File(PubFun.getRealPathFromURI(FName));
            if (F.exists()) {
                FSize = String.valueOf(F.length());
            }
        } catch (Exception ex) {
            Logger.log("error in getFileSize" + ex.toString(), true);
        }
        return FSize;
    }

    /**
     * Returns "" for a missing file and "Not-Set" on any error; otherwise only the minutes part.
     * Example: 5430000 ms is 5430 s, 1 hour, and (5430 - 3600) / 60 = 30, so "30" is returned and
     * the hour is dropped.
     */
    private String getDuration(String FileFullName) {
        try {
            File F = new File(FileFullName);
            if (F.exists() == false) {
                return "";
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(FileFullName);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Released right after reading the one key, before the value is parsed.
                retriever.release();

                long timeInmillisec = Long.parseLong(time);
                long duration = timeInmillisec / 1000;
                long hours = duration / 3600;
                long minutes = (duration - hours * 3600) / 60;

                //we take only minutes.
                return String.valueOf(minutes);
            }
        } catch (Exception ex) {
            Logger.log("Error in getDuration" + ex.toString(), true);
            return "Not-Set";
        }
    }
}
