package oracle.cloud.mobile.config;

/**
 * The backend's settings: its base URL and the parser that holds the other keys.
 */
public class BaseConfig {

    private final ConfigParser parser;

    public BaseConfig(ConfigParser parser) {
        this.parser = parser;
    }

    public String getUrl() {
        // Null when the settings have no baseUrl key, as getString gives null for a missing key.
        return parser.getString("baseUrl");
    }

    public ConfigParser getParser() {
        return parser;
    }
}
