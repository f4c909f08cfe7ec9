package app.servers;

import app.context.AppContext;

/**
 * Which API domain requests go to, for the analytics events that carry it.
 */
public class DomainSource {
    public static DomainSource instance;

    public static DomainSource getInstance() {
        if (instance == null) {
            instance = new DomainSource();
        }
        return instance;
    }

    /**
     * The API host in use.
     */
    public String getDomain() {
        return AppContext.get();
    }
}
