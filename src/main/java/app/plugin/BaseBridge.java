/*
 * Abstract host that the plugin interfaces call back into. It also queues outgoing messages for
 * the page. The queue and the ready and busy flags are all guarded by the queue's own monitor. A
 * dispatch cycle starts with onDispatch and ends when pollMessage finds the queue empty.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;

import jp.co.solritec.MIDIClient.MidiClient;

public abstract class BaseBridge
	extends Handler
{
    private final Context context;
    private Queue<String> messageQueue = new LinkedList<String>();
    private boolean ready = false;
    private boolean busy = false;


    public BaseBridge(Context context_)
    {
        super();

        context = context_;
    }

    public abstract void onResume();
    public abstract void onPause();
    public abstract void onExit();

    public abstract MidiClient getMidiClient();

    public abstract Activity getActivity();


    public abstract void evaluateScript(String script_);
    /**
     * With ready true and busy false, the first enqueue sets busy and calls onDispatch; later
     * enqueues only add to the queue until pollMessage drains it.
     */
    protected void enqueue(String message_)
    {
        synchronized (messageQueue)
        {
            messageQueue.offer(message_);

            if (ready && !busy)
            {
                busy = true;
                onDispatch();
            }
        }
    }

    public abstract void handleEvent(String data_);

    public abstract void stopAll();

    public abstract void readBarcode(String manual_type_);

    public abstract void importFile(String type_);

    public abstract void exportFile(String data_);

    public abstract void exportFiles(String[] data_);

    public abstract void handleFileEvent(String data_);

    protected Context getContext()
    {
        return context;
    }



    public abstract void sendCommand(String name_, String data_);

    public abstract void onDispatch();
    /**
     * A null result resets busy, so the next enqueue triggers onDispatch again.
     */
    protected String pollMessage()
    {
        synchronized (messageQueue) {
            String message = messageQueue.poll();
            if (message == null) busy = false;
            return message;
        }
    }

    protected void setReady(boolean ready_)
    {
        synchronized (messageQueue)
        {
            // Becoming ready also marks busy, so enqueues during this dispatch don't trigger a
            // second one; onDispatch runs while the lock is held.
            ready = busy = ready_;

            if (ready)
            {
                onDispatch();
            }
        }
    }
}
