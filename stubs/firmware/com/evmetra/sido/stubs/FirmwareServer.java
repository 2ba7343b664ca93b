// Stand-in for the firmware server (FirmWareDw.php) that DownloadFileAsync asks for the latest version and its zip.
package com.evmetra.sido.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves a folder on 127.0.0.1 as FirmWareDw.php: a POST for FileName=versionname.txt answers
 * that file (the latest version), a GET for FileName=stockholm_<version>.zip answers that zip;
 * anything else, or a file the folder lacks, is 404. The app reaches it through the system
 * property firmware.server set to {@link #url}.
 */
public class FirmwareServer {
    public final String url;
    private final HttpServer server;

    /** Port 0 takes a free port. */
    public FirmwareServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/FirmWareDw.php", exchange -> {
            String name = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                if (pair.startsWith("FileName=")) name = pair.substring(9);
            }
            String method = exchange.getRequestMethod();
            boolean known = method.equals("POST") ? name.equals("versionname.txt")
                    : method.equals("GET") && name.matches("stockholm_[\\w.]+\\.zip");
            File file = new File(folder, name);
            byte[] body = known && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** By hand: java -cp target/test-classes com.evmetra.sido.stubs.FirmwareServer [folder] [port] */
    public static void main(String[] args) throws IOException {
        FirmwareServer s = new FirmwareServer(new File(args.length > 0 ? args[0] : "stubs/firmware/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Firmware server stand-in at " + s.url + " (system property firmware.server=" + s.url + ")");
    }
}
