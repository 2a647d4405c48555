/*
 * Lists the apps that accept a plain-text share and, when the user picks one, sends it the current
 * item as text formatted for that app. onCreate reads the share type and the shared item from the
 * arguments. initListData starts a background task that queries the package manager, sorts the
 * matches by display name, drops ignored packages and passes the rows to setItems. A row click
 * takes the ResolveInfo back from the row's view holder and routes by package name to a Facebook,
 * an HTML email or a plain-text sender, then dismisses the enclosing dialog. Each sender fills
 * string templates through getFormattedText, and onDestroyView cancels the pending fetch task.
 */
package com.brivalor.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.data.ImageBundle;
import com.brivalor.data.widget.ShareWidgetArgs;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.ResolveInfoAdapter;
import com.brivalor.widget.facebook.FacebookActivity;
import com.brivalor.widget.viewholder.ResolveInfoViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ShareWidget extends BundleListWidget
{
    // Components that will not be part of the share list
    public static final String[] IGNORED_PACKAGES = new String[] { "com.dropbox.android", "com.google.android.googlequicksearchbox", "com.google.android.apps.translate"};
    /**
     * Entries are matched with startsWith, so a prefix ending in a dot covers that package and its
     * subpackages; getMaxMessageLength caps these apps at 140 characters.
     */
    public static final String[] TWITTER_PACKAGES = new String[] { "com.twitter.", "com.handmark.tweetcaster.", "com.levelup.touiteur.", "com.seesmic.ui.Composer", "com.tweetdeck.", "com.twidroid.", "jp.r246.twicca." };
    /**
     * Also capped at 140 characters by getMaxMessageLength, by prefix match.
     */
    public static final String[] SMS_PACKAGES = new String[] { "com.android.mms" };
    /**
     * Prefixes routed to the HTML email sender; isEmailPackage also accepts any package name
     * containing ".email." or ending in ".email".
     */
    public static final String[] EMAIL_PACKAGES = new String[] { "com.google.android.gm"};

    /**
     * Kept so onDestroyView can cancel a fetch that is still running.
     */
    private FetchAppListTask mFetchAppListTask;

    /**
     * Item being shared; when it is null, the share type becomes APPLICATION, the only type whose
     * branches never read this bundle.
     */
    private Bundle mShareBundle;
    private ShareWidgetArgs.ShareType mShareType;

    /**
     * mAppName and mMarketUrl are filled lazily on the first getFormattedText call and reused
     * after that.
     */
    private String mAppName;
    private String mMarketUrl;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the arguments
        Bundle args = getArguments();

        mShareType = (ShareWidgetArgs.ShareType)args.getSerializable("ShareType");
        mShareBundle = args.getBundle("SharedItemBundle");
        // Without an item bundle, APPLICATION is forced so that no switch branch dereferences a
        // null mShareBundle.
        if(mShareBundle == null) {
            mShareType = ShareWidgetArgs.ShareType.APPLICATION;
        }
    }


    @Override
    protected void initListData()
    {
        // A fresh task is created on every call because an AsyncTask instance can be executed only
        // once.
        mFetchAppListTask = new FetchAppListTask();
        mFetchAppListTask.execute();
    }


    @Override
    public void onDestroyView()
    {
        if(mFetchAppListTask != null) {
            // cancel(true) makes the background loop stop at its next isCancelled check, and a
            // cancelled AsyncTask skips onPostExecute, so setItems is not called after the view is
            // gone.
            mFetchAppListTask.cancel(true);
            mFetchAppListTask = null;
        }
        
        super.onDestroyView();
    }


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resId, ArrayList<Bundle> itemList)
    {
        // Each row bundle carries a single "ResolveInfo" parcelable, which this adapter renders.
        return new ResolveInfoAdapter(context, resId, itemList);
    }


    @Override
    public void onListItemClick(AbsListView listView, View view, int idx, Bundle data)
    {
        // The ResolveInfo is read from the row view's holder, not from the data argument.
        ResolveInfoViewHolder viewHolder = (ResolveInfoViewHolder)view.getTag();
        ResolveInfo resolveInfo = viewHolder.getBundle().getParcelable("ResolveInfo");

        launchSharingApp(resolveInfo);
        // The dialog is closed only after the target activity has been started.
        dismissDialog();
    }
    

    @Override
    protected int getLabelId() 
    {
        return R.string.widgetLib_share_label;
    }


    private void dismissDialog()
    {
        Fragment parentFragment = getParentFragment();
        // The dismissal runs only when this widget is hosted inside a WidgetDialogFragment;
        // dismissAllowingStateLoss avoids the exception that plain dismiss throws after state has
        // been saved.
        if(parentFragment != null && parentFragment instanceof WidgetDialogFragment) {
            ((WidgetDialogFragment)parentFragment).dismissAllowingStateLoss();
        }
    }


    private static String getPackageName(ResolveInfo resolveInfo)
    {
        return resolveInfo.activityInfo.applicationInfo.packageName;
    }


    private void launchSharingApp(ResolveInfo resolveInfo)
    {
        String packageName = resolveInfo.activityInfo.applicationInfo.packageName;

        // The Facebook check comes first, so it wins even if the package name would also pass
        // isEmailPackage.
        if(packageName.startsWith("com.facebook.katana")) {
            launchFacebookIntent(resolveInfo);
        }
        else if(isEmailPackage(packageName)) {
            launchHtmlIntent(resolveInfo);
        }
        else {
            launchPlainTextIntent(resolveInfo);
        }
    }

    
    /**
     * Prefix match against IGNORED_PACKAGES; the fetch task uses it to leave matching apps out of
     * the list.
     */
    private static boolean isIgnoredApp(ResolveInfo resolveInfo)
    {
        String packageName = getPackageName(resolveInfo);
        for(String ignoredPackage : IGNORED_PACKAGES) {
            if(packageName.startsWith(ignoredPackage)) {
                return true;
            }
        }

        return false;
    }


    private boolean isEmailPackage(String packageName)
    {
        for(String emailPackage : EMAIL_PACKAGES) {
            if(packageName.startsWith(emailPackage)) {
                return true;
            }
        }

        // For example, "com.android.email" ends with ".email" and "com.x.email.client" contains
        // ".email.", so both count as email; "com.emailer" matches neither test.
        if(packageName.contains(".email.") || packageName.endsWith(".email")) {
            return  true;
        }

        return false;
    }


    /**
     * Loads the template, replaces the placeholders shared by all types, then the placeholders for
     * the current share type; String.replace substitutes every occurrence, and missing bundle
     * values become empty strings.
     */
    private String getFormattedText(int resId)
    {
        if(mAppName == null) {
            mAppName = ApplicationUtil.getName(getActivity());
        }
        if(mMarketUrl == null) {
            mMarketUrl = ApplicationUtil.getMarketWebsiteUri(getActivity()).toString();
        }

        String text = getResources().getString(resId);
        text = text.replace("[OS_NAME]", "Android");
        text = text.replace("[APP_NAME]", mAppName);
        text = text.replace("[APP_URL]", mMarketUrl);
        // The station name is read from the selected station again on each call rather than being
        // cached like the app name and URL.
        text = text.replace("[STATION_NAME]", getStationManager().getSelectedStation().getString("Name"));

        // Share bundle
        String artistName;
        switch(mShareType) {

            case ALBUM:
                // The artist name falls back to "" when there is no MainArtistBundle.
                artistName = "";
                Bundle artist = mShareBundle.getBundle("MainArtistBundle");
                if(artist != null) {
                    artistName = getBundleString(artist, "Name");
                    if(artistName == null) {
                        artistName = "";
                    }
                }
                
                text = text.replace("[ALBUM_TITLE]", getBundleString(mShareBundle, "Title"));
                text = text.replace("[ARTIST_NAME]", artistName);
                break;
                
            case APPLICATION:
                //None
                break;
                
            case NEWS:
                text = text.replace("[NEWS_TITLE]", getBundleString(mShareBundle, "Title"));
                // getBundleUriStr turns a missing Uri into "", so the placeholder is removed
                // rather than left in the text.
                text = text.replace("[NEWS_URL]", getBundleUriStr(mShareBundle, "Uri"));
                break;

            case PODCAST:
                text = text.replace("[PODCAST_TITLE]", getBundleString(mShareBundle, "Title"));
                text = text.replace("[PODCAST_URL]", getBundleUriStr(mShareBundle, "MediaUri"));
                break;

            case MEDIA_SONG:
                // Same artist fallback as ALBUM, but this type fills [MEDIA_TITLE] instead of
                // [ALBUM_TITLE].
                artistName = "";
                artist = mShareBundle.getBundle("MainArtistBundle");
                if(artist != null) {
                    artistName = getBundleString(artist, "Name");
                    if(artistName == null) {
                        artistName = "";
                    }
                }

                text = text.replace("[MEDIA_TITLE]", getBundleString(mShareBundle, "Title"));
                text = text.replace("[ARTIST_NAME]", artistName);
                break;

            default:
                // An unknown type is reported through Assert, and only the shared placeholders are
                // replaced.
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }

        return text;
    }


    /**
     * Builds both a full and a short message for the share type, then sends whichever fits the
     * target app's length limit.
     */
    private void launchPlainTextIntent(ResolveInfo resolveInfo)
    {
        String message = null;
        String shortMessage = null;

        switch(mShareType) {

            case ALBUM:
                message = getFormattedText(R.string.widgetLib_share_album_message_text);
                shortMessage = getFormattedText(R.string.widgetLib_share_album_message_text_short);
                break;

            case APPLICATION:
                message = getFormattedText(R.string.widgetLib_share_app_message_text);
                shortMessage = getFormattedText(R.string.widgetLib_share_app_message_text_short);
                break;
                
            case NEWS:
                message = getFormattedText(R.string.widgetLib_share_news_message_text);
                shortMessage = getFormattedText(R.string.widgetLib_share_news_message_text_short);
                break;

            case PODCAST:
                message = getFormattedText(R.string.widgetLib_share_podcast_message_text);
                shortMessage = getFormattedText(R.string.widgetLib_share_podcast_message_text_short);
                break;

            case MEDIA_SONG:
                message = getFormattedText(R.string.widgetLib_share_media_song_message_text);
                shortMessage = getFormattedText(R.string.widgetLib_share_media_song_message_text_short);
                break;

            default:
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }

        // Fit the message into the max chars allowed
        String packageName = getPackageName(resolveInfo);
        int maxChars = getMaxMessageLength(packageName);
        // Fallback chain, for example for a 140-character limit: a 200-character message is
        // replaced by the short version; if that is still over 140, the market URL is used; if
        // that is over too, the app name is sent whatever its length. Apps without a limit get
        // Integer.MAX_VALUE and always receive the full message.
        if(message.length() > maxChars) {

            // Take the short version
            message = shortMessage;

            // Use the market url
            if(message.length() > maxChars) {

                message = ApplicationUtil.getMarketWebsiteUri(getActivity()).toString();

                // Use the app name
                if(message.length() > maxChars) {
                    message = ApplicationUtil.getName(getActivity());
                }
            }
        }

        // The intent targets the chosen component directly, so no chooser is shown.
        Intent intent = createShareIntent(resolveInfo);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        getActivity().startActivity(intent);
    }


    /**
     * Email sender: a subject template plus an HTML body template for the share type.
     */
    private void launchHtmlIntent(ResolveInfo resolveInfo)
    {
        String subject = null;
        String message = null;

        switch(mShareType) {

            case ALBUM:
                subject = getFormattedText(R.string.widgetLib_share_album_subject);
                message = getFormattedText(R.string.widgetLib_share_album_message_html);
                break;

            case APPLICATION:
                subject = getFormattedText(R.string.widgetLib_share_app_subject);
                message = getFormattedText(R.string.widgetLib_share_app_message_html);
                break;

            case NEWS:
                subject = getFormattedText(R.string.widgetLib_share_news_subject);
                message = getFormattedText(R.string.widgetLib_share_news_message_html);
                break;
                
            case PODCAST:
                subject = getFormattedText(R.string.widgetLib_share_podcast_subject);
                message = getFormattedText(R.string.widgetLib_share_podcast_message_html);
                break;

            case MEDIA_SONG:
                subject = getFormattedText(R.string.widgetLib_share_media_song_subject);
                message = getFormattedText(R.string.widgetLib_share_media_song_message_html);
                break;

            default:
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }

        Intent intent = createShareIntent(resolveInfo);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml converts the markup into styled text, so email apps receive formatting
        // rather than raw tags.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
        // This replaces the "text/plain" type that createShareIntent set.
        intent.setType("message/rfc822");
        
        getActivity().startActivity(intent);
    }


    /**
     * Returns the Uri of the 480-pixel-wide variant, or null when no such variant exists or it has
     * no "Uri".
     */
    private static Uri getFacebookImageUri(Bundle imageBundle)
    {
        final int IMAGE_WIDTH = 480;

        Uri imageUri = null;

        // Get the 480 x X image
        Bundle image = ImageBundle.getImageVariantFromWidth(imageBundle, IMAGE_WIDTH);
        if(image != null) {
            imageUri = image.getParcelable("Uri");
        }

        return imageUri;
    }
    
    
    /**
     * Gathers the subject, message, image and link, then starts the in-app FacebookActivity rather
     * than the Facebook component the user picked.
     */
    private void launchFacebookIntent(ResolveInfo resolveInfo)
    {
        Activity activity = getActivity();

        Bundle imageBundle;
        String subject = null;
        String message = null;
        Uri imageUri = null;
        Uri linkUri = null;

        switch(mShareType) {

            case ALBUM:
                imageBundle = mShareBundle.getBundle("ImageBundle");
                imageUri = getFacebookImageUri(imageBundle);

                subject = getFormattedText(R.string.widgetLib_share_album_subject);
                message = getFormattedText(R.string.widgetLib_share_album_message_text);
                break;

            case APPLICATION:
                subject = getFormattedText(R.string.widgetLib_share_app_subject);
                message = getFormattedText(R.string.widgetLib_share_app_message_text);
                break;

            case NEWS:
                imageBundle = mShareBundle.getBundle("ImageBundle");
                imageUri = getFacebookImageUri(imageBundle);
                // Only NEWS and PODCAST supply a link; the other types take the market URL
                // fallback below.
                linkUri =  mShareBundle.getParcelable("Uri");

                subject = getFormattedText(R.string.widgetLib_share_news_subject);
                message = getFormattedText(R.string.widgetLib_share_news_message_text);
                break;

            case PODCAST:
                imageBundle = mShareBundle.getBundle("ImageBundle");
                imageUri = getFacebookImageUri(imageBundle);
                linkUri = mShareBundle.getParcelable("MediaUri");

                subject = getFormattedText(R.string.widgetLib_share_podcast_subject);
                message = getFormattedText(R.string.widgetLib_share_podcast_message_text);
                break;

            case MEDIA_SONG:
                imageBundle = mShareBundle.getBundle("ImageBundle");
                imageUri = getFacebookImageUri(imageBundle);

                subject = getFormattedText(R.string.widgetLib_share_media_song_subject);
                message = getFormattedText(R.string.widgetLib_share_media_song_message_text);
                break;


            default:
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }

        // Get the fallback image and link uri
        if(linkUri == null) {
            // Without an item link, the app's market page is shared.
            linkUri = ApplicationUtil.getMarketWebsiteUri(activity);
        }
        if(imageUri == null) {
            // Without an item image, the image comes from the application-wide bundle, which
            // requires the application context to be a TritonApp.
            TritonApp tritonApp = (TritonApp)getActivity().getApplicationContext();
            imageBundle = tritonApp.getAppBundle().getBundle("ImageBundle");
            imageUri = getFacebookImageUri(imageBundle);
        }

        // Create the intent
        Intent intent = createShareIntent(resolveInfo);

        // The extras use plain string keys instead of the Intent.EXTRA_ constants.
        intent.putExtra("Subject", subject);
        intent.putExtra("Message", message);
        intent.putExtra("ImageUri", imageUri);
        intent.putExtra("LinkUri", linkUri);
        // This overrides the component that createShareIntent set from the ResolveInfo.
        intent.setComponent(new ComponentName(activity, FacebookActivity.class));

        activity.startActivity(intent);
    }
    

    /**
     * Builds an explicit ACTION_SEND intent for the chosen activity with a default "text/plain"
     * type, which callers may override.
     */
    private static Intent createShareIntent(ResolveInfo resolveInfo)
    {
        // Set the activity name 
        ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                resolveInfo.activityInfo.name);

        // Prepare the intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // setFlags replaces any existing flags; this one clears the launched activity from the
        // task when the task is reset.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setComponent(componentName);

        return intent;
    }


    /**
     * Never returns null: a missing key yields "".
     */
    private static String getBundleString(Bundle bundle, String key)
    {
        String str = bundle.getString(key);
        if(str == null) {
            str = "";
        }
        return str;
    }


    private static String getBundleUriStr(Bundle bundle, String key)
    {
        Uri uri = bundle.getParcelable(key);
        return uri == null ? "" : uri.toString();
    }


    /**
     * Returns 140 for package names matching a Twitter or SMS prefix, for example
     * "com.twitter.android", and Integer.MAX_VALUE for all others.
     */
    private static int getMaxMessageLength(String packageName)
    {
        int maxLength = Integer.MAX_VALUE;

        // Twitter
        boolean match = false;
        for(String twitterPackage : TWITTER_PACKAGES) {
            if(packageName.startsWith(twitterPackage)) {
                match = true;
                break;
            }
        }
        if(match) {
            return 140;
        }

        // SMS
        for(String smsPackage : SMS_PACKAGES) {
            if(packageName.startsWith(smsPackage)) {
                return 140;
            }
        }

        return maxLength;
    }
    

    /**
     * Non-static inner class, so it can call the fragment's getActivity and setItems.
     */
    class FetchAppListTask extends AsyncTask<Void, Void, ArrayList<Bundle>> 
    {

        @Override
        protected ArrayList<Bundle> doInBackground(Void... arg) 
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // CATEGORY_DEFAULT goes with MATCH_DEFAULT_ONLY, which lists only activities declaring
            // that category.
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // Order the items by name
            Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));

            // Fill the adapter
            ArrayList<Bundle> resolveInfoBundleList = new ArrayList<Bundle>();
            for(ResolveInfo resolveInfo : resolveInfoList) {

                // Filtering happens after the sort, so the kept apps stay in display-name order.
                if(isIgnoredApp(resolveInfo) == false) {
                    Bundle resolveInfoBundle = new Bundle();
                    resolveInfoBundle.putParcelable("ResolveInfo", resolveInfo);
                    resolveInfoBundleList.add(resolveInfoBundle);
                }
                
                // Checked after each item, so cancellation returns a partial list, which
                // onPostExecute then never receives.
                if(isCancelled()) {
                    break;
                }
            }

            return resolveInfoBundleList;
        }


        @Override
        protected void onPostExecute(ArrayList<Bundle> appBundleList)
        {
            // Runs on the UI thread and replaces the list contents with the filtered apps.
            setItems(appBundleList);
        }
    }
}
