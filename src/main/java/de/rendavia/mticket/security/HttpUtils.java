package de.rendavia.mticket.security;

import android.content.Context;
import android.content.res.Resources;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * Util class for ensuring secured connections when performing HTTP requests.
 */
public final class HttpUtils {


    /**
     * Static cache of resource ids per keystore name, kept for the process lifetime and not
     * synchronized.
     */
    private static Map<String, Integer> keystoreResIds = new HashMap<String, Integer>();

    /**
     * Returns a TlsSocketFactory, using the keystore of the active backend if it has certificate pinning.
     * @return the {@link SSLSocketFactory} to be used by HttpURLConnections, or null in case of failure
     */
    public static SSLSocketFactory getSocketFactory(final Context ctx) {
        SSLSocketFactory sf = null;
        final Backend backend = BackendManager.getActiveBackend();
        try {
            KeyStore keyStore = null;
            // Without pinning the keystore stays null and ConfigurableTrustManager is built with
            // null.
            if (backend.hasCertificatePinning()) {
                // loadKeyStore returns null on any load failure, which then also yields a null
                // keystore here.
                keyStore = loadKeyStore(ctx, backend.getKeystoreName(), backend.getKeystorePassword());
            }
            TrustManager[] trustManager = {new ConfigurableTrustManager(keyStore)};
            sf = new TlsSocketFactory(trustManager);
        }
        catch (GeneralSecurityException e) {
            LogCat.e("HttpUtils", "getSocketFactory " + e.getMessage());
        }
        // Null is returned when building the factory throws, so callers must handle null.
        return sf;
    }

    /**
     * @param ctx the context
     * @param keyStoreName the name of the BKS keystore (without file extension)
     * @param keyStorePassword the password needed to access the keystore
     * @return A new KeyStore or null in case of failure
     */
    private static KeyStore loadKeyStore(final Context ctx, String keyStoreName, final String keyStorePassword) {
        KeyStore keyStore = null;
        InputStream csInputStream;
        Resources resources;
        int keyStoreResId;
        try {
            keyStore = KeyStore.getInstance("BKS");
            final char[] password = keyStorePassword.toCharArray();
            resources = ctx.getResources();
            if (!keystoreResIds.containsKey(keyStoreName)) {
                // getIdentifier returns 0 for an unknown name, and this 0 is cached;
                // openRawResource then throws NotFoundException on every call.
                keyStoreResId = ctx.getResources().getIdentifier(keyStoreName, "raw", ctx.getPackageName());
                keystoreResIds.put(keyStoreName, keyStoreResId);
            }
            csInputStream = resources.openRawResource(keystoreResIds.get(keyStoreName));
            // If load throws, the stream is not closed and the uninitialized KeyStore instance is
            // still returned.
            keyStore.load(csInputStream, password);
            csInputStream.close();
        }
        catch (GeneralSecurityException | IOException e) {
            LogCat.e("HttpUtils", "loadCustomKeyStore " + e.getMessage());
        }
        catch (Resources.NotFoundException e) {
            LogCat.e("HttpUtils", "loadCustomKeyStore Keystore with filename " + keyStoreName + " in res folder");
        }
        return keyStore;
    }

    public static HostnameVerifier getHostnameVerifier() {
        final Backend backend = BackendManager.getActiveBackend();
        // The chosen verifier depends on the backend active at call time; switching backends needs
        // a new call.
        if (backend.isVerifyCertificates()) {
            return new BrowserCompatHostnameVerifier();
        } else {
            return HttpsURLConnection.getDefaultHostnameVerifier();
        }
    }

    /**
     * Takes an InputStream (response from a http connection or from a resource) and
     * converts it to a string
     *
     * @param inputStream the input stream to be converted
     * @return String of the content of the input stream
     */
    public static String convertInputStreamToString(final InputStream inputStream) throws IOException {
        String inpLine;
        // InputStreamReader without a charset uses the platform default encoding.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        final StringBuilder result = new StringBuilder();
        // A read error is passed on to the caller, which logs it, so a partial text is never taken
        // for the body.
        try {
            // readLine drops line breaks, so multi-line content is joined into one line.
            while ((inpLine = reader.readLine()) != null) {
                //add the result from each read cycle to the stringBuilder result
                result.append(inpLine);
            }
        }
        finally {
            try {
                inputStream.close();
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Read from stream to array of bytes.
     * @param inputStream the inputStream
     * @return array of bytes
     */
    public static byte[] readStreamToBytes(final InputStream inputStream) {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int length;
        try {
            // On an IOException the bytes read so far are returned; the stream is closed in every
            // case.
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                inputStream.close();
            }
            catch (final IOException e1) {
                e1.printStackTrace();
            }
        }
        return result.toByteArray();
    }
}
