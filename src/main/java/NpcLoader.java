/**
 * Loads NPC definitions from /option/npc.txt.
 */
public final class NpcLoader {
    static NpcInfo[] npcs;

    public static void loadNpcs() {
        int npcIdx = 0;
        int temIndex = 0;
        String text = GameCore.display.readResourceText("/option/npc.txt");
        int countIdx = text.indexOf("@count");
        // Expects "@count=N" followed by CRLF. Any other line ending breaks the parse.
        int aniIdx = text.indexOf("=", countIdx);
        int count = Integer.parseInt(text.substring(aniIdx + 1, text.indexOf("\r\n", aniIdx)));
        npcs = new NpcInfo[count];

        int pos;
        String name, imgHead;

        for (int i = 0; i < count; i++) {
            // Each search starts after the previous record's imgHead, so records must list @npc,
            // @ani and @imgHead in that order, with each value ending in "|".
            npcIdx = text.indexOf("=", text.indexOf("@npc", aniIdx));
            name = text.substring(npcIdx + 1, text.indexOf("|", npcIdx));
            pos = text.indexOf("=", text.indexOf("@ani", npcIdx));
            temIndex = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            aniIdx = text.indexOf("=", text.indexOf("@imgHead", pos));
            imgHead = text.substring(aniIdx + 1, text.indexOf("|", aniIdx));
            npcs[i] = new NpcInfo();
            npcs[i].name = name;
            npcs[i].kind = temIndex;
            npcs[i].headImage = imgHead;
        }
    }
}
