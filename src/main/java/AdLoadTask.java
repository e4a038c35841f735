import java.io.IOException;
import java.util.TimerTask;

/**
 * Runs the ad fetch at most once: after a finished attempt, or when nothing is pending, loadDone
 * stops later runs.
 */
final class AdLoadTask extends TimerTask {
    public final void run() {
        if (AdState.loadDone) return;
        if (!AdState.loadPending) {
            AdState.loadDone = true;
        }
        if (AdState.loadPending) {
            String s = AdClient.readText("/ad");
            int i = 0, j = 0;
            i = s.indexOf("//", 0);
            j = s.indexOf("/", i + 3);
            String s1 = s.substring(i + 2, j);
            String s2 = null;
            if (s.indexOf("\r\n", j) == -1) {
                int end = s.length();
                s2 = s.substring(j + 1, end);
            } else {
                int end = s.indexOf("\r\n", j);
                s2 = s.substring(j + 1, end);
            }
            try {
                AdState.adData = AdClient.download(s1, s2);
            } catch (IOException e) {
                // A failed download only sets status 2; loadPending is still cleared, so nothing
                // is retried.
                AdState.loadStatus = 2;
            }
            AdState.loadPending = false;
        }
    }
}
