public final class ElementData {
    static AiProfile[] aiTable = null;
    static MonsterData[] propertyTable;

    public static void loadAiTable() {
        String text = GameCore.display.readResourceText("/option/ai.txt");
        // The count value runs from the '=' after "@count" to the next CRLF, so "@count=12\r\n"
        // gives 12; lines must end in CRLF or substring gets a bad index and throws.
        int countTag = text.indexOf("@count=", 0) + 1;
        int countStart = text.indexOf("=", countTag) + 1;
        int count = Integer.parseInt(text.substring(countStart, text.indexOf("\r\n", countStart)));
        aiTable = new AiProfile[count];
        int start;
        int searchFrom = countStart;
        for (int i = 0; i < count; i++) {
            // searchFrom moves to the end of each consumed line, so records are read strictly in
            // order; with fewer "@ai|" lines than the count, start is -1 and substring throws.
            start = text.indexOf("@ai|", searchFrom);
            int end = text.indexOf("\r\n", start);
            String content = text.substring(start, end);
            searchFrom = end;
            AiProfile profile = new AiProfile();
            // A line such as "@ai|@kind=2|@iq=5|@alertarea=4|@attackarea=1|" gives kind 2, iq 5,
            // sightRange 4 and attackArea 1; all four tags and their closing '|' are required.
            int kindPos = content.indexOf("=", content.indexOf("@kind")) + 1;
            profile.kind = Integer.parseInt(content.substring(kindPos, content.indexOf("|", kindPos)));
            int iqPos = content.indexOf("=", content.indexOf("@iq")) + 1;
            profile.iq = Integer.parseInt(content.substring(iqPos, content.indexOf("|", iqPos)));
            int alertPos = content.indexOf("=", content.indexOf("@alertarea")) + 1;
            profile.sightRange = Integer.parseInt(content.substring(alertPos, content.indexOf("|", alertPos)));
            int attackPos = content.indexOf("=", content.indexOf("@attackarea")) + 1;
            profile.attackArea = Integer.parseInt(content.substring(attackPos, content.indexOf("|", attackPos)));
            int magicMode = 0;
            // Order matters: "@magicattackOnly" also contains "@magicattack", so this test sets 2
            // and the next overrides it to 1; a line with neither tag keeps 0.
            if (content.indexOf("@magicattack") != -1) {
                magicMode = 2;
            }
            if (content.indexOf("@magicattackOnly") != -1) {
                magicMode = 1;
            }
            boolean selfAttack = false;
            // The flags only test whether the tag appears anywhere on the line; they take no
            // value.
            if (content.indexOf("@selfattack") != -1) {
                selfAttack = true;
            }
            boolean stop = false;
            if (content.indexOf("@stop") != -1) {
                stop = true;
            }
            boolean fly = false;
            if (content.indexOf("@fly") != -1) {
                fly = true;
            }
            profile.fly = fly;
            profile.stop = stop;
            profile.magicMode = magicMode;
            profile.selfAttack = selfAttack;
            aiTable[i] = profile;
        }
    }

