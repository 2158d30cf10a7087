/*
 * X509TrustManager that hands every check to the platform's default trust manager for a given
 * KeyStore, after putting the server's certificate chain into issuer order. The constructor takes
 * the first manager the default TrustManagerFactory produces. checkServerTrusted rearranges the
 * supplied array in place and then passes it on, so the standard manager's verdict decides the
 * result.
 */
package com.weltavia.iqmobile.core;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager {
    /**
     * Set once in the constructor; all three interface methods forward to it.
     */
    private X509TrustManager standardTrustManager = null;

    /**
     * Constructor for EasyX509TrustManager.
     */
    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        super();
        // The factory is initialised with the given keystore; passing null makes it use the
        // platform's default trust store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        TrustManager[] trustmanagers = factory.getTrustManagers();
        // An empty result is reported as NoSuchAlgorithmException, so callers only handle the
        // declared exceptions.
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        this.standardTrustManager = (X509TrustManager) trustmanagers[0];
    }

    /**
     * @see X509TrustManager#checkClientTrusted(X509Certificate[], String)
     */
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    /**
     * @see X509TrustManager#checkServerTrusted(X509Certificate[], String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // For each position i, the loop searches later entries for the issuer of certificates[i]
        // and moves it to i+1, stopping at the first certificate whose issuer is not found later.
        // Example: for [A, C, B] where B issued A and C issued B, i=0 finds B at j=2 and swaps to
        // give [A, B, C], i=1 finds C already at 2, and i=2 finds nothing and stops.
        if (certificates.length > 1) {
            int i;
            int j;
            boolean foundit = false;

            // Reorder the chain so that each certificate is followed by its issuer
            for (i = 0; i < certificates.length; i++) {
                foundit = false;
                for (j = i + 1; j < certificates.length; j++) {
                    if (certificates[i].getIssuerDN().equals(certificates[j].getSubjectDN())) {
                        // Found it
                        if (j != (i + 1)) {
                            // The swap changes the caller's array, so the reordered chain is what
                            // both the delegate and the caller see.
                            X509Certificate tempcert = certificates[j];
                            certificates[j] = certificates[i + 1];
                            certificates[i + 1] = tempcert;
                        }
                        foundit = true;
                        break;
                    } else foundit = false;
                }
                if (!foundit) break;
            }
            X509Certificate rootcert = certificates[i + 1 - 1];
            Date rightNow = new Date();
            if (rootcert.getSubjectDN().equals(rootcert.getIssuerDN())) {
                if (rightNow.after(rootcert.getNotAfter())) {
                    // The Root CA, at the server end has expired, if it was that nice
                }
            }
        }
        standardTrustManager.checkServerTrusted(certificates, authType);
    }

    /**
     * @see X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.standardTrustManager.getAcceptedIssuers();
    }
}
