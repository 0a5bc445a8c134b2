/*
 * Plays the card's WiFi side: a TCP server on loopback port 8475 whose daemon thread accepts a
 * single connection. It records each framed command and answers 0x0A with a listing and 0x0B with
 * file contents, both taken from the FakeCard's files map. Other commands are recorded but get no
 * reply.
 */
package com.velredor.ai.card.ble;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The card's WiFi side: a TCP server on the card host's port 8475 speaking the framed protocol of ../shared/CARD.md. */
public class FakeCardWifi implements AutoCloseable {
    /** Every command the app sent, as [cmd, data...]. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    private final FakeCard card;
    private final ServerSocket server;

    public FakeCardWifi(FakeCard card) throws IOException {
        this.card = card;
        server = new ServerSocket();
        // Address reuse lets the next test bind the same port while an earlier socket still
        // lingers.
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 8475));
        Thread thread = new Thread(this::serve, "FakeCardWifi");
        thread.setDaemon(true);
        thread.start();
    }

    public boolean received(int cmd) {
        return commands.stream().anyMatch(c -> (c[0] & 0xFF) == cmd);
    }

    static byte[] frame(int cmd, byte[] data) {
        // A 24-byte header, then the data, then a 16-byte tail. The header text is space-padded to
        // 15 bytes, byte 15 is the command, and bytes 20 to 23 hold the big-endian data length.
        // The tail text is space-padded to 16. A one-byte payload gives a 41-byte frame.
        ByteBuffer b = ByteBuffer.allocate(24 + data.length + 16);
        b.put(Arrays.copyOf("XnoteWifiHead".getBytes(StandardCharsets.US_ASCII), 15)).put((byte) cmd).putShort((short) 0);
        b.putShort((short) 0).putInt(data.length).put(data);
        b.put(Arrays.copyOf("XnoteWifiTail".getBytes(StandardCharsets.US_ASCII), 16));
        byte[] out = b.array();
        for (int i : new int[]{13, 14}) out[i] = ' ';
        for (int i = out.length - 3; i < out.length; i++) out[i] = ' ';
        return out;
    }

    private void serve() {
        // The loop ends when readFully throws on the app closing the connection; closing the
        // server before anyone connects ends accept the same way.
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] head = new byte[24];
                in.readFully(head);
                // The length comes from header bytes 20 to 23; the header text and tail are read
                // but not checked.
                byte[] data = new byte[ByteBuffer.wrap(head, 20, 4).getInt()];
                in.readFully(data);
                in.readFully(new byte[16]);
                commands.add(FakeCard.concat(new byte[]{head[15]}, data));
                answer(head[15] & 0xFF, data, out);
            }
        } catch (IOException closed) {
            // the app closed the connection
        }
    }

    private void answer(int cmd, byte[] data, OutputStream out) throws IOException {
        if (cmd == 0x0A) {
            for (Map.Entry<String, byte[]> f : card.files.entrySet()) {
                out.write(frame(0x0A, FakeCard.concat(new byte[]{0}, FakeCard.name14(f.getKey()),
                        ByteBuffer.allocate(4).putInt(f.getValue().length).array(), new byte[]{1})));
            }
            out.write(frame(0x0A, new byte[]{0}));
        } else if (cmd == 0x0B) {
            // Only the 14-byte name is used, with no offset as on the Bluetooth side. The file
            // goes out in data frames of up to 1000 bytes, so 2500 bytes take 1000, 1000 and 500.
            byte[] file = card.files.get(new String(data, 0, 14, StandardCharsets.UTF_8).trim());
            if (file == null) {
                out.write(frame(0x0B, new byte[]{1}));
                return;
            }
            out.write(frame(0x0B, FakeCard.concat(new byte[]{0}, ByteBuffer.allocate(4).putInt(file.length).array())));
            for (int i = 0; i < file.length; i += 1000) {
                out.write(frame(0x0B, Arrays.copyOfRange(file, i, Math.min(file.length, i + 1000))));
            }
            out.write(frame(0x0B, new byte[]{2}));
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
