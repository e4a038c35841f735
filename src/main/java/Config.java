/**
 * The game's settings and shared state, and the game's side of its SMS purchases.
 *
 * Settings: sound, music, vibrate, full screen, hints and difficulty are saved and loaded by
 * GameStorage with every game save. soundOn is the player's choice (the "Âm nhạc?" question and
 * the menu's settings); musicOn is set while MusicPlayer is playing.
 *
 * Purchases: tryBuy (ShopMenu), setFlag (script command SMS) and openScreen (the revive offer when
 * the hero dies) start a purchase by filling in SmsPayment and raising dialogOpen and
 * dialogModal. On its next frame MainCanvas takes the request and runs GameCore.confirmPayment,
 * which shows the payment session (AdState.runSession) and calls runAction only when the session
 * reports the purchase paid. runAction hands the perk purchases to SmsPayment.applyPurchase, the
 * only place that marks a purchase bought or switches a perk on.
 */
public final class Config {
    static boolean soundOn;
    static boolean musicOn;
    static boolean vibrateOn;
    static boolean fullScreen;
    static boolean hintsOn;
    static int difficulty;
    /**
     * Slot 0 is the auto-save slot that script command 40 and every purchase write; while this is
     * set, the load and save lists offer it before slots 1 and 2. MainCanvas.setTimeLabel sets it
     * once slot 0 has a save (written now, or found when the settings load).
     */
    static boolean hasSave;
    /**
     * Row of the save list chosen in the pause menu.
     */
    static int currentSlot;
    /**
     * Highest hero level: levelUp and addLevels stop there. 99 is the highest two-digit level.
     */
    static int maxLevel = 99;
    /**
     * While set, stopping the music leaves musicOn as it was.
     */
    static boolean musicLocked;
    /**
     * While set, closing one of the game's modal prompts with the right soft key restarts the
     * background music.
     */
    static boolean musicEnabled;
    /**
     * -1 when off; while set, the map's clock does not run.
     */
    static int skipLevel = -1;
    /**
     * The modal game state: -1 none, 2012 the "you died" box, which any confirm key leaves for the
     * main menu. In state 8 the death handling, the cheat refill, the free mana and the revive
     * offer are all off.
     */
    static int menuState = -1;

    /**
     * First purchase code and first price from the "tt" resource (@pp, @onePrice).
     */
    static String purchaseCode;
    static int price;
    /**
     * dialogOpen: a purchase waits for its session; MainCanvas clears it when it starts the
     * session. dialogModal: the session takes the whole screen, so MainCanvas stops drawing the
     * game while both are set. Every purchase here is such a session.
     */
    static boolean dialogOpen;
    static boolean dialogModal;
    /**
     * SMS purchases are on: the revive offer when the hero dies and the SMS script command use them.
     */
    static boolean enabled = true;
    /**
     * The right soft key on the map opens the SMS shop.
     */
    static boolean shopEnabled = true;
    /**
     * From this hero level on, the shop refuses the level purchase (+3 levels), so a bought level
     * never passes maxLevel.
     */
    static int requiredLevel = maxLevel - 3;
    /**
     * Perks, each switched on only by SmsPayment.applyPurchase after a paid session: double drops,
     * exp and gold (purchase 0); hp refilled instead of dying (purchase 7); mana refilled when a
     * skill lacks it (purchase 8).
     */
    static boolean doubleRewards;
    static boolean cheatMode;
    static boolean freeMana;
    /**
     * One bit per purchase id (0 to 31) that a paid session has applied through
     * SmsPayment.applyPurchase; nothing else sets them.
     */
    static int bought;

    /**
     * Only static state; never instantiated.
     */
    private Config() {
    }

    /**
     * Buys the shop's purchase item. True only when the item is a perk already bought, which then
     * needs no new payment; otherwise the purchase is started and false is returned, and the
     * session runs on the canvas's next frame.
     */
    static boolean tryBuy(int item) {
        // A purchase already bought needs no payment. The same check applies to items that have no
        // perk.
        if (isFlagSet(item)) {
            return true;
        }
        SmsPayment.pendingItem = item;
        SmsPayment.sending = true;
        // Every purchase uses the single price and code read from the tt resource, whatever the
        // item.
        SmsPayment.price = price;
        SmsPayment.channelId = purchaseCode;
        // The two flags are raised only after SmsPayment is filled in, so the canvas finds a
        // complete request on its next frame.
        dialogOpen = true;
        dialogModal = true;
        return false;
    }

    /**
     * Script command SMS: buys the purchase with this cost id, as the shop does.
     */
    static void setFlag(int costId) {
        tryBuy(costId);
    }

    /**
     * Script command ISSMS: whether the purchase with this cost id has been paid and applied.
     */
    static boolean isFlagSet(int costId) {
        // costId must be 0 to 31. Java uses only the low five bits of a shift count, so 32 would
        // test bit 0.
        return (bought & 1 << costId) != 0;
    }

    /**
     * Offers the purchase item, as the revive offer when the hero dies (openScreen(5)); declining
     * it ends the game as GameCore.confirmPayment decides.
     */
    static void openScreen(int item) {
        tryBuy(item);
    }

    /**
     * True unless the game is in the modal state given.
     */
    static boolean checkFeature(int state) {
        // With menuState -1, any state from 0 up gives true.
        return menuState != state;
    }

    /**
     * True while the game is in the modal state given; the cheat refill is off then.
     */
    static boolean hasCheat(int state) {
        return menuState == state;
    }

    /**
     * True while the game is in the modal state given; the free mana is off then.
     */
    static boolean hasFlag(int state) {
        return menuState == state;
    }
}
