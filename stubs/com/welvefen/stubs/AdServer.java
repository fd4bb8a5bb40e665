/*
 * Stand-in for the ad server and the web pages its ads link to; an ad service is not rebuilt here.
 * It runs on 127.0.0.1 and becomes the JVM's HTTP proxy, so every request of the app comes here and
 * none reaches a fixed address that the code names. It hands out the ads of a data file in turn,
 * serves their images from stubs/, answers their click URLs, and gives 404 for anything else.
 */
package com.welvefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdServer {
    public static final Path STUBS = Paths.get("stubs");
    private static final byte[] HEADER = {0x14, 0x0A, 0x01, 0x14, 0x00, 0x00};

    /** Each request as "METHOD URI" and, when it has one, " body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String[]> ads = new ArrayList<String[]>();
    private final HttpServer server;
    private int next;

    /** Serves the ads of dataFile: lines of type, text, image URL, click URL, click answer. */
    public AdServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                ads.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on stubs/ads.tsv and points the JVM's HTTP proxy at it. */
    public static AdServer startAsProxy() throws IOException {
        AdServer adServer = new AdServer(STUBS.resolve("ads.tsv"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(adServer.server.getAddress().getPort()));
        return adServer;
    }

    /** The proxy setting stays, so a request that comes late is refused here and leaves no machine. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String uri = exchange.getRequestURI().toString();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + uri + (body.isEmpty() ? "" : " " + body));
        try {
            if (method.equals("POST") && (path.equals("/a/p1") || path.equals("/t/test"))) {
                reply(exchange, 200, adReply(nextAd()));
                return;
            }
            if (method.equals("GET")) {
                Path image = STUBS.resolve(path.substring(path.lastIndexOf('/') + 1));
                for (String[] ad : ads) {
                    if (uri.equals(ad[2]) && Files.isRegularFile(image)) {
                        reply(exchange, 200, Files.readAllBytes(image));
                        return;
                    }
                    if (uri.equals(ad[3]) && ad[0].equals("1")) {
                        exchange.getResponseHeaders().add("Location", ad[4]);
                        exchange.sendResponseHeaders(302, -1);
                        return;
                    }
                    if (uri.equals(ad[3])) {
                        reply(exchange, 200, ad[4].getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
            }
            exchange.sendResponseHeaders(404, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized String[] nextAd() {
        String[] ad = ads.get(next);
        next = (next + 1) % ads.size();
        return ad;
    }

    /** The reply ResponseParser reads: the header, then records of type, 2-byte length and UTF-8 value. */
    private static byte[] adReply(String[] ad) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(HEADER);
        record(out, 0xFA, ad[1]);
        record(out, 0xFB, ad[2]);
        record(out, Integer.parseInt(ad[0]), ad[3]);
        return bytes.toByteArray();
    }

    private static void record(DataOutputStream out, int type, String value) throws IOException {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(type);
        out.writeShort(utf8.length);
        out.write(utf8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
