package app.comm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs one stream link: connects (subclass), writes frames with WriteThread and reads replies with
 * ReadThread, reporting to the listener on the main thread. Message what 1 = connected, 2 = frame
 * read, 3 = frame written, 101 = failure (sent by the threads on error).
 */
public abstract class ConnectionManager extends Handler {
    protected final ResponseListener listener;
    private final boolean reconnect;
    protected StreamConnection connectionThread;
    private ReadThread reader;
    private boolean connected;
    private boolean stopped;

    protected ConnectionManager(ResponseListener listener, boolean reconnect) {
        super(Looper.getMainLooper());
        this.listener = listener;
        this.reconnect = reconnect;
    }

    /** Starts connectionThread; it reports with what 1, or 101 when no link was made. */
    public abstract void startConnection();

    public void start() {
        stopped = false;
        startConnection();
    }

    /** Writes the data bytes; command is kept as the frame's ins byte. */
    public void send(byte[] data, int command) {
        if (!connected) {
            listener.onError(101);
            return;
        }
        new WriteThread(connectionThread.getOutputStream(), new Frame((byte) 0, (byte) command, data), obtainMessage(3)).start();
        readNext();
    }

    public void stop() {
        stopped = true;
        if (reader != null) reader.cancel();
        reader = null;
        if (connectionThread != null) connectionThread.close();
        if (connected) {
            connected = false;
            listener.onDisconnected();
        }
    }

    private void readNext() {
        if (reader == null || !reader.isAlive()) {
            reader = new ReadThread(connectionThread.getInputStream(), obtainMessage(2));
            reader.start();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (stopped) return;
        switch (msg.what) {
            case 1:
                connected = true;
                listener.onConnected();
                readNext();
                break;
            case 2:
                reader = null;
                listener.onFrame((Frame) msg.obj);
                readNext();
                break;
            case 101:
                listener.onError(101);
                boolean wasConnected = connected;
                connected = false;
                if (reader != null) reader.cancel();
                reader = null;
                if (connectionThread != null) connectionThread.close();
                if (wasConnected) listener.onDisconnected();
                if (reconnect && wasConnected) startConnection();
                break;
        }
    }
}
