/*
 * Wraps the socket factory of a fresh TLS SSLContext so that each socket it creates is limited to
 * a chosen list of protocols and cipher suites. The lists live in static fields: the first
 * instance computes them by probing an unconnected socket and the default suites. Later instances
 * reuse those lists, even when they have other trust managers. Each createSocket overload
 * delegates and then applies both lists.
 */
package de.rendavia.mticket.security;

import de.rendavia.mticket.common.LogCat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

final class TlsSocketFactory extends SSLSocketFactory {
    private static final String TAG = "TickeosSSLSocketFactory";

    /**
     * The array order is the preference order, and enabledProtocols keeps it, so TLSv1.2 comes
     * first whenever the platform supports it.
     */
    private static final String[] preferredProtocols = new String[] {"TLSv1.2", "TLSv1.1", "TLSv1"};

    private static final String[] fallbackProtocols = new String[] {"TLSv1"};
    private static final String[] fallbackCipherSuites = new String[] {"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA"};
    /**
     * Shared by all instances and filled once, by whichever constructor runs first; once these are
     * non-null, initProtocols and initCiphers return at once.
     */
    private static String[] enabledProtocols;
    private static String[] enabledCipherSuites;
    private SSLSocketFactory socketFactory;

    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        initContext((TrustManager[]) null);
    }

    public TlsSocketFactory(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        initContext(trustManagers);
    }

    private void initContext(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null random source select the platform defaults; null trust
        // managers, from the no-argument constructor, mean default trust.
        sslContext.init(null, trustManagers, null);
        initFromContext(sslContext);
    }

    private void initFromContext(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException {
        this.socketFactory = sslContext.getSocketFactory();
        initProtocols();
        initCiphers();
    }

    private void initProtocols() {
        if (enabledProtocols != null) {
            return;
        }

        String[] supportedProtocols;
        SSLSocket socket = null;
        try {
            LogCat.i(TAG, "initProtocols() supported protocols:");
            // The unconnected socket exists only to ask which protocols the platform supports, and
            // the finally block closes it. If creating it or reading its protocols fails, the list
            // falls back to TLSv1 alone.
            socket = (SSLSocket) this.socketFactory.createSocket();
            supportedProtocols = socket.getSupportedProtocols();
            // sorted for the binary search below
            Arrays.sort(supportedProtocols);
            for (int i = 0; i < supportedProtocols.length; i++) {
                LogCat.v(TAG, i + ": " + supportedProtocols[i]);
            }
        } catch (java.lang.Exception e) {
            supportedProtocols = fallbackProtocols;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    LogCat.e(TAG, e2.getMessage());
                }
            }
        }
        List<String> preferredList = new ArrayList();
        LogCat.i(TAG, "initProtocols() prefererd protocols:");
        // Example: supported {SSLv3, TLSv1, TLSv1.2} gives enabled {TLSv1.2, TLSv1}, with TLSv1.1
        // skipped. If nothing matches, the enabled list is empty.
        for (int i = 0; i < preferredProtocols.length; i++) {
            if (Arrays.binarySearch(supportedProtocols, preferredProtocols[i]) >= 0) {
                preferredList.add(preferredProtocols[i]);
                LogCat.v(TAG, i + ": " + preferredProtocols[i]);
            }
        }
        enabledProtocols = (String[]) preferredList.toArray(new String[preferredList.size()]);
    }

	private void initCiphers() {
        String[] supportedCipherSuites;
        if (enabledCipherSuites != null) {
            return;
        }

        try {
            LogCat.i(TAG, "initCiphers() supported chiphers:");
            // Starts from the factory's default suites rather than every supported one. If that
            // fails, the three fallback suites are used, and all of them pass the filter below.
            supportedCipherSuites = this.socketFactory.getDefaultCipherSuites();
            Arrays.sort(supportedCipherSuites);
            for (int supportedCipherSuiteIndex = 0; supportedCipherSuiteIndex < supportedCipherSuites.length; supportedCipherSuiteIndex++) {
                LogCat.v(TAG, supportedCipherSuiteIndex + ": " + supportedCipherSuites[supportedCipherSuiteIndex]);
            }
        } catch (Exception e) {
            LogCat.stackTrace(TAG, e.getClass().getSimpleName(), e);
            supportedCipherSuites = fallbackCipherSuites;
        }
        int supportedCipherSuiteIndex;
        List<String> preferredList = new ArrayList();
        LogCat.i(TAG, "initCiphers() preferred chiphers:");
        // drop SSL-only, RC4, MD5 and anonymous suites
        for (supportedCipherSuiteIndex = 0; supportedCipherSuiteIndex < supportedCipherSuites.length; supportedCipherSuiteIndex++) {
            // Example: TLS_RSA_WITH_AES_128_CBC_SHA is kept, while TLS_ECDHE_RSA_WITH_RC4_128_SHA
            // is dropped for _RC4. Kept suites stay in the alphabetical order left by the sort
            // above.
            String cipher = supportedCipherSuites[supportedCipherSuiteIndex];
            if (!cipher.startsWith("SSL_") && !cipher.contains("_RC4") && !cipher.contains("_MD5") && !cipher.contains("_anon")) {
                preferredList.add(cipher);
                LogCat.v(TAG, supportedCipherSuiteIndex + ": " + cipher);
            }
        }
        enabledCipherSuites = (String[]) preferredList.toArray(new String[preferredList.size()]);
    }

    public final String[] getDefaultCipherSuites() {
        return enabledCipherSuites;
    }

    /**
     * Reports the filtered list as supported too, returning the shared array itself rather than a
     * copy.
     */
    public final String[] getSupportedCipherSuites() {
        return enabledCipherSuites;
    }

    private static void applyEnabledSettings(SSLSocket socket) {
        // Every created socket gets both lists here; without this it would keep the delegate's
        // defaults instead of the filtered lists.
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
    }

    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one beneath it.
        SSLSocket socket2 = (SSLSocket) this.socketFactory.createSocket(socket, host, port, autoClose);
        applyEnabledSettings(socket2);
        return socket2;
    }

    public final Socket createSocket(InetAddress host, int port, InetAddress localhost, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) this.socketFactory.createSocket(host, port, localhost, localPort);
        applyEnabledSettings(socket);
        return socket;
    }

    public final Socket createSocket(String host, int port, InetAddress localhost, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) this.socketFactory.createSocket(host, port, localhost, localPort);
        applyEnabledSettings(socket);
        return socket;
    }

    public final Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) this.socketFactory.createSocket(host, port);
        applyEnabledSettings(socket);
        return socket;
    }

    public final Socket createSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) this.socketFactory.createSocket(host, port);
        applyEnabledSettings(socket);
        return socket;
    }
}
