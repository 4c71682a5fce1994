// Replacement for the vendor's download host (downloads.vendor.example) on the JDK's HTTP server.
// The app's plain HTTP reaches it as the JVM's proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>),
// its HTTPS through a CONNECT tunnel at -Dhttps.proxyPort, with the key and certificate of the JVM's
// trust store (-Djavax.net.ssl.trustStore, -Djavax.net.ssl.trustStorePassword; the build makes it).
// It serves the version page that HttpManager.getFirmwareUpdateInfo reads, over HTTPS only,
//   GET /support/download/ver.html: <table>, a header row, then one row a model:
//   <td>No</td><td>model</td><td>version</td><td>CRC-32 of the zip, 8 hex digits</td><td>link</td>
// and the zip each link names, GET /support/download/<model>_<version>.zip. Anything else gets 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static final String HOST = "downloads.vendor.example";
    private static final String DIR = "/support/download/";

    private final HttpServer server;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    // model -> {version, zip name, CRC}, and zip name -> zip bytes
    private final Map<String, String[]> rows = new LinkedHashMap<>();
    private final Map<String, byte[]> zips = new LinkedHashMap<>();

    /**
     * Listens on 127.0.0.1 at the port of the http.proxyPort setting when it is set, else at port,
     * and for HTTPS tunnels at the https.proxyPort setting, else at port + 1.
     */
    public UpdateServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", port)), 0);
        server.createContext("/", this::handle);
        server.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::handle);
        https.start();
        tunnel = new ServerSocket(Integer.getInteger("https.proxyPort", port + 1), 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::tunnels, "UpdateServer-tunnel").start();
    }

    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers each CONNECT to this host with a tunnel to the HTTPS server. */
    private void tunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> {
                    try (Socket c = client; Socket target = new Socket("127.0.0.1", https.getAddress().getPort())) {
                        InputStream in = c.getInputStream();
                        String head = "";
                        for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head += (char) b;
                        if (!head.startsWith("CONNECT " + HOST + ":443 ")) return;
                        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        Thread up = new Thread(() -> copy(in, target));
                        up.start();
                        copy(target.getInputStream(), c);
                        up.join();
                    } catch (IOException | InterruptedException e) {
                        System.out.println("UpdateServer: tunnel " + e);
                    }
                }, "UpdateServer-tunnel").start();
            } catch (IOException e) {
                return;  // closed by stop
            }
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    /**
     * Publishes version of model (a dashcam model, or "speedcam" / "speedcam_parking" for the
     * databases) as a zip holding the named files, in place of an earlier one; returns its link.
     */
    public synchronized String publish(String model, String version, String... fileNames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : fileNames) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write((model + " " + version + " " + name + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray());
        String name = model + "_" + version + ".zip";
        String[] old = rows.put(model, new String[] {version, name, String.format("%08X", crc.getValue())});
        if (old != null) {
            zips.remove(old[1]);
        }
        zips.put(name, bytes.toByteArray());
        return "http://" + HOST + DIR + name;
    }

    public void stop() {
        server.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized byte[] page() {
        StringBuilder html = new StringBuilder("<html><body><table>\n<tr><th>No</th><th>Model</th><th>Version</th><th>CRC</th><th>File</th></tr>\n");
        int no = 0;
        for (Map.Entry<String, String[]> row : rows.entrySet()) {
            String[] r = row.getValue();
            String link = "http://" + HOST + DIR + r[1];
            html.append("<tr><td>").append(++no).append("</td><td>").append(row.getKey()).append("</td><td>").append(r[0])
                    .append("</td><td>").append(r[2]).append("</td><td><a href=\"").append(link).append("\">").append(link).append("</a></td></tr>\n");
        }
        return html.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/zip";
        if (host != null && host.replaceFirst(":\\d+$", "").equalsIgnoreCase(HOST) && "GET".equals(exchange.getRequestMethod())) {
            if (path.equals(DIR + "ver.html") && exchange instanceof HttpsExchange) {
                body = page();
                type = "text/html; charset=UTF-8";
            } else if (path.startsWith(DIR)) {
                synchronized (this) {
                    body = zips.get(path.substring(DIR.length()));
                }
            }
        }
        if (body == null) {
            System.out.println("UpdateServer: 404 " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Runs beside the app; each argument publishes one model: model,version,file[,file...] */
    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(18080);
        for (String arg : args) {
            String[] p = arg.split(",");
            System.out.println("UpdateServer: " + server.publish(p[0], p[1], Arrays.copyOfRange(p, 2, p.length)));
        }
        System.out.println("UpdateServer: listening on " + server.server.getAddress() + " and " + server.tunnel.getLocalSocketAddress());
    }
}
