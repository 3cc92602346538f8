/*
 * An IntentService runs onHandleIntent on its own worker thread for each started intent, one at a
 * time. The handler streams the HTTP body into a .part file and broadcasts DOWNLOAD_PROGRESS
 * whenever the whole percentage changes. It then renames the file into place and broadcasts
 * DOWNLOAD_SUCCESS with the caller's position. Any IOException deletes the partial file and
 * broadcasts DOWNLOAD_ERROR instead.
 */
package nast.app.germanlibrary.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one book (extras url, name, position) into files/GermanLibrary/name on a worker
 * thread, reporting progress, success or error by broadcast.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        // The string passed to super names the worker thread.
        super("DownloadService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        File folder = new File(getFilesDir(), "GermanLibrary");
        File book = new File(folder, intent.getStringExtra("name"));
        // The book is written under a temporary name and renamed when complete, so a failed
        // download never looks downloaded.
        File partial = new File(folder, intent.getStringExtra("name") + ".part");
        try {
            // mkdirs returns false when the folder already exists, so its result is ignored; a
            // folder that truly cannot be made surfaces when the file is opened, as an
            // IOException.
            folder.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection();
            // Any status other than 200, redirects included, is turned into an IOException and
            // takes the error path below; a malformed url also lands there, since
            // MalformedURLException is an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length, and progress then stays at 0.
            long length = connection.getContentLengthLong();
            try (InputStream inputStream = connection.getInputStream(); OutputStream outputStream = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                int lastProgress = -1;
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    total += read;
                    // The multiplication comes before the division, in long arithmetic: with
                    // length 2000, totals of 1000 and 2000 give 50 and then 100.
                    int progress = length > 0 ? (int) (total * 100 / length) : 0;
                    // Only changes are broadcast, so a file read in many small chunks sends one
                    // broadcast per percent, not one per chunk.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        sendBroadcast(new Intent("nast.app.germanlibrary.DOWNLOAD_PROGRESS").putExtra("progress", progress));
                    }
                }
            }
            // The rename runs after try-with-resources has closed both streams, so the whole body
            // is on disk before the file takes its final name.
            if (!partial.renameTo(book)) {
                throw new IOException("cannot rename " + partial);
            }
            // position falls back to 0 when the extra is missing.
            sendBroadcast(new Intent("nast.app.germanlibrary.DOWNLOAD_SUCCESS").putExtra("position", intent.getIntExtra("position", 0)));
        } catch (IOException e) {
            Log.d("mal", e.toString());
            // This also runs when the failure came before the .part file existed; delete then just
            // returns false.
            partial.delete();
            sendBroadcast(new Intent("nast.app.germanlibrary.DOWNLOAD_ERROR"));
        }
    }
}
