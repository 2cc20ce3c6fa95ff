/**
 * Calls LauncherMidlet.requestUrl about once a second for as long as LauncherMidlet.launching is
 * true.
 */
public final class LaunchLoop implements Runnable {

    public final void run() {
        while (LauncherMidlet.launching) {
            LauncherMidlet.requestUrl();
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }
    }
}