    public static void loadProperties() {
        String text = GameCore.display.readResourceText("/option/property.txt");
        int countTag = text.indexOf("@count=", 0) + 1;
        int countStart = text.indexOf("=", countTag) + 1;
        int count = Integer.parseInt(text.substring(countStart, text.indexOf("\r\n", countStart)));
        propertyTable = new MonsterData[count];
        int end = countStart;
        for (int i = 0; i < count; i++) {
            // A record spans from "@property" to the next "END"; end then becomes the start of the
            // search for the next record.
            int start = text.indexOf("@property", end);
            end = text.indexOf("END", start);
            String content = text.substring(start, end);
            // The name is the first '='-to-'|' value in the record.
            int namePos = content.indexOf("=") + 1;
            String _name = content.substring(namePos, content.indexOf("|", namePos));
            boolean _revivable = false;
            if (content.indexOf("@Relive") != -1) {
                _revivable = true;
            }
            // The element comes from elementOf applied to the whole record text, not from the
            // "@Element" field parsed below.
            int _element = elementOf(content);
            // Each tag is searched from the previous field's position, so the fields must appear
            // in this order: @shadow, @Element, @speed, @ani, @ai, @hp, @mp, @powA, @tecA, @powD,
            // @tecD.
            int shadowPos = content.indexOf("=", content.indexOf("@shadow", namePos)) + 1;
            int _shadow = Integer.parseInt(content.substring(shadowPos, content.indexOf("|", shadowPos)));
            int elementPos = content.indexOf("=", content.indexOf("@Element", shadowPos)) + 1;
            Integer.parseInt(content.substring(elementPos, content.indexOf("|", elementPos)));
            int speedPos = content.indexOf("=", content.indexOf("@speed", elementPos)) + 1;
            int _speed = Integer.parseInt(content.substring(speedPos, content.indexOf("|", speedPos)));
            int aniPos = content.indexOf("=", content.indexOf("@ani", speedPos)) + 1;
            int _animation = Integer.parseInt(content.substring(aniPos, content.indexOf("|", aniPos)));
            int aiPos = content.indexOf("=", content.indexOf("@ai", aniPos)) + 1;
            int _ai = Integer.parseInt(content.substring(aiPos, content.indexOf("|", aiPos)));
            int hpPos = content.indexOf("=", content.indexOf("@hp", aiPos)) + 1;
            int _hp = Integer.parseInt(content.substring(hpPos, content.indexOf("|", hpPos)));
            int mpPos = content.indexOf("=", content.indexOf("@mp", hpPos)) + 1;
            int _mp = Integer.parseInt(content.substring(mpPos, content.indexOf("|", mpPos)));
            int powAPos = content.indexOf("=", content.indexOf("@powA", mpPos)) + 1;
            int _powerAttack = Integer.parseInt(content.substring(powAPos, content.indexOf("|", powAPos)));
            int tecAPos = content.indexOf("=", content.indexOf("@tecA", powAPos)) + 1;
            Integer.parseInt(content.substring(tecAPos, content.indexOf("|", tecAPos)));
            int powDPos = content.indexOf("=", content.indexOf("@powD", tecAPos)) + 1;
            int _powerDefense = Integer.parseInt(content.substring(powDPos, content.indexOf("|", powDPos)));
            int tecDPos = content.indexOf("=", content.indexOf("@tecD", powDPos)) + 1;
            Integer.parseInt(content.substring(tecDPos, content.indexOf("|", tecDPos)));
            int[][] _magicSkills = null;
            // "@magic" is optional. When it is absent, magicPos is -1 and the "@item" search starts
            // from the beginning of the record.
            int magicPos = content.indexOf("@magic", tecDPos);
            if (magicPos != -1) {
                magicPos = content.indexOf("=", magicPos);
                // Without "@magic", _magicSkills stays null, and so does the monster's
                // magicSkills.
                _magicSkills = GraphicsUtil.parseGrid(content.substring(magicPos + 1, content.indexOf("|", magicPos)), 2);
            }
            // "@item" is required in every record; its grid is parsed with 3 where magic uses 2.
            int itemPos = content.indexOf("=", content.indexOf("@item", magicPos)) + 1;
            int[][] _itemDrops = GraphicsUtil.parseGrid(content.substring(itemPos, content.indexOf("|", itemPos)), 3);
            propertyTable[i] = new MonsterData();
            propertyTable[i].shadow = _shadow;
            propertyTable[i].name = _name;
            // This overwrites MonsterData's default of true: a record is revivable only when it
            // contains "@Relive".
            propertyTable[i].revivable = _revivable;
            propertyTable[i].speed = _speed;
            // The cast to byte wraps values above 127, so 200 is stored as -56.
            propertyTable[i].animation = (byte) _animation;
            propertyTable[i].ai = _ai;
            propertyTable[i].hp = _hp;
            propertyTable[i].mp = _mp;
            propertyTable[i].powerAttack = _powerAttack;
            propertyTable[i].powerDefense = _powerDefense;
            propertyTable[i].itemDrops = _itemDrops;
            propertyTable[i].magicSkills = _magicSkills;
            propertyTable[i].element = _element;
        }
    }

    public static int elementOf(String text) {
        // The tests run in this order and the first match wins, so text containing both "@fire"
        // and "@dark" gives 1; text that matches none gives -1.
        if (text.indexOf("@light") != -1 || text.indexOf("Anh sang") != -1) {
            return 0;
        }
        if (text.indexOf("@fire") != -1 || text.indexOf("Hoa") != -1) {
            return 1;
        }
        if (text.indexOf("@ice") != -1 || text.indexOf("Thuy") != -1) {
            return 2;
        }
        if (text.indexOf("@dark") != -1 || text.indexOf("Bong toi") != -1) {
            return 3;
        }
        if (text.indexOf("@final") != -1 || text.indexOf("Cuoi") != -1) {
            return 4;
        }
        return -1;
    }

    public static String elementName(int e) {
        // Any code outside 0–4, including -1 from elementOf, gives the empty string.
        String ret = "";
        switch (e) {
            case 0:
                ret = "Anh sang";
                break;
            case 1:
                ret = "Hoa";
                break;
            case 2:
                ret = "Thuy";
                break;
            case 3:
                ret = "Bong toi";
                break;
            case 4:
                ret = "Cuoi";
                break;
        }
        return ret;
    }

    /**
     * Opposing pairs are 0/3 and 1/2, and element 4 beats everything; these double the bonus. For
     * example, bonus 20 gives 140, against 120 otherwise; attacker -1 always gives 100.
     */
    public static int calcElementRate(int attackerElement, int targetElement, int bonus) {
        int rate = 100;
        // With no attacker element the rate is 100 whatever the bonus.
        if (attackerElement == -1) {
            rate = 100;
        } else if ((attackerElement == 0 && targetElement == 3) || ((attackerElement == 1 && targetElement == 2) || ((attackerElement == 2 && targetElement == 1) || (attackerElement == 3 && targetElement == 0))) || attackerElement == 4) {
            // bonus << 1 doubles the bonus: 20 becomes 40, giving a rate of 140.
            rate = 100 + (bonus << 1);
        } else {
            // Every other pairing, including the same element on both sides or a target of -1,
            // gets the single bonus: 0 against 0 with bonus 20 gives 120.
            rate = bonus + 100;
        }
        return rate;
    }
}
