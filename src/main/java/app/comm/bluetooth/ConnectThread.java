/*
 * Creates and connects the RFCOMM socket for one device. A socket on channel 1 is first created
 * through the hidden createInsecureRfcommSocket method via reflection and closed at once. It is
 * then replaced by a socket for the serial port UUID. Any exception during this setup leaves
 * socket null. Connection is then tried up to six times, and a socket that never connects is
 * closed and set to null.
 */
package app.comm.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;
import java.lang.reflect.Method;

public class ConnectThread extends BluetoothConnection {
    protected final BluetoothDevice device;
    private Message msg;

    public ConnectThread(BluetoothDevice device, Message msg) {
        super(msg);
        this.device = device;
        this.msg = msg;
    }

    @Override
    protected void connectSocket() {
        boolean success = false;
        try
        {
            // If the reflected method is missing or throws, the catch below runs before the UUID
            // socket is made. The whole setup then fails, even though the UUID socket alone might
            // have worked.
            Method m = this.device.getClass().getMethod("createInsecureRfcommSocket", int.class );
            socket = (BluetoothSocket) m.invoke(this.device, Integer.valueOf(1));
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // This is the socket that actually connects; the reflected one only serves to be
            // closed.
            socket = device.createRfcommSocketToServiceRecord(SppConnectionBase.SPP_UUID);
        }
        catch (Exception exception) {
            socket = null;
            return;
        }

        // Up to six connection attempts
        for (int retries = 0; retries <= 5; retries++)
        {
            try
            {
                if (socket != null)
                {
                    // Attempts follow one another with no pause between them.
                    socket.connect();
                    success = true;
                }
            }
            catch (IOException e)
            {
                success = false;
            }

            if (success)
                break;
        }

        // Clearing socket here is what lets run in the superclass report the failure as 101.
        if (!success) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = null;
        }
    }
}
