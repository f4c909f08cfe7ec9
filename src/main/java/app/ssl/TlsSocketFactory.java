/*
 * Builds an SSL socket factory over the given trust manager and passes each socket it creates
 * through enableTls, which adds TLS 1.2 and 1.3 to the socket's enabled protocols where the socket
 * supports them. Cipher suite queries go straight to the underlying factory.
 */
package app.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory over the given trust manager that turns on TLS 1.2 and 1.3 on every socket
 * (older devices leave them off by default).
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private static final String[] TLS_VERSIONS = {"TLSv1.2", "TLSv1.3"};

    private final SSLSocketFactory delegate;

    public TlsSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the provider pick its default.
            context.init(null, new TrustManager[]{trustManager}, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked so the constructor declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket gets its protocols set here, before it is connected.
        return enableTls(delegate.createSocket());
    }

    private Socket enableTls(Socket socket) {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
            // The list is copied because Arrays.asList is fixed-size, and protocols already on
            // stay on. For example, enabled {TLSv1, TLSv1.1} with TLSv1.2 supported and TLSv1.3
            // not becomes {TLSv1, TLSv1.1, TLSv1.2}.
            List<String> enabled = new ArrayList<>(Arrays.asList(ssl.getEnabledProtocols()));
            for (String version : TLS_VERSIONS) {
                // Only supported versions are added, since setEnabledProtocols rejects unsupported
                // names with IllegalArgumentException.
                if (supported.contains(version) && !enabled.contains(version)) {
                    enabled.add(version);
                }
            }
            ssl.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
