public final class Hero extends PathSprite {
    public Creature target;
    public int power;

    public Hero(GameCore game, byte kind, int slot, int x, int y, int dir) {
        super(game, kind, 0, x, y, 4, 1);
        setState(dir, 0, -1);
        refreshStats();
    }

    public final void refreshStats() {
        // power is taken from entry 2 (attack) of the stats of the item in equipment slot 5.
        power = ItemManager.getStats(game.hero.equipped[5])[2];
    }
}
