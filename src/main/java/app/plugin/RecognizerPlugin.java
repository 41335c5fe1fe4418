/*
 * Exposes speech recognition to scripts under the name "recognizer", with start and stop posted to
 * the host instead of running on the calling thread. The SpeechInput mediator is given this
 * plugin, and sendEvent formats events as form-feed-separated strings for runScript.
 */
package app.plugin;

import android.webkit.JavascriptInterface;

import jp.co.solritec.quattro.SpeechInput;

public class RecognizerPlugin extends JsBridge {

    private final SpeechInput mediator;

    public RecognizerPlugin(BaseBridge host) {
        super(host);
        mediator = new SpeechInput(getContext(), this);
    }

    @Override
    public void release() {

    }

    /**
     * Produces "recognizer\f" + eventName + "\f" + eventData, the same layout the other plugins
     * use.
     */
    public void sendEvent(String eventName, String eventData) {
        runScript(getName() + "\f" + eventName + "\f" + eventData);
    }

    @Override
    public String getName() {
        return "recognizer";
    }

    @JavascriptInterface
    public void start() {
        // The recognizer is used on the main thread, where the host handler runs.
        host.post(new Runnable() {
            @Override
            public void run() {
                mediator.startListening();
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        // Posted for the same reason as start, so stopping runs on the same thread as starting.
        host.post(new Runnable() {
            @Override
            public void run() {
                mediator.stopListening();
            }
        });
    }
}
