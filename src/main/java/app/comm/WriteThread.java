/*
 * Writes one frame's payload on its own thread, then sends its Message once. what is set to 101
 * only when the write throws; otherwise it keeps the value it was obtained with.
 */
package app.comm;

import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;

public class WriteThread extends Thread {
    private Frame frame;
    private Message message;
    private OutputStream output;

    public WriteThread(OutputStream output, Frame frame, Message message)
    {
        this.output = output;
        this.frame = frame;
        this.message = message;
    }

    public void run() {
        try
        {
            output.write(Frame.toBytes(frame));
        }
        catch (IOException e)
        {
            message.what = 101;
        }
        message.sendToTarget();
    }
}
