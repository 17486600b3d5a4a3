/*
 * Downloads one file into a folder on a background thread, resuming from a partial file when
 * breakpoint allows, then extracts it as a zip into the same folder. start launches a new worker
 * each time, and pause or a later start makes the running worker quit at its next chunk. Every
 * listener call is posted to the main looper, so context and listener must be set before start.
 */
package com.mitanor.downloadzipsdk.utils;

import android.content.Context;
import android.os.Handler;

import com.mitanor.downloadzipsdk.listener.OnDownloadListener;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.zip.*;

public class HucDownloader
{
    private String folder;
    private String name;
    private String url;
    private boolean breakpoint;
    private OnDownloadListener listener;
    private Handler handler;
    private volatile boolean pause;
    private volatile Thread worker;

    public boolean isPause()
    {
        return pause;
    }

    public void pause()
    {
        pause = true;
    }

    public void start()
    {
        pause = false;
        // Replacing worker is how an older thread still inside download learns to quit, without
        // any callback.
        worker = new Thread(this::download);
        worker.start();
    }

    // 等上一个线程停下再续传
    private synchronized void download()
    {
        File file = new File(folder, name);
        try
        {
            handler.post(listener::onDownloadStart);
            long done = breakpoint && file.exists() ? file.length() : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Range", "bytes=" + done + "-");
            // A Range header is always sent. Any reply other than 206, such as a full 200, resets
            // the offset to 0, and the file is then overwritten instead of appended.
            done = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? done : 0;
            // The content length counts only what remains: 8 bytes on disk plus 24383 remaining
            // gives a total of 24391.
            long total = done + connection.getContentLengthLong();
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0))
            {
                byte[] buffer = new byte[8192];
                for (int len = in.read(buffer); len != -1; len = in.read(buffer))
                {
                    out.write(buffer, 0, len);
                    done += len;
                    // Checked after the write, so the last chunk read stays on disk and counts
                    // toward a resume.
                    if (worker != Thread.currentThread())
                    {
                        return;
                    }
                    if (pause)
                    {
                        // The partial file is kept, so the next start continues from its length.
                        handler.post(listener::onDownloadPause);
                        return;
                    }
                    long progress = done;
                    int percent = (int) (done * 100 / total);
                    // Progress is posted only when the whole percent changes, about a hundred
                    // times at most.
                    if (percent != lastPercent)
                    {
                        lastPercent = percent;
                        handler.post(() -> listener.onDownloading(total, progress, percent));
                    }
                }
            }
            handler.post(() -> listener.onDownloadCompleted(file));
        }
        catch (IOException e)
        {
            handler.post(() -> listener.onDownloadFailed(e));
            return;
        }
        // Runs outside the try, so unzip errors reach onUnZipFailed rather than onDownloadFailed;
        // it also runs while the download lock is still held.
        unZip(file);
    }

    private void unZip(File file)
    {
        handler.post(listener::onUnZipStart);
        try (ZipFile zip = new ZipFile(file))
        {
            int count = 0;
            for (ZipEntry entry : Collections.list(zip.entries()))
            {
                // Entries keep their relative paths under folder. A directory entry only creates
                // its parent folders, and files create their own parents.
                File target = new File(folder, entry.getName());
                target.getParentFile().mkdirs();
                if (!entry.isDirectory())
                {
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target))
                    {
                        byte[] buffer = new byte[8192];
                        for (int len = in.read(buffer); len != -1; len = in.read(buffer))
                        {
                            out.write(buffer, 0, len);
                        }
                    }
                }
                // Percent counts entries, not bytes: with four entries it goes 25, 50, 75, 100.
                int percent = ++count * 100 / zip.size();
                handler.post(() -> listener.onUnZipProgress(percent, entry.getName()));
            }
            handler.post(listener::onUnZipSuccess);
        }
        catch (IOException e)
        {
            handler.post(() -> listener.onUnZipFailed(e));
        }
    }

    public static class Builder
    {
        private final HucDownloader downloader = new HucDownloader();

        public Builder folder(String folder)
        {
            downloader.folder = folder;
            return this;
        }

        public Builder context(Context context)
        {
            downloader.handler = new Handler(context.getMainLooper());
            return this;
        }

        public Builder name(String name)
        {
            downloader.name = name;
            return this;
        }

        public Builder isBreakpoint(boolean breakpoint)
        {
            downloader.breakpoint = breakpoint;
            return this;
        }

        public Builder listener(OnDownloadListener listener)
        {
            downloader.listener = listener;
            return this;
        }

        public Builder url(String url)
        {
            downloader.url = url;
            return this;
        }

        public HucDownloader build()
        {
            return downloader;
        }
    }
}
