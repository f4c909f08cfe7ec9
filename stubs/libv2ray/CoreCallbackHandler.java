// Stand-in for libv2ray.CoreCallbackHandler, the callback interface of the gomobile-built Xray core
// (libv2ray AAR). The core calls it back on start, stop, status and socket protection.
package libv2ray;

/**
 * Callbacks the core makes into the app.
 */
public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String status);

    boolean protect(int fd);
}
