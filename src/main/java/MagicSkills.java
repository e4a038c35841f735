/*
 * Loads skill definitions from /option/magic.txt into a static ItemInfo table and turns them into
 * menu rows and description text. loadMagicData must run first: getMagic and drawMagicList read
 * the table it fills, and the icon sheet path comes from its @imgSrc value. The icon sheet is
 * loaded lazily on the first draw. Descriptions are built as one markup string that starts with
 * "$" and joins its parts with "&". The level-dependent numbers in it come from the Hero2 skill
 * entries combined with each skill's fuHurt values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MagicSkills {
    /**
     * Indexed by record order in the file; each entry's index field equals its position.
     */
    private static ItemInfo[] magics;
    private static String imagePath;
    public static int magicCount;
    private static Image iconImage;
    public static Image levelPipImage;

    public static void drawMagicList(Graphics graphics, Hero2 hero, int selected, int first, int count, boolean highlight) {
        // The icon sheet is loaded here on first use, which requires imagePath to be set by
        // loadMagicData beforehand.
        if (iconImage == null) {
            iconImage = GraphicsUtil.loadImageIfMissing(iconImage, imagePath);
        }
        int x = PetMenu.panelX + 30;
        int y = PetMenu.panelY + 6;
        int row = 0;
        int index = first;
        // Rows are 22 pixels apart and 20 tall, leaving a 2-pixel gap between them. With first 4
        // and count 3, the rows show skills 4, 5 and 6.
        while (row < count) {
            graphics.setColor(0x3D3D3D);
            graphics.fillRect(x, y + row * 22, 136, 20);
            // The selected value is an absolute skill index, so it is compared with row + first.
            if (highlight && selected == row + first) {
                graphics.setColor(0xFF0000);
                graphics.fillRect(x, y + row * 22, 136, 20);
            }
            graphics.setColor(0);
            graphics.fillRect(x + 3, y + row * 22 + 2, 16, 16);
            ItemInfo skill = getMagic(index);
            GraphicsUtil.drawTiledImage(graphics, iconImage, x + 3, y + row * 22 + 2, 16, 16, skill.imageId);
            graphics.setColor(0xFFFFFF);
            GraphicsUtil.drawMarkupText(graphics, skill.name, x + 3 + 25, y + row * 22 + 4);
            // All five pip slots are first drawn with frame 1; frame 0 is then drawn over the
            // first skillLevel slots, so level 2 shows two frame-0 pips followed by three frame-1
            // pips.
            for (int k = 0; k < 5; k++) {
                GraphicsUtil.drawSpriteFrame(graphics, levelPipImage, x + 80 + k * 11, y + row * 22 + 4, 10, 10, 1);
            }
            // A skill the hero has no book entry for keeps only the five frame-1 pips.
            if (hero.skillBook[index] != null) {
                for (int k = 0; k < hero.skillBook[index].skillLevel; k++) {
                    GraphicsUtil.drawSpriteFrame(graphics, levelPipImage, x + 80 + k * 11, y + row * 22 + 4, 10, 10, 0);
                }
            }
            row++;
            index++;
        }
    }

    public static String describeSkill(Hero2 hero, ItemInfo skill) {
        // Skills shown here are numbered after the first Hero2.MAX_SKILL_SLOTS entries, so
        // subtracting that count gives the position in skillBar.
        int slot = skill.index - Hero2.MAX_SKILL_SLOTS;
        StringBuffer buffer = new StringBuffer("$");
        buffer.append(skill.name + "/&");
        buffer.append("Thong tin&");
        buffer.append(skill.intro);
        buffer.append("&\u72b6\u6001 :&");
        // skillBar[slot] is dereferenced here, so that entry must exist.
        if (hero.skillBar[slot].skillLevel == 0) {
            buffer.append("Hoc: ko &");
        } else {
            buffer.append("Lop");
            buffer.append(hero.skillBar[slot].skillLevel);
            buffer.append("&");
        }
        // A type of -1 marks a passive skill. Only costType 0 adds a stat name and value; any
        // other costType adds nothing after the passive label.
        if (skill.type == -1) {
            buffer.append("Ki nang thu dong &");
            switch (skill.costType) {
                case 0:
                    appendTypeName(skill.fuHurt[0], buffer);
                    if (hero.skillBar[slot].skillLevel != 0) {
                        // The passive value grows linearly from fuHurt[1] at level 1 by fuHurt[2]
                        // per level. With fuHurt 5 and 2, level 3 gives (3-1)*2+5 = 9.
                        buffer.append((hero.skillBar[slot].skillLevel - 1) * skill.fuHurt[2] + skill.fuHurt[1]);
                        break;
                    } else {
                        buffer.append(" ???? ");
                        break;
                    }
            }
        } else {
            buffer.append("Chan thuong");
            if (hero.skillBar[slot].skillLevel != 0) {
                // Only skillBar positions 2 and 3 add a number. Position 2 ignores fuHurt and uses
                // 120 + 6 per level, so level 3 shows 138. Any other position adds nothing after
                // the label.
                switch (slot) {
                    case 2:
                        buffer.append((120 + 6 * hero.skillBar[slot].skillLevel) + "^%");
                        break;
                    case 3:
                        buffer.append((skill.fuHurt[0] + skill.fuHurt[1] * hero.skillBar[slot].skillLevel) + "^%");
                        break;
                }
            } else {
                buffer.append(" ???? ");
            }
        }
        return buffer.toString();
    }

    public static String describeSpell(Hero2 hero, ItemInfo skill) {
        StringBuffer buffer = new StringBuffer("$");
        buffer.append(skill.name + "/&");
        buffer.append("Thong tin&");
        buffer.append(skill.intro);
        buffer.append("&\u72b6\u6001 :&");
        // Spells index skillBook directly by skill.index, without the offset that describeSkill
        // applies.
        if (hero.skillBook[skill.index].skillLevel == 0) {
            buffer.append("Hoc: ko &");
        } else {
            buffer.append("Lop");
            buffer.append(hero.skillBook[skill.index].skillLevel);
            buffer.append("&");
        }
        if (skill.type == -1) {
            buffer.append("Ki nang thu dong &");
            switch (skill.costType) {
                case 0:
                    appendTypeName(skill.fuHurt[0], buffer);
                    if (hero.skillBook[skill.index].skillLevel != 0) {
                        // Same linear rule as for passives: fuHurt[1] at level 1 plus fuHurt[2]
                        // per extra level.
                        buffer.append((hero.skillBook[skill.index].skillLevel - 1) * skill.fuHurt[2] + skill.fuHurt[1]);
                        break;
                    } else {
                        buffer.append(" ???? ");
                        break;
                    }
            }
        } else {
            buffer.append("Mat");
            // costType 0 labels the cost with the health text and any other value with the mana
            // text; the number comes from the book entry's manaCost.
            if (skill.costType == 0) {
                buffer.append("Mau :");
            } else {
                buffer.append("Ma thuat :");
            }
            if (hero.skillBook[skill.index].skillLevel != 0) {
                buffer.append(hero.skillBook[skill.index].manaCost);
            } else {
                buffer.append(" ???? ");
            }
            if (hero.skillBook[skill.index].skillLevel != 0) {
                // Spells 0, 2 and 3 show a damage percentage and spell 1 shows a damage reduction,
                // both as fuHurt[0] + fuHurt[1] * level. With 100, 10 at level 2 this gives 120.
                switch (skill.index) {
                    case 0:
                    case 2:
                    case 3:
                        buffer.append("&\u4f24\u5bb3 :");
                        buffer.append((skill.fuHurt[0] + skill.fuHurt[1] * hero.skillBook[skill.index].skillLevel) + "^%");
                        break;
                    case 1:
                        buffer.append("&\u51cf\u5c11\u4f24\u5bb3 :");
                        buffer.append((skill.fuHurt[0] + skill.fuHurt[1] * hero.skillBook[skill.index].skillLevel) + "^%");
                        break;
                }
            }
        }
        return buffer.toString();
    }

    private static void appendTypeName(int type, StringBuffer buffer) {
        // Only codes 0 to 3, 6 and 7 have a label; any other code appends nothing, so the number
        // that follows is printed without a label.
        switch (type) {
            case 0:
                buffer.append("Tang mau");
                break;
            case 1:
                buffer.append("Tang mana");
                break;
            case 2:
                buffer.append("Tan cong");
                break;
            case 3:
                buffer.append("Phong thu");
                break;
            case 6:
                buffer.append("Ne tranh");
                break;
            case 7:
                buffer.append("Crit");
                break;
        }
    }

    public static void drawIcon(int id, Graphics graphics, int x, int y) {
        // Same lazy load as in drawMagicList, so either method can be the first to draw an icon.
        if (iconImage == null) {
            iconImage = GraphicsUtil.loadImageIfMissing(iconImage, imagePath);
        }
        // The frame is cut from the icon sheet in 16×16 cells using the id.
        GraphicsUtil.drawSpriteFrame(graphics, iconImage, x, y, 16, 16, id);
    }

    // Parses the magic definition file: a header followed by one @magic record per skill,
    // where only the first "maincount" records carry the extra rank/requirement fields.
    public static void loadMagicData() {
        // Each field is found by searching for its tag, then for the "=" after it, and taking the
        // text up to the next "|" (or the line end for @count, @maincount and @intro). Every
        // search starts from the previous field's position, so fields and records must appear in
        // file order. A missing tag makes indexOf return -1, which restarts the "=" search at the
        // start of the text.
        String text = GameCore.display.readResourceText("/option/magic.txt");
        int imgPos = text.indexOf("=", text.indexOf("@imgSrc=", 0));
        imagePath = text.substring(imgPos + 1, text.indexOf("|", imgPos));
        int countPos = text.indexOf("=", text.indexOf("@count=", imgPos));
        int count = Integer.parseInt(text.substring(countPos + 1, text.indexOf("\r\n", countPos)));
        int mainPos = text.indexOf("=", text.indexOf("@maincount=", countPos));
        int mainCount;
        // With @count 6 and @maincount 4, the table holds 6 skills, the first 4 records carry the
        // rank and requirement fields, and magicCount is 4.
        magicCount = mainCount = Integer.parseInt(text.substring(mainPos + 1, text.indexOf("\r\n", mainPos)));
        magics = new ItemInfo[count];
        for (int i = 0; i < magics.length; i++) {
            ItemInfo skill = new ItemInfo();
            skill.index = i;
            // mainPos points at the previous record's @intro by the end of each pass, so this
            // search finds the next record's @magic tag rather than the first one again.
            int magicPos = text.indexOf("=", text.indexOf("@magic=", mainPos));
            skill.name = text.substring(magicPos + 1, text.indexOf("|", magicPos));
            // This tag is searched without "=", and any value other than "F" leaves the skill
            // sortable.
            int sortPos = text.indexOf("=", text.indexOf("@sort", magicPos));
            if (text.substring(sortPos + 1, text.indexOf("|", sortPos)).equals("F")) {
                skill.sortable = false;
            }
            int idPos = text.indexOf("=", text.indexOf("@imgID=", sortPos));
            skill.imageId = Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)));
            // mainCount counts down, so only the first @maincount records are read with the @liml,
            // @rank, @rankid and @needcount fields.
            if (mainCount > 0) {
                mainCount--;
                int limlPos = text.indexOf("=", text.indexOf("@liml=", idPos));
                Integer.parseInt(text.substring(limlPos + 1, text.indexOf("|", limlPos)));
                int rankPos = text.indexOf("=", text.indexOf("@rank=", limlPos));
                skill.rank = Integer.parseInt(text.substring(rankPos + 1, text.indexOf("|", rankPos)));
                int rankIdPos = text.indexOf("=", text.indexOf("@rankid=", rankPos));
                Integer.parseInt(text.substring(rankIdPos + 1, text.indexOf("|", rankIdPos)));
                // idPos is reused here so that the @aniID search below starts after the
                // requirement fields when they are present, or after @imgID when they are not.
                idPos = text.indexOf("=", text.indexOf("@needcount=", rankIdPos));
                int needCount;
                if ((needCount = Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)))) != 0) {
                    // @needID is read only when @needcount is non-zero, with needCount telling
                    // parseIntFields how many values to take.
                    idPos = text.indexOf("=", text.indexOf("@needID=", idPos));
                    GraphicsUtil.parseIntFields(text.substring(idPos + 1, text.indexOf("|", idPos)), needCount);
                }
            }
            int aniPos = text.indexOf("=", text.indexOf("@aniID=", idPos));
            skill.animId = (byte) Integer.parseInt(text.substring(aniPos + 1, text.indexOf("|", aniPos)));
            int typePos = text.indexOf("=", text.indexOf("@type=", aniPos));
            skill.type = Integer.parseInt(text.substring(typePos + 1, text.indexOf("|", typePos)));
            int areaPos = text.indexOf("=", text.indexOf("@area=", typePos));
            skill.area = Integer.parseInt(text.substring(areaPos + 1, text.indexOf("|", areaPos)));
            int hurtPos = text.indexOf("=", text.indexOf("@hurt=", areaPos));
            skill.hurt = Integer.parseInt(text.substring(hurtPos + 1, text.indexOf("|", hurtPos)));
            int effectPos = text.indexOf("=", text.indexOf("@effect=", hurtPos));
            Integer.parseInt(text.substring(effectPos + 1, text.indexOf("|", effectPos)));
            int fuPos = text.indexOf("=", text.indexOf("@fuhurt=", effectPos));
            // The length of the existing fuHurt array sets how many values are taken from @fuhurt,
            // so ItemInfo must start with fuHurt allocated.
            skill.fuHurt = GraphicsUtil.parseIntFields(text.substring(fuPos + 1, text.indexOf("|", fuPos)), skill.fuHurt.length);
            int costPos = text.indexOf("=", text.indexOf("@cost=", fuPos));
            skill.cost = Integer.parseInt(text.substring(costPos + 1, text.indexOf("|", costPos)));
            int costTypePos = text.indexOf("=", text.indexOf("@costtype=", costPos));
            skill.costType = Integer.parseInt(text.substring(costTypePos + 1, text.indexOf("|", costTypePos)));
            int delayPos = text.indexOf("=", text.indexOf("@delay=", costTypePos));
            skill.delay = Integer.parseInt(text.substring(delayPos + 1, text.indexOf("|", delayPos)));
            // mainPos is moved to this record's @intro, which is what lets the next pass find the
            // following record.
            mainPos = text.indexOf("=", text.indexOf("@intro=", delayPos));
            skill.intro = text.substring(mainPos + 1, text.indexOf("\r\n", mainPos));
            magics[i] = skill;
        }
    }

    public static ItemInfo getMagic(int index) {
        // Returns null for any index outside the table; callers that read fields from the result
        // need a valid index.
        if (index < 0 || index >= magics.length) {
            return null;
        }
        return magics[index];
    }
}
