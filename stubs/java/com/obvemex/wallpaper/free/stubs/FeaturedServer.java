// Stand-in for the featured-palettes backend (http://backend.palettes.example/featured), which this project
// cannot have. It answers GET /featured with the JSON array of palettes in a data file (default
// stubs/featured.json), on 127.0.0.1 only. The app reaches it through the JVM's standard proxy settings:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package com.obvemex.wallpaper.free.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeaturedServer {

    /** Usage: FeaturedServer [port (default 8765)] [data file (default stubs/featured.json)] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/featured.json"));
        System.out.println("Featured palettes stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on the given loopback port (0 picks a free one); the data file is read per request. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/featured", exchange -> {
            byte[] body = Files.readAllBytes(dataFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
