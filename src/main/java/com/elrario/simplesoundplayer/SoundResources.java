/*
 * Integer sound ids. SimpleSoundPlayer takes beep_04 and beep_10 as its default ok and error
 * sounds, and its play method hands any such id to MediaPlayer.create as a raw resource id.
 */
package com.elrario.simplesoundplayer;

public final class SoundResources
{
    public static final int beep_01 = 2131623936;
    public static final int beep_02 = 2131623937;
    public static final int beep_03 = 2131623938;
    public static final int beep_04 = 2131623939;
    public static final int beep_05 = 2131623940;
    public static final int beep_06 = 2131623941;
    public static final int beep_07 = 2131623942;
    public static final int beep_08 = 2131623943;
    public static final int beep_09 = 2131623944;
    public static final int beep_10 = 2131623945;
    public static final int beep_22 = 2131623946;
    public static final int beep_29 = 2131623947;
    public static final int button_33 = 2131623948;
    public static final int button_34 = 2131623949;
}
