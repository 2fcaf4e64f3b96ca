package oracle.cloud.mobile.config;

/**
 * The settings of one service proxy, made from the backend's {@link BaseConfig}.
 */
public interface IConfig {
}
