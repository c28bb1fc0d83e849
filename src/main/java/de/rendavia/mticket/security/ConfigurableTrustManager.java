/*
 * Validates certificate chains against a given key store by handing every check to the platform
 * trust manager built from that store. The auth type of each server check is logged at verbose
 * level. With a null key store, TrustManagerFactory.init falls back to the platform's default
 * trust material.
 */
package de.rendavia.mticket.security;

import de.rendavia.mticket.common.LogCat;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class ConfigurableTrustManager implements X509TrustManager {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);

    private static final String TAG = "TickeosTrustManager";

    private X509TrustManager delegate;

    public ConfigurableTrustManager(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        // Only the first manager the factory returns is kept, and it must be an X509TrustManager
        // for this cast; all three callbacks go through it.
        this.delegate = (X509TrustManager)tmf.getTrustManagers()[0];
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.delegate.checkClientTrusted(chain, authType);
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        LogCat.v(TAG, "checkServerTrusted: " + authType);
        delegate.checkServerTrusted(chain, authType);
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }
}
