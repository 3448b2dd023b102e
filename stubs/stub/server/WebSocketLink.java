// Stand-in for the game gateway's WSS /websocket (part of the stand-in server, see StubServer): an
// RFC 6455 server side over TLS: the upgrade handshake, then binary frames each holding one 0xD2
// frame (mark, 4-byte length, MessageProtos.Message), handed to the link's handler; pings answered
// with pongs, a close with a close.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

final class WebSocketLink implements Push.Link {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final DataInputStream in;
    private final OutputStream out;

    private WebSocketLink(Socket socket) throws IOException {
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** Takes the upgrade request; null when it is not a WebSocket upgrade of /websocket. */
    static WebSocketLink accept(Socket socket) throws IOException {
        WebSocketLink link = new WebSocketLink(socket);
        String first = link.line();
        String key = null;
        for (String line = link.line(); !line.isEmpty(); line = link.line()) {
            if (line.toLowerCase(Locale.US).startsWith("sec-websocket-key:")) key = line.substring(18).trim();
        }
        if (key == null || !first.startsWith("GET /websocket ")) {
            link.out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return null;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        link.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        link.out.flush();
        return link;
    }

    private String line() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("closed");
            if (b != '\r') line.write(b);
        }
        return line.toString("US-ASCII");
    }

    /** The next binary message's payload (the 0xD2 frame); null once the link closes. */
    byte[] read() throws IOException {
        while (true) {
            int head = in.read();
            if (head < 0) return null;
            int opcode = head & 0x0F;
            int second = in.readUnsignedByte();
            long length = second & 0x7F;
            if (length == 126) length = in.readUnsignedShort(); else if (length == 127) length = in.readLong();
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            if (opcode == 0x8) {
                write(0x8, payload);
                return null;
            }
            if (opcode == 0x9) write(0xA, payload);
            if (opcode == 0x2) return payload;
        }
    }

    @Override
    public void send(byte[] message) throws IOException {
        byte[] frame = new byte[5 + message.length];
        frame[0] = (byte) 0xD2;
        for (int i = 0; i < 4; i++) frame[1 + i] = (byte) (message.length >>> (24 - 8 * i));
        System.arraycopy(message, 0, frame, 5, message.length);
        write(0x2, frame);
    }

    private synchronized void write(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            for (int i = 7; i >= 0; i--) frame.write((int) ((long) payload.length >>> (8 * i)));
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }
}
