/*
 * Stand-in for the game's update server at update.example, which can't be had here (stubs/hosts
 * points that name at this machine). It speaks HTTPS with the certificate for update.example in
 * stubs/update.p12 (password changeit), which the tests' JVM trusts, and answers from a folder:
 * - GET of a path serves that file of the folder (version.txt, ziplist.txt, <version>.zip,
 *   <version>.apk), ignoring any query, or 404;
 * - the push GET push/<user>/<millis> answers the JSON in push/<user>.json of the folder, or
 *   {"status":"0"} when there is none;
 * - the statistics POST prints its form fields and answers 200.
 * Run: java stubs/com/obbenex/mssj/UpdateServer.java [folder] [port]   (stubs/site and 443 by default)
 */
package com.obbenex.mssj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        String strFolder = args.length > 0 ? args[0] : "stubs/site";
        HttpServer server = Start(strFolder, args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("update server on " + server.getAddress() + ", serving " + strFolder);
    }

    public static HttpServer Start(String strFolder, int nPort) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/update.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> Answer(exchange, new File(strFolder)));
        server.start();
        return server;
    }

    static void Answer(HttpExchange exchange, File folder) throws IOException {
        String strPath = exchange.getRequestURI().getPath();
        int nStatus = 200;
        byte[] body;
        if (exchange.getRequestMethod().equals("POST")) {
            String strForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST " + strPath + " " + URLDecoder.decode(strForm.replace("&", " "), StandardCharsets.UTF_8));
            body = "ok".getBytes();
        }
        else if (strPath.startsWith("/push/")) {
            File file = new File(folder, "push/" + strPath.split("/")[2] + ".json");
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : "{\"status\":\"0\"}".getBytes();
        }
        else {
            File file = new File(folder, strPath);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
            else {
                nStatus = 404;
                body = ("no file " + strPath).getBytes();
            }
        }
        exchange.sendResponseHeaders(nStatus, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
