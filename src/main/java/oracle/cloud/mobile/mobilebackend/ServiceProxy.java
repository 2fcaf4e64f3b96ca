package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

/**
 * Base of the proxies that talk to one service of the app's {@link MobileBackend}.
 */
public abstract class ServiceProxy {

    /**
     * Null until setMobileBackend is called; the proxy never creates a backend itself.
     */
    private MobileBackend mobileBackend;

    public MobileBackend getMobileBackend() {
        return mobileBackend;
    }

    public void setMobileBackend(MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
    }

    /**
     * @return the proxy's own settings, made from the backend's.
     */
    protected abstract IConfig initConcreteConfig();
}
