/*
 * Plays one short sound at a time through a single MediaPlayer tied to a lifecycle. Each play call
 * releases the previous player before creating the next, so a new sound cuts off the current one,
 * and ON_DESTROY releases the last player.
 */
package com.elrario.simplesoundplayer;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class SimpleSoundPlayer implements LifecycleObserver
{
    /**
     * Mutable statics shared by every instance; callers can point them at another SoundResources
     * id.
     */
    public static int beepOkSound = SoundResources.beep_04;
    public static int beepErrorSound = SoundResources.beep_10;
    private Context context;
    private Lifecycle lifecycle;
    private MediaPlayer mediaPlayer;

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy()
    {
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    public SimpleSoundPlayer(Context context, Lifecycle lifecycle)
    {
        this.context = context;
        this.lifecycle = lifecycle;
        lifecycle.addObserver(this);
    }

    public void play(int id)
    {
        if (mediaPlayer != null)
            mediaPlayer.release();

        mediaPlayer = MediaPlayer.create(context, id);
        mediaPlayer.setVolume(1.0f, 1.0f);
        mediaPlayer.start();
    }
}
