/*
 * Shows and updates a foreground media-style notification for MusicService, and turns taps on its
 * buttons into transport-control calls on the service's media session. The constructor binds a
 * MediaControllerCompat to the session token and builds one package-scoped broadcast PendingIntent
 * per button. startNotification reads the current metadata and playback state, registers this
 * object as a receiver for the button actions and as the controller callback, and moves the
 * service to the foreground. After that, the callback rebuilds and reposts the notification on
 * metadata changes and on playback changes other than stopped or none. stopNotification undoes the
 * registrations, and mNotificationDisplayed records whether they are in place.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.housemusicapp.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Fixed id shared by startForeground, notify and cancel, so each post replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 103;
    private NotificationManagerCompat mNotificationManager;

    /**
     * Broadcast actions sent by the notification buttons; onReceive switches on exactly these
     * strings.
     */
    private static final String ACTION_PAUSE = "com.obvizo.housemusicapp.pause";
    private static final String ACTION_PLAY = "com.obvizo.housemusicapp.play";
    private static final String ACTION_STOP = "com.obvizo.housemusicapp.stop";
    private static final String ACTION_PREV = "com.obvizo.housemusicapp.prev";
    private static final String ACTION_NEXT = "com.obvizo.housemusicapp.next";

    private MusicService mMusicService;

    private MediaControllerCompat.TransportControls mTransportControls;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    /**
     * Latest state and metadata seen from the controller; both stay null until startNotification
     * or a callback fills them, and createNotification returns null while either is missing.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Refreshed from the metadata on every createNotification call, so these follow the track
     * currently shown rather than the arguments of startNotification.
     */
    private String mPlaylistId;

    private String mSectionId;

    private final int mNotificationColor;

    /**
     * Gates unregistering in stopNotification, callback registration in updateSessionToken, and
     * the foreground/timing branch in setNotificationPlaybackState.
     */
    private boolean mNotificationDisplayed;

    /**
     * Chooses a stop button and ACTION_STOP over pause, and suppresses the chronometer.
     */
    private boolean mIsLiveStream;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // Must run first so mController and mTransportControls exist before startNotification uses
        // them; the flag is still false here, so the callback is not yet registered.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five share request code 100, but their intents differ by action, so they are five
        // distinct PendingIntents; FLAG_CANCEL_CURRENT replaces any matching one left from before.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears every notification this app has posted, so the first post starts from an empty
        // shade.
        mNotificationManager.cancelAll();
    }

    /**
     * Starts the notification with updated playlistId
     *
     * @param sectionId id of the section, used to check if the notification player is disabled
     * @param playlistId id of the current playlist, used to check if new one is played
     */
    public void startNotification(String sectionId, String playlistId) {
        // A section with the notification player disabled gets no notification and no
        // registrations at all.
        if(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) return;

        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // createNotification refreshes mIsLiveStream, mSectionId and mPlaylistId from the
        // metadata, so it must run before the intent filter below reads mIsLiveStream. The
        // playlist shown so far is kept to tell whether the playlist changes.
        String previousPlaylistId = mPlaylistId;
        // On the first call the flag is still false, so this build makes
        // setNotificationPlaybackState drop foreground and leave the timing unset; it also
        // refreshes mIsLiveStream for the filter.
        Notification notification = createNotification();
        // Registration happens only on first display or a playlist change; e.g. a second call with
        // the same playlist id only refreshes the foreground notification. playlistId must not be
        // null here.
        if(!mNotificationDisplayed || !playlistId.equals(previousPlaylistId)) {
            if(notification != null) {
                if(mNotificationDisplayed) {
                    // Drops the previous playlist's registration, so each broadcast arrives once.
                    mMusicService.unregisterReceiver(this);
                }
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                // Mirrors addPlayPauseAction: live streams get a stop button, others a pause
                // button, so only the matching action is received.
                filter.addAction(mIsLiveStream ? ACTION_STOP : ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                mMusicService.registerReceiver(this, filter);
            }
        }

        if(notification != null){
            mNotificationDisplayed = true;
            // Built again now that it is displayed, so it carries the playback timing.
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, createNotification());
        }
    }

    private String createNotificationChannel(String channelId, String channelName) {
        // IMPORTANCE_NONE keeps the channel silent; recreating an existing channel id each build
        // does not reset its importance.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    public void stopNotification() {
        // Repeat calls do nothing because the flag is cleared on the first one.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;

            mController.unregisterCallback(mCb);
            // true removes the notification along with foreground status.
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                // Throws IllegalArgumentException when this receiver was never registered, e.g.
                // after setStarted(true) without startNotification.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }

        }
    }

    public void setStarted(boolean started){
        // Changes only the flag; no receiver or callback is registered or removed.
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                // Plays from the shown track's media id; mMetadata is set, because the receiver is
                // registered only after createNotification returned a notification.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            // Reachable only when the filter was built for a live section.
            case ACTION_STOP:
                //Stop with resetting buffer if 'Don't buffer while stopped' Gbsetting is set to 'true'

                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
        }
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Replaces the controller only when the token changed: null to a token, or a token to a
        // different one or to null; the same token leaves everything as is.
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                // Moves the callback off the old controller so it stops reporting a dead session.
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // Re-attaches the callback only while a notification is shown; otherwise
                // startNotification registers it later.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash activity if it is already on top instead of stacking
        // another.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The data URI carries the deep link; when either id is missing it is built from an empty
        // string.
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description) {
        // The media id of the description is used as the section id of the link.
        String sectionId = description.getMediaId();
        String currentTrackId = mMetadata.getString("__UNFORMATTED_ID__");
        if(TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(currentTrackId)) {
            return "";
        } else {
            // E.g. media id "12" and track id "345" give the scheme followed by
            // "#!section=12&item=345".
            return String.format(
                    CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s",
                    sectionId, currentTrackId);
        }
    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                // false keeps the notification visible while the service leaves foreground, so it
                // can be swiped away.
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A null metadata makes createNotification return null, so nothing is reposted.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        /**
         * Must reset the media notification.
         */
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // If the service now exposes a new token, this swaps in a fresh controller and
                // re-registers the callback when displayed.
                updateSessionToken();
            } catch (RemoteException e) {
                //Ignore the exception
            }
        }
    };

    private Notification createNotification() {

        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        // Side effect: every build overwrites the section, playlist and live flag that onReceive
        // and startNotification rely on.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // A missing section id becomes the string "null" through String.valueOf, so the lookup
        // still gets a key.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == ModuleType.LIVE;

        // Create the (mandatory) notification channel when running on Android Oreo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("media_channel", "gb_media_channel");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, "media_channel");

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art;
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        // A URL with a cache miss falls back to the audiotrack drawable; no URL at all uses the
        // app icon.
        if(artUrl!=null && !artUrl.isEmpty()){
            art = AlbumArtCache.getInstance().getBigImage(artUrl);

            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }

        } else {
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // media actions
        int numActions = 0;
        int playPauseActionIndex;

        // add previous action
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous),
                    mPreviousIntent);
            numActions++;
        }

        // add play/pause action
        playPauseActionIndex = numActions;
        addPlayPauseAction(builder);

        // add next action
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next),
                    mNextIntent);
        }

        builder.setColorized(true);

        MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setShowActionsInCompactView(playPauseActionIndex);
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        // The cancel button sends a MEDIA_BUTTON broadcast with a KEYCODE_MEDIA_STOP key-down
        // event to this package, not one of the ACTION_ strings.
        mediaStyle.setCancelButtonIntent(createActionIntent());

        builder.setStyle(mediaStyle);
        builder
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // Only show the chronometer if the track is not a live stream.
        if(!mIsLiveStream) {
            // Only a default; setNotificationPlaybackState below may turn it off again.
            builder.setUsesChronometer(true);
        }

        // Must run last, since it overrides the chronometer and sets the when time and ongoing
        // flag.
        setNotificationPlaybackState(builder);
        return builder.build();
    }



    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // Request code 0 and flags 0 keep it apart from the code-100 button intents and reuse any
        // existing match.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int iconPlayPause;
        PendingIntent intent;
        // Any state other than playing, such as paused, buffering or stopped, shows the play
        // button.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {

            label = mMusicService.getString(R.string.label_pause);
            iconPlayPause = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;

        } else {

            label = mMusicService.getString(R.string.label_play);
            iconPlayPause = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;

        }

        builder.addAction(new NotificationCompat.Action(iconPlayPause, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // Also drops foreground as a side effect of building; the when time and chronometer stay
        // at their defaults.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Sets the start time back by the position so the chronometer counts elapsed play
            // time; e.g. a position of 30000 ms makes it start at 0:30. A negative position means
            // unknown and goes to the else branch.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if(!mIsLiveStream){
                builder.setUsesChronometer(true);
            }
        } else {
            builder.setWhen(0)
                    .setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
