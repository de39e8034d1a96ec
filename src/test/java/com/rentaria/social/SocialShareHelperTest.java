/*
 * Drives SocialShareHelper's static share calls on a Robolectric activity that is set as
 * UnityPlayer.currentActivity, then reads back the intents that activity started. setUp writes a
 * byte pattern to a temporary JPEG whose path each shareTo call passes in. installImageApp
 * registers fake apps in the shadow package manager, so the helper's app lookups find matches.
 * Tests check the chooser wrapper, the send intent's type, extras and flags, the media-store copy
 * of the image and the debug log lines.
 */
package com.rentaria.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialShareHelperTest {

    private Activity activity;
    private final byte[] image = new byte[2500]; // more than two of fileCopy's 1024-byte chunks
    private String path;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper calls reach the activity through this static field, so it must point at this
        // activity for started() to see their intents.
        UnityPlayer.currentActivity = activity;
        for (int i = 0; i < image.length; i++) {
            // The cast wraps every 256 values, so the file is a repeating pattern rather than all
            // zeros, and a truncated copy fails the array comparison.
            image[i] = (byte) i;
        }
        File file = File.createTempFile("screenshot", ".jpg");
        // The file is removed when the JVM exits, not after each test.
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        path = file.getPath();
    }

    /** Installs an app whose activity takes ACTION_SEND image/jpeg in the default category. */
    private void installImageApp(String packageName, String className) {
        ComponentName component = new ComponentName(packageName, className);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "image/jpeg");
        // Implicit intent queries that require CATEGORY_DEFAULT would skip an activity whose
        // filter lacks it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private Intent started() {
        // Pops the oldest started intent from the shadow's queue and returns null once the queue
        // is empty, which the test at 122 relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asserts that the intent is a chooser with the given title and unwraps the send intent inside
     * it.
     */
    private static Intent chosen(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareUrlShowsChooserWithTheLink() {
        SocialShareHelper.shareUrl("https://example.com/game", "Play with me");

        Intent send = chosen(started(), "Share");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Share", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me https://example.com/game", send.getStringExtra(Intent.EXTRA_TEXT));
        // The flag is masked out of the whole flag set, so other flags may also be set.
        assertTrue((send.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0);
    }

    @Test
    public void shareToOtherAppShowsChooserWithTheImageInTheMediaStore() throws Exception {
        // Only the Facebook app is installed, yet the share targets "instagram", so the result
        // must still be a chooser with no fixed component.
        installImageApp("com.facebook.katana", "com.facebook.composer.ShareActivity");

        SocialShareHelper.shareTo("instagram", "shot.jpg", path, "my score");

        Intent send = chosen(started(), "Share Screenshot");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("Share", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("my score", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getComponent());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith("content://media/external/images/media/"));
        // Reading the URI back through the content resolver proves that the bytes were copied into
        // the media store, not just that a URI was made.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }

    @Test
    public void shareToFacebookAndTwitterStartTheMatchingAppDirectly() {
        // The mail app is installed first, so the direct launch must match the Facebook and
        // Twitter apps by package, not take the first app that accepts image/jpeg.
        installImageApp("com.example.mail", "com.example.mail.ComposeActivity");
        installImageApp("com.facebook.katana", "com.facebook.composer.ShareActivity");
        installImageApp("com.twitter.android", "com.twitter.composer.ComposerActivity");

        SocialShareHelper.shareTo("facebook", "shot.jpg", path, "my score");
        Intent facebook = started();
        assertEquals(new ComponentName("com.facebook.katana", "com.facebook.composer.ShareActivity"),
                facebook.getComponent());
        assertEquals("image/jpeg", facebook.getType());
        assertEquals("my score", facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(facebook.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The read-URI grant flag is masked off, so exactly the other two flags must remain.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
                facebook.getFlags() & ~Intent.FLAG_GRANT_READ_URI_PERMISSION);

        SocialShareHelper.shareTo("twitter", "shot.jpg", path, "my score");
        Intent twitter = started();
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity"),
                twitter.getComponent());
        // Null here shows that each shareTo call started exactly one intent.
        assertNull(started());
    }

    @Test
    public void shareToFacebookAndTwitterFallBackToChooserWithoutTheirApp() {
        // Neither Facebook nor Twitter is installed, so both calls must fall back to a chooser.
        installImageApp("com.example.mail", "com.example.mail.ComposeActivity");

        SocialShareHelper.shareTo("facebook", "shot.jpg", path, "my score");
        assertNull(chosen(started(), "Share Screenshot").getComponent());

        SocialShareHelper.shareTo("twitter", "shot.jpg", path, "my score");
        assertNull(chosen(started(), "Share Screenshot").getComponent());
    }

    @Test
    public void printIntentActivitiesLogsEachAppThatTakesTheIntent() {
        installImageApp("com.example.mail", "com.example.mail.ComposeActivity");
        installImageApp("com.twitter.android", "com.twitter.composer.ComposerActivity");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg");

        SocialShareHelper.printIntentActivities(activity, intent);

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SocialShareHelper")) {
            assertEquals(Log.DEBUG, item.type);
            logged.add(item.msg);
        }
        assertTrue(logged.contains("app com.example.mail.ComposeActivity com.example.mail"));
        assertTrue(logged.contains("app com.twitter.composer.ComposerActivity com.twitter.android"));
        // The size check rules out any extra line under this tag beyond the two expected apps.
        assertEquals(2, logged.size());
    }
}
