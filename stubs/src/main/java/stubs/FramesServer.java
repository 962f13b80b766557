package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the frames server (see README), on 127.0.0.1. GET /devices answers the device
 * list of the folder's devices.json, where ${base} becomes this server's address and
 * ${sha256:NAME} the SHA-256 of the file NAME as it is at that moment; GET /images/NAME answers
 * the file's bytes. Files are read on every request, so a changed file is served changed.
 * Run alone: java -cp target/classes stubs.FramesServer [folder] [port]
 */
public class FramesServer {
    private static final Pattern HASH = Pattern.compile("\\$\\{sha256:([^}]+)}");
    private final HttpServer server;
    private final File folder;

    public FramesServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/devices", exchange -> answer(exchange, deviceList()));
        server.createContext("/images/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/images/".length()));
            answer(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        });
        server.start();
    }

    /**
     * The address to give the app, for example http://127.0.0.1:8080.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private byte[] deviceList() throws IOException {
        String json = new String(Files.readAllBytes(new File(folder, "devices.json").toPath()), StandardCharsets.UTF_8)
                .replace("${base}", getUrl());
        Matcher matcher = HASH.matcher(json);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(out, sha256(Files.readAllBytes(new File(folder, matcher.group(1)).toPath())));
        }
        matcher.appendTail(out);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/frames");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        System.out.println("Frames server on " + new FramesServer(folder, port).getUrl());
    }
}
