/*
 * Each test creates a fresh MusicService under Robolectric and drives it through a
 * MediaControllerCompat or by sending the notification buttons' pending intents. It then checks
 * the session state, the posted notification and the app's registered receivers. Section behaviour
 * comes from the settings file through Settings, and the section ids used here pick the disabled,
 * live and buffered cases. The media session shadows deliver controller commands on the session's
 * handler, which is why every action is followed by idling the main looper.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicServiceExample.describe;
import static com.obvizo.v2.core.common.music.MusicServiceExample.idle;
import static com.obvizo.v2.core.common.music.MusicServiceExample.playlist;
import static com.obvizo.v2.core.common.music.MusicServiceExample.track;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaController;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.housemusicapp.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() {
        // The service is created but not started. The controller is kept so that
        // destroyRemovesNotificationAndUnregisters can end this same service.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    private void play(int index, MediaMetadataCompat... tracks) {
        // The media id passed is the chosen track's section id; MusicService reads only the
        // extras.
        mController.getTransportControls().playFromMediaId(tracks[index].getDescription().getMediaId(),
                playlist(index, tracks));
        idle();
    }

    private static MediaMetadataCompat mix(String trackId) {
        return track("house-mixes", trackId, "Title " + trackId, "Artist " + trackId, null);
    }

    private Notification shown() {
        return MusicServiceExample.shown(mService);
    }

    private void press(String label) throws Exception {
        MusicServiceExample.press(shown(), label);
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    private String trackId() {
        return mController.getMetadata().getString("__UNFORMATTED_ID__");
    }

    private ShadowApplication app() {
        return shadowOf(mService.getApplication());
    }

    private boolean listensFor(String action) {
        // True when some receiver registered with the app matches that action within this package.
        return app().hasReceiverForIntent(new Intent(action).setPackage(mService.getPackageName()));
    }

    private boolean largeIconIs(Notification notification, Bitmap bitmap) {
        // sameAs compares pixels, so a decoded resource and the icon's bitmap match although they
        // are different objects.
        return ((BitmapDrawable) notification.getLargeIcon().loadDrawable(mService)).getBitmap().sameAs(bitmap);
    }

    private Bitmap resource(int id) {
        return BitmapFactory.decodeResource(mService.getResources(), id);
    }

    @Test
    public void playShowsForegroundMediaNotification() {
        // Index 1 of two tracks allows previous but not next, so only Previous and Pause show;
        // compact action {1} keeps Pause in the collapsed view.
        play(1, mix("a"), mix("b"));
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals("Title b - Artist b [Previous] [Pause]", describe(notification));
        assertEquals(R.drawable.ic_audiotrack_white_24dp, notification.getSmallIcon().getResId());
        assertEquals(mService.getSessionToken().getToken(),
                notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertArrayEquals(new int[]{1}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
    }

    @Test
    public void disabledSectionShowsAndRegistersNothing() {
        // The test expects the quiet-mixes section to show no notification and register no
        // receiver, while the session still plays and pauses.
        play(0, track("quiet-mixes", "q", "Quiet", "Artist", null));
        mController.getTransportControls().pause();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertNull(shown());
        assertTrue(app().getRegisteredReceivers().isEmpty());
    }

    @Test
    public void liveSectionShowsStopWithoutChronometer() {
        play(0, track("live-radio", "r", "Radio", "Live", null));
        // In live-radio the first button stops rather than pauses, and no chronometer shows; the
        // receiver swaps to the pause action once a non-live section plays.
        Notification.Action button = shown().actions[0];
        assertEquals(R.drawable.ic_stop_white_24dp, button.getIcon().getResId());
        assertEquals("com.obvizo.housemusicapp.stop", shadowOf(button.actionIntent).getSavedIntent().getAction());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(listensFor("com.obvizo.housemusicapp.stop"));
        assertFalse(listensFor("com.obvizo.housemusicapp.pause"));
        play(0, mix("a"));
        assertTrue(listensFor("com.obvizo.housemusicapp.pause"));
        assertFalse(listensFor("com.obvizo.housemusicapp.stop"));
    }

    @Test
    public void buttonsReachTheSession() throws Exception {
        play(0, mix("a"), mix("b"));
        press("Next");
        assertEquals("b", trackId());
        press("Previous");
        assertEquals("a", trackId());
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("a", trackId());

        // A receiver given an intent without an action must leave playback unchanged.
        app().getRegisteredReceivers().get(0).getBroadcastReceiver().onReceive(mService, new Intent());
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void liveStopResetsOnlyWhereTheSectionDoesNotBuffer() throws Exception {
        // STATE_NONE is reached only through the reset action, so live-radio, which does not
        // buffer when stopped, resets, while live-radio-buffered stays STOPPED.
        play(0, track("live-radio", "r", "Radio", "Live", null));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        play(0, track("live-radio-buffered", "b", "Radio", "Live", null));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void notificationFollowsTheSession() throws Exception {
        play(0, mix("a"), mix("b"));
        // Thirty seconds of play means the pause saves position 30000. Resuming then sets the
        // notification's when to now minus 30000 ms, within 10 ms, so the chronometer counts from
        // 0:30.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        press("Pause");
        assertEquals("Title a - Artist a [Play] [Next]", describe(shown()));
        // While paused, no time shows and the notification is not ongoing, so the user can dismiss
        // it.
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_WHEN));
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);

        press("Play");
        assertEquals(System.currentTimeMillis() - 30000, shown().when, 10);
        assertTrue(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertNotEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);

        press("Next");
        assertEquals("Title b - Artist b [Previous] [Pause]", describe(shown()));

        // Stop leaves the foreground but keeps the notification on screen.
        mController.getTransportControls().stop();
        idle();
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertFalse(shadowOf(mService).getNotificationShouldRemoved());
        assertNotNull(shown());
    }

    @Test
    public void tapOpensSplashscreenWithDeepLinkOrEmptyLink() throws Exception {
        // Three tracks: a full one, one without __UNFORMATTED_ID__ and one without a media id. The
        // test expects a section and item link for the first, and empty data once either value is
        // missing.
        play(0, mix("a"), new MediaMetadataCompat.Builder(mix("b")).putString("__UNFORMATTED_ID__", null).build(),
                new MediaMetadataCompat.Builder(mix("c")).putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, null).build());
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("housemusicapp://#!section=house-mixes&item=a", tap.getDataString());
        press("Next");
        assertEquals("", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
        press("Next");
        assertEquals("", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void largeIconIsTheFetchedArtElseTrackOrAppIcon() throws Exception {
        play(0, mix("a"));
        assertTrue(largeIconIs(shown(), resource(R.drawable.icon)));

        // A file URI to a PNG among the resources, which URL.openStream reads without a network.
        String artUrl = new File("src/main/res/drawable/ic_play_arrow_white_24dp.png").toURI().toString();
        play(0, track("house-mixes", "b", "B", "Artist", artUrl));
        // Until the fetch completes the foreground notification shows the track icon; with no art
        // URL at all it shows the app icon.
        assertTrue(largeIconIs(shadowOf(mService).getLastForegroundNotification(),
                resource(R.drawable.ic_audiotrack_white_24dp)));
        // Waits up to 10 s, idling each time, because the cache write is posted to the main looper
        // and runs only when that looper is idled.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (AlbumArtCache.getInstance().getBigImage(artUrl) == null && System.nanoTime() < deadline) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(largeIconIs(shown(), AlbumArtCache.getInstance().getBigImage(artUrl)));
    }

    @Test
    public void destroyRemovesNotificationAndUnregisters() {
        // A second service, destroyed before it ever plays, must not throw.
        Robolectric.buildService(MusicService.class).create().destroy();
        play(0, mix("a"));
        // Reads the manager's private mController by reflection, to check that destroy removes its
        // controller callbacks.
        MediaControllerCompat managerController = ReflectionHelpers.getField(
                ReflectionHelpers.getField(mService, "mMusicNotificationManager"), "mController");
        mServiceController.destroy();
        assertNull(shown());
        assertTrue(shadowOf(mService).getNotificationShouldRemoved());
        assertTrue(app().getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf((MediaController) managerController.getMediaController()).getCallbacks().isEmpty());
    }

    @Test
    public void settingsReadFalseOrNullForWhatTheFileLacks() {
        // Covers an unknown section, a section whose key is false or missing, and a section that
        // gives no type.
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("no-such-section"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("live-radio-buffered"));
        assertNull(Settings.getGbsettingsSectionsType("house-mixes"));
    }
}
