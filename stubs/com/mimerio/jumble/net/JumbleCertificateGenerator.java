/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.net;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

/** Makes a self-signed client certificate (RSA 2048, 20 years) and writes it as a PKCS12 key store. */
public class JumbleCertificateGenerator {

    private static final String ISSUER = "CN=Mumble User";
    private static final long YEARS_20 = 20L * 365L * 24L * 60L * 60L * 1000L;

    public static X509Certificate generateCertificate(OutputStream output)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, OperatorCreationException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();

        Date start = new Date();
        Date end = new Date(start.getTime() + YEARS_20);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(ISSUER),
                BigInteger.valueOf(start.getTime()), start, end, new X500Name(ISSUER), keyPair.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("Jumble Key", keyPair.getPrivate(), null, new X509Certificate[] { certificate });
        keyStore.store(output, "".toCharArray());
        return certificate;
    }
}
