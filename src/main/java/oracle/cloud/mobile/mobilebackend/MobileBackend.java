package oracle.cloud.mobile.mobilebackend;

import android.content.Context;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigParser;

/**
 * The app's backend, with the settings read from the app's assets.
 */
public class MobileBackend {

    private final BaseConfig config;

    public MobileBackend(Context context) {
        // The asset is read at once, so a missing or bad settings file throws from this
        // constructor.
        config = new BaseConfig(new ConfigParser(context));
    }

    public BaseConfig getConfig() {
        return config;
    }
}
