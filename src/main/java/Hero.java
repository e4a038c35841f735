public final class Hero extends PathSprite {
    public Creature sprite;
    public int stat;

    public Hero(GameCore game, byte kind, int slot, int x, int y, int dir) {
        super(game, kind, 0, x, y, 4, 1);
        setState(dir, 0, -1);
        refreshStats();
    }

    public final void refreshStats() {
        // stat is taken from entry 2 of the stats of the item in equipment slot 5.
        stat = ItemManager.getStats(game.hero.equipped[5])[2];
    }
}
