package com.motorola.motocast.app;

public final class R {
    public static final class styleable {
        public static final int[] ViewPagerExtensions = new int[]{
                0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
                0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
                0x7f01000c
        };
    }
}
