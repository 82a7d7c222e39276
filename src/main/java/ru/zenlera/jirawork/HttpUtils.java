/*
 * Sends HTTP requests with Basic authentication and returns the response body as text, all through
 * one shared enum instance. Each public method goes through runHttpRequest, which builds the
 * Authorization header from USER_CREDENTIALS, percent-encodes the URL and sets the method. After
 * that, sendData writes a body before reading, getData only reads, and getFile reads the raw
 * stream whole.
 */
package ru.zenlera.jirawork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import ru.zenlera.config.Config;

public enum HttpUtils {
    INSTANCE;

    /**
     * Kept as username:password, the form Basic authentication encodes, and read from the config
     * when INSTANCE is first built.
     */
    private String USER_CREDENTIALS = Config.INSTANCE.getProperty("WebUsername") + ":" +
            Config.INSTANCE.getProperty("WebPassword");

    /**
     * Because INSTANCE is shared, this replaces the credentials for every later request from any
     * caller.
     */
    void setCredentials(String credentials) {
        USER_CREDENTIALS = credentials;
    }

    private HttpURLConnection runHttpRequest(String url, String method) throws IOException, URISyntaxException {
        String basicAuth = "Basic " + new String(Base64.getEncoder().encode(USER_CREDENTIALS.getBytes()));
        URL unencoded = new URL(url);
        // Rebuild through URI so that illegal characters in path and query get percent-encoded
        URI uri = new URI(unencoded.getProtocol(), unencoded.getUserInfo(), unencoded.getHost(),
                unencoded.getPort(), unencoded.getPath(), unencoded.getQuery(), unencoded.getRef());
        String encodedUrlString = uri.toASCIIString();
        URL encoded = new URL(encodedUrlString);
        // openConnection does not connect yet, so callers can still set headers and output mode
        // until they first touch a stream.
        HttpURLConnection conn = (HttpURLConnection) encoded.openConnection();
        conn.setRequestProperty("Authorization", basicAuth);
        conn.setRequestMethod(method);
        return conn;
    }

    public String sendData(String url, String method, String data, String contentType)
            throws IOException, URISyntaxException {
        byte[] byteData = data.getBytes();
        HttpURLConnection conn = runHttpRequest(url, method);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        // Writing opens the connection, so setDoOutput and Content-Type must come before this
        // line.
        conn.getOutputStream().write(byteData);
        return processResponse(conn);
    }

    public String getData(String url, String method) throws IOException, URISyntaxException {
        HttpURLConnection conn = runHttpRequest(url, method);
        // Sent on every getData call, whatever method is passed.
        conn.setRequestProperty("Content-type", "application/json");
        return processResponse(conn);
    }

    private String processResponse(HttpURLConnection conn) throws IOException {
        // getInputStream throws IOException for error statuses such as 404, so no body is returned
        // then. readLine drops line breaks, so "a\nb" comes back as "ab".
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String output;
        while ((output = br.readLine()) != null) {
            sb.append(output);
        }
        br.close();
        return sb.toString();
    }

    public String getData(String url) throws IOException, URISyntaxException {
        return getData(url, "GET");
    }

    public String getFile(String url) throws IOException, URISyntaxException {
        HttpURLConnection conn = runHttpRequest(url, "GET");
        conn.setRequestProperty("X-Atlassian-Token", "nocheck");
        InputStream inputStream = conn.getInputStream();
        if (inputStream != null) {
            // "\\A" matches only the start of input, so the whole stream is read as one token
            try (Scanner s = new Scanner(inputStream).useDelimiter("\\A")) {
                // Unlike processResponse, this keeps line breaks; an empty body gives "" because
                // hasNext is false.
                return s.hasNext() ? s.next() : "";
            }
        }
        return "";
    }
}
