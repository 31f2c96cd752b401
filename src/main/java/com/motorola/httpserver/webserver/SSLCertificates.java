package com.motorola.httpserver.webserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Creates the server's TLS key and certificate. The certificate is built in DER here, as the
 * platform has no public API for writing one.
 */
public class SSLCertificates {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final byte[] SHA256_RSA = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00};

    /**
     * Loads an empty keystore and stores in it, under the alias "server", a new RSA key with a
     * self-signed certificate for addr (CN = its address, OU = deviceId when known, IP subject
     * alternative name), valid from daysPast days ago to daysFuture days ahead; rootCA, when
     * given, is stored as trusted entry "root".
     */
    public static void createServerKeystore(KeyStore keystore, InetAddress addr, char[] ksPass,
            char[] certPass, int daysPast, int daysFuture, Certificate rootCA, String deviceId)
            throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        long now = System.currentTimeMillis();
        byte[] name = der(0x30, der(0x31, der(0x30, new byte[]{0x06, 0x03, 0x55, 0x04, 0x03},
                der(0x0c, addr.getHostAddress().getBytes("UTF-8")))),
                deviceId == null ? new byte[0] : der(0x31, der(0x30,
                        new byte[]{0x06, 0x03, 0x55, 0x04, 0x0b}, der(0x0c, deviceId.getBytes("UTF-8")))));
        byte[] san = der(0xa3, der(0x30, der(0x30, new byte[]{0x06, 0x03, 0x55, 0x1d, 0x11},
                der(0x04, der(0x30, der(0x87, addr.getAddress()))))));
        byte[] tbs = der(0x30, new byte[]{(byte) 0xa0, 0x03, 0x02, 0x01, 0x02},
                der(0x02, BigInteger.valueOf(now).toByteArray()), der(0x30, SHA256_RSA), name,
                der(0x30, time(new Date(now - daysPast * DAY)), time(new Date(now + daysFuture * DAY))),
                name, kp.getPublic().getEncoded(), san);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        byte[] cert = der(0x30, tbs, der(0x30, SHA256_RSA), der(0x03, new byte[1], sig.sign()));
        keystore.load(null, ksPass);
        keystore.setKeyEntry("server", kp.getPrivate(), certPass, new Certificate[]{
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert))});
        if (rootCA != null) {
            keystore.setCertificateEntry("root", rootCA);
        }
    }

    // UTCTime before 2050, GeneralizedTime from then on
    private static byte[] time(Date d) throws IOException {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(d);
        boolean utc = cal.get(Calendar.YEAR) < 2050;
        SimpleDateFormat f = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, f.format(d).getBytes("US-ASCII"));
    }

    // one DER element: tag, length, then the parts
    private static byte[] der(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = body.size();
        if (len >= 256) {
            out.write(0x82);
            out.write(len >> 8);
        } else if (len >= 128) {
            out.write(0x81);
        }
        out.write(len);
        body.writeTo(out);
        return out.toByteArray();
    }
}
