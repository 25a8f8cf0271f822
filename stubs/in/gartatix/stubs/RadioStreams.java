/*
 * Stand-in for the radio streams that the channels link to: an HTTP server on this machine, on a
 * plain socket so that its ICY headers keep the lower-case names that stream servers send. Each
 * stream of streams.tsv is endless PCM WAV audio (a sine tone), sent as fast as the client reads;
 * when the request asks for Icy-MetaData, a StreamTitle block follows every METAINT bytes. A
 * stream name that it does not have answers 404.
 */
package in.gartatix.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RadioStreams implements AutoCloseable {
    private static final int RATE = 22050;
    private static final int METAINT = 16000;
    private final Map<String, String[]> streams = new HashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;

    public RadioStreams() throws IOException {
        for (String line : Files.readAllLines(StandIns.data("streams.tsv"))) {
            if (!line.startsWith("#")) {
                String[] cols = line.split("\t");
                streams.put(cols[0], cols);
            }
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    clients.add(socket);
                    daemon(() -> serve(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "radio-stream");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            boolean icy = false;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                icy |= h.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
            }
            String[] stream = request.length < 2 ? null : streams.get(request[1].replaceAll("^/|\\?.*$", ""));
            OutputStream out = socket.getOutputStream();
            if (stream == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + stream[1] + "\r\nicy-genre: "
                    + stream[2] + "\r\nicy-br: " + stream[3] + "\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "")
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] title = titleBlock(stream[4]);
            byte[] tone = tone(Integer.parseInt(stream[5]));
            int sinceMeta = 0;
            for (byte[] chunk = wavHeader(); ; chunk = tone) {
                for (int off = 0; off < chunk.length; ) {
                    int n = icy ? Math.min(chunk.length - off, METAINT - sinceMeta) : chunk.length - off;
                    out.write(chunk, off, n);
                    off += n;
                    sinceMeta += n;
                    if (icy && sinceMeta == METAINT) {
                        out.write(title);
                        sinceMeta = 0;
                    }
                }
            }
        } catch (IOException clientGone) {
            // the player closed the stream
        } finally {
            clients.remove(socket);
        }
    }

    /** A WAV header of 16-bit mono PCM whose data chunk has no end. */
    private static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }

    /** One second of a sine tone. */
    private static byte[] tone(int hz) {
        ByteBuffer b = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE)));
        }
        return b.array();
    }

    /** The ICY metadata block: its length in 16-byte units, then the padded text. */
    private static byte[] titleBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
