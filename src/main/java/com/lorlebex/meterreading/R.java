package com.lorlebex.meterreading;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int auto_de_gas_home = 0x7f09003a;
        public static final int auto_de_water_home = 0x7f09003b;
        public static final int automatic = 0x7f09003c;
        public static final int eight = 0x7f090072;
        public static final int eleven = 0x7f090073;
        public static final int five = 0x7f09008c;
        public static final int flash = 0x7f09008e;
        public static final int four = 0x7f090090;
        public static final int invalid = 0x7f0900a0;
        public static final int lcd = 0x7f0900a7;
        public static final int lcd_edl21 = 0x7f0900a8;
        public static final int mechanical_black = 0x7f0900b7;
        public static final int mechanical_black_or_lcd_edl21 = 0x7f0900b8;
        public static final int mechanical_white = 0x7f0900b9;
        public static final int nine = 0x7f0900d1;
        public static final int none = 0x7f0900d2;
        public static final int one = 0x7f0900d7;
        public static final int seven = 0x7f09010b;
        public static final int six = 0x7f090110;
        public static final int ten = 0x7f09012f;
        public static final int three = 0x7f090139;
        public static final int twelve = 0x7f090166;
        public static final int two = 0x7f090167;
    }

    public static final class attr {
        private attr() {}

        public static final int barcodeBorderColor = 0x7f040038;
        public static final int barcodeBorderThickness = 0x7f040039;
        public static final int barcodeCaptureAnimation = 0x7f04003a;
        public static final int barcodeFormats = 0x7f04003b;
        public static final int counterBorderColor = 0x7f0400a7;
        public static final int counterBorderThickness = 0x7f0400a8;
        public static final int debugOverlayVisible = 0x7f0400ae;
        public static final int fractionDigits = 0x7f0400fd;
        public static final int integerDigits = 0x7f04013b;
        public static final int meterAppearance = 0x7f040187;
        public static final int meterReadingCaptureAnimation = 0x7f040188;
        public static final int numberOfCounters = 0x7f04018e;
        public static final int regionOfDisinterestFillColor = 0x7f0401c8;
        public static final int regionOfInterestBorderColor = 0x7f0401c9;
        public static final int regionOfInterestBorderThickness = 0x7f0401ca;
        public static final int resultsOverlayVisible = 0x7f0401cc;
        public static final int timeout = 0x7f040245;
        public static final int timeoutAfterLastDetection = 0x7f040246;
        public static final int timeoutUnreadableCounter = 0x7f040247;
        public static final int videoAssetName = 0x7f040260;
        public static final int zoom = 0x7f04026d;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] MeterReadingView = { 0x7f040038, 0x7f040039,
            0x7f04003a, 0x7f04003b, 0x7f0400a7, 0x7f0400a8, 0x7f0400ae,
            0x7f0400fd, 0x7f04013b, 0x7f040187, 0x7f040188, 0x7f04018e,
            0x7f0401c8, 0x7f0401c9, 0x7f0401ca, 0x7f0401cc, 0x7f040245,
            0x7f040246, 0x7f040247, 0x7f040260, 0x7f04026d };

        public static final int MeterReadingView_barcodeBorderColor = 0;

        public static final int MeterReadingView_barcodeBorderThickness = 1;

        public static final int MeterReadingView_barcodeCaptureAnimation = 2;

        public static final int MeterReadingView_barcodeFormats = 3;

        public static final int MeterReadingView_counterBorderColor = 4;

        public static final int MeterReadingView_counterBorderThickness = 5;

        public static final int MeterReadingView_debugOverlayVisible = 6;

        public static final int MeterReadingView_fractionDigits = 7;

        public static final int MeterReadingView_integerDigits = 8;

        public static final int MeterReadingView_meterAppearance = 9;

        public static final int MeterReadingView_meterReadingCaptureAnimation = 10;

        public static final int MeterReadingView_numberOfCounters = 11;

        public static final int MeterReadingView_regionOfDisinterestFillColor = 12;

        public static final int MeterReadingView_regionOfInterestBorderColor = 13;

        public static final int MeterReadingView_regionOfInterestBorderThickness = 14;

        public static final int MeterReadingView_resultsOverlayVisible = 15;

        public static final int MeterReadingView_timeout = 16;

        public static final int MeterReadingView_timeoutAfterLastDetection = 17;

        public static final int MeterReadingView_timeoutUnreadableCounter = 18;

        public static final int MeterReadingView_videoAssetName = 19;

        public static final int MeterReadingView_zoom = 20;
    }
}
