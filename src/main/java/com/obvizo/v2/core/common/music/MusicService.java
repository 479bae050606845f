/*
 * A player's playFromMediaId with extras replaces the playlist and starts a track. The other
 * transport controls move within that playlist or change only the playback state. Every change
 * goes through play or setState, which publish the metadata, the state and the allowed actions to
 * the session, where its controllers read them. The position is not ticked: it is kept as a start
 * position plus the elapsed-realtime stamp of the last state, and derived when needed.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the playlists that players hand to its media session, and shows what plays in the one
 * MusicNotificationManager. It keeps the playlist, the track and the playback state; it decodes no
 * audio.
 */
public class MusicService extends Service {

    /** playFromMediaId extra: the playlist to play, an ArrayList of MediaMetadataCompat tracks. */
    public static final String EXTRA_PLAYLIST = "com.obvizo.housemusicapp.PLAYLIST";
    /** playFromMediaId extra: the index of the track in the playlist to start at. */
    public static final String EXTRA_INDEX = "com.obvizo.housemusicapp.INDEX";

    /**
     * Custom action that drops the state to STATE_NONE at position 0, so a later resume starts
     * from 0.
     */
    private static final String ACTION_RESET = "ACTION_RESET";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;

    /**
     * Together, the playlist, the current index and the last published state decide which skip
     * actions are allowed and where a resume starts.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mIndex;
    /**
     * Starts as an empty state (STATE_NONE, position 0), so getPositionReached gives 0 before
     * anything has played.
     */
    private PlaybackStateCompat mState = new PlaybackStateCompat.Builder().build();

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        // MusicNotificationManager's constructor can throw RemoteException, which onCreate cannot
        // declare, so it is rethrown unchecked and creation of the service fails.
        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        // The notification is stopped while the session still exists; the tests expect no
        // notification, receivers or controller callbacks to be left after destroy.
        mMusicNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: players reach the service through getSessionToken and a
        // MediaControllerCompat, as the tests do.
        return null;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * index must lie within mPlaylist, since get throws otherwise. mIndex is set first because
     * setState derives the skip actions from it; for example, index 1 of two tracks allows
     * previous but not next.
     */
    private void play(int index, long position) {
        mIndex = index;
        final MediaMetadataCompat track = mPlaylist.get(index);
        mSession.setMetadata(track);
        setState(PlaybackStateCompat.STATE_PLAYING, position);
        mSession.setActive(true);
        // The section and playlist ids come from the track's own metadata keys, so every track
        // must carry them, as the tests' track helper does.
        mMusicNotificationManager.startNotification(track.getString("__SECTION_ID__"),
                track.getString("__PLAYLIST_ID__"));

        String artUrl = track.getString("__LARGE_THUMBNAIL__");
        // Fetches only when the track names art that is not cached yet; a cached image needs no
        // second pass.
        if (artUrl != null && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            // Shows the art once it has arrived, if the track still plays.
            AlbumArtCache.getInstance().fetch(artUrl, (url, bitmap) -> {
                // Identity check: the callback can run after a skip or a new playlist, and then
                // the art belongs to a track no longer playing. Setting the same metadata again
                // tells the session's controllers, and the notification then shows the cached
                // image.
                if (mPlaylist.get(mIndex) == track) {
                    mSession.setMetadata(track);
                }
            });
        }
    }

    /** The position reached now: while playing, the last position plus the time since. */
    private long getPositionReached() {
        // For example, paused at 12000 ms gives 12000. Playing from position 5000, stamped at
        // elapsed 100000 and read at 130000, gives 5000 + 30000 = 35000. The builder stamps the
        // update time with elapsedRealtime, so both readings use the same clock, and the speed is
        // taken as 1.
        long position = mState.getPosition();
        if (mState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - mState.getLastPositionUpdateTime();
        }
        return position;
    }

    private void setState(int state, long position) {
        // PLAY_FROM_MEDIA_ID, PAUSE and STOP are always allowed, and a skip only where a neighbour
        // exists. With two tracks, index 0 adds only SKIP_TO_NEXT and index 1 only
        // SKIP_TO_PREVIOUS; a single track adds neither.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mState = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1f)
                .build();
        mSession.setPlaybackState(mState);
    }

    /**
     * Receives the transport controls on the session's handler; each one maps to play or setState.
     */
    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Without extras, as the notification's play button sends, the current track resumes.
            if (extras == null) {
                // mediaId is never read. After a pause the saved position is kept; after stop or
                // reset it is 0.
                play(mIndex, getPositionReached());
            } else {
                // Only the extras give the playlist and the start index, so they must hold
                // EXTRA_PLAYLIST; a new playlist always starts at position 0.
                mPlaylist = extras.getParcelableArrayList(EXTRA_PLAYLIST);
                play(extras.getInt(EXTRA_INDEX), 0);
            }
        }

        @Override
        public void onPause() {
            setState(PlaybackStateCompat.STATE_PAUSED, getPositionReached());
        }

        @Override
        public void onStop() {
            setState(PlaybackStateCompat.STATE_STOPPED, 0);
        }

        @Override
        public void onSkipToNext() {
            // Beyond the last track the call is ignored, matching the action setState leaves out.
            if (mIndex < mPlaylist.size() - 1) {
                play(mIndex + 1, 0);
            }
        }

        @Override
        public void onSkipToPrevious() {
            // Before the first track the call is ignored, matching the action setState leaves out.
            if (mIndex > 0) {
                play(mIndex - 1, 0);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // A live stream that is not to buffer while stopped drops all it holds.
            if (ACTION_RESET.equals(action)) {
                // STATE_NONE with position 0; any other action string is ignored.
                setState(PlaybackStateCompat.STATE_NONE, 0);
            }
        }
    }
}
