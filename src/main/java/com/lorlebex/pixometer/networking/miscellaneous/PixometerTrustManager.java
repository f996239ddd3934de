/*
 * Combines a trust manager built from an app-supplied key store with the platform's default one.
 * Every check goes to the local store first. With pinning on, a local rejection is final;
 * otherwise the system trust manager gets a second chance. The accepted-issuer list is fixed at
 * construction and follows the same choice: local issuers only when pinning, local plus system
 * issuers otherwise. A static helper picks the X509 manager out of each factory.
 */
package com.lorlebex.pixometer.networking.miscellaneous;

import com.lorlebex.pixometer.utils.DebugLog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PixometerTrustManager implements X509TrustManager {
    private static final String TAG = PixometerTrustManager.class.getSimpleName();

    private X509TrustManager localTrustManager;
    private X509TrustManager defaultTrustManager;

    /**
     * Decides both whether the system store serves as a fallback in the checks and whether its
     * issuers are advertised; it is fixed for the object's lifetime.
     */
    private final boolean mCertificatePinning;

    private X509Certificate[] acceptedIssuers;

    public PixometerTrustManager(KeyStore localKeyStore, final boolean certificatePinning) throws NoSuchAlgorithmException, KeyStoreException {
        mCertificatePinning = certificatePinning;
        TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null key store makes the factory use the platform's default trust
        // store.
        defaultFactory.init((KeyStore) null);
        defaultTrustManager = findX509TrustManager(defaultFactory);
        if (defaultTrustManager == null) {
            throw new IllegalStateException("Couldn't find X509TrustManager");
        }

        // Built after the default manager, so a missing default fails first; setup errors for the
        // local store surface as RuntimeException rather than the declared checked exceptions.
        localTrustManager = new LocalStoreX509TrustManager(localKeyStore);

        final List<X509Certificate> list = new ArrayList<X509Certificate>();

        list.addAll(Arrays.asList(localTrustManager.getAcceptedIssuers()));
        if (!mCertificatePinning) {
            list.addAll(Arrays.asList(defaultTrustManager.getAcceptedIssuers()));
        }
        // Local issuers come first in the array, followed by the system ones when pinning is off.
        acceptedIssuers = list.toArray(new X509Certificate[list.size()]);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            DebugLog.d(TAG, "checkServerTrusted() with local trust manager...");
            localTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException ce) {
            // Rethrowing the local failure restricts pinned connections to certificates the local
            // store accepts.
            if (mCertificatePinning) {
                throw ce;
            } else {
                DebugLog.d(TAG, "checkServerTrusted() with system trust manager...");
                defaultTrustManager.checkClientTrusted(chain, authType);
            }

        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // If the system manager also rejects the chain, its exception, not the local one, reaches
        // the caller.
        try {
            DebugLog.d(TAG, "checkServerTrusted() with local trust manager...");
            localTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            if (mCertificatePinning) {
                throw ce;
            } else {
                DebugLog.d(TAG, "checkServerTrusted() with system trust manager...");
                defaultTrustManager.checkServerTrusted(chain, authType);
            }
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return this.acceptedIssuers;
    }

    /**
     * Thin delegate that hides the factory lookup and turns checked setup exceptions into
     * unchecked ones.
     */
    static class LocalStoreX509TrustManager implements X509TrustManager {

        private X509TrustManager trustManager;

        LocalStoreX509TrustManager(KeyStore localTrustStore) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(localTrustStore);
                trustManager = findX509TrustManager(tmf);
                if (trustManager == null) {
                    throw new IllegalStateException("Couldn't find X509TrustManager");
                }
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            trustManager.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            trustManager.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return trustManager.getAcceptedIssuers();
        }
    }

    /**
     * Returns the first X509TrustManager the factory offers, or null if there is none; both
     * callers turn null into IllegalStateException.
     */
    static X509TrustManager findX509TrustManager(TrustManagerFactory tmf) {
        TrustManager[] trustManagers = tmf.getTrustManagers();
        for (int i = 0; i < trustManagers.length; i++) {
            if (trustManagers[i] instanceof X509TrustManager) {
                return (X509TrustManager) trustManagers[i];
            }
        }

        return null;
    }

}
