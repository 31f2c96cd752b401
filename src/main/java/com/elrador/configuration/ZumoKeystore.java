package com.elrador.configuration;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The app's own trust store, kept as a key store file in the app's files directory. Callers
 * synchronise on this class around an add and the load that follows it.
 */
public class ZumoKeystore {
    private static final String FILE_NAME = "trusted.keystore";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Stores the certificate under alias, replacing any other certificate held there. The file is
     * only rewritten when the entry changes.
     *
     * @param base64Der the certificate in DER form, base64 encoded
     */
    public static void addTrustedCertificate(Context context, String alias, String base64Der)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(base64Der, Base64.DEFAULT)));
        KeyStore keyStore = loadKeyStore(context);
        if (cert.equals(keyStore.getCertificate(alias))) {
            return;
        }
        keyStore.setCertificateEntry(alias, cert);
        OutputStream out = new FileOutputStream(getFile(context));
        try {
            keyStore.store(out, PASSWORD);
        } finally {
            out.close();
        }
    }

    /**
     * @return the stored key store, or an empty one when none has been saved yet
     */
    public static KeyStore loadKeyStore(Context context)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        File file = getFile(context);
        if (!file.exists()) {
            keyStore.load(null, null);
            return keyStore;
        }
        InputStream in = new FileInputStream(file);
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        return keyStore;
    }

    private static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
