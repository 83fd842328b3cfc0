// Stands in for the ExoPlayer IMA extension's server-side ad insertion (Google IMA is not served):
// there is no ad stream service, so an "ssai" item plays as its content alone.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

/** The server-side ads loader and the media source factory that goes with it. */
public final class ImaServerSideAdInsertionMediaSource {

    private ImaServerSideAdInsertionMediaSource() {
    }

    /** Keeps no ad stream: its state, handed over when the player is rebuilt, is empty. */
    public static final class AdsLoader {

        /** What the loader hands to the next one: nothing, since no ad stream ever started. */
        public static final class State implements Bundleable {
            public static final Bundleable.Creator<State> CREATOR = bundle -> new State();

            @Override
            public Bundle toBundle() {
                return new Bundle();
            }
        }

        public static final class Builder {
            public Builder(Context context, AdViewProvider adViewProvider) {
            }

            /**
             * The given state is ignored, since this loader never has an ad stream to resume.
             */
            public Builder setAdsLoaderState(State state) {
                return this;
            }

            public AdsLoader build() {
                return new AdsLoader();
            }
        }

        private AdsLoader() {
        }

        public void setPlayer(Player player) {
        }

        public State release() {
            return new State();
        }
    }

    /** Makes each item's source with the content factory it was given. */
    public static final class Factory implements MediaSource.Factory {
        private final MediaSource.Factory contentMediaSourceFactory;

        public Factory(AdsLoader adsLoader, MediaSource.Factory contentMediaSourceFactory) {
            this.contentMediaSourceFactory = contentMediaSourceFactory;
        }

        @Override
        public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            contentMediaSourceFactory.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            contentMediaSourceFactory.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return contentMediaSourceFactory.getSupportedTypes();
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            // Every item goes straight to the content factory, whereas the library's factory
            // builds an IMA stream request for each item that uses the ssai scheme.
            return contentMediaSourceFactory.createMediaSource(mediaItem);
        }
    }
}
