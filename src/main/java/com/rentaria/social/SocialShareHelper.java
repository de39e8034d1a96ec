/*
 * Shares text or an image file from the current Unity activity through Android send intents.
 * shareUrl sends plain text through a chooser. shareTo inserts a new image row into the external
 * media store, copies the file into it with fileCopy, and attaches the resulting content URI. It
 * then tries shareToFacebook or shareToTwitter by name and falls back to a chooser. Those two
 * helpers look up activities that can handle the intent, retarget the intent to the first match
 * and start it, returning false when none matched.
 */
package com.rentaria.social;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Share helpers called from Unity to send text or a screenshot to other apps.
 */
public class SocialShareHelper {

    /**
     * Sends the message, a space, then the URL as one text extra; for example, msg "Read this" and
     * url "x" give "Read this x". A chooser is shown every time.
     */
    static public void shareUrl(String urlString, String msg) {
        Activity activity = UnityPlayer.currentActivity;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType( "text/plain" );
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, msg + " " + urlString);

        activity.startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    /**
     * Copies the image at path into the media store and shares it to the named app,
     * falling back to a chooser.
     * @param toAppName app name (facebook, twitter etc.)
     * @param fileName unused
     * @param path image file to share
     * @param message text sent along with the image
     */
    static public void shareTo(String toAppName, String fileName, String path, String message) {

        Log.d("SocialShareHelper", String.format("shareTo %s %s %s %s", toAppName, fileName, path, message));

        Activity activity = UnityPlayer.currentActivity;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType("image/jpeg");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "screenshot");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Insert creates an empty media store row first. Its URI is the target of the copy and
        // later the shared stream, so the copy must finish before the URI is attached.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream outstream = activity.getContentResolver().openOutputStream(uri);
            if (outstream == null) {
                Log.e("SocialShareHelper", "getContentResolver .. null");
                return;
            }
            try {
                fileCopy(path, outstream);
            } finally {
                outstream.close();
            }
        } catch (Exception e) {
            // A failed insert or copy is printed and, like a null stream, skips sharing.
            System.err.println(e.toString());
            return;
        }

        // Only reached after the stream opened and the whole file was copied, so receivers never
        // get an empty row.
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Names match exactly and case-sensitively. Any other value, such as "Facebook", goes
        // straight to the generic chooser.
        if (toAppName .equals("facebook"))
        {
            // False means no matching activity was launched, so the chooser is shown instead.
            if (shareToFacebook(activity, sharingIntent) == false) {
                Intent chooser = Intent.createChooser(sharingIntent, "Share Screenshot");
                activity.startActivity(chooser);
            }
        }
        else if (toAppName .equals("twitter"))
        {
            if (shareToTwitter(activity, sharingIntent) == false) {
                Intent chooser = Intent.createChooser(sharingIntent, "Share Screenshot");
                activity.startActivity(chooser);
            }
        }
        else
        {
            activity.startActivity(Intent.createChooser(sharingIntent, "Share Screenshot"));
        }

    }

    /**
     * Copies the file into the given stream in 1024-byte chunks and flushes it. Closing the stream
     * is left to the caller. Errors are printed and thrown on, so the caller can tell a partial
     * copy.
     */
    static void fileCopy(String fileName, OutputStream outstream) throws IOException
    {
        InputStream in = null;
        try {
            in = new FileInputStream(fileName);

            // Read returns how many bytes it filled, which can be under 1024 on the last chunk, so
            // only that count is written.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                outstream.write(buffer, 0, read);
            }

            outstream.flush();
        }
        catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            throw fileNotFoundException;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Stays null when opening the file threw, so there is nothing to close in that case.
            if (in != null) in.close();
        }
    }

    /**
     * Queries with flags 0, so handlers outside the default category also count. The first
     * activity whose class name contains "facebook" is taken, in the order the package manager
     * lists them.
     */
    static boolean shareToFacebook(Activity activity, Intent sharingIntent){
        boolean success = false;
        List<ResolveInfo> resolvedActivities = activity.getPackageManager().queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo info : resolvedActivities){
            if (info.activityInfo.name.contains("facebook")){
                ComponentName cn = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                // The caller's intent is changed in place. setFlags replaces any flags already
                // set, and setComponent makes the intent explicit so no chooser appears.
                sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                sharingIntent.setComponent(cn);
                activity.startActivity(sharingIntent);
                success = true;
                break;
            }
        }
        return success;
    }


    /**
     * Unlike the Facebook lookup, this matches on a package-name prefix and only considers
     * activities that support the default category.
     */
    static boolean shareToTwitter(Activity activity, Intent sharingIntent){
        boolean success = false;
        List<ResolveInfo> resolvedActivities = activity.getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolvedActivities){
            if (info.activityInfo.packageName.startsWith("com.twitter.android")){
                ComponentName cn = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                sharingIntent.setComponent(cn);
                activity.startActivity(sharingIntent);
                success = true;
                break;
            }
        }
        return success;
    }


    /**
     * Logs the class and package name of each default handler for the intent. These are the values
     * the two matchers above compare against.
     */
    static void printIntentActivities(Activity activity, Intent sharingIntent)
    {
        List<ResolveInfo> resolvedActivities = activity.getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolvedActivities){
            Log.d("SocialShareHelper", String.format("app %s %s", info.activityInfo.name , info.activityInfo.packageName));
        }
    }
}
