/*
 * Wraps Android's SpeechRecognizer to run a recognition session and report through a
 * RecognizerPlugin events named "partial", "final" and "error". startListening creates the
 * recognizer lazily with a SpeechResultListener and starts it in the device locale with free-form,
 * partial results and up to three alternatives. The listener sends each non-empty partial
 * alternative, the top final alternative or a message for the error code, and after a final result
 * or an error destroys the recognizer so the next startListening builds a new one. stopListening
 * ends a session from outside and clears the same field.
 */
package jp.co.solritec.quattro;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.plugin.JsBridge;
import app.plugin.RecognizerPlugin;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechInput
{
    private final Context context;
    private SpeechRecognizer recognizer = null;
    private final RecognizerPlugin callback;

    /**
     * The bridge must be a RecognizerPlugin; any other type fails this cast with
     * ClassCastException.
     */
    public SpeechInput(Context ctx, JsBridge cb)
    {
        context = ctx;
        callback = (RecognizerPlugin) cb;
    }

    /**
     * From API 24 the first entry of the configuration's locale list is used, before that the
     * single locale field.
     */
    @SuppressWarnings("deprecation")
    private Locale getLocale()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    public void startListening()
    {
        Context appCtx = context.getApplicationContext();
        // When no recognition service exists, only an error event is sent and no recognizer is
        // created.
        if (!SpeechRecognizer.isRecognitionAvailable(appCtx)) {
            callback.sendEvent("error", "RecognitionService not available.");
            return;
        }

        try {
            // Reused across calls while set; reset and stopListening null it so the next call
            // builds a fresh one.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                recognizer.setRecognitionListener(new SpeechResultListener());
            }

            Locale locale = getLocale();
            // From API 21 the locale's own tag is used, earlier a language-country pair built by
            // hand; a Japanese-Japan locale gives "ja-JP" either way.
            String localeTag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? locale.toLanguageTag()
                : String.format(
                    Locale.ENGLISH, "%s-%s", locale.getLanguage().toLowerCase(),
                    locale.getCountry().toUpperCase());

            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeTag);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            recognizer.startListening(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Stops, cancels and destroys a live recognizer; with none, it only clears the field.
     */
    public void stopListening()
    {
        if (recognizer != null) {
            recognizer.stopListening();
            recognizer.cancel();
            recognizer.destroy();
        }
        recognizer = null;
    }

    class SpeechResultListener implements RecognitionListener
    {
        /**
         * Runs after a final result or an error; nulling the field keeps startListening from
         * reusing a destroyed recognizer.
         */
        private void reset()
        {
            recognizer.stopListening();
            recognizer.destroy();
            recognizer = null;
        }

        @Override
        public void onBeginningOfSpeech() {}

        @Override
        public void onBufferReceived(byte[] buffer) {}

        @Override
        public void onEndOfSpeech() {}

        @Override
        public void onError(int i)
        {
            String msg;
            switch (i) {
                case SpeechRecognizer.ERROR_AUDIO:
                    msg = "Audio recording error.";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    msg = "Other client side errors.";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    msg = "Insufficient permissions";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    msg = "Other network related errors.";
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    msg = "Network operation timed out.";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    msg = "No recognition result matched.";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    msg = "RecognitionService busy.";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    msg = "Server sends error status.";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    msg = "No speech input";
                    break;
                // Codes not listed here send an error event with an empty message.
                default:
                    msg = "";
                    break;
            }
            callback.sendEvent("error", msg);
            reset();
        }

        @Override
        public void onEvent(int i, Bundle bundle) {}

        @SuppressWarnings("deprecation")
        private void decodeData(String evName, Bundle data)
        {
            ArrayList<String> texts = data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (String text : texts) {
                if (text.length() > 0) callback.sendEvent(evName, text);
            }
        }

        @Override
        public void onPartialResults(Bundle bundle)
        {
            decodeData("partial", bundle);
        }

        @Override
        public void onReadyForSpeech(Bundle bundle) {}

        @SuppressWarnings("deprecation")
        @Override
        public void onResults(Bundle bundle) {
            String text = "";
            ArrayList<String> texts = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the top alternative is sent; an empty list sends "final" with an empty string.
            if (texts.size() > 0) text = texts.get(0);
            callback.sendEvent("final", text);
            reset();
        }

        @Override
        public void onRmsChanged(float v) {}
    }
}
