/**
 * One NPC of /option/npc.txt, filled by NpcLoader.loadNpcs.
 */
public final class NpcInfo {
    /** Name shown as the speaker of the NPC's dialog. */
    public String name;
    /** Animation set the NPC sprite is drawn with. */
    public int animationSet;
    /** Portrait under /head/ without ".png"; "" means the NPC has none. */
    public String headImage;
}
