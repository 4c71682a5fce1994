package com.solronix.smartfinevu.common;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Removes the folder and everything in it. Failures are ignored, and a missing path does
     * nothing.
     */
    public static void deleteDirectory(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        // Null for a plain file or a missing path, so only folders recurse. Children go first,
        // because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static int dp2pixel(Context context, float dp) {
        // Truncates toward zero: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, which
        // becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * CRC-32 of the file as an unsigned value, the number the update page's hex CRC parses to.
     * Returns 0 when the file cannot be read.
     */
    public static long getCRC32Value(String path) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path)) {
            int len;
            // read gives -1 at the end of the file, which stops the loop.
            while ((len = in.read(buffer)) > 0) {
                crc.update(buffer, 0, len);
            }
        } catch (IOException e) {
            Logger.e(TAG, e);
            return 0;
        }
        return crc.getValue();
    }

    /**
     * Bytes free for the app on the shared storage that holds Downloads/FineVu.
     */
    public static long getFreeSpaceInBytes() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * SHA-256 of the text's UTF-8 bytes, as lower-case hex.
     */
    public static String getSHA256(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps the leading zero and prints a byte unsigned: 10 gives "0a" and -1 gives
            // "ff". The 32 bytes give 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * True only when the server's firmware version is newer. Versions are compared by their runs of
     * digits, left to right ("1.0.10" is newer than "1.0.9"). A server value without digits, such as
     * the "check failed" text, never asks for an update.
     */
    public static boolean isRequiredFirmwareUpdate(String deviceVersion, String serverVersion) {
        // Example: server "1.0.10" against device "1.0.9" gives [1,0,10] and [1,0,9], and 10 > 9
        // gives true. BigInteger means long digit runs cannot overflow.
        List<BigInteger> server = versionNumbers(serverVersion);
        if (server.isEmpty()) return false;
        List<BigInteger> device = versionNumbers(deviceVersion);
        for (int i = 0; i < server.size(); i++) {
            // Missing device parts count as 0: server "1.2" against device "1" gives true. Device
            // parts beyond the server's length are never looked at.
            BigInteger d = i < device.size() ? device.get(i) : BigInteger.ZERO;
            int cmp = server.get(i).compareTo(d);
            if (cmp != 0) return cmp > 0;
        }
        // Equal over the server's length means no update.
        return false;
    }

    /**
     * True only when the server's database version, a plain number such as a date, is bigger. A
     * value that is not a number counts as 0, so the "check failed" text never asks for an update.
     */
    public static boolean isRequiredSafeDrvUpdate(String deviceVersion, String serverVersion) {
        // Example: "101" against "99" gives true. Null and non-numbers on either side count as 0.
        return parseLong(serverVersion) > parseLong(deviceVersion);
    }

    /**
     * The phone's Wi-Fi IPv4 address as text, or null when it has none.
     */
    public static String wifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null) return null;
        // Example: 0x0500A8C0 reads as 192.168.0.5. Masking each part with 0xff keeps the parts in
        // 0..255.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // 0 means the phone has no Wi-Fi address.
        if (ip == 0) return null;
        // WifiInfo keeps the address little-endian: the lowest byte is the first part.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    private static List<BigInteger> versionNumbers(String version) {
        List<BigInteger> numbers = new ArrayList<>();
        if (version == null) return numbers;
        // Takes each run of digits and skips everything else: "v1.2-beta3" gives 1, 2, 3.
        Matcher m = Pattern.compile("\\d+").matcher(version);
        while (m.find()) {
            numbers.add(new BigInteger(m.group()));
        }
        return numbers;
    }

    private static long parseLong(String value) {
        try {
            // Surrounding whitespace is allowed. Null and anything not a number give 0.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
