/*
 * File helpers: they read assets and streams whole as UTF-8 text, locate the app's external files
 * folder and format byte counts.
 */
package com.mitanor.downloadzipsdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.*;
import java.text.DecimalFormat;
import java.util.Scanner;

public class FileUtils
{
    public static String getAssetsJson(String fileName, Context context)
    {
        try
        {
            return readString(context.getAssets().open(fileName));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    static String readString(InputStream in)
    {
        // The \A delimiter makes the whole stream one token. An empty stream gives "", the same as
        // a failed asset open above.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A"))
        {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    public static String getAppPrivateFilePath(Context context)
    {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    public static String byteTransform(long size)
    {
        double value = size;
        int i = 0;
        // Divides by 1024 at most three times, so 24391 gives "23.82KB" and anything larger stays
        // in GB.
        for (; value >= 1024 && i < 3; i++)
        {
            value /= 1024;
        }
        return new DecimalFormat("0.##").format(value) + new String[]{"B", "KB", "MB", "GB"}[i];
    }

    public static String getSDFreeSpace()
    {
        return byteTransform(Environment.getExternalStorageDirectory().getFreeSpace());
    }
}
