/*
 * Adapts ZXing's MultiFormatReader to the BarcodeReader interface. setFormats converts the app's
 * formats to ZXing's and stores them as decode hints, and decode returns an empty map until a
 * non-empty format list is set. decode turns quarter-rotated NV21 frames into a reused buffer,
 * crops the requested region into a luminance source, decodes one barcode, and maps its result
 * points to a centre and size in frame coordinates. A successful decode remembers its frame so
 * getResultBitmap can render it later; a failed one clears it. Calls share the rotated buffer and
 * reader state without locking.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.google.zxing.BarcodeFormat.UPC_A;
import static com.google.zxing.DecodeHintType.POSSIBLE_FORMATS;
import static com.lorlebex.meterreading.BarcodeFormat.AZTEC;
import static com.lorlebex.meterreading.BarcodeFormat.CODE_128;
import static com.lorlebex.meterreading.BarcodeFormat.CODE_39;
import static com.lorlebex.meterreading.BarcodeFormat.CODE_93;
import static com.lorlebex.meterreading.BarcodeFormat.DATA_MATRIX;
import static com.lorlebex.meterreading.BarcodeFormat.EAN_13;
import static com.lorlebex.meterreading.BarcodeFormat.EAN_8;
import static com.lorlebex.meterreading.BarcodeFormat.ITF;
import static com.lorlebex.meterreading.BarcodeFormat.PDF417;
import static com.lorlebex.meterreading.BarcodeFormat.QR_CODE;
import static com.lorlebex.meterreading.BarcodeFormat.UPC_E;
import static java.lang.Math.max;
import static java.lang.Math.min;

class ZxingBarcodeReader implements BarcodeReader {

    private static final String TAG = ZxingBarcodeReader.class.getCanonicalName();
    /**
     * Lists the formats this adapter maps in both directions; UPC_A is absent, though ZXing
     * results of that kind are reported as EAN_13.
     */
    private static final List<com.lorlebex.meterreading.BarcodeFormat> SUPPORTED_FORMATS;

    static {
        SUPPORTED_FORMATS = new ArrayList<>();
        SUPPORTED_FORMATS.add(AZTEC);
        SUPPORTED_FORMATS.add(CODE_39);
        SUPPORTED_FORMATS.add(CODE_93);
        SUPPORTED_FORMATS.add(CODE_128);
        SUPPORTED_FORMATS.add(DATA_MATRIX);
        SUPPORTED_FORMATS.add(EAN_8);
        SUPPORTED_FORMATS.add(EAN_13);
        SUPPORTED_FORMATS.add(ITF);
        SUPPORTED_FORMATS.add(PDF417);
        SUPPORTED_FORMATS.add(QR_CODE);
        SUPPORTED_FORMATS.add(UPC_E);
    }

    /**
     * Null when the ZXing classes are missing at runtime; decode then returns an empty map,
     * setFormats returns false and reset does nothing.
     */
    @Nullable
    private MultiFormatReader reader;
    @Nullable
    private List<com.lorlebex.meterreading.BarcodeFormat> enabledFormats;

    /**
     * Frame of the last successful decode, kept so getResultBitmap can convert it; null after a
     * decode that found nothing.
     */
    private Frame lastFrame;
    /**
     * Output of rotateNv21, reallocated only when the frame size changes; decode reads it straight
     * after rotating.
     */
    @Nullable
    private byte[] rotatedBuffer;

    ZxingBarcodeReader() {
        try {
            reader = new MultiFormatReader();
        } catch (NoClassDefFoundError e) {
            reader = null;
            Log.e(TAG, "Fallback barcode reader cannot be found, no barcode reading available!");
        }
    }

    @Override
    public boolean isAvailable() {
        return reader != null;
    }

    @Override
    @NonNull
    public Map<BarcodeReadingResult, ContentRegion> decode(@NonNull Frame frame, @Nullable Rect inputRegion) {
        // A fresh map for each call; it holds at most one entry, since only one barcode is decoded
        // per frame.
        Map<BarcodeReadingResult, ContentRegion> result = new HashMap<>();
        if (reader == null) {
            return result;
        }
        // Until setFormats has stored a non-empty list, decode finds nothing.
        if (enabledFormats == null || enabledFormats.isEmpty()) {
            return result;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        byte[] buffer = frame.getData();
        // Frames at 90 or 270 are both turned a quarter clockwise before decoding, and width and
        // height swap to match the new buffer. A frame at 180 is decoded unrotated; only its
        // result coordinates are mirrored below.
        if (frame.getRotation() == 90 || frame.getRotation() == 270) {
            rotateNv21(buffer, width, height);
            buffer = rotatedBuffer;
            // swap width and height
            int tmp = width;
            //noinspection SuspiciousNameCombination
            width = height;
            height = tmp;
        }
        // Without a region the whole, possibly rotated, image is searched, so the offsets added
        // later are zero.
        if (inputRegion == null) {
            inputRegion = new Rect(0, 0, width, height);
        }
        // Null when the region does not fit inside the buffer; decoding is then skipped and an
        // empty map returned.
        PlanarYUVLuminanceSource source = createSource(buffer, inputRegion, width, height);
        Result decoded = null;
        if (source != null) {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                // decodeWithState decodes with the hints already stored by setFormats.
                decoded = reader.decodeWithState(bitmap);
            } catch (ReaderException e) {
                Logger.logError(TAG, "Caught an exception during barcode reading", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException during barcode reading!", e);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "ArrayIndexOutOfBoundsException during barcode reading!", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Passed argument was invalid", e);
            } finally {
                // Reset after every attempt, including failed ones, so no decoder state carries
                // into the next frame.
                reader.reset();
            }
        }
        if (decoded != null) {
            // The decoded text serves as the value of both the result key and the region.
            BarcodeReadingResult readingResult = new BarcodeReadingResult(toAppFormat(decoded.getBarcodeFormat()), decoded.getText());
            ContentRegion region = new ContentRegion();
            region.value = decoded.getText();
            ResultPoint[] resultPoints = decoded.getResultPoints();
            if (resultPoints != null) {
                // With two points, the centre x is their midpoint, the width their distance and y
                // the first point's y, while the height is fixed at 10. For example, points
                // (100,50) and (300,52) give x 200, y 50 and width 200.
                if (resultPoints.length == 2) { // 1D barcode
                    ResultPoint p1 = resultPoints[0];
                    ResultPoint p2 = resultPoints[1];
                    region.x = (p1.getX() + p2.getX()) / 2;
                    region.y = p1.getY();
                    region.width = p2.getX() - p1.getX();
                    region.height = 10; // nominal height
                } else if (resultPoints.length == 4 && (decoded.getBarcodeFormat() == UPC_A || decoded
                        .getBarcodeFormat() == com.google.zxing.BarcodeFormat.EAN_13)) {
                    ResultPoint p1 = resultPoints[0];
                    ResultPoint p2 = resultPoints[1];
                    region.x = (p1.getX() + p2.getX()) / 2;
                    region.y = p1.getY();
                    region.width = p2.getX() - p1.getX();
                    region.height = 10; // nominal height
                } else if (resultPoints.length == 4) { // 2D barcode
                    // Other four-point codes use the box spanned by all points. For example,
                    // points with x from 10 to 90 and y from 20 to 80 give centre (50,50) and size
                    // 80x60.
                    float left = min(resultPoints[0].getX(), min(resultPoints[1].getX(), min(resultPoints[2].getX(), resultPoints[3].getX())));
                    float top = min(resultPoints[0].getY(), min(resultPoints[1].getY(), min(resultPoints[2].getY(), resultPoints[3].getY())));
                    float right = max(resultPoints[0].getX(), max(resultPoints[1].getX(), max(resultPoints[2].getX(), resultPoints[3].getX())));
                    float bottom = max(resultPoints[0].getY(), max(resultPoints[1].getY(), max(resultPoints[2].getY(), resultPoints[3].getY())));
                    region.x = (left + right) / 2;
                    region.y = (top + bottom) / 2;
                    region.width = right - left;
                    region.height = bottom - top;
                }
            }
            // Coordinates so far are relative to the crop, so the region's offset moves them into
            // the decoded buffer.
            region.x += inputRegion.left;
            region.y += inputRegion.top;
            // For 180 the centre is mirrored through the frame size; for 270 it is mirrored
            // through the swapped size, so in a 640x480 frame a centre at (100,200) becomes
            // (380,440). At 90 the rotated coordinates are returned unchanged.
            if (frame.getRotation() == 180) {
                region.x = frame.getWidth() - region.x;
                region.y = frame.getHeight() - region.y;
            } else if (frame.getRotation() == 270) {
                region.x = frame.getHeight() - region.x;
                region.y = frame.getWidth() - region.y;
            }
            // Every ZXing result is reported with no angle, full confidence and an unknown
            // location.
            region.angle = 0;
            region.confidence = 1;
            region.location = ContentRegion.Location.UNKNOWN;
            result.put(readingResult, region);
            // Kept only after a success, so getResultBitmap converts this frame, including its
            // rotation.
            lastFrame = frame;
        } else {
            lastFrame = null;
        }
        return result;
    }

    private void rotateNv21(final byte[] buffer, final int width, final int height) {
        // NV21 needs width*height luma bytes plus half as many chroma bytes; for example, 640x480
        // needs 460800.
        if (rotatedBuffer == null || rotatedBuffer.length != (width * height * 3 / 2)) {
            rotatedBuffer = new byte[width * height * 3 / 2];
        }
        // For luma, each input column read bottom to top becomes one output row, which turns the
        // image a quarter clockwise.
        int counter = 0;
        // rotate y data
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                rotatedBuffer[counter++] = buffer[x + y * width];
            }
        }
        // rotate chroma data
        final int offset = width * height;
        // rotate U and V simultaneously
        counter = offset * 3 / 2 - 1;
        // Chroma is filled from the last byte backwards, two bytes at a time, so each V/U pair
        // stays together and in order while the half-resolution plane is rotated.
        for (int x = width - 1; x > 0; x -= 2) {
            for (int y = 0; y < height / 2; y++) {
                rotatedBuffer[counter--] = buffer[offset + x + y * width];
                rotatedBuffer[counter--] = buffer[offset + (x - 1) + y * width];
            }
        }
    }

    @Override
    public boolean setFormats(final List<com.lorlebex.meterreading.BarcodeFormat> formats) {
        if (reader == null) {
            return false;
        }
        Map<DecodeHintType, Collection<com.google.zxing.BarcodeFormat>> hints = new EnumMap<>(DecodeHintType.class);
        List<com.google.zxing.BarcodeFormat> formatsList = new ArrayList<>(formats.size());
        boolean valid = true;
        // Formats that cannot be mapped are logged and left out of the hints, but the full list is
        // still stored and false is returned.
        for (com.lorlebex.meterreading.BarcodeFormat format : formats) {
            try {
                formatsList.add(toZxingFormat(format));
            } catch (EnumConstantNotPresentException e) {
                Log.e(TAG, "Invalid barcode format: " + format.getStringValue());
                valid = false;
            }
        }
        hints.put(POSSIBLE_FORMATS, formatsList);
        reader.setHints(hints);
        // The caller's own list is stored, so getFormats hands back that same object.
        enabledFormats = formats;
        return valid;
    }

    @Override
    @Nullable
    public List<com.lorlebex.meterreading.BarcodeFormat> getFormats() {
        return enabledFormats;
    }

    @Override
    @NonNull
    public List<com.lorlebex.meterreading.BarcodeFormat> getSupportedFormats() {
        return SUPPORTED_FORMATS;
    }

    @Override
    @Nullable
    public Bitmap getResultBitmap() {
        // The bitmap is rendered afresh on each call from the last successful frame; it is null
        // before any decode and after a failed one.
        if (lastFrame == null) {
            return null;
        }
        return lastFrame.toBitmap();
    }

    @Override
    public void reset() {
        if (reader != null) {
            reader.reset();
        }
    }

    /**
     * Extracts the given region of the image and converts it into a {@link PlanarYUVLuminanceSource}
     *
     * @param inputData   data of the image to extract the region from
     * @param inputRegion region of the image to use
     * @param width       width of the passed {@code inputData} in pixels
     * @param height      height of the passed {@code inputData} in pixels
     * @return a luminance source to decode
     */
    @Nullable
    private PlanarYUVLuminanceSource createSource(byte[] inputData, Rect inputRegion, int width, int height) {
        PlanarYUVLuminanceSource source = null;
        try {
            // ZXing checks the crop against the image size and throws when it does not fit; any
            // exception is logged and turned into a null source. The last argument requests no
            // horizontal flip.
            source = new PlanarYUVLuminanceSource(inputData, width, height, inputRegion.left,
                    inputRegion.top, inputRegion.width(), inputRegion.height(), false);
        } catch (Exception e) {
            Log.e(TAG, "Could not evaluate image data!", e);
        }
        return source;
    }

    @NonNull
    private static com.lorlebex.meterreading.BarcodeFormat toAppFormat(@NonNull com.google.zxing.BarcodeFormat format) throws EnumConstantNotPresentException {
        // UPC_A results map to EAN_13, and ZXing formats with no counterpart throw.
        switch (format) {
            case AZTEC:
                return AZTEC;
            case CODE_39:
                return CODE_39;
            case CODE_93:
                return CODE_93;
            case CODE_128:
                return CODE_128;
            case DATA_MATRIX:
                return DATA_MATRIX;
            case EAN_8:
                return EAN_8;
            case EAN_13:
            case UPC_A:
                return EAN_13;
            case ITF:
                return ITF;
            case QR_CODE:
                return QR_CODE;
            case PDF_417:
                return PDF417;
            case UPC_E:
                return UPC_E;
            default:
                throw new EnumConstantNotPresentException(com.lorlebex.meterreading.BarcodeFormat.class, String.valueOf(format));
        }
    }

    @NonNull
    private static com.google.zxing.BarcodeFormat toZxingFormat(@NonNull com.lorlebex.meterreading.BarcodeFormat format) throws EnumConstantNotPresentException {
        // PDF417 is spelled differently in the two enums; the exception thrown for an unmapped
        // value is what setFormats catches.
        switch (format) {
            case AZTEC:
                return com.google.zxing.BarcodeFormat.AZTEC;
            case CODE_39:
                return com.google.zxing.BarcodeFormat.CODE_39;
            case CODE_93:
                return com.google.zxing.BarcodeFormat.CODE_93;
            case CODE_128:
                return com.google.zxing.BarcodeFormat.CODE_128;
            case DATA_MATRIX:
                return com.google.zxing.BarcodeFormat.DATA_MATRIX;
            case EAN_8:
                return com.google.zxing.BarcodeFormat.EAN_8;
            case EAN_13:
                return com.google.zxing.BarcodeFormat.EAN_13;
            case ITF:
                return com.google.zxing.BarcodeFormat.ITF;
            case QR_CODE:
                return com.google.zxing.BarcodeFormat.QR_CODE;
            case PDF417:
                return com.google.zxing.BarcodeFormat.PDF_417;
            case UPC_E:
                return com.google.zxing.BarcodeFormat.UPC_E;
            default:
                throw new EnumConstantNotPresentException(com.lorlebex.meterreading.BarcodeFormat.class, String.valueOf(format));
        }
    }
}
