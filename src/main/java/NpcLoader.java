/**
 * Loads NPC definitions from /option/npc.txt.
 */
public final class NpcLoader {
    /**
     * Filled by loadNpcs with one entry per record, in file order; each call replaces the whole
     * array.
     */
    static NpcInfo[] npcs;

    public static void loadNpcs() {
        int namePos = 0;
        int ani = 0;
        String text = GameCore.display.readResourceText("/option/npc.txt");
        int countIdx = text.indexOf("@count");
        int cursor = text.indexOf("=", countIdx);
        // The record count is the text between the '=' after "@count" and the next CRLF; a value
        // that is not an integer makes Integer.parseInt throw NumberFormatException.
        int count = Integer.parseInt(text.substring(cursor + 1, text.indexOf("\r\n", cursor)));
        npcs = new NpcInfo[count];

        int aniPos;
        String name, imgHead;

        for (int i = 0; i < count; i++) {
            // Each search starts from cursor, which the previous record left at its "@imgHead"
            // '=', so records are read one after another; every field value runs from its '=' up
            // to the next '|'.
            namePos = text.indexOf("=", text.indexOf("@npc", cursor));
            name = text.substring(namePos + 1, text.indexOf("|", namePos));
            aniPos = text.indexOf("=", text.indexOf("@ani", namePos));
            ani = Integer.parseInt(text.substring(aniPos + 1, text.indexOf("|", aniPos)));
            cursor = text.indexOf("=", text.indexOf("@imgHead", aniPos));
            imgHead = text.substring(cursor + 1, text.indexOf("|", cursor));
            npcs[i] = new NpcInfo();
            npcs[i].name = name;
            npcs[i].animationSet = ani;
            npcs[i].headImage = imgHead;
        }
    }
}
