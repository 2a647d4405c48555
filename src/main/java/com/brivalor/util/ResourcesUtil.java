package com.brivalor.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Resource utilities.
 */
public class ResourcesUtil
{
    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param context The context to calculate the pixels from.
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return PX equivalent to dp depending on device density
     */
    public static int densityPixelsToPixels(Context context, int dp)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
        // 1.5 gives 4.5 + 0.5, so 5.
        return (int) (dp * scale + 0.5f);
    }


    public static String readFileContent(File file)
    {
        byte[] buffer = null;

        try
        {
            InputStream is = new FileInputStream(file);
            try
            {
                // The buffer is sized once from available(). The loop stops when the buffer is full
                // or the stream ends, so no bytes past that size are read.
                int size = is.available();
                buffer = new byte[size];

                int offset = 0;
                int read;
                while (offset < buffer.length && (read = is.read(buffer, offset, buffer.length - offset)) != -1)
                {
                    // Fill the byte array
                    offset += read;
                }
            }
            finally
            {
                is.close();
            }
        }
        catch (Exception e)
        {
            // Any error goes to Assert.fail. If execution continues, the result is null when the
            // buffer was never allocated, or the partly filled buffer otherwise.
            Assert.fail(e);
        }

        // Bytes are decoded with the platform default charset.
        return (buffer == null) ? null : new String(buffer);
    }


    public static String readRawResourceContent(Context context, int resId)
    {
        byte[] buffer = null;

        try
        {
            InputStream is = context.getResources().openRawResource(resId);
            try
            {
                int size = is.available();
                buffer = new byte[size];

                int offset = 0;
                int read;
                while (offset < buffer.length && (read = is.read(buffer, offset, buffer.length - offset)) != -1)
                {
                    // Fill the byte array
                    offset += read;
                }
            }
            finally
            {
                is.close();
            }
        }
        catch (Exception e)
        {
            Assert.fail(e);
        }

        return (buffer == null) ? null : new String(buffer);
    }

    @SuppressWarnings("deprecation")
    public static String getResourceStringWithLocale(Context context, int resId, Locale locale)
    {
        String result;

        // A null locale reads the string in the context's current locale.
        if (locale != null)
        {
            // The locale is swapped only while the separate Resources object is built, then
            // restored; the string is read from that object. Building it also sets the shared
            // asset manager to the locale, so the app's resources then set it back.
            Configuration conf = context.getResources().getConfiguration();
            Locale oldLocale = conf.locale;
            conf.locale = locale;
            Resources resources = new Resources(context.getAssets(), null, conf);
            conf.locale = oldLocale;
            result = resources.getString(resId);
            context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
        }
        else
        {
            result = context.getResources().getString(resId);
        }

        return result;
    }
}
