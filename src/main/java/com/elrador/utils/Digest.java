/*
 * Accumulates bytes or UTF-8 text into an MD5 hash and renders it as lowercase hex. update may be
 * called repeatedly. toHexString finishes the hash, after which the underlying MessageDigest
 * resets, so a second call without new updates returns the hash of no input.
 */
package com.elrador.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {
    private static final String[] hexchars = {
        "0","1","2","3","4","5","6","7",
        "8","9","a","b","c","d","e","f"
    };
    
    /* ******************************************************
     * Private data
     * ******************************************************/

    private MessageDigest digest;

    
    /* ******************************************************
     * Constructor
     * ******************************************************/

    public Digest() {
        
        try {
            digest = MessageDigest.getInstance("MD5");
            
        } catch (NoSuchAlgorithmException ex) {
            //Exception should never be thrown
        }
    }

    
    /* ******************************************************
     * Public Methods
     * ******************************************************/

    public void update(byte[] data) {
        digest.update(data);
    }

    public void update(String data) {
        try {
            update(data.getBytes("UTF-8"));
            
        } catch (UnsupportedEncodingException ex) {
            //Exception should never be thrown
        }
    }

    public String toHexString() {
        String s;
        byte[] in = digest.digest();
        if (in != null && in.length > 0) {
            StringBuilder out = new StringBuilder(in.length * 2);
            for (int i = 0; i < in.length; i++) {
                // Int promotion sign-extends bytes of 0x80 and above, so the shifted value can
                // carry high bits; the next mask keeps the nibble within 0 to 15. Example: 0xA7
                // appends a, then 7.
                byte ch = (byte) ((byte) (in[i] & 0xf0) >>> 4);
                ch = (byte) (ch & 0x0f);
                out.append(hexchars[ch]);
                ch = (byte) (in[i] & 0x0f);
                out.append(hexchars[ch]);
            }
            s = out.toString();

        } else {
            s = null;
        }

        return s;
    }

}
