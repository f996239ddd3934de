/*
 * Exercises the detail screen of a reading that exists only on the server. The helper logs in with
 * or without the notes feature, seeds a meter and uploads a blank picture. It posts a reading
 * whose annotations place a value box, a note and a location, adds a reading request, syncs, and
 * opens the reading from the list. It waits for the downloaded picture and for the zoom animation,
 * so the tests can check the picture size, the zoom's scale and translation, and which fields
 * show.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.pixometer.utils.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Job 3: a synced reading in view mode: its picture, fetched when it is not on the device and
 * zoomed onto the value, the prediction of the meter's reading request, notes and location.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingDetailsTest extends SyncedMeterTest {

    @Test
    public void thePictureIsDownloadedAndZoomedOntoTheValue() throws Exception {
        // A 400x300 picture whose 100x40 value box is centred at (200,150), the picture's own
        // centre.
        View screen = openReadingWithPicture(false, "", 400, 300, 200, 150, 100, 40);

        ImageView picture = (ImageView) screen.findViewById(R.id.ivReadingPicture);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());
        // The downloaded picture is also stored on the device, and the local reading records its
        // path.
        assertTrue(new File(localReadings().get(0).getImageMeta().getImagePath()).isFile());

        // A 288x240 frame and a 100x40 value: zoom 288 / 100 = 2 (in whole numbers) x 0.65, with the
        // value's centre, the picture's, in the middle of the frame.
        View frame = screen.findViewById(R.id.zflReadingPicture);
        assertEquals(288, frame.getWidth());
        assertEquals(1.3f, picture.getScaleX(), 0.001f);
        // Scaling by 1.3 about the left edge is undone by this shift, which keeps the frame's
        // centre fixed: 144 - 1.3 * 144 = -43.2 for the 288-wide frame.
        assertEquals(frame.getWidth() / 2f - 1.3f * frame.getWidth() / 2f, picture.getTranslationX(), 0.01f);

        // Without the notes feature, the note and location annotations are not shown.
        assertEquals(View.GONE, screen.findViewById(R.id.etNotes).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.etLocation).getVisibility());
    }

    /** A 640x480 picture, its value box of 150x50 at (470,130): in the frame once zoomed. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aValueAwayFromThePicturesCentreIsZoomedIntoTheFrame() throws Exception {
        View screen = openReadingWithPicture(false, "", 640, 480, 470, 130, 150, 50);

        ImageView picture = (ImageView) screen.findViewById(R.id.ivReadingPicture);
        View frame = screen.findViewById(R.id.zflReadingPicture);
        // The drawable's intrinsic width may differ from 640 through density scaling. The factor
        // converts picture pixels to drawable units.
        float pixel = picture.getDrawable().getIntrinsicWidth() / 640f;
        // The box corners are centre ± half size: 470 ± 75 gives 395 to 545, and 130 ± 25 gives
        // 105 to 155.
        float[] box = {395 * pixel, 105 * pixel, 545 * pixel, 155 * pixel};
        // mapPoints puts the corners into view coordinates through the ImageView's matrix. The
        // loop below then applies the view's scale and translation.
        picture.getImageMatrix().mapPoints(box);
        assertTrue(picture.getScaleX() > 1f);
        for (int i = 0; i < box.length; i++) {
            // The corner array alternates x and y, so even indices are checked against the frame
            // width and odd ones against its height.
            boolean x = i % 2 == 0;
            float shown = (x ? picture.getTranslationX() : picture.getTranslationY()) + box[i] * picture.getScaleX();
            assertTrue("value box outside the frame: " + shown, shown >= 0 && shown <= (x ? frame.getWidth() : frame.getHeight()));
        }
    }

    @Test
    public void thePredictionNotesAndLocationShowWhenTheServerAllowsNotes() throws Exception {
        // The extra meter JSON makes the meter a water meter in m^3, shown with a superscript
        // unit.
        View screen = openReadingWithPicture(true, ",\"physical_medium\":\"water\",\"physical_unit\":\"m^3\"", 400, 300, 200, 150, 100, 40);

        assertEquals("1100.0 m³", text(screen, R.id.etMeterReading));
        TextView prediction = (TextView) screen.findViewById(R.id.meter_reading_prediction);
        assertEquals(View.VISIBLE, prediction.getVisibility());
        assertEquals("Expected between 1050 and 1150", prediction.getText().toString());
        // The reading of 1100 lies inside the request's 1050 to 1150, and the prediction is
        // expected in black.
        assertEquals(Color.BLACK, prediction.getCurrentTextColor());

        assertEquals("Behind the door", text(screen, R.id.etNotes));
        assertEquals("Cellar", text(screen, R.id.etLocation));
        // In view mode, notes and location are shown but cannot be edited.
        assertFalse(screen.findViewById(R.id.etNotes).isEnabled());
        assertFalse(screen.findViewById(R.id.etLocation).isEnabled());
    }

    /**
     * A reading of 1100.0 whose picture was uploaded with a value annotation, a note and a
     * location, and a reading request expecting 1050 to 1150; opened from the readings of its
     * meter once its picture is shown.
     */
    private View openReadingWithPicture(boolean notes, String meterJson, int width, int height, int centerX, int centerY,
                                        int valueWidth, int valueHeight) throws Exception {
        // The notes flag passed to logIn is what Module.canAddNoteToReading is later awaited to
        // report.
        logIn(false, notes);
        seedMeter(meterJson);
        // A blank bitmap of the requested size stands as the picture. Only its dimensions and the
        // annotation box matter here.
        String image = uploadImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        service.api("POST", "readings/", "{\"meter\":\"" + meterUrl + "\",\"reading_date\":\"2024-01-31T10:00:00.000Z\","
                + "\"value\":\"1100.0\",\"applied_method\":\"ocr\",\"image_meta\":{\"image\":\"" + image + "\",\"annotations\":["
                + "{\"meaning\":\"value\",\"text\":\"1100.0\",\"rectangle\":{\"center_x\":" + centerX + ",\"center_y\":" + centerY
                + ",\"width\":" + valueWidth + ",\"height\":" + valueHeight + "}},"
                + "{\"meaning\":\"notes\",\"text\":\"Behind the door\"},{\"meaning\":\"location\",\"text\":\"Cellar\"}]}}");
        // The request's span is wide enough to cover the reading's date, so its 1050 to 1150 range
        // applies to this reading.
        service.server.createReadingRequest(meterUrl, "2000-01-01", "2099-12-31", 1050, 1150, 0, 0);
        service.sync();

        ReadingsActivity readings = openReadings();
        // A final copy is needed for the anonymous Callable to read the parameter.
        final boolean featureNotes = notes;
        // The screen decides whether to show notes from this flag, so it must reflect the login
        // before the reading is opened.
        MeterServiceRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Module.canAddNoteToReading() == featureNotes;
            }
        });
        ((RecyclerView) readings.findViewById(R.id.rvReadings)).getChildAt(0).performClick();
        // next returns the intent the click started, and start launches that activity so its view
        // tree can be inspected.
        final View screen = start(ReadingDetailsActivity.class, next(readings, ReadingDetailsActivity.class)).getWindow().getDecorView();
        // The picture is fetched from the server asynchronously, so the drawable is null until the
        // download completes.
        MeterServiceRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) screen.findViewById(R.id.ivReadingPicture)).getDrawable() != null;
            }
        });
        // the zoom starts after 250 ms and runs for 400 ms
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // By now the picture is set and the zoom has finished, so scale and translation hold their
        // final values.
        return screen;
    }
}
