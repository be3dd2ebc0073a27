package com.beldevex.platform.shared.executables.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Copies everything read from the input stream to the output stream,
* closing the output stream when reading ends.
*/
public class StreamTransferer extends StreamReader {

    private final OutputStream outputStream;

    public StreamTransferer(InputStream in, OutputStream out) {
        super(in);
        this.outputStream = out;
    }

    @Override
    public void run() {
        // The output is closed even when reading fails, so a consumer on the other end sees end of
        // stream. Any close failure is swallowed so it cannot hide the original error.
        try {
            super.run();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The output is flushed after every chunk so the receiver sees data as soon as it is read, not
     * only when the stream closes.
     */
    protected void bytesRead(byte[] bytesRead, int size) throws IOException {
        outputStream.write(bytesRead, 0, size);
        outputStream.flush();
    }

}
