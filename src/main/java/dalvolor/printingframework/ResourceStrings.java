/*
 * Looks up UI strings by key in per-language JSON asset files under www/strings, falling back to
 * the English file when no asset matches the device language, and returns null when the file or
 * key cannot be read. getErrorCode reads an errorCode field from a JSON response.
 */
package dalvolor.printingframework;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// NOTE: The absolute path to this file is:
// file:///android_asset/www/strings/{locale}/resources.resjson.
public class ResourceStrings {

    static String defaultLanguage = "en";
    static String stringsDir = "www/strings/";
    static String resourceFile = "resources.resjson";
    static String separator = "/";

    // Returns the localized string for the given key, or null on failure.
    public static String getLocalizedString(Context context, String id) {
        String resources = null;

        // Figure out what locale this is...
        Locale currentLocale = Locale.getDefault();
        String language = currentLocale.getLanguage();
        // Chinese locales include the lowercased country, so zh with country CN looks for the
        // zh-cn folder.
        String country = currentLocale.getCountry().toLowerCase();

        // Default to English.
        String assetFileName = stringsDir + defaultLanguage + separator + resourceFile;

        // Special case...
        if ("zh".equals(language)) { language += "-" + country; }

        // If there is an asset for this language, file name will change...
        if (assetExists(context, language)) {
            assetFileName = stringsDir + language + separator + resourceFile;
        }

        try {
            InputStream input = context.getAssets().open(assetFileName);
            // The buffer is sized from available() and filled by a single read, taking that as the
            // whole asset.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();

            resources = new String(buffer, "UTF-8");
            JSONObject json = new JSONObject(resources);

            // getString throws JSONException for a missing key, which the catch below turns into
            // null.
            resources = json.getString(id);

        } catch (IOException e) { e.printStackTrace(); resources = null;
        } catch (JSONException e) { e.printStackTrace(); resources = null; }

        return resources;
    }

    public static boolean assetExists(Context context, String language)
    {
        boolean exists = false;
        final String path = stringsDir + language + separator + resourceFile;
        try {
            InputStream input = context.getAssets().open(path);
            // The language counts as present when its resources.resjson opens without an
            // IOException.
            exists = (input != null);
            input.close();
        } catch (IOException e) {
            exists = false;
        }

        return exists;
    }

    public static int getErrorCode(String jsonResponse) {
        JSONObject result;
        // 999 is returned when the text does not parse or has no integer errorCode.
        int errorCode = 999;
        try {

            result = new JSONObject(jsonResponse);

            return result.getInt("errorCode");

        } catch(Exception e) { }

        return errorCode;
    }
}
