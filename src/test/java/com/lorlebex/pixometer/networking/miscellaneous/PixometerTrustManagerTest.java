package com.lorlebex.pixometer.networking.miscellaneous;

import static org.junit.Assert.fail;

import org.junit.Test;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The trust manager the app's TLS context uses, with a key store holding only its CA (as
 * Utils.getSSlContext builds it from the asset): a server chain issued by that CA passes, a
 * self-signed one that the platform does not know either is refused. The certificates (a CA, a leaf
 * it issued and an unrelated self-signed one) were made with keytool.
 */
public class PixometerTrustManagerTest {

    @Test
    public void acceptsAChainFromItsCaAndRefusesAnother() throws Exception {
        Object[] certificates = CertificateFactory.getInstance("X.509")
                .generateCertificates(getClass().getResourceAsStream("ca-leaf-other.pem")).toArray();
        X509Certificate ca = (X509Certificate) certificates[0];
        X509Certificate leaf = (X509Certificate) certificates[1];
        X509Certificate other = (X509Certificate) certificates[2];
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        PixometerTrustManager trustManager = new PixometerTrustManager(keyStore, false);

        trustManager.checkServerTrusted(new X509Certificate[]{leaf, ca}, "ECDHE_ECDSA");
        trustManager.checkServerTrusted(new X509Certificate[]{leaf}, "ECDHE_ECDSA");
        try {
            trustManager.checkServerTrusted(new X509Certificate[]{other}, "ECDHE_ECDSA");
            fail("a chain from another issuer was accepted");
        } catch (CertificateException expected) {
        }
    }
}
