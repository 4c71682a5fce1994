/*
 * Static helpers for the app's HTTP traffic: they check connectivity through ConnectivityManager,
 * send GET or multipart POST requests to a device at a fixed host under /cdr/, and fetch JSON or
 * HTML from a remote API server. Device calls read an XML reply with XmlPullParser, where a result
 * element reading "ok" means success and a msg element carries error text; most of them return an
 * error string that is empty on success. Firmware info is scraped from an HTML table with Jericho,
 * and app-version and event-log data come back as Gson JsonObject, or null on failure. The static
 * fields requestURL and mContext are shared across all callers. Every request blocks on network
 * I/O, so Android requires these calls to run off the main thread.
 */
package com.solronix.smartfinevu.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.solronix.smartfinevu.common.Logger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpManager {
    private static final String TAG = HttpManager.class.getSimpleName();
    private static final int RES_TIMEOUT = 5000;
    /**
     * Base URL of the remote API; the public constants and the JSON helpers below append PHP
     * script names to it.
     */
    public static final String API_SERVER_URL = "http://api.vendor.example/";
    public static final String API_CHECKREGISTER = API_SERVER_URL + "checkRegister.php";
    public static final String API_REGUSER = API_SERVER_URL + "regUser.php";
    private static final String SERVER_URL = "/cdr/";
    private static final String API_GETICONFIG = SERVER_URL + "get_cfg";
    private static final String API_SET_CONFIG = SERVER_URL + "set_cfg?type=";
    private static final String API_GETINFO = SERVER_URL + "get_info";
    private static final String API_REBOOT = SERVER_URL + "reboot";
    private static final String API_SET_DATETIME = SERVER_URL + "set_time?";
    private static final String API_RESET_CONFIG = SERVER_URL + "reset_cfg";
    private static final String API_FORMAT_SD = SERVER_URL + "format_sd";
    private static final String API_GET_FILELIST = SERVER_URL + "get_list?type=";
    private static final String API_GET_FILEDOWNLOAD = SERVER_URL + "get_file?type=";
    private static final String API_GET_PREVIEW = SERVER_URL + "preview?";
    private static final String API_TBT = SERVER_URL + "tbt?";
    private static final String API_UPDATE_FIRMWARE = SERVER_URL + "update_fw";
    private static final String API_UPDATE_SAFEDRIVE = SERVER_URL + "update_safedrive";
    private static final String API_UPLOAD_FIRMWARE = SERVER_URL + "upload_fw";
    private static final String API_UPLOAD_SAFEDRIVE = SERVER_URL + "upload_safedrive";
    /**
     * The caller appends the value directly after the trailing "=".
     */
    private static final String API_ALLOC_MEMORY = SERVER_URL + "set_cfg?" + "type=memory&alloction=";
    private static final String API_EMERGENCY = SERVER_URL + "emergency";
    private static final String API_CAPTURE = SERVER_URL + "capture";
    public static final int SEND_PROGRESS = 0;
    public static final String KEY_PERCENT = "percent";
    private static final String FIRMWARE_DOWNLOAD_URL = "https://downloads.vendor.example/support/download/ver.html";
    public static final int FILE_DOWNLOAD_BUFFER_SIZE = 1048576;
    /**
     * Holds the last URL passed to requestHttpToBBX or requestSetCfgToBBX; RequestThread reads it,
     * and being static it is shared by every caller.
     */
    private static String requestURL;
    private static Context mContext;
    /**
     * Host of the device; every device endpoint URL is formatted with it.
     */
    private static String BASE_URL = "192.168.43.234";
    /**
     * Stores the context in a static field, so all instances share the context of the most
     * recently constructed one.
     */
    public HttpManager(Context context){
        mContext = context;
    }
    /**
     * The type value is left off for the caller to append, as in getFileDownloadUrl() + type.
     */
    public static String getFileDownloadUrl() {
        return String.format("http://%s%s", BASE_URL, API_GET_FILEDOWNLOAD);
    }

    /**
     * Codes returned by getConnectStatus; DISCONNECTION (0) is the only one meaning no link.
     */
    public interface NetworkType {
        int DISCONNECTION = 0;
        int CONNECTED_MOBILE = 1;
        int CONNECTED_WIFI = 2;
        int CONNECTED_4G = 3;
        int CONNECTED_ETHERNET = 4;
    }

    /**
     * True for every code except DISCONNECTION.
     */
    public static boolean isConnectivity(Context context) {
        int state = getConnectStatus(context);
        return state == NetworkType.CONNECTED_MOBILE || state == NetworkType.CONNECTED_WIFI || state == NetworkType.CONNECTED_4G || state == NetworkType.CONNECTED_ETHERNET;
    }

    /**
     * Because getConnectStatus checks Wi-Fi first, this returns false whenever Wi-Fi is connected,
     * even if mobile data is up as well.
     */
    public static boolean isConnectedMobileNetwork(Context context) {
        final int state = getConnectStatus(context);
        return state == NetworkType.CONNECTED_MOBILE || state == NetworkType.CONNECTED_4G;
    }

    /**
     * Checks transports in the fixed order Wi-Fi, mobile, WiMAX, Ethernet and returns the first
     * one that reports connected; for example, with Wi-Fi and mobile both connected it returns
     * CONNECTED_WIFI (2).
     */
    public static int getConnectStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // wifi check
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi != null && wifi.isConnected()) {
            return NetworkType.CONNECTED_WIFI;
        }

        // mobile check
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected()) {
            return NetworkType.CONNECTED_MOBILE;
        }

        // WiMAX (4G) check
        NetworkInfo mobile4g = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        if(mobile4g != null && mobile4g.isConnected()){
            return NetworkType.CONNECTED_4G;
        }

        // ethernet check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            NetworkInfo ethernet = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (ethernet != null && ethernet.isConnected()) {
                return NetworkType.CONNECTED_ETHERNET;
            }
        }
        return NetworkType.DISCONNECTION;
    }

    /**
     * Runs the same Wi-Fi test as the first step of getConnectStatus and ignores every other
     * transport.
     */
    public static boolean isConnectedWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 와이파이 접속 확인
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /**
     * Blocking GET that parses the XML reply; it returns true once any result element's text
     * equals "ok" ignoring case, and no later element sets it back. Text from msg elements is only
     * logged, and any exception, whether from the network or the parser, yields false.
     */
    public static boolean requestHttpToBBX(String url) {
        boolean isSuccess = false;
        try {
            // Recorded for RequestThread before the request is made.
            requestURL = url;
            URL req = new URL(url);
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(req.openStream() , "UTF-8");

            int parserEvent = parser.next();

            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String startTag = parser.getName();
                        if(startTag.equalsIgnoreCase("result")){
                            // nextText consumes the element through its end tag, so the following
                            // next() moves past it.
                            String result = parser.nextText();
                            if("ok".equalsIgnoreCase(result)){
                                isSuccess = true;
                            }
                        }else if("msg".equalsIgnoreCase(startTag)){
                            String msg = parser.nextText();
                            Logger.e(TAG, msg);
                        }
                        break;
                }

                parserEvent = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Returns "" on success, the msg text if the reply has one, "Unknown Error" if it has neither,
     * or the exception message on failure, which may be null. Elements apply in document order and
     * the last one wins: <result>ok</result><msg>x</msg> gives "x", while
     * <msg>x</msg><result>ok</result> gives "".
     */
    public static String requestSetCfgToBBX(String url) {
        String error = "";
        try {
            requestURL = url;

            URL req = new URL(url);
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(req.openStream() , null);

            int parserEvent = parser.next();

            // Set only after the first event is read, so a failure before this point returns the
            // exception message instead.
            error = "Unknown Error";

            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String startTag = parser.getName();
                        // The root element is passed over without action.
                        if(startTag.equalsIgnoreCase("set_cfg")){

                        }else if(startTag.equalsIgnoreCase("result")){
                            String result = parser.nextText();
                            if("ok".equalsIgnoreCase(result)){
                                error = "";
                            }
                        }else if("msg".equalsIgnoreCase(startTag)){
                            String msg = parser.nextText();
                            error = msg;
                        }
                        break;
                }
                parserEvent = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        }



        return error;
    }

    /**
     * Downloads the page, takes its first table, skips the first row as a header and reads each
     * later row's td cells in groups of five. Column 1 is matched against modelName ignoring case,
     * and columns 2 to 4 supply version, CRC and fileLink. For example, cells a, M, v, c, f with
     * modelName "m" yield {version=v, CRC=c, fileLink=f}. A later matching row overwrites an
     * earlier one, no match gives an empty map, and a page without a table or rows throws.
     */
    public static HashMap getFirmwareUpdateInfo(String modelName) throws Exception {
        Logger.d(TAG, "getFirmwareUpdateInfo - " + modelName);
        HashMap hashMap = new HashMap();
        Source source = new Source(new URL(FIRMWARE_DOWNLOAD_URL));
        List<Element> list = source.getAllElements("table");
        Element element = list.get(0);
        List<Element> records = element.getAllElements("tr");
        Iterator<Element> iterator = records.iterator();
        // skip header
        iterator.next();

        while(iterator.hasNext()) {
            Element record = iterator.next();
            Iterator<Element> fields_iterator = record.getAllElements("td").iterator();
            int index_file_info = 0;
            List<String> info_list = new ArrayList<String>();
            List lists = new ArrayList();

            while(fields_iterator.hasNext()) {
                String content = fields_iterator.next().getContent().getTextExtractor().toString();
                info_list.add(index_file_info, content);
                ++index_file_info;
                // The map is filled only once five cells have been read, so a row with fewer cells
                // never matches.
                if(index_file_info == 5) {
                    lists.add(info_list);
                    if(modelName.equalsIgnoreCase(info_list.get(1))){
                        hashMap.put("version",  info_list.get(2));
                        hashMap.put("CRC",  info_list.get(3));
                        hashMap.put("fileLink",  info_list.get(4));
                    }

                    index_file_info = 0;
                }
            }
        }

        return hashMap;
    }

    /**
     * Parses the reply with Gson and casts it to JsonObject; a network error, malformed JSON or a
     * non-object reply is caught and null is returned.
     */
    public static JsonObject getAppVersionInfo() {
        JsonObject updateInfoObj = null;
        try {
            URL req = new URL(API_SERVER_URL + "updateCheck.php");
            updateInfoObj = (JsonObject) new JsonParser().parse(new InputStreamReader(req.openStream()));
        }catch (Exception e){
            e.printStackTrace();
        }
        return updateInfoObj;
    }

    /**
     * Follows the same parse-or-null rule as getAppVersionInfo and sends the serial number as the
     * sn query parameter.
     */
    public static JsonObject getEventLog(String serialNumber) {
        StringBuilder url = new StringBuilder(API_SERVER_URL + "getAlimList.php");
        url.append("?sn=").append(serialNumber);
        JsonObject eventDataObject = null;
        try {
            URL req = new URL(url.toString());
            eventDataObject = (JsonObject) new JsonParser().parse(new InputStreamReader(req.openStream()));
        }catch (Exception e){
            e.printStackTrace();
        }
        return eventDataObject;
    }

    /**
     * Builds the request the same way as getEventLog but against the delete script; it returns the
     * parsed reply, or null on any failure.
     */
    public static JsonObject deleteEventLog(String serialNumber) {
        StringBuilder url = new StringBuilder(API_SERVER_URL + "deleteEventData.php");
        url.append("?sn=").append(serialNumber);
        JsonObject eventDataObject = null;
        try {
            URL req = new URL(url.toString());
            eventDataObject = (JsonObject) new JsonParser().parse(new InputStreamReader(req.openStream()));
        }catch (Exception e){
            e.printStackTrace();
        }
        return eventDataObject;
    }

    /**
     * Volley request that decodes the reply body with the charset from the response headers and
     * turns it into an org.json JSONObject. It is a non-static inner class, so constructing it
     * needs an HttpManager instance.
     */
    private class CustomRequest extends Request<JSONObject> {
        private Response.Listener<JSONObject> listener;
        private Map<String, String> params;

        /**
         * Defaults to GET; use the other constructor for a method that sends getParams as a body.
         */
        public CustomRequest(String url, Map<String, String> params, Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.listener = reponseListener;
            this.params = params;
        }

        public CustomRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.listener = reponseListener;
            this.params = params;
        }

        /**
         * Volley sends these as form parameters for POST and PUT and does not use them for GET.
         */
        protected Map<String, String> getParams() throws AuthFailureError {
            return params;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try{
                String jsonStr = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONObject(jsonStr),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je){
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            listener.onResponse(response);
        }
    }

    /**
     * Builds the part header line ending in CRLF, and writeFile adds a second CRLF to close the
     * part headers. For example, setFile("file", "fw.bin") gives Content-Disposition: form-data;
     * name="file";filename="fw.bin" followed by CRLF.
     */
    public static String setFile(String fieldName, String fileName)  {
        StringBuilder sb = new StringBuilder();
        sb.append("Content-Disposition: form-data; name=\"");
        sb.append(fieldName);
        sb.append("\";filename=\"");
        sb.append(fileName);
        sb.append("\"\r\n");
        return sb.toString();
    }

    /** Sends the file as the one part of the connection's multipart body. */
    private static void writeFile(URLConnection con, String boundary, File file) throws IOException {
        // Writes the opening boundary, the part header, a blank line, the raw file bytes, then
        // CRLF and the closing boundary with its trailing "--"; no Content-Type is sent for the
        // part.
        OutputStream out = con.getOutputStream();
        out.write(("--" + boundary + "\r\n" + setFile("file", file.getName()) + "\r\n").getBytes());
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of file, which ends the loop.
            for (int len; (len = in.read(buffer)) > 0; ) out.write(buffer, 0, len);
        }
        out.write(("\r\n--" + boundary + "--\r\n").getBytes());
        // Closing the stream completes the body; the reply can be read only after this.
        out.close();
    }

    /**
     * Posts the file as multipart form data and reads the XML reply under the same contract as
     * requestSetCfgToBBX: "" on success, else the msg text, "Unknown Error" or the exception
     * message.
     */
    public static String requestUploadFirmwareBBX(String filePath) {
        String error = "";
        try {
            String url = String.format("http://%s%s", BASE_URL, API_UPLOAD_FIRMWARE);
            URL req = new URL(url);
            File file = new File(filePath);
            // The boundary is the current time in hex.
            String boundary = Long.toHexString(System.currentTimeMillis());

            URLConnection con = req.openConnection();
            // With doOutput set, the HTTP connection sends a POST carrying the written body.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            writeFile(con, boundary, file);

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            // getInputStream sends the request and waits for the reply, so it has to come after
            // writeFile.
            parser.setInput(con.getInputStream() , null);

            int parserEvent = parser.next();

            error = "Unknown Error";

            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String startTag = parser.getName();
                        if(startTag.equalsIgnoreCase("set_cfg")){

                        }else if(startTag.equalsIgnoreCase("result")){
                            String result = parser.nextText();
                            if("ok".equalsIgnoreCase(result)){
                                error = "";
                            }
                        }else if("msg".equalsIgnoreCase(startTag)){
                            String msg = parser.nextText();
                            error = msg;
                        }
                        break;
                }

                parserEvent = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        }

        return error;
    }
    /**
     * Identical to requestUploadFirmwareBBX apart from the upload endpoint.
     */
    public static String requestUploadSafeDriveBBX(String filePath) {
        String error = "";
        try {
            String url = String.format("http://%s%s", BASE_URL, API_UPLOAD_SAFEDRIVE);
            URL req = new URL(url);
            File file = new File(filePath);
            String boundary = Long.toHexString(System.currentTimeMillis());

            URLConnection con = req.openConnection();
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            writeFile(con, boundary, file);

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(con.getInputStream() , null);

            int parserEvent = parser.next();

            error = "Unknown Error";

            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String startTag = parser.getName();
                        if(startTag.equalsIgnoreCase("set_cfg")){

                        }else if(startTag.equalsIgnoreCase("result")){
                            String result = parser.nextText();
                            if("ok".equalsIgnoreCase(result)){
                                error = "";
                            }
                        }else if("msg".equalsIgnoreCase(startTag)){
                            String msg = parser.nextText();
                            error = msg;
                        }
                        break;
                }

                parserEvent = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        }

        return error;
    }



    /**
     * Same result contract as requestSetCfgToBBX with tbt as the root element; unlike it, this
     * method does not store the URL in requestURL.
     */
    public static String requestTBTToBBX(String url) {
        String error = "";
        try {
            URL req = new URL(url);
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(req.openStream() , null);

            int parserEvent = parser.next();

            error = "Unknown Error";

            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String startTag = parser.getName();
                        if(startTag.equalsIgnoreCase("tbt")){

                        }else if(startTag.equalsIgnoreCase("result")){
                            String result = parser.nextText();
                            if("ok".equalsIgnoreCase(result)){
                                error = "";
                            }
                        }else if("msg".equalsIgnoreCase(startTag)){
                            String msg = parser.nextText();
                            error = msg;
                        }
                        break;
                }

                parserEvent = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        }

        return error;
    }


    /**
     * Each Bundle key is read with getInt defaulting to 0, so missing keys are sent as 0. For
     * example, a Bundle holding only SPEED=60 produces tbt?speed=60&event=0&hour=0 and so on,
     * ending in &limit=0. API_TBT already ends in "?", so the first parameter is appended without
     * one.
     */
    public static String updateAtlan3D(Bundle bundle) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("http://%s%s", BASE_URL, API_TBT));
        builder.append("speed=").append(String.valueOf(bundle.getInt("SPEED", 0)));
        builder.append("&event=").append(String.valueOf(bundle.getInt("EVENT", 0)));
        builder.append("&hour=").append(String.valueOf(bundle.getInt("TIME_REMAIN_HOUR", 0)));
        builder.append("&min=").append(String.valueOf(bundle.getInt("TIME_REMAIN_MINUTE", 0)));
        builder.append("&dis_arrival=").append(String.valueOf(bundle.getInt("DISTANCE_ARRIVAL", 0)));
        builder.append("&dis_event=").append(String.valueOf(bundle.getInt("DISTANCE_EVENT", 0)));
        builder.append("&dis_next=").append(String.valueOf(bundle.getInt("DISTANCE_NEXT", 0)));
        builder.append("&next=").append(String.valueOf(bundle.getInt("NEXT", 0)));
        builder.append("&safe=").append(String.valueOf(bundle.getInt("SAFE", 0)));
        builder.append("&dis_safe=").append(String.valueOf(bundle.getInt("DISTANCE_SAFE", 0)));
        builder.append("&limit=").append(String.valueOf(bundle.getInt("LIMIT", 0)));
        return requestTBTToBBX(builder.toString());
    }

    /**
     * 네트워크 커넥션 상태 확인
     * @param context
     * @return 커넥션 상태 (true : 연결됨, false : 연결 끊김 or 오류)
     *
     */
    public static boolean checkNetConnect(Context context){
        // Unlike getConnectStatus, this looks only at the active network; any exception is logged
        // and treated as not connected.
        ConnectivityManager connectivityManager = null;
        try{
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if(networkInfo != null && networkInfo.isConnected()){
                //Connected to Network
                return true;
            }
        }catch (Exception e){
            Logger.d("tag", "Connection state error");
        }

        return false;
    }

    /**
     * Opens a stream to requestURL and sets it as parser input, so it depends on requestHttpToBBX
     * or requestSetCfgToBBX having set requestURL first; otherwise the URL constructor throws and
     * the exception is only printed.
     */
    private static class RequestThread extends Thread{
        @Override
        public void run() {
            try {
                URL req = new URL(requestURL);
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(req.openStream() , "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
