package oracle.cloud.mobile.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the backend's settings from the JSON file {@value #FILE_NAME} in the app's assets.
 */
public class ConfigParser {

    public static final String FILE_NAME = "mobile_backend.json";

    private final JSONObject settings;

    public ConfigParser(Context context) {
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            settings = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (IOException | JSONException e) {
            // A missing or malformed asset fails construction, so a built parser always holds
            // settings.
            throw new IllegalStateException("Cannot read " + FILE_NAME + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the value of the key, or null when the settings lack it.
     */
    public String getString(String key) {
        // Only an absent key gives null; a number or boolean comes back as its text.
        return settings.optString(key, null);
    }
}
