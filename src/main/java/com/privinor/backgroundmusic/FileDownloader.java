/*
 * Downloads one URI per intent on an IntentService worker thread. It announces the start, then
 * skips the fetch when TO_PATH already exists unless OVERWRITE is set. Otherwise fetch streams the
 * HTTP body into a part file, which is then renamed onto TO_PATH. Any exception from the fetch or
 * the rename turns the final broadcast into ERROR, and every broadcast carries FROM_URI so a
 * receiver can match it to its request.
 */
package com.privinor.backgroundmusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP to TO_PATH on a background thread. Broadcasts DOWNLOADING when it
 * starts, then DOWNLOADED, or ERROR with a message; a failed fetch leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {

        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.privinor.backgroundmusic.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.privinor.backgroundmusic.extra.TO_PATH");
        // AUTOPLAY is only passed through to the DOWNLOADED broadcast; nothing here acts on it.
        boolean autoplay = intent.getBooleanExtra("com.privinor.backgroundmusic.extra.AUTOPLAY", false);

        Intent outIntent = new Intent("com.privinor.backgroundmusic.FileDownloader.broadcast.DOWNLOADING");
        outIntent.putExtra("com.privinor.backgroundmusic.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.privinor.backgroundmusic.extra.TO_PATH", toPath);
        sendBroadcast(outIntent);

        File file = new File(toPath);
        // The body goes to a part file first, so a failed fetch leaves TO_PATH as it was.
        File partFile = new File(toPath + ".part");
        outIntent = new Intent("com.privinor.backgroundmusic.FileDownloader.broadcast.DOWNLOADED");
        try {
            // An existing file counts as done: without OVERWRITE nothing is fetched, and
            // DOWNLOADED is still sent.
            if (!file.exists() || intent.getBooleanExtra("com.privinor.backgroundmusic.extra.OVERWRITE", false)) {
                fetch(intent, fromUri, partFile);
                if (!partFile.renameTo(file))
                    throw new IOException("Unable to write " + toPath);
            }
            // TO_PATH and AUTOPLAY are added only on success. An ERROR broadcast carries FROM_URI
            // and the message instead.
            outIntent.putExtra("com.privinor.backgroundmusic.extra.TO_PATH", toPath);
            outIntent.putExtra("com.privinor.backgroundmusic.extra.AUTOPLAY", autoplay);
        } catch (Exception e) {
            partFile.delete();
            outIntent.setAction("com.privinor.backgroundmusic.FileDownloader.broadcast.ERROR");
            // For a 404 this reads Unable to download, then the URI, then HTTP 404 followed by the
            // server's reason phrase.
            outIntent.putExtra("com.privinor.backgroundmusic.extra.ERROR_MESSAGE",
                    "Unable to download " + fromUri + ": " + e.getMessage());
        }
        outIntent.putExtra("com.privinor.backgroundmusic.extra.FROM_URI", fromUri);
        sendBroadcast(outIntent);
    }

    private void fetch(Intent intent, String fromUri, File toFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.privinor.backgroundmusic.extra.ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();
            // Any code outside 200 to 299 fails. For example, 404 / 100 is 4 and fails, while 206
            // / 100 is 2 and passes.
            if (responseCode / 100 != 2)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            // Parameters are cut off, so text/html; charset=utf-8 is compared as text/html. A
            // missing Content-Type compares as an empty string.
            String mimeType = (contentType != null) ? (contentType.split(";")[0].trim()) : ("");
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.privinor.backgroundmusic.extra.UNACCEPTABLE_MIME_TYPES");
            // When no list is given, every type is accepted; the check is an exact match on the
            // bare type.
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException("unacceptable content type " + contentType);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; )
                    out.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }
    }
}
