/*
 * Live-wallpaper service whose engine plays a looping video from a path kept in preferences. Each
 * new surface gets its own MediaPlayer. The player is created and started when the surface
 * appears, paused and resumed as visibility changes, and released when the surface goes.
 */
package com.bralerix.wallpaper.util;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

import util.PrefsUtil;

/**
 * Live wallpaper: plays the video VideoActivity stored at prefs "wall_data" "dynamic_key", looped.
 */
public class VideoWallpaper extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    public class VideoEngine extends Engine {
        public MediaPlayer mediaPlayer;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Re-read on every new surface, so a changed path is picked up only the next time a
            // surface is created.
            String path = (String) PrefsUtil.get(VideoWallpaper.this, "wall_data", "dynamic_key", "");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setSurface(holder.getSurface());
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setLooping(true);
                // prepare blocks until the player is ready, and only after that may start be
                // called.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                Log.e("VideoWallpaper", "cannot play " + path, e);
                mediaPlayer.release();
                // A null player marks the failed state, which the visibility and destroy callbacks
                // check for and skip.
                mediaPlayer = null;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (mediaPlayer == null) {
                return;
            }
            if (visible) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
