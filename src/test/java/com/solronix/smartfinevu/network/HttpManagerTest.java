/*
 * Checks HttpManager's two dashcam upload calls against an in-process JDK HttpServer. The server
 * answers any path under /cdr/ by checking that the request was a POST carrying the file's name
 * and contents. It records the path with that result and replies with a small XML result. Each
 * call is expected to return an empty string, and both paths must be recorded as passing, in
 * order.
 */
package com.solronix.smartfinevu.network;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    /**
     * A fresh folder per test holds the file that is uploaded.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The dashcam's HTTP uploads: the file goes in the request's body, and the reply to that request is read. */
    @Test
    public void uploadsSendTheFileAndReadTheirReply() throws Exception {
        // the http.proxyPort setting sends the dashcam's address to this machine
        HttpServer dashcam = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        List<String> received = new CopyOnWriteArrayList<>();
        dashcam.createContext("/cdr/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            // ok needs a POST whose body names fw.bin and contains the file's text.
            boolean ok = x.getRequestMethod().equals("POST") && body.contains("filename=\"fw.bin\"") && body.contains("firmware bytes");
            received.add(x.getRequestURI().getPath() + " " + ok);
            // The reply is <upload><result>ok</result></upload> on success, with fail in place of
            // ok otherwise.
            byte[] reply = ("<upload><result>" + (ok ? "ok" : "fail") + "</result></upload>").getBytes(UTF_8);
            // The reply length is known up front, so it is sent as a fixed Content-Length.
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        dashcam.start();
        try {
            File fw = folder.newFile("fw.bin");
            Files.write(fw.toPath(), "firmware bytes".getBytes(UTF_8));
            // The ok reply comes back from the call as an empty string.
            assertEquals("", HttpManager.requestUploadFirmwareBBX(fw.getPath()));
            assertEquals("", HttpManager.requestUploadSafeDriveBBX(fw.getPath()));
            assertEquals(List.of("/cdr/upload_fw true", "/cdr/upload_safedrive true"), received);
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            dashcam.stop(0);
        }
    }
}
