/*
 * Opens a Bluetooth socket on its own thread and reports the result once. run lets the subclass
 * create and connect the socket, then takes its streams. A null socket or a failure to get the
 * streams sets what to 101 before the Message is sent. close releases the streams first and then
 * the socket.
 */
package app.comm.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import app.comm.StreamConnection;

import java.io.IOException;

public abstract class BluetoothConnection extends StreamConnection {
    protected BluetoothSocket socket;

    protected BluetoothConnection(Message msg)
    {
        super(msg);
    }

    private boolean connectStreams()
    {
        if (socket != null)
        {
            try
            {
                input = socket.getInputStream();
                output = socket.getOutputStream();
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * run treats a socket left null as a failed connection; a non-null socket is used for its
     * streams.
     */
    protected abstract void connectSocket();

    public void run()
    {
        Log.i("BluetoothConnection", "start connecting");
        connectSocket();
        if ((socket == null) || (!connectStreams()))
        {
            Log.e("BluetoothConnection", "Failed to connect");
            message.what = 101;
        }
        message.sendToTarget();
    }

    /**
     * Returns false if closing the socket throws, even when the streams closed without error.
     */
    public boolean close()
    {
        boolean result = super.close();
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                return false;
            }
        }
        return result;
    }
}
