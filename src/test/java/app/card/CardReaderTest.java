/*
 * Drives a CardReader over Robolectric's shadow RFCOMM socket, with the test acting as the remote
 * reader. The test writes reply frames into the socket's input feeder and reads the app's requests
 * from its output sink. A dynamic proxy records every callback into two parallel lists, and await
 * pumps the main looper until a named callback shows up there. Each test starts from a link that
 * has already reported onConnected.
 */
package app.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Plays the card reader on the streams of Robolectric's shadow Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    /**
     * Names of PrinterCallback methods in call order; args holds each call's argument array at the
     * same index, so an index found here selects the matching arguments.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    private CardReader reader;
    private OutputStream toApp;
    private InputStream fromApp;

    @Before
    public void connect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        // Bytes written to toApp appear on the socket input stream that the reader reads, and
        // fromApp yields whatever the reader writes to the socket.
        toApp = shadowSocket.getInputStreamFeeder();
        fromApp = shadowSocket.getOutputStreamSink();
        // The handler records every callback and returns null, which suits void methods; for a
        // method without parameters Proxy passes null as the argument array.
        PrinterCallback callback = (PrinterCallback) Proxy.newProxyInstance(PrinterCallback.class.getClassLoader(),
                new Class<?>[] {PrinterCallback.class}, (proxy, method, a) -> {
                    events.add(method.getName());
                    args.add(a);
                    return null;
                });
        reader = new CardReader();
        reader.connect(device, callback);
        // Setup waits for onConnected, so every test begins on a live link.
        await("onConnected");
        assertEquals(3, reader.connectionState);
    }

    @After
    public void disconnect() throws Exception {
        reader.disconnect();
        toApp.close();
    }

    @Test
    public void versionReplyReachesCallback() throws Exception {
        byte[] version = "V1.2".getBytes("US-ASCII");
        reader.requestVersion();
        assertArrayEquals(new byte[] {27, 118}, readRequest(2));
        reply(version, false);
        await("onResponseData");
        assertArrayEquals(version, (byte[]) args.get(events.indexOf("onResponseData"))[0]);
    }

    @Test
    public void badChecksumIsRefused() throws Exception {
        reader.requestVersion();
        readRequest(2);
        reply("V1.2".getBytes("US-ASCII"), true);
        await("onChecksumError");
        assertFalse(events.contains("onResponseData"));
    }

    @Test
    public void statusReplyBeforeAnyCardRequestIsDropped() throws Exception {
        toApp.write(new byte[] {0, 46, 2, 0, (byte) 0x90, 0});
        toApp.flush();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        reader.requestVersion();
        readRequest(2);
        reply("V1.2".getBytes("US-ASCII"), false);
        await("onResponseData");
    }

    @Test
    public void linkEndingBeforeAReplyReportsTheDisconnect() throws Exception {
        reader.requestVersion();
        readRequest(2);
        toApp.close();
        await("onDisconnected");
    }

    private byte[] readRequest(int length) throws Exception {
        byte[] request = new byte[length];
        // read may return fewer bytes than asked for, so it loops until length bytes have arrived.
        for (int n = 0; n < length; ) n += fromApp.read(request, n, length - n);
        return request;
    }

    /** Header: status 0, ins 0, payload length low byte first; then the payload and its CRC-16/XMODEM, low byte first. */
    private void reply(byte[] payload, boolean corrupt) throws Exception {
        // CRC-16 with polynomial 0x1021 and initial value 0, fed most significant bit first; the
        // int is never masked to 16 bits, but higher bits never flow back into bits 0 to 15, and
        // only those two bytes are written.
        int crc = 0;
        for (byte b : payload) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        // Flipping bit 0 keeps the frame well formed but makes its checksum wrong, e.g. 0x1234
        // goes out as bytes 0x35, 0x12.
        if (corrupt) crc ^= 1;
        // Length as two bytes, low first: a 4-byte payload gives 4, 0.
        toApp.write(new byte[] {0, 0, (byte) payload.length, (byte) (payload.length >> 8)});
        toApp.write(payload);
        toApp.write(new byte[] {(byte) crc, (byte) (crc >> 8)});
        toApp.flush();
    }

    private void await(String event) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // ending as soon as the event is seen.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On timeout the assertion fails with the recorded event list as its actual value, which
        // shows the callbacks that did arrive.
        assertEquals(event, events.contains(event) ? event : events.toString());
    }
}
