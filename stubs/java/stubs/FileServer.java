/*
 * Accepts one connection at a time on a loopback port, on a daemon thread. It writes each upload's
 * body into the folder as FILEID_name, then appends the header fields, stored path and size to
 * received for tests to read.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the school's file server that SendImage uploads to over TCP on 127.0.0.1: reads the
 * 1000-byte header "<vms>NAME=VALUE&...", then the file's bytes up to the closing "</vms>", stores
 * the file under its FILEID and name, and answers "ok" (or "er" for a transfer it cannot read).
 */
public class FileServer {
    private static final int HEADER_LENGTH = 1000;
    private static final byte[] END = "</vms>".getBytes(StandardCharsets.US_ASCII);

    /** Each stored upload: its header fields. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final File folder;

    public FileServer(File folder) throws Exception {
        this.folder = folder;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // an accept under way when stop() closes the socket can still return a connection
                    if (!server.isClosed()) {
                        receive(socket);
                    }
                } catch (Exception ignored) {
                }
            }
        }, "stub-file-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (Exception ignored) {
        }
    }

    private void receive(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] header = new byte[HEADER_LENGTH];
        new DataInputStream(in).readFully(header);
        String text = new String(header, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("<vms>")) {
            out.write("er".getBytes());
            return;
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.substring(5).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq).toUpperCase(), pair.substring(eq + 1));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while (!endsWithEnd(body) && (count = in.read(buffer)) > 0) {
            body.write(buffer, 0, count);
        }
        if (!endsWithEnd(body)) {
            out.write("er".getBytes());
            return;
        }
        byte[] bytes = Arrays.copyOf(body.toByteArray(), body.size() - END.length);
        String name = new File(fields.getOrDefault("FILEPATH", "file")).getName();
        File file = new File(folder, fields.getOrDefault("FILEID", "0") + "_" + name);
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            fileOut.write(bytes);
        }
        fields.put("STOREDPATH", file.getAbsolutePath());
        fields.put("STOREDSIZE", String.valueOf(bytes.length));
        received.add(Collections.unmodifiableMap(fields));
        out.write("ok".getBytes());
        out.flush();
    }

    private static boolean endsWithEnd(ByteArrayOutputStream body) {
        byte[] bytes = body.toByteArray();
        return bytes.length >= END.length && Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - END.length, bytes.length), END);
    }
}
