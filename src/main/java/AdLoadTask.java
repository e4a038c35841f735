/*
 * Loads ad data on a timer, using the flags in AdState that it shares with other code. While
 * loadPending is set, a run reads the "/ad" text resource and takes a host and path from its first
 * URL-shaped line. It downloads that path into AdState.adData and sets loadStatus to 2 on
 * IOException. It then clears the flag, so the next run sets loadDone and every run after that
 * returns at once.
 */
import java.io.IOException;
import java.util.TimerTask;

final class AdLoadTask extends TimerTask {
    public final void run() {
        if (AdState.loadDone) return;
        if (!AdState.loadPending) {
            AdState.loadDone = true;
        }
        if (AdState.loadPending) {
            String adText = AdClient.readText("/ad");
            int i = 0, j = 0;
            i = adText.indexOf("//", 0);
            // The search for the slash ending the host starts at i + 3, past the two slashes of
            // "//". The host is the text between them and that slash, and the path is what follows
            // it up to CRLF or the end of the text.
            j = adText.indexOf("/", i + 3);
            String host = adText.substring(i + 2, j);
            String path = null;
            if (adText.indexOf("\r\n", j) == -1) {
                int end = adText.length();
                path = adText.substring(j + 1, end);
            } else {
                int end = adText.indexOf("\r\n", j);
                path = adText.substring(j + 1, end);
            }
            try {
                AdState.adData = AdClient.download(host, path);
            } catch (IOException e) {
                AdState.loadStatus = 2;
            }
            AdState.loadPending = false;
        }
    }
}
