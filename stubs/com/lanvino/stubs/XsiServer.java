/*
 * Stand-in for a BroadWorks XSI server, which can't be had here: serves the Enterprise directory of
 * one user on 127.0.0.1 in pages (start, results), as XSI does, and answers 401 unless the request
 * carries that user's Basic credentials.
 */
package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XsiServer implements Closeable {
    private final HttpServer mServer;
    private final String mAuthorization;
    private final List<Map<String, String>> mDirectory;

    /** Each directory entry maps a directoryDetails field (userId, firstName, number...) to its text. */
    public XsiServer(String userAtDomain, String password, List<Map<String, String>> directory) throws IOException {
        mAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((userAtDomain + ":" + password).getBytes(StandardCharsets.UTF_8));
        mDirectory = directory;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/com.broadsoft.xsi-actions/v2.0/user/" + userAtDomain + "/directories/Enterprise", this::serve);
        mServer.start();
    }

    /** The server's address, for BroadWorksXsiServer. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        // Only start and results are read from the query, so any other parameter, such as a name
        // or number search criterion, is ignored and every page comes from the whole list, whereas
        // XSI narrows the Enterprise directory by such criteria.
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        int start = Integer.parseInt(query.getOrDefault("start", "1"));
        int results = Integer.parseInt(query.getOrDefault("results", "50"));
        int from = Math.min(Math.max(start, 1) - 1, mDirectory.size());
        List<Map<String, String>> page = mDirectory.subList(from, Math.min(from + results, mDirectory.size()));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<Enterprise xmlns=\"http://schema.broadsoft.com/xsi\">")
                .append("<startIndex>").append(start).append("</startIndex>")
                .append("<numberOfRecords>").append(page.size()).append("</numberOfRecords>")
                .append("<totalAvailableRecords>").append(mDirectory.size()).append("</totalAvailableRecords>")
                .append("<enterpriseDirectory>");
        for (Map<String, String> entry : page) {
            xml.append("<directoryDetails>");
            entry.forEach((field, value) -> xml.append('<').append(field).append('>').append(escape(value))
                    .append("</").append(field).append('>'));
            xml.append("</directoryDetails>");
        }
        xml.append("</enterpriseDirectory></Enterprise>");

        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
