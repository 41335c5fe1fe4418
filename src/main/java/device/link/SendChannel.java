/*
 * Serves a local TCP port that streams bytes from a ByteSource to the connected client, one
 * buffer-full per round.
 */
package device.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SendChannel extends TcpServer {

    public ByteSource source = null;
    private byte[] buffer = new byte[4096 * 2];

    SendChannel(RemoteDevice device) {
        super(0);
    }

    @Override
    boolean handleClient(DataInputStream input, DataOutputStream output) {
        // Without a source the client is dropped.
        if (source == null) {
            return false;
        }
        // The source fills at most 8192 bytes and returns how many to send.
        int len = source.read(buffer);
        try {
            output.write(buffer, 0, len);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    void onDisconnected() {}

    @Override
    void onConnected() {}
    
}
