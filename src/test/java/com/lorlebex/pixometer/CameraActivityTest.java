/*
 * Drives the camera screen under Robolectric, using setup steps inherited from SyncedMeterTest.
 * One test toggles the torch and reopens the screen to see that the choice is kept. One enters
 * meter ids from the action bar menu while a template reading is open. One starts a barcode search
 * by hand, and one starts the speech service the screen launched and hears a reading spoken. The
 * shared enterMeterId helper types an id into the menu's dialog, confirms it and idles the main
 * looper, so the screen has acted on the answer before the test checks it.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.service.SpeechService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Job 5: the camera screen's torch button, its meter id entry in barcode mode, and the spoken
 * results of SpeechService.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest extends SyncedMeterTest {

    @Test
    public void theTorchButtonSwitchesTheLightAndTheMeterKeepsItsChoice() throws Exception {
        syncMeter("");
        // the device's camera has a torch
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        // The flash-mode-values key is the list Camera.Parameters reads the supported flash modes
        // from; "off,torch" offers exactly the two modes the torch button switches between.
        parameters.set("flash-mode-values", "off,torch");
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        device.release();

        CameraActivity camera = openCameraForNewReading();
        View torch = camera.findViewById(R.id.btnTorch);
        assertEquals(View.VISIBLE, torch.getVisibility());
        // Each click flips the mode: the first turns the torch on and the second turns it off
        // again.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(camera).getParameters().getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(camera).getParameters().getFlashMode());
        // A third click turns the torch back on, so the picture below is taken with the light on,
        // and that is the choice the reopened screen must start with.
        torch.performClick();
        capture(camera);

        // the next picture of this meter starts with the light on
        camera = openCameraForNewReading();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(camera).getParameters().getFlashMode());
    }

    @Test
    public void inBarcodeModeTheMenuTakesAMeterIdAndTheReadingIsForThatMeter() throws Exception {
        logIn(true, false);
        syncMeter("");
        // inventory mode, as the user set it: the meter templates head the list
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("inventory_mode", true).apply();
        // The camera screen is reached from the list below, so the permissions it asks for are
        // granted before anything starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start(MainActivity.class, null);
        final RecyclerView meters = (RecyclerView) main.findViewById(R.id.rvMeters);
        // The list loads in the background, so the wait runs until all seven rows are there; only
        // then is the first row, a template per the comment above, tapped.
        MeterServiceRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return meters.getAdapter().getItemCount() == 7;
            }
        });
        meters.getChildAt(0).performClick();
        Intent templateReading = next(main, ReadingDetailsActivity.class);
        CameraActivity camera = openCameraFrom(templateReading);
        // no picture without a meter to keep it for
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.btnCapture).getVisibility());

        // A known id switches the screen to that meter, which becomes the action bar title.
        enterMeterId(camera, "E-1");
        assertEquals("E-1", camera.getSupportActionBar().getTitle());

        // an unknown id offers a new meter from the template; "continue" reads on with E-1's digits
        enterMeterId(camera, "X-9");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's click reach the reader, which then still has 6 integer digits
        // and one counter.
        ShadowLooper.idleMainLooper();
        assertEquals(6, camera.mMeterReader.getIntegerDigits());
        assertEquals(1, camera.mMeterReader.getNumberOfCounters());

        capture(camera);
        // Capturing finishes the screen with a result. Both the loaded meter and the reading's
        // meter must be meterUrl, not a meter made for X-9.
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(meterUrl, ((MeterModel) result.getSerializableExtra(CameraActivity.INTENT_KEY_LOADED_METER)).getUrl());
        assertEquals(meterUrl, ((ReadingModel) result.getSerializableExtra(CameraActivity.INTENT_KEY_READING)).getMeter());
    }

    @Test
    public void aBarcodeSearchWithoutTemplateNorBarcodeFeatureAsksForTheMeterId() throws Exception {
        // Demo mode is off, barcode search is on, and no template meter comes with the intent.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra(CameraActivity.INTENT_KEY_DEMO_MODE, false).putExtra(CameraActivity.INTENT_KEY_BARCODE_SEARCH, true);
        CameraActivity camera = start(CameraActivity.class, search);
        // what onCreate does on a device the reading engine supports
        camera.startSearch();
        // Without a template or the barcode feature, the search falls back to asking for the id,
        // so the latest dialog's title is the enter-meter-id string.
        assertEquals(camera.getString(R.string.capturealerttitle_enter_meter_id),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theSpeechServiceTheAppStartsSpeaksReadingsWithTheVoicesSeparator() throws Exception {
        // the device has an English voice
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        syncMeter("");
        CameraActivity camera = openCameraForNewReading();

        // Robolectric records startService intents without running them. The intent the screen
        // sent is taken from the application's started-service queue and used to build the service
        // by hand.
        Intent speech = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SpeechService.class.getName(), speech.getComponent().getClassName());
        // startCommand gets no flags and start id 1. Creating the service makes the TextToSpeech
        // instance that is read back on the next line.
        Robolectric.buildService(SpeechService.class, speech).create().startCommand(0, 1);
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // the engine is ready
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The text uses a comma as the decimal separator. With the English voice it must come out
        // as "1234.5 kilowatt hours", the comma replaced by a point.
        SpeechService.speakOut(camera, "1234,5 kilowatt hours");
        // Queued main-looper work runs before the last spoken text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("1234.5 kilowatt hours", shadowOf(voice).getLastSpokenText());
    }

    /**
     * Opens the meter id dialog from the action bar menu, types into its android.R.id.edit field
     * and confirms with the positive button. Any dialog the confirmation opens becomes the latest
     * one, which is how the test above reaches the prompt for X-9.
     */
    private static void enterMeterId(CameraActivity camera, String id) {
        shadowOf(camera).clickMenuItem(R.id.action_meter_id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(id);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
