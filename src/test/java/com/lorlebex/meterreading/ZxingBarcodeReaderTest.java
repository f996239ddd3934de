/*
 * Draws a QR code into a synthetic NV21 frame and feeds the frame to a ZxingBarcodeReader limited
 * to QR codes. The reader must return exactly one result with the encoded text and format, both
 * for the frame as it is and for the frame turned 90 degrees. A plain white frame must give an
 * empty result.
 */
package com.lorlebex.meterreading;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZxingBarcodeReaderTest {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /** A white NV21 frame: full luminance, neutral chroma. */
    private static byte[] blankFrame() {
        // NV21 holds a full-size luminance plane followed by chroma at a quarter of the pixels, so
        // 320x240 takes 320*240*3/2 = 115200 bytes.
        final byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(data, 0, WIDTH * HEIGHT, (byte) 255);
        Arrays.fill(data, WIDTH * HEIGHT, data.length, (byte) 128);
        return data;
    }

    private static ZxingBarcodeReader qrReader() {
        final ZxingBarcodeReader reader = new ZxingBarcodeReader();
        reader.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        return reader;
    }

    /** A white frame with a QR code of "METER 12345678" drawn at its centre. */
    private static byte[] qrFrame() throws Exception {
        final BitMatrix code = new QRCodeWriter().encode("METER 12345678", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        final byte[] data = blankFrame();
        // This centres the code: for a 200-wide matrix the offsets are (320-200)/2 = 60 and
        // (240-200)/2 = 20.
        final int left = (WIDTH - code.getWidth()) / 2;
        final int top = (HEIGHT - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only the luminance plane is written, with a row stride of WIDTH; dark
                    // modules become 0 and the chroma stays neutral.
                    data[(top + y) * WIDTH + left + x] = 0;
                }
            }
        }
        return data;
    }

    private static void assertDecodesMeterCode(final Map<BarcodeReadingResult, ContentRegion> result) {
        // Exactly one entry: a duplicate detection would make the size larger.
        assertEquals(1, result.size());
        final BarcodeReadingResult barcode = result.keySet().iterator().next();
        assertEquals("METER 12345678", barcode.value);
        assertEquals(BarcodeFormat.QR_CODE, barcode.barcodeFormat);
    }

    @Test
    public void decodesQrCodeDrawnIntoFrame() throws Exception {
        // Rotation 0 with a null second argument decodes the frame as it is.
        assertDecodesMeterCode(qrReader().decode(new Frame(qrFrame(), WIDTH, HEIGHT, 0), null));
    }

    @Test
    public void decodesRotatedFrameWithoutRegion() throws Exception {
        // The default region is the whole buffer after its turn: 240x320 here.
        assertDecodesMeterCode(qrReader().decode(new Frame(qrFrame(), WIDTH, HEIGHT, 90), null));
    }

    @Test
    public void blankFrameGivesNoResult() {
        // With no dark pixels nothing is found, and decode returns an empty map rather than null.
        assertTrue(qrReader().decode(new Frame(blankFrame(), WIDTH, HEIGHT, 0), null).isEmpty());
    }
}
