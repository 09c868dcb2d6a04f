/*
 * Downloads the resource at a URL into a local file over one blocking URLConnection. It streams
 * the body in 1 KB chunks and reports start, progress and finish to an optional Listener.
 * download() sends any entries of requestHeader as request properties and keeps the response
 * header fields for later reads through getHeader(). It judges success by comparing the written
 * file size with the Content-Length, and deletes the file when that check fails. getHeader()
 * returns null until download() has read a response.
 */
package com.belreza.rcampo2.lib.sincronizacao.util;

import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadFile {

    private String uriString;
    private File destination;
    private Listener listener;

    /**
     * Response header fields of the last download() that got as far as reading them; null before
     * that, or when the connection failed earlier.
     */
    private Map<String, List<String>> headers;
    private HashMap<String, String> requestHeader = new HashMap<>();

    public DownloadFile(String uriString, File destination,  Listener listener) {
        this.uriString = uriString;
        this.destination = destination;
        this.listener = listener;
    }

    public DownloadFile(String uriString, File destination) {
        this(uriString, destination, null);
    }

    /**
     * Returns the last value sent for the header name, e.g. two values under one name give the
     * second; null when no response was read or the header is absent.
     */
    public String getHeader(String name) {
        List<String> header = headers != null ? headers.get(name) : null;
        return header != null ? header.get(header.size() - 1) : null;
    }

    /**
     * Blocks the calling thread until the whole body is written; returns true only when the file
     * size check after the copy passes.
     */
    public boolean download() {
        if (listener != null) listener.onStart();
        boolean result = false;
        InputStream stream = null;
        FileOutputStream out = null;
        try {
            URLConnection connection = new URL(uriString).openConnection();
            connection.setDoOutput(false);
            connection.setDoInput(true);
            for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.connect();
            stream = connection.getInputStream();
            BufferedInputStream in = new BufferedInputStream(stream, 8192);
            headers = connection.getHeaderFields();
            // getContentLength() gives -1 when the server sends no Content-Length, which the
            // progress and success checks treat as an unknown size.
            int length = connection.getContentLength();
            if (destination != null && destination.isFile() && !destination.exists()) {
                destination.mkdirs();
                destination.createNewFile();
            }
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            // Stays -1 while the size is unknown; Math.max keeps the reported percentage from ever
            // going down.
            float progress = -1;
            for (int acc = 0, len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
                acc += len;
                if (listener != null) {
                    if (length > 0 && acc > 0) {
                        // For example 4096 of 16384 bytes gives 25.0.
                        progress = Math.max(progress, (acc * 100f) / length);
                    }
                    listener.onProgress(acc, length, progress);
                }
            }
            // Flushed and closed before the size check so destination.length() counts every
            // written byte; the second close in the finally block does no harm.
            out.flush();
            out.close();
            in.close();
            // Without a Content-Length, any non-empty file counts as a complete download
            result = destination != null && destination.isFile() && destination.exists() && (destination.length() == length || ((destination.length() > 0) && (length == -1))) ? true: false;
        } catch(Exception e) {
            // Any failure, from a malformed URL to a broken stream, lands here and leaves result
            // false.
            Logger.me(getClass(), "download", e);
        } finally {
            // Covers the exception path, where the explicit closes above were skipped.
            closeQuietly(out);
            closeQuietly(stream);
        }
        if (destination == null) {
            Logger.me(getClass(), "download", "destino não existe");
        } else if (result == true) {
            Logger.me(getClass(), "download", "sucesso " + destination.getAbsolutePath());
        } else {
            Logger.me(getClass(), "download", "erro " + destination.getAbsolutePath());
            // Removes a partial or size-mismatched file so it is not later mistaken for a finished
            // download.
            if (destination != null && destination.exists() && destination.isFile()) {
                destination.delete();
            }
        }
        // onFinish is called on every path, including failure, and after a failed file may already
        // have been deleted.
        if (listener != null) listener.onFinish(destination, result);
        return result;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * onProgress receives the bytes so far, the Content-Length (-1 if unknown) and the percentage
     * (-1 if unknown).
     */
    public interface Listener {
        void onStart();
        void onProgress(int total, int size, float progress);
        void onFinish(File file, boolean success);
    }

}
