/*
 * Stand-in for Android's media session service, which Robolectric lacks: these shadows, registered
 * in robolectric.properties, carry transport controls to the callback of the controller's session,
 * on its handler, and the session's metadata and release to that token's controllers.
 */
package com.obvizo.v2.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class MediaSessionServiceStandIn {

    private static final Map<MediaSession.Token, Session> SESSIONS = new HashMap<>();
    private static final List<Controller> CONTROLLERS = new ArrayList<>();

    private static void forControllers(MediaSession.Token token, Consumer<Controller> call) {
        for (Controller controller : new ArrayList<>(CONTROLLERS)) {
            if (token.equals(controller.mController.getSessionToken())) {
                call.accept(controller);
            }
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void release();
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession mSession;
        private MediaSession.Callback mCallback;
        private Handler mHandler;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, mSession).setCallback(callback, handler);
            mCallback = callback;
            mHandler = handler != null ? handler : new Handler();
            SESSIONS.put(mSession.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, mSession).setMetadata(metadata);
            // Each controller's callbacks get the new metadata at once, on the thread that calls
            // setMetadata, unlike Android, which posts it to the handler each callback was
            // registered with.
            forControllers(mSession.getSessionToken(), c -> c.executeOnMetadataChanged(metadata));
        }

        @Implementation
        protected void release() {
            reflector(SessionReflector.class, mSession).release();
            SESSIONS.remove(mSession.getSessionToken());
            // As with metadata, controllers hear of the destroyed session straight away on the
            // releasing thread, not on their callbacks' handlers as in Android.
            forControllers(mSession.getSessionToken(), ShadowMediaController::executeOnSessionDestroyed);
        }

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            SESSIONS.clear();
            CONTROLLERS.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController mController;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            CONTROLLERS.add(this);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportControls {
        @RealObject
        private MediaController.TransportControls mControls;

        private void deliver(Consumer<MediaSession.Callback> call) {
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            Session session = SESSIONS.get(controller.getSessionToken());
            if (session != null) {
                session.mHandler.post(() -> call.accept(session.mCallback));
            }
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            deliver(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void pause() {
            deliver(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            deliver(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            deliver(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            deliver(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            deliver(callback -> callback.onCustomAction(action, args));
        }
    }
}
