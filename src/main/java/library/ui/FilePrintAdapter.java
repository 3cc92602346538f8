/*
 * Hands an existing file to Android's print framework unchanged. The framework calls onLayout
 * first, which reports a document of unknown page count, then onWrite, which copies the bytes at
 * filePath into the descriptor the framework supplies. Both check the cancellation signal and
 * report cancellation through their callbacks.
 */
package library.ui;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePrintAdapter extends PrintDocumentAdapter {
    public String filePath;

    public FilePrintAdapter(String path) {
        this.filePath = path;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
        // A cancelled layout is reported and no document info is produced.
        if (cancellationSignal.isCanceled()) {
            layoutResultCallback.onLayoutCancelled();
            return;
        }
        // The page count is left unknown, so the framework works it out from the written
        // data.
        PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(" file name");
        builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
        // The second argument tells the framework whether layout changed; it is true whenever the
        // attributes differ, e.g. after the user picks another paper size.
        layoutResultCallback.onLayoutFinished(builder.build(), !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            File file = new File(this.filePath);
            inputStream = new FileInputStream(file);
            outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            // Copies in 16 KB chunks.
            byte[] buffer = new byte[16384];
            // Copy the file into the print output until it ends or printing is cancelled
            while (true) {
                int read = inputStream.read(buffer);
                // The loop ends at end of file (read returns -1) or on cancellation, which is
                // checked before each write, so a cancel stops after the current chunk.
                if (read < 0 || cancellationSignal.isCanceled()) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            if (cancellationSignal.isCanceled()) {
                writeResultCallback.onWriteCancelled();
            } else {
                // Reports all pages because the whole file is written, whatever ranges were
                // requested.
                writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception e) {
            // Any exception, e.g. a missing file, is reported as a failure with its message.
            writeResultCallback.onWriteFailed(e.getMessage());
            Log.d("mal", e.toString());
        } finally {
            // Both streams are closed here on every path; an error while closing is only logged.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.d("mal", e.toString());
            }
        }
    }
}
