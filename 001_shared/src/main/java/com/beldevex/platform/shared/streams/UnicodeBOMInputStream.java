package com.beldevex.platform.shared.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Wraps a stream and tells which Unicode byte order mark (BOM) it starts with. The mark stays in
 * the stream until {@link #skipBOM()} is called.
 */
public class UnicodeBOMInputStream extends InputStream {

    /** A Unicode byte order mark. */
    public enum BOM {
        /**
         * Declaration order is the matching order used in the constructor; keep each longer mark
         * before any shorter mark it begins with.
         */
        NONE("NONE"),
        UTF_8("UTF-8", 0xEF, 0xBB, 0xBF),
        UTF_32_LE("UTF-32 LE", 0xFF, 0xFE, 0x00, 0x00),
        UTF_32_BE("UTF-32 BE", 0x00, 0x00, 0xFE, 0xFF),
        UTF_16_LE("UTF-16 LE", 0xFF, 0xFE),
        UTF_16_BE("UTF-16 BE", 0xFE, 0xFF);

        private final String description;
        private final byte[] bytes;

        BOM(String description, int... bytes) {
            this.description = description;
            this.bytes = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                this.bytes[i] = (byte) bytes[i];
            }
        }

        @Override
        public String toString() {
            return description;
        }
    }

    private final PushbackInputStream in;
    private final BOM bom;
    private boolean skipped = false;

    public UnicodeBOMInputStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new NullPointerException("invalid input stream: null is not allowed");
        }
        in = new PushbackInputStream(inputStream, 4);
        byte[] head = new byte[4];
        int read = 0;
        int n;
        // A single read may return fewer bytes, so this loops until it has 4 bytes or reaches end
        // of stream; a shorter stream is fine.
        while (read < head.length && (n = in.read(head, read, head.length - read)) != -1) {
            read += n;
        }
        BOM found = BOM.NONE;
        // UTF-32 LE begins with the UTF-16 LE mark, so the longer marks are tried first
        for (BOM candidate : BOM.values()) {
            if (candidate != BOM.NONE && startsWith(head, read, candidate.bytes)) {
                found = candidate;
                break;
            }
        }
        bom = found;
        // The bytes are pushed back so reads still return the mark until skipBOM is called.
        if (read > 0) {
            in.unread(head, 0, read);
        }
    }

    private static boolean startsWith(byte[] head, int length, byte[] mark) {
        // A stream shorter than the mark never matches, so 2 bytes can't be a UTF-32 mark.
        if (length < mark.length) {
            return false;
        }
        for (int i = 0; i < mark.length; i++) {
            if (head[i] != mark[i]) {
                return false;
            }
        }
        return true;
    }

    /** The BOM the stream starts with, {@link BOM#NONE} if none. */
    public final BOM getBOM() {
        return bom;
    }

    /** Consumes the BOM bytes (once); later reads start after the mark. */
    public final synchronized UnicodeBOMInputStream skipBOM() throws IOException {
        if (!skipped) {
            // NONE has no bytes, so nothing is skipped for it.
            int toSkip = bom.bytes.length;
            while (toSkip > 0) {
                // skip may consume fewer bytes than asked, so this loops; 0 means end of stream.
                long n = in.skip(toSkip);
                if (n <= 0) {
                    break;
                }
                toSkip -= n;
            }
            // Marked as done even when fewer bytes were skipped, so a second call never consumes
            // content.
            skipped = true;
        }
        return this;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
