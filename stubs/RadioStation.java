/*
 * Stand-in for an internet radio station (the real stations can't be reached from here).
 * Plain Java, no dependencies; the README names it. Each station added with station(name, title)
 * is served at GET /<name> as an endless live 16-bit PCM WAV stream (22.05 kHz stereo tone, sent
 * chunked). With the request header "Icy-MetaData: 1" it answers "icy-metaint" (lower case) and
 * inserts an ICY block StreamTitle='<title>'; after every META_INT audio bytes. title(name, text)
 * changes the title while it streams; cut(name) takes the station off the air: its running streams
 * drop without a proper end and it answers 404 until station(name, title) adds it again; any other
 * path answers 404.
 *
 * Alone: java stubs/RadioStation.java 8000    → http://127.0.0.1:8000/radio
 */
package stubs;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RadioStation implements AutoCloseable {
    public static final int RATE = 22050;
    public static final int CHANNELS = 2;
    public static final int META_INT = 8192;
    /** Bytes sent at once when a listener connects, then the stream goes at real time. */
    private static final int BURST = RATE * CHANNELS * 2 * 3;

    private final ServerSocket server;
    private final Map<String, String> titles = new ConcurrentHashMap<>();
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final Map<Socket, String> stationOf = new ConcurrentHashMap<>();

    public RadioStation(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "radio-station");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    public String url(String name) { return "http://127.0.0.1:" + port() + "/" + name; }

    public RadioStation station(String name, String title) { titles.put(name, title); return this; }

    public void title(String name, String title) { titles.put(name, title); }

    /** Takes the station off the air and drops its running streams. */
    public void cut(String name) {
        titles.remove(name);
        for (Socket s : open) {
            if (name.equals(stationOf.get(s))) closeQuietly(s);
        }
    }

    @Override public void close() throws IOException {
        server.close();
        for (Socket s : open) closeQuietly(s);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "radio-listener");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        open.add(s);
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            boolean icy = false;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                if (h.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1")) icy = true;
            }
            String name = request.length > 1 ? request[1].replaceFirst("^/", "").replaceFirst("\\?.*", "") : "";
            OutputStream out = s.getOutputStream();
            if (!titles.containsKey(name)) {
                out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            stationOf.put(s, name);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nTransfer-Encoding: chunked\r\n"
                    + "Connection: close\r\n" + (icy ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            stream(out, name, icy);
        } catch (IOException | InterruptedException e) {
            // The listener left or the stream was cut.
        } finally {
            open.remove(s);
            stationOf.remove(s);
        }
    }

    private void stream(OutputStream out, String name, boolean icy) throws IOException, InterruptedException {
        byte[] audio = wavHeader();
        long sample = 0;
        long sent = 0;
        int untilMeta = META_INT;
        long start = System.nanoTime();
        while (true) {
            // 100 ms of a 440 Hz tone per round.
            ByteBuffer pcm = ByteBuffer.allocate(RATE / 10 * CHANNELS * 2).order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.hasRemaining()) {
                short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * sample++ / RATE));
                for (int c = 0; c < CHANNELS; c++) pcm.putShort(v);
            }
            byte[] body = concat(audio, pcm.array());
            audio = new byte[0];
            if (icy) {
                ByteBuffer withMeta = ByteBuffer.allocate(body.length + 16 * 256);
                int i = 0;
                while (i < body.length) {
                    int n = Math.min(untilMeta, body.length - i);
                    withMeta.put(body, i, n);
                    i += n;
                    untilMeta -= n;
                    if (untilMeta == 0) {
                        withMeta.put(icyBlock(titles.getOrDefault(name, "")));
                        untilMeta = META_INT;
                    }
                }
                body = java.util.Arrays.copyOf(withMeta.array(), withMeta.position());
            }
            out.write((Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            sent += pcm.capacity();
            long ahead = (sent - BURST) * 1000L / (RATE * CHANNELS * 2) - (System.nanoTime() - start) / 1_000_000L;
            if (ahead > 0) Thread.sleep(ahead);
        }
    }

    /** ICY block: one length byte (in 16-byte units), then the padded metadata text. */
    static byte[] icyBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] b = new byte[1 + blocks * 16];
        b[0] = (byte) blocks;
        System.arraycopy(text, 0, b, 1, text.length);
        return b;
    }

    /** RIFF/WAVE header with the largest sizes, as live WAV streams send it. */
    static byte[] wavHeader() {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        h.putInt(16).putShort((short) 1).putShort((short) CHANNELS).putInt(RATE).putInt(RATE * CHANNELS * 2)
                .putShort((short) (CHANNELS * 2)).putShort((short) 16);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return h.array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        RadioStation st = new RadioStation(port).station("radio", "Radio de prueba");
        System.out.println("emisora: " + st.url("radio"));
        Thread.currentThread().join();
    }
}
