/*
 * Speaks text aloud through Android's TextToSpeech engine inside a started service. onCreate
 * creates the engine, which reports readiness asynchronously to onInit, and registers a
 * local-broadcast receiver. Callers use the static speakOut to broadcast text, the receiver passes
 * it to speakString, and onDestroy unregisters the receiver and shuts the engine down. onInit
 * picks the app's language, falls back to English, and stores that locale's decimal separator,
 * which speakString uses to rewrite numbers. mTts acts as the ready flag: once stopTTS nulls it,
 * speech requests do nothing.
 */
package com.lorlebex.pixometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Preferences;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SpeechService extends Service implements TextToSpeech.OnInitListener {

    private final static String TAG = SpeechService.class.getSimpleName();

    /**
     * Nulled by stopTTS after shutdown; speakString, stopTTS and onDestroy check for null, so a
     * stopped or failed engine turns requests into no-ops.
     */
    private TextToSpeech mTts;

    /**
     * Decimal separator of the locale the engine accepted in onInit; it keeps the char default
     * until onInit succeeds.
     */
    private char decimalSeparator;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.v(TAG, "Received intent: " + action);

            // Only the speak action is handled, with the text read from the extra that speakOut
            // puts under INTENT_KEY_TEXT.
            if (action.equals(INTENT_ACTION_SPEAK)) {
                Bundle extras = intent.getExtras();
                String text = (String) extras.get(INTENT_KEY_TEXT);
                speakString(text);
            }
        }
    };

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The engine starts asynchronously and reports its status to onInit, where language and
        // separator are set.
        mTts = new TextToSpeech(this, this);
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(INTENT_ACTION_SPEAK);
            broadcastManager.registerReceiver(receiver, filter);
        } catch (Exception e) {
            Log.e(TAG, "Could not register receiver", e);
        }
        DebugLog.v(TAG, "oncreate_service");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            broadcastManager.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e(TAG, "Could not unregister receiver", e);
        }
        if (mTts != null) {
            stopTTS();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only when started.
        return null;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            // we send locale-informaton from the string.xml!
            Locale locale = new Locale(getString(R.string.locale));
            DebugLog.d(TAG, "current app locale: " + locale);
            DebugLog.d(TAG, "current sys locale: " + Locale.getDefault());

            // Starts as not supported so that if setSpeechRate or setLanguage throws, the finally
            // block treats the language as unavailable and releases the engine.
            int result = TextToSpeech.LANG_NOT_SUPPORTED;

            try {
                mTts.setSpeechRate(Preferences.getSpeechRate());
                result = mTts.setLanguage(locale);
                // When the engine lacks the app's language, English is tried, and locale is
                // updated too so the separator below matches the language actually set.
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    locale = Locale.ENGLISH;
                    result = mTts.setLanguage(locale);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while setting TTS parameters", e);
            } finally {

                if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE
                        || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
                        || result == TextToSpeech.LANG_AVAILABLE) {
                    // Example: a locale whose separator is a comma yields ',', while English
                    // yields '.'.
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                    decimalSeparator = symbols.getDecimalSeparator();

                } else {
                    Log.e(TAG, "Language is not available.");

                    // Without a usable language the engine is released and mTts nulled, so later
                    // speak requests are silently dropped.
                    stopTTS();
                }
            }

        } else {
            Log.e(TAG, "Could not initialize TextToSpeech.");
        }
        DebugLog.v(TAG, "Initialized");
    }

    private void stopTTS() {
        if (mTts != null) {
            try {
                mTts.stop();
                // stop drops queued utterances before shutdown releases the engine; the finally
                // nulls mTts even if either call throws.
                mTts.shutdown();
            } catch (Exception e) {
                Log.e(TAG, "Exception during shutdown of TTS service", e);
            } finally {
                mTts = null;
            }
        }

    }

    public void speakString(String text) {

        if (mTts != null) {
            // Both '.' and ',' become the locale's separator: with English, 12,5 is spoken as
            // 12.5; with a comma locale, 12.5 becomes 12,5.
            String convertedText = text.replace('.', decimalSeparator).replace(',', decimalSeparator);
            DebugLog.d(TAG, "speaking original string '" + text + "' converted to '" + convertedText + "'.");

            try {
                // Rate is reread on every call so a changed preference applies without restarting;
                // QUEUE_ADD appends instead of interrupting current speech.
                mTts.setSpeechRate(Preferences.getSpeechRate());
                mTts.speak(convertedText, TextToSpeech.QUEUE_ADD, null);
            } catch (Exception e) {
                Log.e(TAG, "Exception during speakString", e);
            }
        }
    }

    /**
     * sends a broadcast with the attached parameters to the SpeechService
     *
     * @param context {@link Context}
     * @param text    {@link String}
     */
    public static void speakOut(Context context, String text) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_SPEAK);
        intent.putExtra(INTENT_KEY_TEXT, text);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(context);

        // If no receiver is registered, for example because the service isn't running, the
        // broadcast reaches no one and nothing is spoken.
        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(intent);
        }
        DebugLog.d(TAG, "Locally broadcasting intent: " + intent.getAction()
                + " for text '" + text + "'");
    }

    public static final String INTENT_ACTION_SPEAK = "com.lorlebex.pixometer.speechservice.speak";

    public static final String INTENT_KEY_TEXT = "text";

}
