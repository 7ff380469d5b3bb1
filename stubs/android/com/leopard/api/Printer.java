// Stand-in for the Evolute "Leopard" printer SDK's Printer (a device SDK, not served): buffers text
// and writes it to the printer stream. Like the SDK, it refuses to work unless Setup activated the
// library, which the stand-in Setup never does.
package com.leopard.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Printer {
    private static final int SUCCESS = 0, FAILURE = -1, NOT_ACTIVATED = -2;
    private final Setup setup;
    private final OutputStream out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public Printer(Setup setup, OutputStream out, InputStream in) {
        this.setup = setup;
        this.out = out;
    }

    public int iFlushBuf() {
        if (!setup.isActivated()) return NOT_ACTIVATED;
        buffer.reset();
        return SUCCESS;
    }

    public int iPrinterAddData(byte font, String data) {
        if (!setup.isActivated()) return NOT_ACTIVATED;
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        buffer.write(bytes, 0, bytes.length);
        buffer.write('\n');
        return SUCCESS;
    }

    public int iStartPrinting(int copies) {
        if (!setup.isActivated()) return NOT_ACTIVATED;
        try {
            for (int i = 0; i < copies; i++) buffer.writeTo(out);
            out.flush();
            return SUCCESS;
        } catch (IOException e) {
            return FAILURE;
        }
    }

    public int iPaperFeed() {
        if (!setup.isActivated()) return NOT_ACTIVATED;
        try {
            out.write(new byte[]{'\n', '\n', '\n'});
            out.flush();
            return SUCCESS;
        } catch (IOException e) {
            return FAILURE;
        }
    }
}
