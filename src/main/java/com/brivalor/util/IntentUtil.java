package com.brivalor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

/**
 * Intent related utilities.
 */
public class IntentUtil
{
    /**
     * Always returns true after the toast is shown.
     */
    public static boolean launchShortToast(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        return true;
    }


    public static boolean isAppInstalled(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        // Starts as true and is cleared only when the lookup throws NameNotFoundException, so any
        // returned package info counts as installed.
        boolean appInstalled = true;

        try
        {
            // The returned info is discarded. The call serves only as an existence check, and
            // GET_ACTIVITIES just adds activity data to that info.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            appInstalled = false;
        }

        return appInstalled;
    }


    /**
     * The lowercased full text is searched, so "YouTube.com/" matches too. The scheme check is
     * case-sensitive and accepts "http" and "https". A null uri gives false.
     */
    private static boolean isYoutubeUri(Uri uri)
    {
        boolean youtubeUri = false;

        if (uri != null)
        {
            // Locale.ENGLISH keeps the lowercasing the same on every device, including locales
            // such as Turkish where "I" lowercases differently.
            String uriString = uri.toString().toLowerCase(Locale.ENGLISH);
            String scheme = uri.getScheme();

            if (scheme != null && (scheme.equals("http") || scheme.equals("https")) && uriString.contains("youtube.com/"))
                youtubeUri = true;
        }

        return youtubeUri;
    }


    private static boolean isYoutubeWatchUri(Uri uri)
    {
        Assert.assertNotNull(uri);

        String url = uri.toString().toLowerCase(Locale.ENGLISH);
        String scheme = uri.getScheme();

        // Narrower than isYoutubeUri: a path containing "youtube.com/watch" passes but
        // "youtube.com/user" does not, so only watch links are aimed at the app.
        return ((scheme.equals("http") || scheme.equals("https")) && url.contains("youtube.com/watch"));
    }


    private static boolean launchYouTubeVideo(Context context, Uri uri)
    {
        Assert.assertNotNull(context);
        boolean result = false;

        if (isYoutubeUri(uri))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets startActivity work from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Youtube app
            if (isYoutubeWatchUri(uri) && isAppInstalled(context, "com.google.android.youtube"))
            {
                try
                {
                    android.util.Log.i("IntentUtil", "Launching Youtube Uri: " + uri);
                    // Pins the intent to the YouTube app's watch activity. If that activity cannot
                    // be found, result stays false and control drops to the generic attempt below.
                    intent.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
                    context.startActivity(intent);
                    result = true;
                }
                catch (ActivityNotFoundException e)
                {
                    // Do nothing
                }
            }

            // Video player
            if (!result)
            {
                android.util.Log.i("IntentUtil", "Launching Youtube Uri: " + uri);
                // Clears the explicit component set above, so the same intent resolves to any app
                // that handles the URI. When no component was set, this changes nothing.
                intent.setComponent(null);

                try
                {
                    context.startActivity(intent);
                    result = true;
                }
                catch (ActivityNotFoundException e)
                {
                    // Do nothing
                }
            }
        }

        // True only if one of the two startActivity calls succeeded. Non-YouTube URIs return false
        // without any launch, which makes launchVideo fall back.
        return result;
    }


    /**
     * Only a generic AUDIO type goes to the audio player; image types, types with no generic
     * match and a null mimeType go to the video path.
     */
    public static boolean launchMedia(Context context, Uri uri, MimeType mimeType)
    {
        return (mimeType != null && mimeType.getGenericType() == MimeType.AUDIO ? launchAudio(context, uri) : launchVideo(context, uri));
    }


    public static boolean launchVideo(Context context, Uri uri)
    {
        boolean result = false;

        if (uri != null)
        {
            // Custom player for YouTube
            if (launchYouTubeVideo(context, uri))
                result = true;

            // Video player
            else
            {
                android.util.Log.i("IntentUtil", "Launching Video Uri: " + uri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uri, MimeType.VIDEO.toString());

                try
                {
                    context.startActivity(intent);
                    result = true;
                }
                catch (ActivityNotFoundException e)
                {
                    // Do nothing
                }
            }
        }

        return result;
    }


    public static boolean launchAudio(Context context, Uri uri)
    {
        boolean result = false;

        if (uri != null)
        {
            android.util.Log.i("IntentUtil", "Launching Audio Uri: " + uri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Unlike the video paths, no NEW_TASK flag is set here. The player starts in the
            // caller's task and is cleared from it when that task is reset.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setDataAndType(uri, MimeType.AUDIO.toString());

            try
            {
                context.startActivity(intent);
                result = true;
            }
            catch (ActivityNotFoundException e)
            {
                // Do nothing
            }
        }

        return result;
    }
}
