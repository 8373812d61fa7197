package com.mivorio.dev821064.app954568;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies one HTTP resource to a file, reporting its length and progress.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        void onContentLength(long length);

        // Returns true to stop the download.
        boolean onProgress(long bytesRead);

        int getProgressInterval();
    }

    /**
     * Throws IOException on a failed request, a refused mime type or a broken transfer. A stopped
     * or broken transfer leaves no partial file behind.
     */
    public static void download(String uri, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);

            // "text/html; charset=utf-8" counts as "text/html".
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }

            // 0 when the server does not say.
            listener.onContentLength(Math.max(connection.getContentLength(), 0));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total - reported >= listener.getProgressInterval()) {
                        reported = total;
                        if (listener.onProgress(total))
                            return;
                    }
                }
                // The last report gives the full count.
                if (total != reported && listener.onProgress(total))
                    return;
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete)
                    dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
