package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a Shoutcast/Icecast-style streaming server and a file host, which cannot be had here.
 * <ul>
 * <li>{@code /stream}: streams an audio file of the media folder (harbour_waves.wav, else the first .wav),
 * looping and paced at its byte rate, to each listener on its own endless connection;</li>
 * <li>{@code /files/NAME}: the files of the media folder, with their Content-Type (404 when missing);</li>
 * <li>{@code /page.html}: a tiny text/html page (for the refusal of downloads by MIME type);</li>
 * <li>{@code /7.html}: a Shoutcast v1 status page built from its own state:
 * {@code CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE}.</li>
 * </ul>
 * Run as {@code java stubs/server/MediaServer.java [port]} (port also from {@code -Dmedia.port}, default 8765).
 */
public class MediaServer {
    /** The fixed maximum of listeners reported by the status page. */
    public static final int MAX_LISTENERS = 32;

    private final ServerSocket serverSocket;
    private final File mediaDir;
    private final File streamFile;
    private final Set<Socket> sockets = new HashSet<>();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    private MediaServer(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        File preferred = new File(mediaDir, "harbour_waves.wav");
        File[] wavs = mediaDir.listFiles((dir, name) -> name.endsWith(".wav"));
        if (!preferred.isFile() && wavs != null && wavs.length > 0) {
            Arrays.sort(wavs);
            preferred = wavs[0];
        }
        streamFile = preferred;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(port));
        Thread acceptor = new Thread(this::acceptLoop, "MediaServer-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on {@code port} serving the files of {@code mediaDir}. */
    public static MediaServer start(int port, File mediaDir) {
        try {
            return new MediaServer(port, mediaDir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start media server on port " + port, e);
        }
    }

    /** Stops accepting and ends every open connection. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            sockets.clear();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                synchronized (sockets) {
                    if (!running) {
                        socket.close();
                        return;
                    }
                    sockets.add(socket);
                }
                Thread t = new Thread(() -> handle(socket), "MediaServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            if (path.equals("/stream")) {
                stream(socket, out);
            } else if (path.equals("/7.html")) {
                respond(out, 200, "text/html", statusPage().getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("/page.html")) {
                respond(out, 200, "text/html", "<html><body>page</body></html>".getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.startsWith("/files/")) {
                String name = java.net.URLDecoder.decode(path.substring("/files/".length()), "UTF-8");
                File file = new File(mediaDir, name);
                if (name.contains("/") || name.contains("\\") || !file.isFile()) {
                    respond(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    respond(out, 200, contentType(name), Files.readAllBytes(file.toPath()));
                }
            } else {
                respond(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException ignored) {
            // the listener went away or the server stopped
        } finally {
            synchronized (sockets) {
                sockets.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.0 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) return "audio/x-wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        return "application/octet-stream";
    }

    /** The WAV header's byte rate (bytes per second), at offset 28 of the file. */
    private static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    /** The offset of the samples: just past the "data" chunk's header. */
    private static int dataOffset(byte[] wav) {
        int pos = 12;
        while (pos + 8 <= wav.length) {
            int size = (wav[pos + 4] & 0xff) | (wav[pos + 5] & 0xff) << 8 | (wav[pos + 6] & 0xff) << 16 | (wav[pos + 7] & 0xff) << 24;
            if (wav[pos] == 'd' && wav[pos + 1] == 'a' && wav[pos + 2] == 't' && wav[pos + 3] == 'a') {
                return pos + 8;
            }
            pos += 8 + size + (size & 1);
        }
        return 44;
    }

    synchronized String statusPage() {
        int bitrate = 0;
        try {
            bitrate = byteRate(Files.readAllBytes(streamFile.toPath())) * 8 / 1000;
        } catch (IOException ignored) {
        }
        return "<html><body>" + currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                + "," + uniqueListeners.size() + "," + bitrate + "," + streamFile.getName() + "</body></html>";
    }

    /** Sends the header once, then the samples in a loop, paced at the byte rate, until the listener leaves. */
    private void stream(Socket socket, OutputStream out) throws IOException {
        byte[] wav = Files.readAllBytes(streamFile.toPath());
        int start = dataOffset(wav);
        int chunk = Math.max(1, byteRate(wav) / 10);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(socket.getInetAddress().getHostAddress());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-name: " + streamFile.getName()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(wav, 0, start);
            int pos = start;
            while (running) {
                int n = Math.min(chunk, wav.length - pos);
                out.write(wav, pos, n);
                out.flush();
                pos = pos + n >= wav.length ? start : pos + n;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("media.port", 8765);
        start(port, new File("stubs/media"));
        System.out.println("Media server on http://localhost:" + port + "/ (stream, files/NAME, 7.html)");
        Thread.currentThread().join();
    }
}
