// Stand-in for the host platform: plain HTTP calls to other systems (the host's own site answers in this process).
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HttpClientUtils {
    private static final int DEFAULT_TIMEOUT = 30000;

    /** A part of a multipart form: a text value, or a file's content. */
    public static class FormDataEntity {
        private final String name;
        private final String value;
        private final InputStream content;
        private final String fileName;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
            this.content = null;
            this.fileName = null;
        }

        public FormDataEntity(String name, InputStream content, String filePath) {
            this.name = name;
            this.value = null;
            this.content = content;
            this.fileName = new File(filePath).getName();
        }
    }

    public static String get(String url) throws IOException {
        return get(url, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static String get(String url, int connectTimeout, int readTimeout) throws IOException {
        if (kd.bos.url.HostSite.serves(url)) { // the host's own site answers here, not over the network
            return kd.bos.url.HostSite.get(url);
        }
        HttpURLConnection conn = open(url, "GET", null, connectTimeout, readTimeout);
        return read(conn);
    }

    public static String get(String url, Map<String, String> header, Map<String, Object> params) throws IOException {
        StringBuilder full = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char sep = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, Object> e : params.entrySet()) {
                full.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                sep = '&';
            }
        }
        return read(open(full.toString(), "GET", header, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT));
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectTimeout,
            int readTimeout) throws IOException {
        if (kd.bos.url.HostSite.serves(url)) { // the host's own site answers here, not over the network
            return kd.bos.url.HostSite.post(url, json);
        }
        HttpURLConnection conn = open(url, "POST", header, connectTimeout, readTimeout);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write((json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
        }
        return read(conn);
    }

    public static String postFormData(String url, Map<String, String> header, List<FormDataEntity> formDatas,
            int connectTimeout, int readTimeout) throws IOException {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = open(url, "POST", header, connectTimeout, readTimeout);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            for (FormDataEntity part : formDatas) {
                StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(part.name).append('"');
                if (part.content != null) {
                    head.append("; filename=\"").append(part.fileName).append("\"\r\n")
                            .append("Content-Type: application/octet-stream");
                }
                head.append("\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                if (part.content != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = part.content.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } else if (part.value != null) {
                    out.write(part.value.getBytes(StandardCharsets.UTF_8));
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return read(conn);
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> header, int connectTimeout,
            int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (header != null) {
            for (Map.Entry<String, String> e : header.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }
        String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + conn.getURL() + ": " + body);
        }
        return body;
    }
}
