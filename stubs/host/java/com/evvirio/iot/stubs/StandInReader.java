package com.evvirio.iot.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Wi-Fi NFC reader, on 127.0.0.1 at a free port. It answers the framed commands
 * (AA 00, progress, length, 02, then the tag command) for the stand-in tag put on it, one reply
 * frame per request; with no tag on it the card id poll answers with status 01.
 */
public class StandInReader implements Closeable {
    private final ServerSocket server;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private volatile StandInTag tag;

    public StandInReader() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.add(socket);
                    new Thread(() -> serve(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Puts the tag on the reader, or takes it off with null. */
    public void putOn(StandInTag tag) {
        this.tag = tag;
    }

    private void serve(Socket socket) {
        try (Socket connection = socket) {
            connection.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            while (!server.isClosed()) {
                byte[] header = new byte[9];
                in.readFully(header);
                byte[] command = new byte[(ByteBuffer.wrap(header).getShort(6) & 0xFFFF) - 1];
                in.readFully(command);
                StandInTag current = tag;
                byte[] reply;
                byte status = 0;
                if (current == null) {
                    reply = new byte[0];
                    status = 1;
                } else {
                    reply = current.answer(command);
                }
                ByteBuffer frame = ByteBuffer.allocate(9 + reply.length);
                frame.put((byte) 0xAA).put(status).put(Arrays.copyOfRange(header, 2, 6))
                        .putShort((short) (reply.length + 1)).put((byte) 2).put(reply);
                out.write(frame.array());
                out.flush();
            }
        } catch (IOException closed) {
            // the app closed its socket, or the reader was stopped
        }
    }

    /** Stops the reader: it drops its connections and accepts no more. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket connection : connections) {
            connection.close();
        }
    }
}
