/**
 * Builds Animation objects lazily for seven categories, chosen by the range argument 0–6. Each
 * category pairs an Animation cache array with a path array at the same index. getAnimation builds
 * an entry from its path on first request and returns the cached instance afterwards.
 * releaseAnimations frees all cached entries and empties their slots. parseCountedList reads a
 * path list from text. The constructor assigns nothing, so the arrays stay null until filled
 * elsewhere, and both methods throw NullPointerException before then.
 */
public final class ImageCache {
    /**
     * A null slot means the entry has not been built yet or was released.
     */
    Animation[] magicAnimations;
    String[] magicPaths;
    Animation[] npcAnimations;
    String[] npcPaths;
    Animation[] monsterAnimations;
    String[] monsterPaths;
    Animation[] spriteAnimations;
    String[] spritePaths;
    Animation[] mapSpriteAnimations;
    String[] mapSpritePaths;
    Animation[] petAnimations;
    String[] petPaths;
    Animation[] hiddenAnimations;
    String[] hiddenPaths;

    public ImageCache(GameCore game) {
    }

    /**
     * Range 0 is monsters, 1 NPCs, 2 magic, 3 sprites, 4 pets, 5 map sprites and 6 hidden; any
     * other range returns null.
     */
    public final Animation getAnimation(int id, int range) {
        switch (range) {
            case 0:
                // Only range 0 checks the upper bound and returns null for an id past the end. The
                // other ranges need an id inside their array, and a negative id throws for every
                // range.
                if (id >= monsterAnimations.length) {
                    return null;
                }
                // Built once from its path; later calls return the same instance until
                // releaseAnimations clears the slot.
                if (monsterAnimations[id] == null) {
                    monsterAnimations[id] = new Animation(monsterPaths[id]);
                }
                return monsterAnimations[id];
            case 1:
                if (npcAnimations[id] == null) {
                    npcAnimations[id] = new Animation(npcPaths[id]);
                }
                return npcAnimations[id];
            case 2:
                if (magicAnimations[id] == null) {
                    magicAnimations[id] = new Animation(magicPaths[id]);
                }
                return magicAnimations[id];
            case 3:
                if (spriteAnimations[id] == null) {
                    spriteAnimations[id] = new Animation(spritePaths[id]);
                }
                return spriteAnimations[id];
            case 4:
                if (petAnimations[id] == null) {
                    petAnimations[id] = new Animation(petPaths[id]);
                }
                return petAnimations[id];
            case 5:
                if (mapSpriteAnimations[id] == null) {
                    mapSpriteAnimations[id] = new Animation(mapSpritePaths[id]);
                }
                return mapSpriteAnimations[id];
            case 6:
                if (hiddenAnimations[id] == null) {
                    hiddenAnimations[id] = new Animation(hiddenPaths[id]);
                }
                return hiddenAnimations[id];
            default:
                return null;
        }
    }

    /**
     * Releases every cached Animation and clears its slot so the next getAnimation call rebuilds it.
     */
    public final void releaseAnimations() {
        // Release is called only on built entries, but every slot is nulled either way.
        for (int i = 0; i < this.npcAnimations.length; i++) {
            if (this.npcAnimations[i] != null) {
                Animation.release(this.npcAnimations[i]);
            }
            this.npcAnimations[i] = null;
        }
        for (int i = 0; i < this.spriteAnimations.length; i++) {
            if (this.spriteAnimations[i] != null) {
                Animation.release(this.spriteAnimations[i]);
            }
            this.spriteAnimations[i] = null;
        }
        for (int i = 0; i < this.monsterAnimations.length; i++) {
            if (this.monsterAnimations[i] != null) {
                Animation.release(this.monsterAnimations[i]);
            }
            this.monsterAnimations[i] = null;
        }
        for (int i = 0; i < this.mapSpriteAnimations.length; i++) {
            if (this.mapSpriteAnimations[i] != null) {
                Animation.release(this.mapSpriteAnimations[i]);
            }
            this.mapSpriteAnimations[i] = null;
        }
        for (int i = 0; i < this.magicAnimations.length; i++) {
            if (this.magicAnimations[i] != null) {
                Animation.release(this.magicAnimations[i]);
            }
            this.magicAnimations[i] = null;
        }
        for (int i = 0; i < this.petAnimations.length; i++) {
            if (this.petAnimations[i] != null) {
                Animation.release(this.petAnimations[i]);
            }
            this.petAnimations[i] = null;
        }
        for (int i = 0; i < this.hiddenAnimations.length; i++) {
            if (this.hiddenAnimations[i] != null) {
                Animation.release(this.hiddenAnimations[i]);
            }
            this.hiddenAnimations[i] = null;
        }
    }

    static String[] parseCountedList(String strData, String sectionKey, String[] paths) {
        // The key is sectionKey followed by "Count=", so "npc" searches for "npcCount=". A missing
        // key or a count of 0 returns null, not an empty array.
        int keyIdx = strData.indexOf(sectionKey + "Count=", 0);
        if (keyIdx == -1) {
            return null;
        }
        int lineEnd = strData.indexOf("\r\n", keyIdx);
        int count = Integer.parseInt(strData.substring(strData.indexOf("=", keyIdx) + 1, lineEnd));
        if (count == 0) {
            return null;
        }
        String[] aniPaths = new String[count];
        for (int i = 0; i < count; i++) {
            // Each path is the text after the next "@ani=" up to its CRLF. The search is not
            // limited to the section, so entries must follow the count line directly:
            // "xCount=2\r\n@ani=a\r\n@ani=b\r\n" gives {"a", "b"}.
            int valueStart = strData.indexOf("=", strData.indexOf("@ani=", lineEnd));
            lineEnd = strData.indexOf("\r\n", valueStart);
            aniPaths[i] = strData.substring(valueStart + 1, lineEnd);
        }
        return aniPaths;
    }
}
