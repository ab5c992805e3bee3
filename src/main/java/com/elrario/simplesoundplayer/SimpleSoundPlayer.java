package com.elrario.simplesoundplayer;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.lifecycle.e;
import androidx.lifecycle.g;
import androidx.lifecycle.o;

public class SimpleSoundPlayer implements g
{
    public static int beepOkSound = SoundResources.beep_04;
    public static int beepErrorSound = SoundResources.beep_10;
    private Context context;
    private e lifecycle;
    private MediaPlayer mediaPlayer;

    @o(e.a_2.ON_DESTROY)
    private void onDestroy()
    {
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    public SimpleSoundPlayer(Context context, e lifecycle)
    {
        this.context = context;
        this.lifecycle = lifecycle;
        lifecycle.a(this);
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
