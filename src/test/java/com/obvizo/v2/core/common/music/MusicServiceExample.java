/*
 * Besides its example run, the class provides the static helpers that MusicServiceTest imports.
 * These build tracks and playlist extras, drain the main looper, and find, press and describe the
 * posted notification.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: Robolectric, the host, starts MusicService; a player plays a two-track playlist of the
 * "house-mixes" section through a media controller; the user presses next, then pause, on the
 * notification. Each notification is printed as it shows. Run: mvn test -Dtest=MusicServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    @Test
    public void playNextPause() throws Exception {
        // setupService creates and starts the service; the controller is built from the session
        // token, since onBind returns null.
        MusicService service = Robolectric.setupService(MusicService.class);
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
        controller.getTransportControls().playFromMediaId("house-mixes", playlist(0,
                track("house-mixes", "mix-1", "Warehouse Sunrise", "DJ Nova", null),
                track("house-mixes", "mix-2", "Deep Groove Session", "Lena Marsh", null)));
        // The play command reaches the session as a posted task, so the looper is drained before
        // the first notification is read.
        idle();
        System.out.println(describe(shown(service)));
        press(shown(service), "Next");
        System.out.println(describe(shown(service)));
        press(shown(service), "Pause");
        System.out.println(describe(shown(service)));
    }

    static MediaMetadataCompat track(String sectionId, String trackId, String title, String artist,
                                     String artUrl) {
        // The media id is the section id, not the track id. __UNFORMATTED_ID__ holds the track id,
        // and __PLAYLIST_ID__ is the section id plus "-playlist". A null artUrl leaves no art to
        // fetch.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", sectionId + "-playlist")
                .putString("__UNFORMATTED_ID__", trackId)
                .putString("__LARGE_THUMBNAIL__", artUrl)
                .build();
    }

    static Bundle playlist(int index, MediaMetadataCompat... tracks) {
        Bundle extras = new Bundle();
        // putParcelableArrayList needs an ArrayList, so the Arrays.asList view is copied.
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(tracks)));
        extras.putInt(MusicService.EXTRA_INDEX, index);
        return extras;
    }

    static void idle() {
        // Runs the tasks queued on the main looper: the commands posted to the session's handler
        // and the cache writes posted by AlbumArtCache.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification that the user sees now, or null. */
    static Notification shown(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Reads the notification posted under id 103 through the shadow NotificationManager; the
        // result is null if nothing is posted under that id.
        return shadowOf(manager).getNotification(103);
    }

    /** Presses the notification's button with that label, as a user would. */
    static void press(Notification notification, String label) throws Exception {
        // Titles are CharSequences, so each one is compared with contentEquals. Every match is
        // sent, no match is a silent no-op, and the looper is drained afterwards.
        for (Notification.Action action : notification.actions) {
            if (label.contentEquals(action.title)) {
                action.actionIntent.send();
            }
        }
        idle();
    }

    /**
     * Gives the content title and text followed by each button in order, for example "Title b -
     * Artist b [Previous] [Pause]".
     */
    static String describe(Notification notification) {
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            buttons.append(" [").append(action.title).append(']');
        }
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + buttons;
    }
}
