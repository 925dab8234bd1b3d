// Stand-in for the tracking server: a JDK HTTP server on 127.0.0.1 that records the path and JSON
// body of each POST and answers 200 {"keep_alive": true}, or false, or another status, once told.
package com.dravedor.tracker.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer
{
    public final HttpServer server;
    public final List<String[]> records = new CopyOnWriteArrayList<>();
    public volatile boolean keepAlive = true;
    public volatile int status = 200;

    public TrackingServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            records.add(new String[]{ exchange.getRequestURI().getPath(), body });
            byte[] reply = ("{\"keep_alive\": " + keepAlive + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        server.start();
    }

    // The API base address to set as adbc.api.
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }
}
