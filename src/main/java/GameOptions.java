/**
 * Global default settings for sound, music, vibration, hints, ghost, tile size and start level,
 * held statically.
 */
final class GameOptions
{
    public static boolean soundOn = true;
    public static int tileSize = 32;
    public static int startLevel = 1;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    public static boolean hintsOn = true;
    public static boolean ghostOn = true;
}
