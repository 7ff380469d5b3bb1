/*
 * Base thread that owns an input and output stream pair and the Message a subclass sends when its
 * work ends. Subclasses set the streams, and close releases both of them.
 */
package app.comm;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamConnection extends Thread {
    protected Message message;
    protected InputStream input;
    protected OutputStream output;

    protected StreamConnection(Message message)
    {
        this.message = message;
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public OutputStream getOutputStream()
    {
        return output;
    }

    /**
     * Returns true only when neither close throws. A stream that is already null counts as a
     * success. Both fields are cleared either way, so the getters return null after close.
     */
    public boolean close()
    {
        boolean result = false;
        boolean inputClosed = false;
        try
        {
            if (input != null)
                input.close();
            inputClosed = true;
        }
        catch (IOException e)
        {
        }
        try
        {
            if (output != null)
                output.close();
            result = inputClosed;
        }
        catch (IOException e)
        {
        }
        input = null;
        output = null;
        return result;
    }
}
