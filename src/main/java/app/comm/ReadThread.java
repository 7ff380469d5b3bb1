/*
 * Reads one response from a stream on its own thread and delivers it once through a single
 * Message. It reads a 4-byte header, then an optional 4-byte extended length, then the payload in
 * chunks, and posts a Frame built from header bytes 0 and 1 and the payload. A stream error or end
 * of stream sets what to 101 instead, unless the read was cancelled. An exception whose message
 * contains "Try again" counts as a read with no data, and the loop tries again.
 */
package app.comm;

import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ReadThread extends Thread {
    int pendingCount = 0;
    private final InputStream input;
    int retryCount = 0;
    private boolean cancelled = false;
    private Message message;

    public ReadThread(InputStream input, Message message)
    {
        this.input = input;
        this.message = message;
    }

    /**
     * Builds an int from the four bytes that end at nOffset, so nOffset must be at least 3. The
     * byte at nOffset is the most significant and the byte at nOffset-3 the least. For example,
     * bytes {0x10,0,0,0} with offset 3 give 16. A top byte of 0x80 or more gives a negative
     * result.
     */
    public int readInt(byte[] bArray, int nOffset)
    {
        int result = 0;
        int i;
        for (i = 0; i < 4; i++)
        {
            result += (bArray[nOffset - i] & 0xFF) << (8*(3-i));
        }
        return result;
    }
    /**
     * The flag is checked only between reads, so a read that is already blocked is not
     * interrupted; if that read then fails, nothing is reported.
     */
    protected void cancel()
    {
        cancelled = true;
    }

    public void run()
    {
        int nLength = 0;
        int retlen = 0;

        // Header layout: byte 0 is a status, byte 1 a command code, and bytes 2 and 3 a
        // little-endian payload length.
        byte[] data = new byte[4];
        while (!cancelled && (nLength < 4))
        {
            retlen = 0;
            try
            {
                retlen = input.read(data, nLength, 4 - nLength);
                // The check runs after every read, including partial ones. A nonzero first byte
                // ends the thread at once with a Frame whose ins is 0 and whose data is one zero
                // byte. No length or payload is read in that case.
                if ((data[0] & 0xff) != 0)
                {
                    Frame frame = Frame.create(data[0], (byte)0, new byte[1]);
                    try
                    {
                        message.obj = frame;
                        message.sendToTarget();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // String.valueOf turns a null exception message into "null", so an exception
                // without a message is reported as 101.
                if (!String.valueOf(e.getMessage()).contains("Try again"))
                {
                    try
                    {
                        message.what = 101;
                        if (!cancelled) message.sendToTarget();
                    }
                    catch (Exception ee) {}
                    return;
                }
            }
            // A return of -1 means end of stream. It is reported as 101, and the partial header is
            // discarded.
            if (retlen != -1)
            {
                nLength += retlen;
            }
            else
            {
                try
                {
                    message.what = 101;
                    if (!cancelled) message.sendToTarget();
                }
                catch (Exception ee) {}
                return;
            }
        }
        int currentLength = 0;
        // Byte 3 is the high byte. For example, data[2]=0x10 and data[3]=0x01 give 0x0110, which
        // is 272. For command 0x02 a header length of 5 makes 7 bytes to read.
        int highByte = data[3] & 0xff;
        int lowByte = data[2] & 0xff;
        currentLength = highByte << 8;
        currentLength += lowByte;
        // Payloads of these commands carry two more bytes than the header states
        switch (data[1] & 0xff)
        {
            case 0x00:
            case 0x02:
            case 0x03:
            case 0x10:
            case 0x15:
            case 0x18:
            case 0x35:
            case 0x37:
            case 0x41:
            case 0x6C:
            case 0x6D:
            case 0x6E:
            case 0x6F:
            case 0x7D:
            case 0x7E:
            case 0x7F:
            case 0xF3:
                currentLength += 2;
                break;
        }
        // A length of 0xFFFF means the real length follows as a 4-byte value
        if ((highByte == 0xFF) && (lowByte == 0xFF))
        {
            // The extended length replaces currentLength outright, so the two extra bytes from the
            // switch above are not added in this case.
            nLength = 0;
            byte[] lengthBytes = new byte[4];
            while (!cancelled && (nLength < 4))
            {
                retlen = 0;
                try
                {
                    retlen = input.read(lengthBytes, nLength, 4 - nLength);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (!String.valueOf(e.getMessage()).contains("Try again"))
                    {
                        try
                        {
                            message.what = 101;
                            if (!cancelled) message.sendToTarget();
                        }
                        catch (Exception ee) {}
                        return;
                    }
                }
                if (retlen != -1)
                {
                    nLength += retlen;
                }
                else
                {
                    try
                    {
                        message.what = 101;
                        if (!cancelled) message.sendToTarget();
                    }
                    catch (Exception ee) {}
                    return;
                }
                // A read that returns nothing waits 50 ms before the next attempt, so the loop
                // does not spin.
                if (retlen == 0)
                {
                    try
                    {
                        sleep(50);
                    }
                    catch (InterruptedException e){}
                }
            }
            // lengthBytes[3] is most significant, so the extended length is little-endian like the
            // 2-byte field.
            currentLength = readInt(lengthBytes, 3);
        }

        // With a length of 0 no Frame is posted, and the Message is never sent.
        if (currentLength > 0)
        {
            // The buffer grows with the bytes actually received
            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(currentLength, 4096));
            // Each read asks for at most the bytes still owed, so it never takes bytes beyond this
            // payload.
            byte[] chunk = new byte[Math.min(currentLength, 4096)];
            nLength = 0;
            while (!cancelled && (nLength < currentLength))
            {
                retlen = 0;
                try
                {
                    retlen = input.read(chunk, 0, Math.min(chunk.length, currentLength - nLength));
                    if (retlen > 0)
                    {
                        received.write(chunk, 0, retlen);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (!String.valueOf(e.getMessage()).contains("Try again"))
                    {
                        try
                        {
                            message.what = 101;
                            if (!cancelled) message.sendToTarget();
                        }
                        catch (Exception ee) {}
                        return;
                    }
                }
                if (retlen != -1)
                {
                    nLength += retlen;
                }
                else
                {
                    try
                    {
                        message.what = 101;
                        if (!cancelled) message.sendToTarget();
                    }
                    catch (Exception ee) {}
                    return;
                }
                // An empty chunk read waits 10 ms before the next attempt.
                if (retlen == 0)
                {
                    try
                    {
                        sleep(10);
                    }
                    catch (InterruptedException e){}
                }
            }
            byte[] msg = received.toByteArray();
            // The Frame carries the header's status as cla and its command code as ins.
            Frame frame = Frame.create(data[0], data[1], msg);
            try
            {
                message.obj = frame;
                message.sendToTarget();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        System.out.println("Out of Thread");
    }

}
