// Stand-in for the Bluetooth printer SDK's PrinterConnection (a device SDK, not served): an RFCOMM
// serial-port connection to the printer at the given address, its streams kept in static fields.
package com.bluetooth.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PrinterConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static OutputStream outputStream;
    public static InputStream inputStream;
    private final String address;
    private BluetoothSocket socket;

    public PrinterConnection(String address) { this.address = address; }

    public void connect() throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
        socket.connect();
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
    }

    public boolean isConnected() { return socket != null && socket.isConnected(); }

    public void disconnect() throws IOException {
        if (socket != null) socket.close();
        socket = null;
        outputStream = null;
        inputStream = null;
    }
}
