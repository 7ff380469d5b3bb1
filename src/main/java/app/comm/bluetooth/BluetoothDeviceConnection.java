/*
 * Starts a connection to one fixed device. The Message obtained with argument 1 goes to a
 * ConnectThread, which sends it after its attempt, with what set to 101 if the attempt fails.
 */
package app.comm.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

import app.comm.ResponseListener;

public class BluetoothDeviceConnection extends SppConnectionBase {
    private final BluetoothDevice device;

    public BluetoothDeviceConnection(ResponseListener listener, boolean reconnect, BluetoothDevice device) {
        super(listener, reconnect);
        this.device = device;
    }

    @Override
    public void startConnection()
    {
        Message msg = obtainMessage(1);
        connectionThread = new ConnectThread(device, msg);
        connectionThread.start();
    }
}
