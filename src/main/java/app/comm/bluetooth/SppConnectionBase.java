/*
 * Base for serial-port-profile Bluetooth connections. It supplies the standard service UUID and
 * passes messages straight to ConnectionManager.
 */
package app.comm.bluetooth;

import android.os.Message;

import app.comm.ConnectionManager;
import app.comm.ResponseListener;

import java.util.UUID;

public abstract class SppConnectionBase extends ConnectionManager {
    /**
     * This is the Bluetooth Serial Port Profile UUID. ConnectThread uses it to create the socket
     * it connects.
     */
    protected static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    public SppConnectionBase(ResponseListener listener, boolean reconnect)
    {
        super(listener, reconnect);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
