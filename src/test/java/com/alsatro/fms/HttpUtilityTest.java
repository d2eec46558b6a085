/*
 * Checks how HttpUtility.call reports network failures and server replies as a JSONObject, and how
 * FunTool.getNavData reads a value from a cookie string. An in-process HttpServer on a free
 * loopback port gives fixed JSON for /array and /object, a 404 for /missing, and otherwise echoes
 * the path as plain text.
 */
package com.alsatro.fms;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpUtilityTest {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which local() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than the two JSON ones returns its own text without the leading
            // slash, so local("hello") yields a plain "hello" body.
            String reply = path.equals("/array") ? "[1,2]" : path.equals("/object") ? "{\"error\":0}" : path.substring(1);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static JSONObject get(String url) {
        return new HttpUtility().call(url, null, "", HttpUtility.RequestMethod.GET);
    }

    private static String local(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Test
    public void errorAnswers() throws Exception {
        assertEquals(HttpUtility.ErrorCode_UnknownHost, get("http://no-such-host.invalid/").getInt("error"));
        int closedPort;
        // Binding and closing a socket gives a port with nothing listening, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(HttpUtility.ErrorCode_ConnectError, get("http://127.0.0.1:" + closedPort + "/").getInt("error"));

        JSONObject text = get(local("hello"));
        // A body that is not JSON comes back as UnknownError with the message "Json Error".
        assertEquals(HttpUtility.ErrorCode_UnknownError, text.getInt("error"));
        assertEquals("Json Error", text.getString("msg"));
        assertEquals("Domain can't be visited", get(local("missing")).getString("msg"));
        // getPath decodes %20, so the body is "no db", which call reports as UnknownHost.
        assertEquals(HttpUtility.ErrorCode_UnknownHost, get(local("no%20db")).getInt("error"));
    }

    @Test
    public void jsonAnswers() throws Exception {
        // A top-level JSON array is wrapped under "data" in the returned object.
        assertEquals(2, get(local("array")).getJSONArray("data").length());
        JSONObject object = get(local("object"));
        assertEquals(0, object.getInt("error"));
        // The HTTP status is added to the object as httpCode.
        assertEquals(200, object.getInt("httpCode"));
    }

    @Test
    public void navDataIsTheLastValueOfTheDecodedCookie() {
        // A null cookie yields "" rather than an exception.
        assertEquals("", FunTool.getNavData(null, "nav"));
        assertEquals("[{\"a\":1}]", FunTool.getNavData("lang=en; nav=%5B%7B%22a%22%3A1%7D%5D; flag", "nav"));
        // With a repeated name, the last value wins.
        assertEquals("2", FunTool.getNavData("nav=1; nav=2", "nav"));
        // A value that contains "=" yields "".
        assertEquals("", FunTool.getNavData("nav=a=b", "nav"));
    }
}
