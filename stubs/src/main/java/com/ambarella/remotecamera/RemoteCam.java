// Replacement for the dashcam link library (RemoteCam), written from this app's calls to it.
//
// Wire format (this replacement's own). The command port carries one JSON object per line each way:
// out {"msg_id":N, ...params}, back {"msg_id":N,"rval":R, ...fields}, where N is the event type the
// answer is reported as (23/24 with the Integer "param", the others with the answer as a JSON string
// without msg_id). Unasked lines from the dashcam: 41, another app asks for the session (answered with
// {"msg_id":41,"release":true|false}), and 262, an FTP client left. putFile connects to the data port,
// sends one line {"dir","name","size","md5"} and then the file's bytes, and reads one line {"rval":R}.
package com.ambarella.remotecamera;

import android.content.Context;
import android.util.Log;

import com.ambarella.remotecamera.connectivity.IChannelListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RemoteCam {
    private static final String TAG = "RemoteCam";
    private static final int TIMEOUT_MS = 5000;
    private static final int LAST_RESPONSE = 3, SESSION_START = 23, SESSION_STOP = 24, SESSION_HELD = 40,
            SESSION_WANTED = 41, TIMEOUT = 128, CLOSED = 129, CANNOT_CONNECT = 132, BROKEN = 134,
            FTP_DISCONNECTED = 262, PUT_START = 515, PUT_PROGRESS = 516, PUT_DONE = 517, PUT_MD5 = 518;

    // connects and writes in the order of the calls, off the caller's thread
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> daemon(r, "RemoteCam-cmd"));
    private volatile IChannelListener listener;
    private volatile boolean querySessionFlag;
    private volatile String cancelled;
    private String ssid, phoneIp, ip;
    private int cmdPort, dataPort;
    private Socket socket;
    private Writer out;
    private int unanswered;

    public RemoteCam(Context context) {
    }

    public RemoteCam setChannelListener(IChannelListener listener) {
        this.listener = listener;
        return this;
    }

    /** Only Wi-Fi (TCP) links exist here, so the kind of link is not kept. */
    public RemoteCam setConnectivity(int type) {
        return this;
    }

    /** The phone's own Wi-Fi name and address, told to the dashcam when a session starts. */
    public void setWifiInfo(String ssid, String ip) {
        this.ssid = ssid;
        this.phoneIp = ip;
    }

    /** Whether this app hands its session over when the dashcam says another app asks for it. */
    public void setQuerySessionFlag(boolean flag) {
        querySessionFlag = flag;
    }

    public void setWifiIP(String ip, int cmdPort, int dataPort) {
        this.ip = ip;
        this.cmdPort = cmdPort;
        this.dataPort = dataPort;
    }

    public void startSession() {
        send(SESSION_START, json("ssid", ssid, "ip", phoneIp), true);
    }

    public void stopSession() {
        send(SESSION_STOP, null, false);
    }

    /** Asks the dashcam to ask the app holding the session to hand it over (after event 40). */
    public void actionQuerySessionHolder() {
        send(SESSION_HELD, null, false);
    }

    /** Tells the dashcam that the app took note of its FTP client leaving. */
    public void sendFtpDisconnected() {
        send(FTP_DISCONNECTED, null, false);
    }

    /** Closes the command channel at once; the next startSession opens a new one. */
    public void reset() {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        if (s != null) drop(s);
    }

    public void debugLastCmdResponse(String response) {
        Log.d(TAG, "last response: " + response);
    }

    public void fv_startApp(JSONObject params) { send(4000, params, false); }
    public void fv_stopApp(JSONObject params) { send(4010, params, false); }
    public void fv_startRtsp(JSONObject params) { send(4100, params, false); }
    public void fv_stopRtsp() { send(4110, null, false); }
    public void fv_capturePic() { send(4120, null, false); }
    public void fv_emergencyRec() { send(4130, null, false); }
    public void fv_fileList(int type) { send(4200, json("type", type), false); }
    public void fv_startFtp(JSONObject params) { send(4210, params, false); }
    public void fv_stopFtp(JSONObject params) { send(4220, params, false); }
    public void fv_getSettings() { send(4300, null, false); }
    public void fv_setSettings(JSONObject settings) { send(4310, settings, false); }
    public void fv_formatMemory() { send(4320, null, false); }
    public void fv_factoryReset() { send(4330, null, false); }
    public void fv_rebootDevice() { send(4340, null, false); }
    public void fv_tbt(JSONObject params) { send(4400, params, false); }
    public void fv_info() { send(4500, null, false); }
    public void fv_registerSSID_PW(JSONObject params) { send(4600, params, false); }
    public void fv_register() { send(4700, null, false); }

    /** Uploads a file into remoteDir on the dashcam through the data port, on a thread of its own. */
    public void putFile(String path, String remoteDir) {
        String address = ip;
        int port = dataPort;
        cancelled = null;
        daemon(() -> put(new File(path), remoteDir, address, port), "RemoteCam-put").start();
    }

    /** Files move only through putFile here, so both cancel that transfer by the file's name. */
    public void cancelGetFile(String name) {
        cancelled = name;
    }

    public void cancelPutFile(String name) {
        cancelled = name;
    }

    private void send(int msgId, JSONObject params, boolean connect) {
        io.execute(() -> {
            if (connect && !open()) return;
            Socket s;
            Writer w;
            synchronized (this) {
                s = socket;
                w = out;
                if (s != null && msgId != SESSION_WANTED && msgId != FTP_DISCONNECTED) unanswered++;
            }
            if (s == null) {
                report(CLOSED, "no session");
                return;
            }
            try {
                JSONObject cmd = params == null ? new JSONObject() : new JSONObject(params.toString());
                w.write(cmd.put("msg_id", msgId) + "\n");
                w.flush();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            } catch (IOException e) {
                if (drop(s)) report(BROKEN, e.toString());
            }
        });
    }

    private boolean open() {
        synchronized (this) {
            if (socket != null) return true;
        }
        if (ip == null || ip.isEmpty()) {
            report(CANNOT_CONNECT, "no dashcam address");
            return false;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, cmdPort), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            Writer w = new OutputStreamWriter(s.getOutputStream(), UTF_8);
            synchronized (this) {
                socket = s;
                out = w;
                unanswered = 0;
            }
        } catch (IOException e) {
            close(s);
            report(e instanceof SocketTimeoutException ? TIMEOUT : CANNOT_CONNECT, e.toString());
            return false;
        }
        daemon(() -> read(s), "RemoteCam-reader").start();
        return true;
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
            while (true) {
                String line;
                try {
                    line = in.readLine();
                } catch (SocketTimeoutException e) {
                    boolean waiting;
                    synchronized (this) {
                        waiting = socket == s && unanswered > 0;
                        if (waiting) unanswered = 0;
                    }
                    if (waiting) report(TIMEOUT, "no answer from the dashcam");
                    continue;
                }
                if (line == null) break;
                received(s, line);
            }
            if (drop(s)) report(CLOSED, "closed by the dashcam");
        } catch (IOException e) {
            if (drop(s)) report(BROKEN, e.toString());
        }
    }

    private void received(Socket s, String line) {
        JSONObject msg;
        try {
            msg = new JSONObject(line);
        } catch (JSONException e) {
            report(LAST_RESPONSE, line);
            return;
        }
        int type = msg.optInt("msg_id", LAST_RESPONSE);
        msg.remove("msg_id");
        if (type == SESSION_WANTED) {
            send(SESSION_WANTED, json("release", querySessionFlag), false);
            return;
        }
        if (type != FTP_DISCONNECTED) {
            synchronized (this) {
                unanswered = Math.max(0, unanswered - 1);
            }
        }
        if (type == SESSION_START || type == SESSION_STOP) {
            int id = msg.optInt("param", -1);
            report(type, id);
            // a stopped session ends the channel
            if (type == SESSION_STOP && id == 0) drop(s);
        } else {
            report(type, msg.toString());
        }
    }

    private void put(File file, String remoteDir, String address, int port) {
        String name = file.getName();
        report(PUT_MD5, name);
        try (Socket s = new Socket(); InputStream in = new FileInputStream(file)) {
            String md5 = md5(file);
            if (address == null || address.isEmpty()) throw new ConnectException("no dashcam address");
            s.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            OutputStream o = s.getOutputStream();
            long size = file.length(), sent = 0;
            o.write((json("dir", remoteDir, "name", name, "size", size, "md5", md5) + "\n").getBytes(UTF_8));
            report(PUT_START, name);
            byte[] buf = new byte[65536];
            int percent = -1;
            for (int n; (n = in.read(buf)) > 0; ) {
                // closing early leaves the dashcam a short file, which it drops
                if (name.equals(cancelled)) return;
                o.write(buf, 0, n);
                sent += n;
                int p = (int) (sent * 100 / size);
                if (p != percent) report(PUT_PROGRESS, percent = p);
            }
            o.flush();
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
            if (answer != null && new JSONObject(answer).optInt("rval", -1) == 0) {
                report(PUT_DONE, remoteDir + "/" + name);
            } else {
                report(BROKEN, "put " + name + ": " + answer);
            }
        } catch (IOException | JSONException e) {
            report(BROKEN, "put " + name + ": " + e);
        }
    }

    private boolean drop(Socket s) {
        boolean current;
        synchronized (this) {
            current = socket == s;
            if (current) {
                socket = null;
                unanswered = 0;
            }
        }
        close(s);
        return current;
    }

    private void report(int type, Object param) {
        IChannelListener l = listener;
        if (l != null) l.onChannelEvent(type, param);
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
