/*
 * Holds the preference keys and device-registration paths used for push registration. It also
 * reads the backend URL and OAuth client settings from the wrapped BaseConfig on each call,
 * without caching them.
 */
package oracle.cloud.mobile.notifications;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

public class NotificationsConfig implements IConfig {

    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final String EXTRA_MESSAGE = "message";
    /**
     * Preference keys; a stored registration ID is reused only while the saved version code
     * matches the current one.
     */
    static final String PROPERTY_REG_ID = "registration_id";
    static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Relative paths appended to getBaseUrl().
     */
    static final String REGISTER_DEVICE_URL = "/mobile/platform/devices/register";
    static final String DEREGISTER_DEVICE_URL = "/mobile/platform/devices/deregister";
    /**
     * Static and shared by all instances, so each initialize call overwrites it for everyone.
     */
    static String SENDER_ID = "EMPTY";

    private BaseConfig baseConfig;

    public NotificationsConfig(BaseConfig baseConfig) {
        this.baseConfig = baseConfig;
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    public String getBaseUrl() {
        return baseConfig.getUrl();
    }

    public String getClientId() {
        return baseConfig.getParser().getString("oAuthClientId");
    }

    public String getClientSecret() {
        return baseConfig.getParser().getString("oAuthClientSecret");
    }

    public String getOAuthEndPoint() {
        return baseConfig.getParser().getString("oAuthTokenEndPoint");
    }
}
