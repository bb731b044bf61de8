package com.Renrivo.android.colors;

public final class R {
    private R(){}

    public static final class color {
        public static final int nameA=0x7f0500bd;
        public static final int nameB=0x7f0500be;
        public static final int nameC=0x7f0500bf;
        public static final int nameD=0x7f0500c0;
        public static final int nameE=0x7f0500c1;
        public static final int nameF=0x7f0500c2;
        public static final int nameFallback=0x7f0500c3;
        public static final int nameG=0x7f0500c4;
        public static final int nameH=0x7f0500c5;
        public static final int nameI=0x7f0500c6;
        public static final int nameJ=0x7f0500c7;
        public static final int nameK=0x7f0500c8;
        public static final int nameL=0x7f0500c9;
        public static final int nameM=0x7f0500ca;
        public static final int nameN=0x7f0500cb;
        public static final int nameO=0x7f0500cc;
        public static final int nameP=0x7f0500cd;
        public static final int nameQ=0x7f0500ce;
        public static final int nameR=0x7f0500cf;
        public static final int nameS=0x7f0500d0;
        public static final int nameT=0x7f0500d1;
        public static final int nameU=0x7f0500d2;
        public static final int nameV=0x7f0500d3;
        public static final int nameW=0x7f0500d4;
        public static final int nameX=0x7f0500d5;
        public static final int nameY=0x7f0500d6;
        public static final int nameZ=0x7f0500d7;

        private color(){}
    }
}
