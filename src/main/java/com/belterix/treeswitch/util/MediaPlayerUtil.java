package com.belterix.treeswitch.util;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaPlayerUtil {

    /**
     * Plays a res/raw sound once and releases the player when it ends. Nothing plays when the
     * sound cannot be opened.
     */
    public static void playRaw(Context context, int rawId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, rawId);
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }
}
