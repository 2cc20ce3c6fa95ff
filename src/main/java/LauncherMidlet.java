import javax.microedition.midlet.MIDlet;

public abstract class LauncherMidlet extends MIDlet {

    public static MIDlet midlet;

    private static String targetUrl = null;
    public static boolean launching = false;

    /**
     * Launches a URL via platformRequest, either directly or from a
     * background thread that retries until the request is made.
     */
    public final static void launchUrl(String url) {
        // Flag is cleared by requestUrl, which ends the retry loop after one attempt.
        launching = true;
        targetUrl = url;
        if (GameOptions.musicOn) {
            // With music on the request goes through a background thread instead of the calling
            // thread.
            new Thread(new LaunchLoop()).start();
        } else {
            requestUrl();
        }
    }

    public final static void requestUrl() {
        launching = false;
        if (targetUrl != null) {
            try {
                midlet.platformRequest(targetUrl);
                if (GameOptions.vibrateOn) {
                    // The MIDlet exits after the request only when vibration is on.
                    midlet.notifyDestroyed();
                }
            } catch (Exception e) {
            }
        }
    }
}
