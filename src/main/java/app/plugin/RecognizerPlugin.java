package app.plugin;

import android.webkit.JavascriptInterface;

public class RecognizerPlugin extends JsBridge {

    public RecognizerPlugin(BridgeHost host) {
        super(host);
    }

    @Override
    public void release() {

    }

    /**
     * Fields are joined with form feeds, so eventName and eventData must not contain one.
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
        mediator.startRecognition();
    }

    @JavascriptInterface
    public void stop() {
        mediator.stopRecognition();
    }
}
