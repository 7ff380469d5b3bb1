/*
 * Holds a one-byte class and instruction code with a private copy of a payload. toBytes hands back
 * only the payload, so cla and ins are never part of what gets written.
 */
package app.comm;

public class Frame {
    public byte cla;
    public   byte ins;
    public   int length;
    public byte[] data;

    public Frame(byte Cla, byte Ins, byte[] Data)
    {
        cla = Cla;
        ins = Ins;
        // A null payload becomes an empty array with length 0, so toBytes always has an array to
        // copy.
        if (Data != null)
        {
            length = Data.length;
            data = new byte[Data.length];
            System.arraycopy(Data, 0, data, 0, Data.length);
        }
        else
        {
            length = 0;
            data = new byte[0];
        }
    }

    protected static Frame create(byte Cla, byte Ins, byte[] Data)
    {
        return new Frame(Cla, Ins, Data);
    }

    /**
     * Returns a fresh copy of the data bytes alone; cla and ins are left out.
     */
    protected static byte[] toBytes(Frame frame)
    {
        byte[] buffer = new byte[frame.length];
        System.arraycopy(frame.data, 0, buffer, 0, frame.length);
        return buffer;
    }

}
