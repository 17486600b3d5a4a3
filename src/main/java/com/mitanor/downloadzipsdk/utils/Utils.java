/*
 * Reads the running package's icon, label and version code, and escapes spaces in paths.
 */
package com.mitanor.downloadzipsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class Utils
{
    public static Drawable getAppIcon(Context context)
    {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public static String getAppName(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // 0 stands for a version that could not be read.
            return 0;
        }
    }

    public static String replaceString(String path)
    {
        // Only spaces are escaped: "a b.zip" becomes "a%20b.zip", and every other character stays
        // as it is.
        return path.replace(" ", "%20");
    }
}
