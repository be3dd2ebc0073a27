package com.beldevex.platform.shared.standin.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Windows web server with NTLM authentication (IIS): the 401 / type-1 / type-2 / type-3 handshake on one
 * keep-alive connection. It accepts the type-3 message when its user and domain match; the password is not checked
 * (that needs MD4, which the JDK does not offer). A connection stays authenticated once accepted, as with IIS.
 */
final class NtlmServer implements HttpHandler {
    private final String domain;
    private final String user;
    private final HttpHandler next;
    private final Set<String> authenticated = ConcurrentHashMap.newKeySet();

    NtlmServer(String domain, String user, HttpHandler next) {
        this.domain = domain;
        this.user = user;
        this.next = next;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String conn = ex.getRemoteAddress().toString();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Authentication is kept per remote address and port and outlives the connection, unlike
        // IIS, which forgets it when the connection closes; only a failed handshake from that
        // address clears it.
        if (auth == null && authenticated.contains(conn)) {
            next.handle(ex);
            return;
        }
        byte[] msg = auth != null && auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5).trim()) : null;
        int type = msg != null && msg.length >= 12 ? le(msg).getInt(8) : 0;
        ex.getRequestBody().readAllBytes();
        if (type == 1) {
            deny(ex, "NTLM " + Base64.getEncoder().encodeToString(challenge()));
        } else if (type == 3 && user.equalsIgnoreCase(field(msg, 36)) && domain.equalsIgnoreCase(field(msg, 28))) {
            authenticated.add(conn);
            next.handle(ex);
        } else {
            authenticated.remove(conn);
            deny(ex, "NTLM");
        }
    }

    private static void deny(HttpExchange ex, String challenge) throws IOException {
        ex.getResponseHeaders().add("WWW-Authenticate", challenge);
        ex.sendResponseHeaders(401, -1);
        ex.close();
    }

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A UTF-16LE string from the security buffer (length, max length, offset) at the given offset. */
    private static String field(byte[] msg, int at) {
        ByteBuffer b = le(msg);
        return new String(msg, b.getInt(at + 4), b.getShort(at) & 0xffff, StandardCharsets.UTF_16LE);
    }

    /** Type-2 message: unicode, NTLM, extended session security and target info (domain name) flags, a fixed challenge. */
    private byte[] challenge() {
        byte[] name = domain.getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer info = le(new byte[4 + name.length + 4]).putShort((short) 2).putShort((short) name.length).put(name);
        ByteBuffer m = le(new byte[48 + name.length + info.capacity()]);
        m.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        m.putShort((short) name.length).putShort((short) name.length).putInt(48);
        m.putInt(0x1 | 0x4 | 0x200 | 0x8000 | 0x10000 | 0x80000 | 0x800000 | 0x20000000);
        m.put(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}).put(new byte[8]);
        m.putShort((short) info.capacity()).putShort((short) info.capacity()).putInt(48 + name.length);
        m.put(name).put(info.array());
        return m.array();
    }
}
