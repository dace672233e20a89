/*
 * Makes one HTTP request with HttpURLConnection and returns the answer body as a string. The
 * constructor fixes the URL, method and headers, and setBody optionally adds a UTF-8 body.
 * makeRequest sends everything, reads the answer and disconnects.
 */
package com.briviria.apcp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class WebRequest {
    private final String mUrl;
    private final String mMethod;
    private final Map<String, List<String>> mHeaders;
    /**
     * null means no body is sent and output is never enabled.
     */
    private String mBody;

    public WebRequest(String url, String method, Map<String, List<String>> headers) {
        mUrl = url;
        mMethod = method;
        mHeaders = headers;
    }

    public void setBody(String body) {
        mBody = body;
    }

    /**
     * @return the body of the answer, also of an error answer
     */
    public String makeRequest() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod(mMethod);
            if (mHeaders != null) {
                for (Map.Entry<String, List<String>> header : mHeaders.entrySet()) {
                    for (String value : header.getValue()) {
                        // addRequestProperty adds rather than replaces, so every value in a
                        // header's list is sent.
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
            }
            if (mBody != null) {
                // Output must be enabled before the stream is opened.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(mBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // A status of 400 or more carries its body on the error stream; e.g. a 404 answering
            // "not found" returns "not found". An error status throws nothing, so callers have to
            // judge success from the body.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // The error stream can be null when the server sent no body, and the result is then an
            // empty string.
            if (in != null) {
                try (InputStream body = in) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = body.read(buffer)) != -1; ) {
                        result.write(buffer, 0, read);
                    }
                }
            }
            return result.toString("UTF-8");
        } finally {
            // Runs even when sending or reading fails, so the connection is always released.
            connection.disconnect();
        }
    }
}
