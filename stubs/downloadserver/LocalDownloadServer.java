// Stands in for the app's font and wallpaper download hosts (cdn.example, wallpapers.example):
// a small local HTTP server. Any path ending in .ttf or .otf gets a copy of a DejaVu font this
// machine has (chosen by the name, or the file in system property pentanote.download.font); any
// other path gets a small solid-colour PNG whose colour is derived from the path.
// The app's download URLs point here when system property pentanote.download.base holds
// baseUrl() before the app starts. Run alone: java downloadserver.LocalDownloadServer [port].
package downloadserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class LocalDownloadServer {
    private static final String[] FONTS = {"DejaVuSans", "DejaVuSerif", "DejaVuSansMono",
            "DejaVuSans-Bold", "DejaVuSerif-Bold", "DejaVuSansMono-Bold"};
    private final ServerSocket socket;

    private LocalDownloadServer(ServerSocket socket) {
        this.socket = socket;
    }

    /** Starts serving on the loopback address; port 0 picks a free port. */
    public static LocalDownloadServer start(int port) throws IOException {
        LocalDownloadServer server = new LocalDownloadServer(
                new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread thread = new Thread(server::serve, "local-download-server");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        LocalDownloadServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private static void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = String.valueOf(in.readLine()).split(" ");
        String header;
        do {
            header = in.readLine();
        } while (header != null && !header.isEmpty());
        String path = request.length > 1 ? request[1] : "/";
        String status = "200 OK";
        String type = "image/png";
        byte[] body;
        if (path.endsWith(".ttf") || path.endsWith(".otf")) {
            File font = fontFor(path);
            type = "font/ttf";
            if (font.isFile()) {
                body = Files.readAllBytes(font.toPath());
            } else {
                status = "404 Not Found";
                body = new byte[0];
            }
        } else {
            body = png(90, 160, path.hashCode());
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static File fontFor(String path) {
        String chosen = System.getProperty("pentanote.download.font");
        if (chosen != null) return new File(chosen);
        String name = FONTS[Math.floorMod(path.hashCode(), FONTS.length)];
        return new File("/usr/share/fonts/truetype/dejavu/" + name + ".ttf");
    }

    /** A width x height RGB PNG in one light colour taken from seed, so dark text stays readable. */
    private static byte[] png(int width, int height, int seed) throws IOException {
        byte[] pixel = {(byte) (150 + Math.floorMod(seed, 100)), (byte) (150 + Math.floorMod(seed >> 8, 100)),
                (byte) (150 + Math.floorMod(seed >> 16, 100))};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                deflate.write(0);
                for (int x = 0; x < width; x++) deflate.write(pixel);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
