/*
 * A thread that drains an input stream in 128-byte chunks until end of stream, keeps the decoded
 * text up to maxSize characters, passes every chunk to the overridable bytesRead hook, then closes
 * the stream. An IOException from a read or from the hook is logged and stops reading, but the
 * close still runs.
 */
package com.beldevex.platform.shared.executables.actions;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamReader extends Thread {

    private static final Logger _log = LoggerFactory.getLogger(StreamReader.class);
    private static final long MAX_READER_SIZE = 1024;

    private final InputStream inputStream;
    /**
     * Shared counter for thread names; it is bumped before use, so the first reader is named
     * StreamReader2.
     */
    private static AtomicInteger atomicInteger = new AtomicInteger(1);
    private final StringBuffer output = new StringBuffer();
    long maxSize;

    public StreamReader(InputStream inputStream) {
        this(inputStream, MAX_READER_SIZE);
    }

    public StreamReader(InputStream inputStream, long maxSize) {
        super("StreamReader" + atomicInteger.addAndGet(1));
        this.inputStream = inputStream;
        this.maxSize = maxSize;
    }

    protected void bytesRead(byte[] bytesRead, int size) throws IOException {
    }

    public void run() {
        byte[] buffer = new byte[128];
        int numOfReadBytes;
        try {
            numOfReadBytes = inputStream.read(buffer);
            while (numOfReadBytes != -1) {
                // The cap is checked before appending, so a chunk may overshoot: with 1000
                // characters kept, a 128-byte chunk gives 1128, and getOutput trims back to 1024.
                if (numOfReadBytes > 0 && output.length() < maxSize) {
                    output.append(new String(buffer, 0, numOfReadBytes));
                }
                bytesRead(buffer, numOfReadBytes);
                numOfReadBytes = inputStream.read(buffer);
            }
        } catch (IOException e) {
            _log.error("Exception caught", e);
        }
        try {
            inputStream.close();
        } catch (IOException e) {

        }
    }

    public String getOutput() {
        return output.length() > maxSize ? output.substring(0, (int) maxSize) : output.toString();
    }
}
