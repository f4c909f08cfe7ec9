/*
 * Reads an asset into one string with the platform default charset, joining lines without
 * separators; try-with-resources closes both readers, and on failure the error is logged and the
 * text read so far is returned.
 */
package app.util;

import android.content.Context;

import app.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public abstract class AssetUtils {
    public static String readAssetText(Context context, String fileName) {
        StringBuffer stringBuilder = new StringBuffer();
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line;
            while ((line = bufReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception ex) {
            Logger.printException(ex);
        }
        return stringBuilder.toString();
    }
}
