/*
 * Identifies the device by matching build identifiers against a fixed table of enum constants.
 * Each constant carries a product string, a video-over-mobile flag and a flag that chooses which
 * build field is matched. getCurrent scans the constants in declaration order, takes the first
 * match and caches it in currentDeviceType, so later calls skip the scan. OTHER sits last with no
 * product string, and its getProduct falls back to Build.PRODUCT, so any scan that reaches it
 * matches it.
 */
package com.elrador.droid.utils;

import android.os.Build;

public enum DeviceType {
    /**
     * Constants built with one argument allow video over mobile and match Build.PRODUCT. A false
     * second argument, as here, turns video off. A true third argument, as in SOLANA_RETAIL,
     * matches Build.DEVICE instead.
     */
    EDISON_ATT               ("edison_att_us",               false),
    ELECTRIFY                ("uscc_us"),
    SOLANA                   ("solana_vzw"),
    SUNFIRE                  ("moto_sunfire"),
    TARGA                    ("targa_vzw"),

    SOLANA_RETAIL            ("cdma_solana",                 true, true),
    SOLANA_CSPIRE            ("cs_us"),
    SOLANA_NTEL              ("ntel_us"),
    SOLANA_DISTRIBUTION      ("retail_us"),
    SHADOW                   ("shadow_vzw"),
    OLYMPUS                  ("olyatt"),
    DINARA                   ("dinara_att_us",               false),
    QINARA                   ("qinara",                      false),
    SPYDER_VZW               ("spyder_vzw"),
    ARGONSPIN                ("ArgonSpin",                   true, true),
    TINQ                     ("XT560"),
    IRONMAXTV                ("XT682"),
    IRONMAX                  ("XT615"),
    TINBOOST_PLUS            ("XT556"),
    TINBOOST_PLUS_TRACFONE   ("XT555C"),
    ARGONMINI_1              ("XT389"),
    ARGONMINI_2              ("XT390"),
    ARGONQ_SINGLE_SIM        ("XT395"),
    ARGONQ_DOUBLE_SIM        ("XT397"),
    IRONMAX_TV_DUAL_SIM      ("XT687"),
    ELWAY_PLUS               ("umts_elway",                  true, true),
    DOMINO_PLUS              ("XT531"),
    JORDAN_UMTS              ("umts_jordan",                 true, true),
    EDISON_LATAM             ("edison",                      true, true),

    OTHER                    (null);

    /**
     * These are aliases, not new constants: each refers to the same instance, so comparing an
     * alias with == against getCurrent() behaves exactly like comparing the constant itself.
     */
    public static final DeviceType ATRIX = OLYMPUS;
    public static final DeviceType ATRIX_2 = EDISON_ATT;
    public static final DeviceType DROID_X = SHADOW;
    public static final DeviceType DROID_3 = SOLANA;
    public static final DeviceType DROID_BIONIC = TARGA;
    public static final DeviceType PHOTON = SUNFIRE;
    public static final DeviceType DEFY_PLUS = JORDAN_UMTS;

    /**
     * Cache for getCurrent. Null means the scan has not run yet, and setting it back to null makes
     * the next call scan again.
     */
    public static DeviceType currentDeviceType = null;

    private String product;
    private boolean supportsVideoOverMobile;
    private boolean isDeviceField;

    DeviceType(String product) {
        this(product, true, false);
    }

    DeviceType(String product, boolean supportsVideoOverMobile) {
        this(product, supportsVideoOverMobile, false);
    }

    DeviceType(String product, boolean supportsVideoOverMobile, boolean isDeviceField) {
        this.product = product;
        this.supportsVideoOverMobile = supportsVideoOverMobile;
        this.isDeviceField = isDeviceField;
    }

    public String getProduct() {
        return product == null ? Build.PRODUCT : product;
    }

    public boolean supportsVideoOverMobile() {
        return supportsVideoOverMobile;
    }

    public boolean isDeviceField() {
        return isDeviceField;
    }

    public static DeviceType getCurrent() {
        if (currentDeviceType == null) {
            for (DeviceType deviceType : DeviceType.values()) {
                // Matching uses equals, so it is exact and case-sensitive, and the first constant
                // in declaration order wins.
                if (!deviceType.isDeviceField() && Build.PRODUCT.equals(deviceType.getProduct())) {
                    currentDeviceType = deviceType;
                    break;
                }

                if (deviceType.isDeviceField() && Build.DEVICE.equals(deviceType.getProduct())) {
                    currentDeviceType = deviceType;
                    break;
                }
            }

            if (currentDeviceType == null) {
                currentDeviceType = OTHER;
            }
        }

        return currentDeviceType;
    }
}
