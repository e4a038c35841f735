/**
 * The SMS purchase in progress, as GameCore.confirmPayment sends it through AdState.runSession:
 * Config fills it in when a purchase starts, confirmPayment clears sending and pendingItem once the
 * session is over, and applyPurchase records what a paid session bought.
 */
public final class SmsPayment {
    /**
     * Purchase id waiting for or in its session; -1 when there is none.
     */
    static int pendingItem = -1;
    /**
     * Raised with pendingItem when a purchase starts, and cleared with it once the session is
     * over.
     */
    static boolean sending;
    /**
     * Price of the purchase, passed to AdState.runSession; an odd price ends the session at once,
     * unpaid.
     */
    static int price;
    /**
     * Purchase code put after "##" in the session's port text.
     */
    static String channelId;

    private SmsPayment() {
    }

    /**
     * The message text of a purchase: the purchase code, the purchase id and, when given, the
     * extra text, separated by spaces. Code 1001 and item 2 give "1001 2".
     */
    static String buildMessage(int item, String extra) {
        StringBuffer text = new StringBuffer();
        // The code and the id are joined by single spaces, with no padding.
        text.append(Config.purchaseCode).append(' ').append(item);
        // A null extra adds nothing, not even a trailing space.
        if (extra != null) {
            text.append(' ').append(extra);
        }
        return text.toString();
    }

    /**
     * Called by GameCore.runAction, only after a paid session: marks the purchase bought and
     * switches on its perk (0 double rewards, 7 hp refill, 8 free mana; 9 has no perk of its own).
     */
    static void applyPurchase(int item) {
        // item must be 0 to 31 to get a bit of its own in the int.
        Config.bought |= 1 << item;
        switch (item) {
            case 0:
                Config.doubleRewards = true;
                break;
            case 7:
                Config.cheatMode = true;
                break;
            case 8:
                Config.freeMana = true;
                break;
            // Other ids are only recorded in bought. Their effect, if any, comes from the caller.
            default:
                break;
        }
    }
}
