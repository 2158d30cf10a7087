package com.weltavia.iqmobile.core;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

/**
 * TLS socket factory for the loopj clients whose server certificates are checked by
 * {@link EasyX509TrustManager}: it puts the server's chain in issuer order and then lets the
 * standard trust manager decide. The standard manager trusts the given store when it holds
 * certificates, and the platform's CA certificates when the store is empty.
 */
public class EasySSLSocketFactory extends SSLSocketFactory {

    public EasySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        super(createSSLContext(truststore));
    }

    private static SSLContext createSSLContext(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        KeyStore trustedCertificates = (truststore != null && truststore.size() > 0) ? truststore : null;
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new EasyX509TrustManager(trustedCertificates)}, null);
        return context;
    }
}
