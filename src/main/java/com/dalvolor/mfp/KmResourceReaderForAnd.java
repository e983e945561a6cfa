/*
 * Keeps one process-wide Android Context in a static field, set by Mfp.initialize, and uses it to
 * reach the app's assets and a database directory path. Asset access goes through getAM, which
 * returns null until a context is set. Until then, decrypt returns an empty list and isFileExists
 * returns false.
 */
package com.dalvolor.mfp;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class KmResourceReaderForAnd {
    /**
     * Static, so every instance and the static helpers share the context most recently passed to
     * setContext.
     */
    static Context context;
    public static void setContext(Context cont)
    {
        context = cont;
    }
    
    public static Context getContext()
    {
        return context;
    }   
    
    /**
     * The returned path always ends with File.separator. When the context reports an external
     * files directory, the internal files directory is used. Otherwise a path ending in
     * /Android/data/<package>/files is built under external storage.
     */
    public static String getDbPath() {
        final Context ctx = KmResourceReaderForAnd.getContext();
        String dbPath = null;
        if (ctx == null || ctx.getExternalFilesDir(null) == null) {
            StringBuffer sb = new StringBuffer();
            sb.append(Environment.getExternalStorageDirectory().toString());
            sb.append("/Android/data/");
            sb.append(ctx.getPackageName());
            sb.append("/files");
            dbPath = sb.toString();
        } else {
            dbPath = ctx.getFilesDir().getAbsolutePath();
        }
        dbPath += File.separator;
        return dbPath;
    }

    /**
     * Returns each asset's raw contents decoded with the default charset; no decryption happens
     * here. Names that fail to open are logged and skipped, so the result can be shorter than the
     * input and its positions may not line up with fileNames.
     */
    public ArrayList<String> decrypt(ArrayList<String> fileNames)
    {
        ArrayList<String> decryptedArray = new ArrayList<String>();
        int arraySize = fileNames.size();
        AssetManager am = this.getAM();
        InputStream is = null;
        if(am != null)
        {
            for(int i = 0; i < arraySize; i++)
            {
                String fileName = fileNames.get(i);
                try {
                    is = am.open(fileName);
                    int length = is.available();
                    byte[] data = new byte[length];
                    is.read(data);
                    is.close();
                    String dataString = new String(data);
                    decryptedArray.add(dataString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return decryptedArray;
    }
    
    /**
     * True only when the asset at path opens; a null or empty path returns false without touching
     * assets, and the stream is always closed again.
     */
    public boolean isFileExists(String path)
    {        
        boolean ret = false;
        Log.d("KmResourceReaderForAnd", "isFileExists path:" + path);
        if(path != null && path.length() > 0)
        {
            AssetManager am = this.getAM();
            if(am != null)
            {
                InputStream is = null;
                try {
                    is = am.open(path);
                    if(is != null)
                    {
                        ret = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }                
        }
        return ret;
    }
    
    private AssetManager getAM()
    {
        Log.d("KmResourceReaderForAnd", "getAM");
        AssetManager am = null;
        Context context = getContext();
        if(context != null)
        {
            am = context.getAssets();
        }
        return am;
    }
}
