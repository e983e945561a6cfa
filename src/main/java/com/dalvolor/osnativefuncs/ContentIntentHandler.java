/*
 * Reads the Activity's launch intent to choose a start-up mode, then copies shared content into a
 * directory and starts share, view, pick and print-range activities, reporting results as JSON
 * strings or integer error codes. handleIncomingIntent must run first: it sets currentMode,
 * sharedUrl and pendingUris, which buildStartupInfo and copyPendingFiles read later.
 * copyPendingFiles passes each pending URI to copyToDirectory, which opens a stream, derives a
 * name from resolveFilePath, queryDisplayName or the URI path, checks it against earlier copies,
 * and streams the bytes into a numbered file. Outgoing requests go through the ActivityLauncher
 * with request codes 1 to 5.
 */
package com.dalvolor.osnativefuncs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentIntentHandler
{
    // モードのキー 起動モードを返す
    public static String modeKey = "mode";
    // mode値Normal
    public static String normalMode = "Normal";
    // mode値Print
    public static String printMode = "Print";
    // mode値Scan
    public static String scanMode = "Scan";
    // mode値Web
    public static String webMode = "Web";

    // ページタイトルキー
    public static String pageTitleKey = "page_title";

    // パスキー
    public static String pathKey = "path";
    // 名前キー
    public static String nameKey = "name";

    // キャプチャ用アクションキー
    public static String captureImageAction = "CaptureImage";
    // イメージキー
    public static String imagesKey = "images";

    // コンテンツキー
    public static String contentsKey = "contents";

    // エラーコードキーは"errorCode"
    public static String errorCodeKey = "errorCode";

    // URLキー
    public static String urlKey = "url";

    // ソースコンテンツリストキー
    public static String sharedContentsKey = "SharedContents";

    // ファイルパスキー
    public static String filePathKey = "path";

    // ファイル名キー
    public static String fileNameKey = "name";

    // タイトルキーは"title"
    public static String titleKey = "title";

    // OKボタンキーは"ok_button"
    public static String okButtonKey = "ok_button";

    // 印刷対象ラベルキーは"print_target_label"
    public static String printTargetLabelKey = "print_target_label";

    // 全てのページラベルキーは"all_pages_label"
    public static String allPagesLabelKey = "all_pages_label";

    // 1ページだけラベルキーは"one_page_label"
    public static String onePageLabelKey = "one_page_label";

    // 表示ラベルキーは"display_label"
    public static String displayLabelKey = "display_label";

    // 進行中メッセージキーは"progress_msg"
    public static String progressMsgKey = "progress_msg";

    // 1ページ以上メッセージキーは"one_page_over_msg"
    public static String onePageOverMsgKey = "one_page_over_msg";

    // エラーメッセージキーは"error_msg"
    public static String errorMsgKey = "error_msg";

    // メッセージOKボタンキーは"msg_ok_button"
    public static String msgOkButtonKey = "msg_ok_button";

    // "msg_cancel_button"
    public static String msgCancelButtonKey = "msg_cancel_button";

    // "msg_cancelling"
    public static String msgCancellingKey = "msg_cancelling";

    // "msg_cancelled"
    public static String msgCancelledKey = "msg_cancelled";

    // "ExternalNfcTag"
    public static String externalNfcTagKey = "ExternalNfcTag";

    // "ExternalAnalyzeResult"
    public static String externalAnalyzeResultKey = "ExternalAnalyzeResult";

    // "ExternalTagId"
    public static String externalTagIdKey = "ExternalTagId";

    // "ExternalDecryptData"
    public static String externalDecryptDataKey = "ExternalDecryptData";

    // アプリ名キーは"appname"
    public static String appNameKey = "appname";

    // PrintRangeSettingActivityへ渡す印刷画面表記のキー
    public static String captionKey = "com.dalvolor.osnativefuncs.web_caption";

    // PrintRangeSettingActivityへ渡すキャプチャファイルパスのキー
    public static String capturePathKey = "com.dalvolor.osnativefuncs.capture_path";

    /**
     * Set only when shared text starts with "http"; buildStartupInfo returns it under "url" in Web
     * mode.
     */
    private String sharedUrl;

    /**
     * Supplies the launch intent, the content resolver, the calling activity and the app data
     * directory used by isApplicationPrivateFile.
     */
    private Activity activity = null;

    // 起動モード
    private String currentMode;

    // 発行されたアクション
    public String currentAction;

    /**
     * When null, every launching method skips the start and returns -3.
     */
    private ActivityLauncher launcher = null;
    
    /**
     * URIs taken from the incoming intent and waiting for copyPendingFiles; entries may be null
     * when a clip item carries no URI.
     */
    ArrayList<Uri> pendingUris = new ArrayList<Uri>();

    /**
     * Lets the host start activities for a result; the request code (1 share, 2 view, 3 any file,
     * 4 image, 5 print range) tells the host which call the result answers.
     */
    public static interface ActivityLauncher
    {
        public void callStartActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Nothing is read from the intent here; the mode stays unset until handleIncomingIntent runs.
     */
    public ContentIntentHandler(Activity owner, ActivityLauncher launcher)
    {
        this.activity = owner;
        this.launcher = launcher;
    }

    public String handleIncomingIntent()
    {
        Map<String, Object> retval = new HashMap<String, Object>();
        int error = 0;
        retval.put(ContentIntentHandler.errorCodeKey, error);
        Intent intent = activity.getIntent();
        if(intent != null)
        {
            currentAction = intent.getAction();
            if(Intent.ACTION_GET_CONTENT.equals(currentAction) || Intent.ACTION_PICK.equals(currentAction))
            {
                currentMode = scanMode;
            }
            else if(Intent.ACTION_SEND.equals(currentAction) || Intent.ACTION_SEND_MULTIPLE.equals(currentAction) || Intent.ACTION_VIEW.equals(currentAction))
            {
                // 共有インテントまたは、VIEWインテントである場合
                currentMode = printMode;
                // The extra is read as a CharSequence and turned into a String, so a missing extra
                // stays null and falls to the URI branch.
                CharSequence values = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                String shareText = values != null ? values.toString() : null;
                if(!TextUtils.isEmpty(shareText))
                {
                    boolean isWebMode = false;
                    // Any text beginning with "http" qualifies, which includes "https"; other
                    // non-empty text keeps Print mode and queues no URIs.
                    if(shareText.startsWith("http") || shareText.startsWith("https"))
                    {
                        isWebMode = true;
                    }
                    if(isWebMode)
                    {
                        currentMode = webMode;
                        sharedUrl = shareText;
                    }
                }
                else
                {
                    // A data URI takes precedence; ClipData is consulted only when there is none,
                    // and only on Jelly Bean or later, so older systems queue nothing for
                    // multi-item shares.
                    if(intent.getData() != null)
                    {
                        Uri uri = intent.getData();
                        if(uri != null)
                        {
                            pendingUris.add(uri);
                        }
                    }
                    else
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            ClipData clipData = intent.getClipData();
                            if(clipData != null)
                            {
                                for(int i = 0;i < clipData.getItemCount();i++)
                                {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    if(item != null)
                                    {
                                        // A text-only clip item yields a null URI; it is queued
                                        // anyway and later skipped, because copyToDirectory
                                        // returns null for a null source.
                                        Uri uri = item.getUri();
                                        pendingUris.add(uri);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                currentMode = normalMode;
            }
        }
        else
        {
            currentMode = normalMode;
        }
        return new JSONObject(retval).toString();
    }

    /**
     * Reports errorCode 0 and the mode chosen by handleIncomingIntent, plus the caller's activity
     * class name when this Activity was started for a result, and the shared URL only in Web mode.
     */
    public String buildStartupInfo()
    {
        Map<String, Object> ret = new HashMap<String, Object>();
        int error = 0;
        ret.put(ContentIntentHandler.errorCodeKey, error);
        ret.put(ContentIntentHandler.modeKey, currentMode);
        ComponentName compo = activity.getCallingActivity();
        if(compo != null)
        {
            String appName = compo.getClassName();
            if(!TextUtils.isEmpty(appName))
            {
                ret.put(ContentIntentHandler.appNameKey, appName);
            }
        }
        if(webMode.equals(currentMode))
        {
            ret.put(ContentIntentHandler.urlKey, sharedUrl);
        }
        return new JSONObject(ret).toString();
    }

    /**
     * Returns errorCode -1 for an empty directory, -6 when nothing is pending, nothing was copied
     * or a copy threw, and 0 with a SharedContents array of {path, name} entries otherwise. The
     * same copiedFiles list is handed to every copyToDirectory call so names are checked across
     * the whole batch.
     */
    public String copyPendingFiles(String dirPath)
    {
        Map<String, Object> ret = new HashMap<String, Object>();
        // ソースファイルが見つからない場合
        int error = -6;
        ret.put(ContentIntentHandler.errorCodeKey, error);
        List<CopiedFile> copiedFiles = new ArrayList<CopiedFile>();
        if(TextUtils.isEmpty(dirPath))
        {
            error = -1;
            ret.put(ContentIntentHandler.errorCodeKey, error);
        }
        else
        {
            if(pendingUris.size() != 0)
            {
                for(Uri uri : pendingUris)
                {
                    try
                    {
                        // A null result means that URI was skipped (private file, unreadable,
                        // unnamed or a repeat) and does not stop the loop.
                        CopiedFile copied = copyToDirectory(dirPath, uri, copiedFiles);
                        if(copied != null)
                        {
                            copiedFiles.add(copied);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        // An exception escaping copyToDirectory ends the batch with -6; files
                        // already written stay on disk but are not reported.
                        return new JSONObject(ret).toString();
                    }
                }

                if(copiedFiles.size() == 0)
                {
                    return new JSONObject(ret).toString();
                }
                else
                {
                    error = 0;
                    ret.put(ContentIntentHandler.errorCodeKey, error);
                    List<Object> contents = new ArrayList<Object>();
                    for(CopiedFile copied : copiedFiles)
                    {
                        Map<String, Object> co = new HashMap<String, Object>();
                        // path is the numbered file on disk (for example ".../0.pdf"), while name
                        // is the logical name such as "report.pdf"; the two differ by design of
                        // copyToDirectory.
                        co.put(ContentIntentHandler.filePathKey, copied.file.getAbsolutePath());
                        co.put(ContentIntentHandler.fileNameKey, copied.name);
                        contents.add(co);
                    }
                    ret.put(ContentIntentHandler.sharedContentsKey, contents);
                    return new JSONObject(ret).toString();
                }
            }
        } 
        return new JSONObject(ret).toString();
    }
    
    /**
     * Returns -1 for null input, -6 when buildIntent throws (for example when there is no "path"
     * array), -3 when no launcher is set, and 0 once the SEND intent is handed over with request
     * code 1.
     */
    public int shareFiles(JSONObject contents)
    {
        // errorCode = -1      引数異常
        //             -3      SDK呼び出しエラー
        //             -6      データ無し
    
        int retval = -1;
    
        if(contents == null)
        {
            return retval;
        }
        
        // 異常終了時はエラーコードを設定しておく
        // データ無し
        retval = -6;

        Intent intent = null;
        try
        {
            // Type 1 asks buildIntent for ACTION_SEND or ACTION_SEND_MULTIPLE depending on how
            // many paths are given.
            intent = buildIntent(contents, 1);
        }
        catch(Exception e)
        {
            return retval;
        }
        
        // SDK異常
        retval = -3;

        if(intent == null)
        {
            return retval;
        }

        // launcherが有効な場合
        if(launcher != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                launcher.callStartActivityForResult(intent, 1);
            }
            else
            {
                launcher.callStartActivityForResult(intent, 1);
            }

            retval = 0;
        }

        return retval;
    }

    /**
     * Same error codes and flow as shareFiles, but builds an ACTION_VIEW intent and uses request
     * code 2.
     */
    public int openFiles(JSONObject contents)
    {
        // errorCode = -1      引数異常
        //             -3      SDK呼び出しエラー
        //             -6      データ無し
    
        int retval = -1;
    
        if(contents == null)
        {
            return retval;
        }
        
        // 異常終了時はエラーコードを設定しておく
        // データ無し
        retval = -6;

        Intent intent = null;
        try
        {
            intent = buildIntent(contents, 2);
        }
        catch(Exception e)
        {
            return retval;
        }
        
        // SDK異常
        retval = -3;

        if(intent == null)
        {
            return retval;
        }

        // launcherが有効な場合
        if(launcher != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }
            launcher.callStartActivityForResult(intent, 2);
            retval = 0;
        }

        return retval;
    }
    
    /**
     * The initial -1 is never returned: the result is -3 without a launcher and 0 after starting
     * the chooser with request code 3. Selected items arrive in the host's activity result, not
     * here.
     */
    public int pickAnyFile()
    {
        // errorCode = -3      SDK呼び出しエラー
        int retval = -1;
        Intent intent = new Intent();
        intent.setType("*/*");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // Multiple selection is requested only on API 18 and later; older systems return a
            // single item.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        intent.setAction(Intent.ACTION_GET_CONTENT);

        // SDK異常
        retval = -3;
        if(launcher != null)
        {
            launcher.callStartActivityForResult(intent, 3);
            retval = 0;
        }

        return retval;
    }
    
    public int pickImage()
    {
        // errorCode = -3      SDK呼び出しエラー
        int retval = -1;
        Intent intent = new Intent();
        intent.setType("image/*");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        intent.setAction(Intent.ACTION_GET_CONTENT);

        // SDK異常
        retval = -3;

        if(launcher != null)
        {
            launcher.callStartActivityForResult(intent, 4);
            retval = 0;
        }

        return retval;
    }

    /**
     * Returns -1 when any argument is empty or null, -3 without a launcher, and 0 after starting
     * PrintRangeSettingActivity with request code 5.
     */
    public int openPrintRangeSettings(String capturePath, String webUrl, JSONObject printLayouts)
    {
        // 引数異常
        int retval = -1;
        
        if(TextUtils.isEmpty(capturePath) ||
            TextUtils.isEmpty(webUrl) ||
            printLayouts == null)
        {
            return retval;
        }

        Uri webUri = Uri.parse(webUrl);
        // The web URL travels as the intent data, and setClass makes the intent explicit so only
        // PrintRangeSettingActivity receives it.
        Intent psIntent = new Intent(Intent.ACTION_VIEW, webUri);
        psIntent.setClass(activity.getApplicationContext(), PrintRangeSettingActivity.class);

        // 印刷画面表記を設定する
        String caption = printLayouts.toString();
        psIntent.putExtra(ContentIntentHandler.captionKey, caption);

        // WebViewのキャプチャパスを設定する
        psIntent.putExtra(ContentIntentHandler.capturePathKey, capturePath);

        retval = -3;
        if(launcher != null)
        {
            launcher.callStartActivityForResult(psIntent, 5);
            retval = 0;
        }

        return retval;
    }

    /**
     * Returns a file-system path for the URI, or "" when none can be found. For content URIs the
     * DATA column is tried first, then the document-provider cases; file URIs use their decoded
     * path; other schemes give "". Any exception, including malformed document ids, is caught and
     * yields "".
     */
    private String resolveFilePath(Uri uri)
    {
        String path = "";
        try
        {
            String scheme = uri.getScheme();
            if("content".equals(scheme))
            {
                path = queryDataColumn(activity.getApplicationContext(), uri, null, null);
                if(TextUtils.isEmpty(path))
                {
                    if(isExternalStorageDocument(uri))
                    {
                        String documentId = getDocumentId(uri);
                        if(!TextUtils.isEmpty(documentId))
                        {
                            // Example: id "primary:DCIM/a.jpg" becomes the external storage
                            // directory plus "/DCIM/a.jpg"; other volume names leave the path
                            // empty, and an id without a colon throws and is caught below.
                            String[] parts = documentId.split(":");
                            if("primary".equalsIgnoreCase(parts[0]))
                            {
                                path = Environment.getExternalStorageDirectory() + File.separator + parts[1];
                            }
                        }
                    }
                    else if(isDownloadsDocument(uri))
                    {
                        String documentId = getDocumentId(uri);
                        if(!TextUtils.isEmpty(documentId))
                        {
                            // The document id must be numeric; Long.valueOf throws for any other
                            // form and the catch returns "".
                            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                            path = queryDataColumn(activity.getApplicationContext(), contentUri, null, null);
                        }
                    }
                    else if(isMediaDocument(uri))
                    {
                        String documentId = getDocumentId(uri);
                        if(!TextUtils.isEmpty(documentId))
                        {
                            // The part after the colon is used as the _id in the external images
                            // table; an id without a colon throws here and is caught.
                            String[] split = documentId.split(":");
                            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            String selection = "_id=?";
                            String[] selectionArgs = new String[] { split[1] };
                            path = queryDataColumn(activity.getApplicationContext(), contentUri, selection, selectionArgs);
                        }
                    }
                }
            }
            else if("file".equals(scheme))
            {
                path = Uri.decode(uri.getEncodedPath());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Returns the DATA column of the first matching row, or "" when the cursor is null, empty or
     * lacks the column. Only IllegalArgumentException is caught here; other exceptions, such as a
     * denied query, pass to the caller. The cursor is closed on every path.
     */
    private String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        Cursor cursor = null;
        String column = MediaStore.Files.FileColumns.DATA;
        String[] projection = { column };
        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        }
        catch(IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return "";
    }

    private boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Expects a path shaped "/document/<id>"; example: "/document/primary:DCIM/a.jpg" gives
     * "primary:DCIM/a.jpg". Other shapes throw IllegalArgumentException, which resolveFilePath
     * catches.
     */
    private String getDocumentId(Uri documentUri)
    {
        final List<String> paths = documentUri.getPathSegments();
        if(paths == null)
        {
            return "";
        }
        else if(paths.size() < 2)
        {
            throw new IllegalArgumentException("Not a document: " + documentUri);
        }
        else if(!"document".equals(paths.get(0)))
        {
            throw new IllegalArgumentException("Not a document: " + documentUri);
        }
        else
        {
            return paths.get(1);
        }
    }

    /**
     * Returns the first row's DISPLAY_NAME, or "" when the query fails, returns no row or lacks
     * the column; the cursor is always closed.
     */
    private String queryDisplayName(Uri uri, ContentResolver resolver)
    {
        String displayName = "";
        Cursor cursor = null;
        try
        {
            String[] projection = new String[] { MediaStore.Files.FileColumns.DISPLAY_NAME };
            cursor = resolver.query(uri, projection, null, null, null);
            if(cursor != null && cursor.moveToFirst())
            {
                String column = MediaStore.Files.FileColumns.DISPLAY_NAME;
                int index = cursor.getColumnIndexOrThrow(column);
                displayName = cursor.getString(index);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return displayName;
    }

    /**
     * Returns null for an empty directory, a null URI, a file URI inside the app data directory,
     * an unopenable stream, a URI with no derivable name, a URI already copied under the same
     * name, or an output failure. Example: copying "report.pdf" into an empty directory writes
     * "0.pdf" with name "report.pdf"; a different URI also named "report.pdf" then gets name
     * "report_<millis>.pdf" and file "1.pdf".
     */
    public CopiedFile copyToDirectory(String dirPath, Uri sourceUri, List<CopiedFile> copiedFiles)
    {
        CopiedFile retval = new CopiedFile();
        if(TextUtils.isEmpty(dirPath) ||
            sourceUri == null)
        {
            retval = null;
            return retval;
        }

        // The source is recorded first so later calls can recognise this URI as already copied.
        retval.sourceUri = sourceUri;

        if(isApplicationPrivateFile(sourceUri))
        {
            retval = null;
            return retval;
        }

        try
        {
            ContentResolver resolver = activity.getContentResolver();
            // The stream is opened before naming, so an unreadable source fails early; a missing
            // source throws FileNotFoundException, which the outer catch turns into null.
            InputStream ins = resolver.openInputStream(sourceUri);
            if(ins == null)
            {
                retval = null;
                return retval;
            }

            String fileName = "";
            // Name sources are tried in order: the resolved path's last segment, then the
            // provider's display name, then the last segment of the URI path.
            String sPath = resolveFilePath(sourceUri);
            if(TextUtils.isEmpty(sPath))
            {
                fileName = queryDisplayName(sourceUri, activity.getApplicationContext().getContentResolver());
                if(TextUtils.isEmpty(fileName))
                {
                    String path = sourceUri.getPath();
                    if(TextUtils.isEmpty(path))
                    {
                        ins.close();
                        retval = null;
                        return retval;
                    }
                    else
                    {
                        fileName = getFileName(path);
                    }
                }
            }
            else
            {
                fileName = getFileName(sPath);
            }

            // Each earlier copy is compared in turn: the same name from another URI triggers a
            // rename, and the same name from the same URI drops this copy as a repeat. Later
            // entries are compared against the renamed value.
            if(!TextUtils.isEmpty(fileName))
            {
                for(int i = 0;i < copiedFiles.size();i++)
                {
                    CopiedFile copiedFile = copiedFiles.get(i);
                    boolean isSameUri = copiedFile.sourceUri.equals(sourceUri);
                    if(fileName.equals(copiedFile.name))
                    {
                        if(!isSameUri)
                        {
                            fileName = generateUniquePath(fileName, copiedFiles);
                        }
                        else
                        {
                            ins.close();
                            retval = null;
                            return retval;
                        }
                    }
                }
            }

            retval.name = fileName;

            File destFile = null;
            try
            {
                try
                {
                    // The on-disk name comes from uniqueFileName, so it is a counter plus the
                    // extension and never the logical name; createNewFile reserves it.
                    String targetPath = uniqueFileName(dirPath, fileName);
                    destFile = new File(dirPath, targetPath);
                    destFile.getParentFile().mkdirs();
                    destFile.createNewFile();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                if(destFile != null)
                {
                    try
                    {
                        FileOutputStream fos = new FileOutputStream(destFile);
                        try
                        {
                            // Reads in 2 MiB blocks; only the first length bytes of a short read
                            // are written, and a full read writes the whole buffer.
                            int nSize = 1024 * 1024 * 2;
                            byte[] bytes = new byte[nSize];
                            int length = ins.read(bytes);
                            while(length != -1)
                            {
                                if(length < nSize)
                                {
                                    fos.write(bytes, 0, length);
                                }
                                else
                                {
                                    fos.write(bytes);
                                }
                                length = ins.read(bytes);
                            }
                        }
                        catch(IOException ioe)
                        {
                            ioe.printStackTrace();
                        }
                        finally
                        {
                            fos.close();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        retval = null;
                        return retval;
                    }
                }
            }
            finally
            {
                // The input stream is closed on every exit from the inner block, including the
                // early null return on write failure.
                ins.close();
            }

            retval.file = destFile;
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            retval = null;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            retval = null;
        }

        return retval;
    }

    /**
     * Applies only to file URIs. Both paths are made canonical so ".." segments and symlinks
     * cannot hide a location under the data directory, and the trailing separator keeps a sibling
     * such as "<dataDir>2/x" from matching. An IOException counts as private, so the copy is
     * refused.
     */
    private boolean isApplicationPrivateFile(Uri uri)
    {
        if(!"file".equals(uri.getScheme()))
        {
            return false;
        }
        String path = uri.getPath();
        if(TextUtils.isEmpty(path))
        {
            return false;
        }
        try
        {
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(activity.getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Returns the smallest "<n><ext>" from 0 upward with no existing file in basePath, taking the
     * extension from the last dot, dot included. Example: "photo.jpg" with 0.jpg and 1.jpg present
     * gives "2.jpg"; a name without a dot gives "0", "1" and so on.
     */
    private String uniqueFileName(String basePath, String fileName)
    {
        String ext = "";
        boolean exists = true;
        String retval = "";
        Integer count = 0;
        if(fileName != null)
        {
            int dot = fileName.lastIndexOf(".");
            if (dot >= 0)
            {
                ext = fileName.substring(dot);
            }
        }
        while(exists)
        {
            retval = count.toString() + ext;
            exists = new File(basePath, retval).exists();
            if(exists)
            {
                count = (count + 1);
            }
        }
        return retval;
    }

    private String getMimeType(String path)
    {
        if(!TextUtils.isEmpty(path))
        {
            String mimeType = null;
            File file = new File(path);
            if(file.exists())
            {
                String fileName = file.getName();
                String ext = null;
                if(!TextUtils.isEmpty(fileName))
                {
                    int dot = fileName.lastIndexOf('.');
                    if (dot >= 0)
                    {
                        ext = fileName.substring(dot + 1);
                    }
                    if(!TextUtils.isEmpty(ext))
                    {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                    }
                }
                if(TextUtils.isEmpty(mimeType))
                {
                    mimeType = "*/*";
                }
            }
            path = mimeType;
        }
        return path;
    }

    /**
     * Requires a "path" array; without it getJSONArray throws and callers report -6. One path sets
     * a single EXTRA_STREAM URI, several set a URI list; the action follows type, and data and
     * MIME type come from the first path only. An empty array returns a bare intent with no
     * action, which callers still launch.
     */
    private Intent buildIntent(JSONObject contentCollect, int type) throws Exception
    {
        Intent intent = new Intent();
        
        // type = 1の場合はSEND/SEND_MULTIPLE、type = 2の場合はVIEWのインテントを構築する
        // ファイル群を収めるArrayListを構築する
        ArrayList<Uri> uris = new ArrayList<Uri>();
        int itemCount = contentCollect.length();
        Set<String> mimeTypes = new HashSet<String>();
        // パスの配列がJSONObjectのキーに存在するはず...
        JSONArray paths = contentCollect.getJSONArray(ContentIntentHandler.pathKey);
        if(paths != null)
        {
            // 共有データ数として与えられていた数を取りだす
            int count = paths.length();
            // 共有データ数が１以上であった場合
            if(count > 0)
            {
                // ファイル群を収めるArrayListを構築する
                ArrayList<Uri> files = new ArrayList<Uri>();
                // 配列のインデックス0からパスを取得する
                String path = paths.getString(0);
                String mimeType = "*/*";

                // パスの数が１つの場合
                if(count == 1)
                {
                    // パスがnullでない場合
                    if(path != null)
                    {
                        Uri uri = Uri.fromFile(new File(path));
                        if(uri != null)
                        {
                            // 配列にURIを追加する
                            uris.add(uri);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                    } 
                }
                else
                {
                    // EXTRA_STREAM向けにURI群を構築する
                    int pathCount = 0;
                    for(int i = 0;i < count;i++)
                    {
                        // 配列からパスを取得する
                        String tmpPath = paths.getString(i);

                        Uri uri = null;
                        if(tmpPath != null)
                        {
                            uri = Uri.fromFile(new File(tmpPath));
                        }

                        // A null path adds a null entry, keeping list positions aligned with the
                        // JSON array.
                        files.add(uri);
                        pathCount++;
                    }

                    if(pathCount == count)
                    {
                        // 収集ファイルがＵＲＩ群の数と一致しているものを登録
                        uris = files;

                        // EXTRA_STREAMに登録
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                }

                if(type == 1)
                {
                    if(count == 1)
                    {
                        intent.setAction(Intent.ACTION_SEND);
                    }
                    else
                    {
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                }
                else if(type == 2)
                {
                    intent.setAction(Intent.ACTION_VIEW);
                }

                if(path != null)
                {
                    Uri uri = Uri.fromFile(new File(path));
                }

                // MimeTypeを取得する...
                mimeType = getMimeType(path);

                // タイプとデータを設定する...
                intent.setDataAndType(uris.get(0), mimeType);
            }
        }
        return intent;
    }

    /**
     * Returns the text after the last separator, or null for an empty input. Example:
     * "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg"; "/a/b/" gives "b", since split drops
     * trailing empty strings; "/" alone splits to no parts and falls back to the
     * separator-stripped text "".
     */
    private String getFileName(String filePath)
    {
        String filename;
        if(TextUtils.isEmpty(filePath))
        {
            filename = null;
        }
        else
        {
            filename = filePath.replaceAll(File.separator, "");
            try
            {
                String[] parts = filePath.split(File.separator);
                if(parts != null && parts.length > 0)
                {
                    filename = parts[parts.length - 1];
                }
            }
            catch(PatternSyntaxException e)
            {
                e.printStackTrace();
            }
        }
        return filename;
    }

    /**
     * Adds an underscore and the current time in milliseconds, and keeps the extension when no
     * separator comes after the dot. Example: "a.pdf" becomes "a_<millis>.pdf". It loops
     * until the candidate matches no copied file, or when the list is null, no existing file.
     */
    private String generateUniquePath(String basePath, List<CopiedFile> copiedFiles)
    {
        String ext = null;
        File path = new File(basePath);
        // Build path with unique filename
        int slash = -1;
        if(basePath.contains(File.separator))
        {
            slash = basePath.lastIndexOf(File.separator);
        }
        int dot = -1;
        if(basePath.contains("."))
        {
            dot = basePath.lastIndexOf(".");
        }
            // パスに拡張子が含まれている場合
        if(slash < dot)
        {
            ext = basePath.substring(dot);
            basePath = basePath.substring(0, dot);
        }

        // 重複しない名前が見つかるまで繰り返す
        while(true)
        {
            String candidate = basePath + "_" + System.currentTimeMillis();
            if(ext != null)
            {
                candidate += ext;
            }
            if(copiedFiles != null)
            {
                boolean duplicated = false;

                for(int i = 0;i < copiedFiles.size();i++)
                {
                    CopiedFile cfile = copiedFiles.get(i);
                    // Candidates are compared with each copy's on-disk path, which is built from
                    // dirPath and a numbered name.
                    if(candidate.equals(cfile.file.getPath()))
                    {
                        duplicated = true;
                        break;
                    }
                }

                if(duplicated == false)
                {
                    return candidate;
                }
            }
            else
            {
                if(!new File(candidate).exists())
                {
                    return candidate;
                }
            }
        }
    }

    /**
     * Ties an on-disk copy to its source: file is the numbered file written, name is the logical
     * name reported under "name", and sourceUri lets later calls detect a repeated URI.
     */
    public class CopiedFile
    {
        public File file;
        public String name;
        public Uri sourceUri;
    }
}
