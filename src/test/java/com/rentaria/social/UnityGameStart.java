package com.rentaria.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.TreeSet;

/**
 * Plays the Unity game's part, on Robolectric's Android: sets UnityPlayer.currentActivity and
 * calls the plug-in as the game's C# does, with the values given as -D properties, then prints
 * each intent that the activity started. Run it with -Dtest=UnityGameStart (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameStart {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        String message = System.getProperty("message", "");
        if (System.getProperty("job", "shareUrl").equals("shareTo")) {
            SocialShareHelper.shareTo(System.getProperty("app", ""), System.getProperty("fileName", ""),
                    System.getProperty("path", ""), message);
        } else {
            SocialShareHelper.shareUrl(System.getProperty("url", ""), message);
        }

        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            print("started", started);
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                print("  chooser holds", started.getParcelableExtra(Intent.EXTRA_INTENT));
            }
        }
    }

    private static void print(String label, Intent intent) {
        System.out.printf("%s: action=%s type=%s flags=0x%x component=%s%n", label, intent.getAction(),
                intent.getType(), intent.getFlags(), intent.getComponent());
        Bundle extras = intent.getExtras();
        for (String key : new TreeSet<>(extras.keySet())) {
            System.out.printf("    %s = %s%n", key, extras.get(key));
        }
    }
}
