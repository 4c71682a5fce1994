// Stand-in for the dashcam (a device): answers RemoteCam's commands on 127.0.0.1:7878, takes putFile
// uploads on 8787 and serves its folder over FTP on 1404 (user root, empty password). Usage:
// new Dashcam(folder).start(), stop(); or java standin.Dashcam <folder> [model].
package standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Dashcam {
    public static final int CMD_PORT = 7878, DATA_PORT = 8787, FTP_PORT = 1404;
    /** Video folders under the root, in the order of fv_fileList's type number. */
    public static final String[] FOLDERS = {"normal", "event", "parking", "motion", "camcorder", "myfolder"};
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyyMMddHHmmss"),
            FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HH'h'mm'm'ss's'");

    public final File root;
    public volatile String model = "X1000", serial = "FV1000A00001", version = "1.00.01", safedrive = "20231201";
    /** Seconds the dashcam reports itself busy for an event recording, a reboot or an update. */
    public volatile int busySeconds = 3;
    /** The settings it keeps; a test may seed them before or after start. */
    public volatile JSONObject settings = defaults();
    /** The phone hotspot it is told to join (fv_registerSSID_PW), and the last route info (fv_tbt). */
    public volatile String hotspotSsid, hotspotPassword;
    public volatile JSONObject route;

    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private FtpServer ftp;
    private Duration clockOffset = Duration.ZERO;
    /** The live channel it streams (-1: none). */
    public volatile int stream = -1;
    private int lastSessionId, appMode = -1, ftpMode = -1;
    private Client owner, waiter;

    public Dashcam(File root) {
        this.root = root;
    }

    public Dashcam(File root, String model) {
        this(root);
        this.model = model;
    }

    public static void main(String[] args) throws Exception {
        new Dashcam(new File(args[0]), args.length > 1 ? args[1] : "X1000").start();
        Thread.sleep(Long.MAX_VALUE);
    }

    public synchronized Dashcam start() throws IOException, FtpException {
        for (String folder : FOLDERS) new File(root, folder).mkdirs();
        serve(CMD_PORT, this::talk);
        serve(DATA_PORT, this::receive);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(FTP_PORT);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("root");
        user.setPassword("");
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        factory.setFtplets(new HashMap<>(Map.of("dashcam", new DefaultFtplet() {
            @Override
            public FtpletResult onDisconnect(FtpSession session) {
                ftpClientLeft();
                return FtpletResult.DEFAULT;
            }
        })));
        ftp = factory.createServer();
        ftp.start();
        return this;
    }

    public synchronized void stop() {
        if (ftp != null) ftp.stop();
        for (Closeable c : open) close(c);
        open.clear();
        owner = waiter = null;
    }

    /** Joins the phone's hotspot as the device does: connects to the phone's port and says its serial. */
    public void announce(int port) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write((serial + "\n").getBytes(UTF_8));
        }
    }

    private synchronized JSONObject answer(Client c, JSONObject cmd) throws Exception {
        int id = cmd.getInt("msg_id");
        JSONObject r = new JSONObject().put("msg_id", id).put("rval", 0);
        switch (id) {
            case 23: // start session
                if (owner != null && owner != c) return r.put("msg_id", 40).put("rval", -3);
                owner = c;
                return r.put("param", ++lastSessionId);
            case 24: // stop session: a non-zero param says who still holds it
                if (owner != c) return r.put("rval", -1).put("param", owner == null ? -1 : lastSessionId);
                owner = null;
                return r.put("param", 0);
            case 40: // an app asks for the session: ask its holder
                if (owner == null) {
                    owner = c;
                    return r.put("msg_id", 23).put("param", ++lastSessionId);
                }
                waiter = c;
                owner.send(new JSONObject().put("msg_id", 41));
                return null;
            case 41: // the holder's answer
                if (owner != c || waiter == null) return null;
                Client w = waiter;
                waiter = null;
                if (cmd.optBoolean("release")) {
                    owner = w;
                    c.send(new JSONObject().put("msg_id", 24).put("rval", 0).put("param", 0));
                    w.send(new JSONObject().put("msg_id", 23).put("rval", 0).put("param", ++lastSessionId));
                } else {
                    w.send(new JSONObject().put("msg_id", 23).put("rval", -3).put("param", -3));
                }
                return null;
            case 262: // the app took note that the FTP client left
                ftpMode = -1;
                return null;
        }
        if (owner != c) return r.put("rval", -4);
        switch (id) {
            case 4000 -> appMode = cmd.getInt("type");
            case 4010 -> {
                if (appMode != cmd.getInt("type")) r.put("rval", -1);
                appMode = -1;
            }
            case 4100 -> stream = cmd.getInt("channel");
            case 4110 -> {
                if (stream < 0) r.put("rval", -1);
                stream = -1;
            }
            case 4120 -> save("capture", "_F.jpg");
            case 4130 -> {
                save("event", "_F_E.mp4");
                r.put("time", busySeconds);
            }
            case 4200 -> {
                String folder = FOLDERS[cmd.getInt("type")];
                File[] files = new File(root, folder).listFiles(File::isFile);
                Arrays.sort(files);
                JSONArray listing = new JSONArray();
                for (File f : files) listing.put(new JSONObject().put(f.getName(), f.length() + " bytes"));
                r.put("param", "/" + folder).put("listing", listing);
            }
            case 4210 -> {
                ftpMode = cmd.getInt("type");
                r.put("time", 0);
            }
            case 4220 -> {
                // leaving an update mode with files uploaded to the root: it applies them and reboots
                File[] updates = root.listFiles(f -> f.isFile() && !f.getName().contains("_broken"));
                int busy = cmd.getInt("type") > 0 && updates.length > 0 ? busySeconds : 0;
                ftpMode = -1;
                r.put("time", busy).put("reboot", busy);
            }
            case 4300 -> {
                for (Iterator<String> k = settings.keys(); k.hasNext(); ) {
                    String key = k.next();
                    r.put(key, settings.get(key));
                }
                putClock(r);
            }
            case 4310 -> {
                for (Iterator<String> k = cmd.keys(); k.hasNext(); ) {
                    String key = k.next();
                    if (!settings.has(key) && !List.of("msg_id", "date", "time").contains(key)) return r.put("rval", -1);
                }
                // a new memory split formats the card, and the dashcam reboots for it
                boolean reformat = cmd.has("memory") && cmd.getInt("memory") != settings.getInt("memory");
                if (cmd.has("date") && cmd.has("time")) {
                    LocalDateTime set = LocalDateTime.parse(cmd.getString("date") + cmd.getString("time"), CLOCK);
                    clockOffset = Duration.between(LocalDateTime.now(), set);
                }
                for (Iterator<String> k = settings.keys(); k.hasNext(); ) {
                    String key = k.next();
                    if (cmd.has(key)) settings.put(key, cmd.get(key));
                }
                if (reformat) format();
                r.put("time", 0).put("reboot", reformat ? busySeconds : 0);
            }
            case 4320 -> {
                format();
                r.put("time", 0).put("reboot", busySeconds);
            }
            case 4330 -> {
                settings = defaults();
                clockOffset = Duration.ZERO;
                hotspotSsid = hotspotPassword = null;
                r.put("time", 0).put("reboot", busySeconds);
            }
            case 4340 -> {
                // a reboot here is instant and keeps the link; it ends the stream and FTP mode
                stream = appMode = ftpMode = -1;
                r.put("time", 0).put("reboot", busySeconds);
            }
            case 4400 -> route = cmd;
            case 4500 -> {
                putClock(r.put("version", version).put("model", model).put("serial", serial).put("safedrive", safedrive));
            }
            case 4600 -> {
                // a Wi-Fi (WPA2) password has 8 to 63 characters
                String ssid = cmd.optString("serial"), password = cmd.optString("password");
                if (ssid.isEmpty() || password.length() < 8 || password.length() > 63) return r.put("rval", -1);
                hotspotSsid = ssid;
                hotspotPassword = password;
            }
            case 4700 -> { } // the session holder registers as the dashcam's app
            default -> r.put("rval", -9);
        }
        return r;
    }

    private synchronized void ftpClientLeft() {
        if (ftpMode >= 0 && owner != null) {
            try {
                owner.send(new JSONObject().put("msg_id", 262));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private synchronized void gone(Client c) {
        if (owner == c) owner = null;
        if (waiter == c) waiter = null;
    }

    /** Its clock, as the "date" (yyyyMMdd) and "time" (HHmmss) fields of a reply. */
    private void putClock(JSONObject r) throws JSONException {
        String clock = LocalDateTime.now().plus(clockOffset).format(CLOCK);
        r.put("date", clock.substring(0, 8)).put("time", clock.substring(8));
    }

    private void save(String folder, String suffix) throws IOException {
        File dir = new File(root, folder);
        dir.mkdirs();
        Files.write(new File(dir, LocalDateTime.now().plus(clockOffset).format(FILE_TIME) + suffix).toPath(), new byte[65536]);
    }

    private void format() {
        for (String folder : FOLDERS) {
            File[] files = new File(root, folder).listFiles(File::isFile);
            if (files != null) for (File f : files) f.delete();
        }
    }

    private static JSONObject defaults() {
        return new JSONObject(Map.of("spk_vol", 3, "mic_vol", 3, "cutoff_voltage", 6, "cutoff_time", 4, "timezone", 21,
                "sens_normal", 3, "sens_parking", 2, "sens_motion", 3, "memory", 0));
    }

    private void talk(Socket s) {
        Client c = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8))) {
            c = new Client(s);
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject cmd = new JSONObject(line), reply;
                try {
                    reply = answer(c, cmd);
                } catch (Exception e) {
                    reply = new JSONObject().put("msg_id", cmd.optInt("msg_id")).put("rval", -1);
                }
                if (reply != null) c.send(reply);
            }
        } catch (IOException | JSONException e) {
            // the app left or sent something that is not a command
        } finally {
            gone(c);
        }
    }

    private void receive(Socket s) {
        try {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; line.write(b)) if (b < 0) return;
            JSONObject head = new JSONObject(line.toString(UTF_8));
            File dir = new File(root, head.getString("dir"));
            dir.mkdirs();
            File file = new File(dir, head.getString("name"));
            long left = head.getLong("size");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[65536];
                for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
                    out.write(buf, 0, n);
                    md5.update(buf, 0, n);
                }
            }
            boolean ok = left == 0 && String.format("%032x", new BigInteger(1, md5.digest())).equals(head.optString("md5"));
            if (!ok) file.delete();
            s.getOutputStream().write((new JSONObject().put("rval", ok ? 0 : -1) + "\n").getBytes(UTF_8));
        } catch (Exception e) {
            // a broken upload leaves no answer
        }
    }

    private void serve(int port, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        open.add(server);
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    open.add(s);
                    daemon(() -> {
                        handler.accept(s);
                        close(s);
                        open.remove(s);
                    });
                }
            } catch (IOException e) {
                // stopped
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "Dashcam");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static final class Client {
        private final Socket socket;
        private final Writer out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
        }

        void send(JSONObject msg) {
            synchronized (out) {
                try {
                    out.write(msg + "\n");
                    out.flush();
                } catch (IOException e) {
                    close(socket);
                }
            }
        }
    }
}
