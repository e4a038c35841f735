/*
 * Loads item, shop and equipment-set tables from two text resources into static arrays, then
 * answers lookups against them. loadData must run before any other method, because they all index
 * itemTypes or setEquips. Callers address an item with a SpawnState whose kind picks an ItemData
 * in itemTypes and whose index picks an ItemInfo inside it. getStat adds an item's base stat to
 * the stats of items the same SpawnState points at, and describe turns those sums into
 * '&'-separated text. drawItem loads each group's icon sheet on first use and keeps it in the
 * ItemData.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemManager {
    static ItemData[] itemTypes;
    private static int unitPrice;
    static int[][] setEquips;
    private static String[] shopNames;
    static int[][] shopItemIds;
    static int[][] shopShowIds;

    static void loadData() {
        String equipConfig = GameCore.display.readResourceText("/option/setEquip.txt");
        // Finding "=" after the key and stepping one past it gives the first character of the
        // value; the value ends at the next "|".
        int index = equipConfig.indexOf("=", equipConfig.indexOf("@count")) + 1;
        int setCount = Integer.parseInt(equipConfig.substring(index, equipConfig.indexOf("|", index)));
        setEquips = new int[setCount][10];

        int endIndex;
        for (int i = 0; i < setCount; ++i) {
            // Each set's @equip, @coll and @att keys are searched from the previous value's
            // position, so sets are read in file order and each set's keys must follow that order.
            index = equipConfig.indexOf("=", equipConfig.indexOf("@equip", index)) + 1;
            endIndex = equipConfig.indexOf("|", index);
            setEquips[i][0] = Integer.parseInt(equipConfig.substring(index, endIndex));
            index = equipConfig.indexOf("=", equipConfig.indexOf("@coll", index)) + 1;
            endIndex = equipConfig.indexOf("|", index);
            setEquips[i][1] = Integer.parseInt(equipConfig.substring(index, endIndex));
            // @att holds eight comma-separated values, and only the last ends with "|". For
            // example "@att=10,0,5,0,0,0,0,3|" gives row[2]=10, row[4]=5 and row[9]=3.
            index = equipConfig.indexOf("=", equipConfig.indexOf("@att", index)) + 1;
            endIndex = equipConfig.indexOf(",", index);
            setEquips[i][2] = Integer.parseInt(equipConfig.substring(index, endIndex));

            for (int stat = 1; stat < 8; ++stat) {
                index = endIndex + 1;
                // The eighth value (stat 7) is closed by "|" instead of ",".
                if (stat == 7) {
                    endIndex = equipConfig.indexOf("|", index);
                } else {
                    endIndex = equipConfig.indexOf(",", index);
                }

                setEquips[i][stat + 2] = Integer.parseInt(equipConfig.substring(index, endIndex));
            }
        }

        String itemConfig = GameCore.display.readResourceText("/option/itemValue.txt");
        endIndex = itemConfig.indexOf("=", itemConfig.indexOf("@typeCount")) + 1;
        itemTypes = new ItemData[Integer.parseInt(itemConfig
                .substring(endIndex, itemConfig.indexOf("|", endIndex)))];
        endIndex = itemConfig.indexOf("=", itemConfig.indexOf("@itemImg")) + 1;
        // The @itemImg value is cut out but not kept.
        itemConfig.substring(endIndex, itemConfig.indexOf("|", endIndex));
        endIndex = itemConfig.indexOf("=", itemConfig.indexOf("@unitPrice")) + 1;
        unitPrice = Integer.parseInt(itemConfig.substring(endIndex,
                itemConfig.indexOf("|", endIndex)));
        // cursor tracks the end of the shop section, so the type lines searched for afterwards
        // must come after every shop.
        int cursor = itemConfig.indexOf("=", itemConfig.indexOf("@shopcount")) + 1;
        shopNames = new String[Integer.parseInt(itemConfig
                .substring(cursor, itemConfig.indexOf("|", cursor)))];
        shopItemIds = new int[shopNames.length][];
        shopShowIds = new int[shopNames.length][];

        // A shop's keys are read in the order @shopName, @idCount, @id, @showCount, @show. Element
        // 0 of both lists is always written, so each count must be at least 1.
        for (int shop = 0; shop < shopNames.length; ++shop) {
            index = itemConfig.indexOf("=", itemConfig.indexOf("@shopName", cursor)) + 1;
            endIndex = itemConfig.indexOf("|", index);
            shopNames[shop] = itemConfig.substring(index, endIndex);
            index = itemConfig.indexOf("=", itemConfig.indexOf("@idCount", index)) + 1;
            shopItemIds[shop] = new int[Integer.parseInt(itemConfig
                    .substring(index, itemConfig.indexOf("|", index)))];
            index = itemConfig.indexOf("=", itemConfig.indexOf("@id", index)) + 1;
            // With a count of 1 the single value ends at "|"; otherwise the first value ends at
            // ",", and in the loop below only the last ends at "|".
            if (0 == shopItemIds[shop].length - 1) {
                endIndex = itemConfig.indexOf("|", index);
            } else {
                endIndex = itemConfig.indexOf(",", index);
            }

            shopItemIds[shop][0] = Integer.parseInt(itemConfig.substring(index, endIndex));
            for (int k = 1; k < shopItemIds[shop].length; ++k) {
                index = endIndex + 1;
                if (k == shopItemIds[shop].length - 1) {
                    endIndex = itemConfig.indexOf("|", index);
                } else {
                    endIndex = itemConfig.indexOf(",", index);
                }

                shopItemIds[shop][k] = Integer.parseInt(itemConfig.substring(index, endIndex));
            }
            index = itemConfig.indexOf("=", itemConfig.indexOf("@showCount", index)) + 1;
            shopShowIds[shop] = new int[Integer.parseInt(itemConfig
                    .substring(index, itemConfig.indexOf("|", index)))];
            // The search begins after "@showCount=", so it finds the separate @show key that
            // follows, not the count key. cursor keeps its final value for the type loop.
            cursor = itemConfig.indexOf("=", itemConfig.indexOf("@show", index)) + 1;
            if (0 == shopShowIds[shop].length - 1) {
                endIndex = itemConfig.indexOf("|", cursor);
            } else {
                endIndex = itemConfig.indexOf(",", cursor);
            }

            shopShowIds[shop][0] = Integer.parseInt(itemConfig.substring(cursor, endIndex));
            for (int k = 1; k < shopShowIds[shop].length; ++k) {
                cursor = endIndex + 1;
                if (k == shopShowIds[shop].length - 1) {
                    endIndex = itemConfig.indexOf("|", cursor);
                } else {
                    endIndex = itemConfig.indexOf(",", cursor);
                }

                shopShowIds[shop][k] = Integer.parseInt(itemConfig.substring(cursor, endIndex));
            }
        }

        // Each group is one line starting at @typeName, followed by one line per item. Lines must
        // end with "\r\n", because that is what bounds each substring.
        for (int type = 0; type < itemTypes.length; ++type) {
            // For the first group this starts after the shop section; for later groups cursor
            // holds the end of the previous group's last item line.
            int lineStart = itemConfig.indexOf("@typeName", cursor);
            int lineEnd = itemConfig.indexOf("\r\n", lineStart);
            String itemGroup = itemConfig.substring(lineStart, lineEnd);
            String imageSource = null;
            // The group-line values for @typeName, @tCount and @imgID are read but discarded. Only
            // @count, @type and the optional @imgSrc are kept.
            index = itemGroup.indexOf("=", itemGroup.indexOf("@typeName", 0)) + 1;
            itemGroup.substring(index, itemGroup.indexOf("|", index));
            index = itemGroup.indexOf("=", itemGroup.indexOf("@count", index)) + 1;
            endIndex = itemGroup.indexOf("|", index);
            int itemCount = Integer.parseInt(itemGroup.substring(index, endIndex));
            index = itemGroup.indexOf("=", itemGroup.indexOf("@type", index)) + 1;
            endIndex = itemGroup.indexOf("|", index);
            int groupType = Integer.parseInt(itemGroup.substring(index, endIndex));
            index = itemGroup.indexOf("=", itemGroup.indexOf("@tCount", index)) + 1;
            endIndex = itemGroup.indexOf("|", index);
            Integer.parseInt(itemGroup.substring(index, endIndex));
            // If @imgSrc is missing, index becomes -1. indexOf treats a negative start as 0, so
            // the @imgID search below still scans the whole line.
            index = itemGroup.indexOf("@imgSrc", index);
            if (index != -1) {
                index = itemGroup.indexOf("=", index) + 1;
                endIndex = itemGroup.indexOf("|", index);
                imageSource = itemGroup.substring(index, endIndex);
            }

            index = itemGroup.indexOf("=", itemGroup.indexOf("@imgID", index)) + 1;
            endIndex = itemGroup.indexOf("|", index);
            Integer.parseInt(itemGroup.substring(index, endIndex));
            itemTypes[type] = new ItemData();
            itemTypes[type].items = new ItemInfo[itemCount];
            itemTypes[type].id = groupType;
            // imagePath is later passed to GraphicsUtil.loadImageIfMissing in drawItem; it stays
            // null when @imgSrc is absent.
            itemTypes[type].imagePath = imageSource;

            // Items are taken from the lines after the group line, one "@name" line each. Setting
            // lineStart to lineEnd at the end of the loop moves the next search past the line just
            // read.
            for (int item = 0; item < itemTypes[type].items.length; ++item) {
                int nameStart = itemConfig.indexOf("@name", lineStart);
                lineEnd = itemConfig.indexOf("\r\n", nameStart);
                String nameConfig = itemConfig.substring(nameStart, lineEnd);
                index = nameConfig.indexOf("=", nameConfig.indexOf("@name")) + 1;
                String itemName = nameConfig.substring(index, nameConfig.indexOf("|", index));
                // -1 stays as the level when the line has no @liml and no override below applies.
                int itemLevel = -1;
                index = nameConfig.indexOf("@liml");
                if (index != -1) {
                    index = nameConfig.indexOf("=", index) + 1;
                    endIndex = nameConfig.indexOf("|", index);
                    itemLevel = Integer.parseInt(nameConfig.substring(index, endIndex));
                }

                // The end of the item's name is compared against these suffixes. The position of
                // the match is the sub type stored in a pending record's element 1.
                String[] subTypes = new String[]{"Gio", "\u5730", "\u5723", "Thuy", "Hoa"};
                // a pending record for the selected entry overrides the level of items whose name ends with its sub type
                if (GameCore.levelOverrides.size() != 0) {
                    for (int subType = 0; subType < subTypes.length; ++subType) {
                        if (itemName.endsWith(subTypes[subType])) {
                            // Every matching record is applied in list order, so when several
                            // match the same selectedId and sub type, the last one's level wins.
                            for (int k = 0; k < GameCore.levelOverrides.size(); ++k) {
                                int[] recordArray = (int[]) GameCore
                                        .levelOverrides.elementAt(k);
                                if (GameCore.selectedId == recordArray[0]
                                        && subType == recordArray[1]) {
                                    itemLevel = recordArray[2];
                                }
                            }
                        }
                    }
                }

                // This search starts at the beginning of the item line, so the first "@type" on it
                // gives the value stored in ItemInfo.index.
                index = nameConfig.indexOf("=", nameConfig.indexOf("@type")) + 1;
                endIndex = nameConfig.indexOf("|", index);
                int itemIndex = Integer.parseInt(nameConfig
                        .substring(index, endIndex));
                // The @imgID value becomes ItemInfo.type, which drawItem uses as the frame number
                // in the group's icon sheet. It stays -1 if the key is absent.
                int imageId = -1;
                index = nameConfig.indexOf("@imgID");
                if (index != -1) {
                    index = nameConfig.indexOf("=", index) + 1;
                    endIndex = nameConfig.indexOf("|", index);
                    imageId = Integer.parseInt(nameConfig.substring(index, endIndex));
                }

                int price = 0;
                int[] fuData = new int[8];
                int holeCount = 0;
                // @show is parsed for every item, including groups with id 3 or 4, so every item
                // line needs it.
                int valueStart = nameConfig.indexOf("=", nameConfig.indexOf("@show")) + 1;
                endIndex = nameConfig.indexOf("|", valueStart);
                int showValue = Integer.parseInt(nameConfig.substring(valueStart, endIndex));
                // Items in groups with id 3 or 4 skip hole, stat and derived-price parsing. Their
                // price comes only from @price, or stays 0.
                if (itemTypes[type].id != 3 && itemTypes[type].id != 4) {
                    if (itemTypes[type].id == 0) {
                        // Only id 0 groups read @hole. The count ends up in ItemInfo.imageId,
                        // which describe reads as the number of holes.
                        int holeStart = nameConfig.indexOf("=", nameConfig.indexOf("@hole")) + 1;
                        endIndex = nameConfig.indexOf("|", holeStart);
                        holeCount = Integer.parseInt(nameConfig.substring(holeStart, endIndex));
                    }

                    // The eight stats fill a new array for each item, so no two ItemInfo objects
                    // share a fuHurt array.
                    valueStart = nameConfig.indexOf("=", nameConfig.indexOf("@att")) + 1;
                    endIndex = nameConfig.indexOf(",", valueStart);
                    fuData[0] = Integer.parseInt(nameConfig.substring(valueStart, endIndex));

                    for (int stat = 1; stat < 8; ++stat) {
                        valueStart = endIndex + 1;
                        if (stat == 7) {
                            endIndex = nameConfig.indexOf("|", valueStart);
                        } else {
                            endIndex = nameConfig.indexOf(",", valueStart);
                        }

                        fuData[stat] = Integer.parseInt(nameConfig.substring(valueStart, endIndex));
                    }

                    // @useCount is optional and its value is discarded. When present, valueStart
                    // moves to it, which affects the @price and @sw searches below.
                    index = nameConfig.indexOf("@useCount");
                    if (index != -1) {
                        valueStart = nameConfig.indexOf("=", index) + 1;
                        endIndex = nameConfig.indexOf("|", valueStart);
                        Integer.parseInt(nameConfig.substring(valueStart, endIndex));
                    }

                    // Derived price for id 0: fuData[2..6] summed, times unitPrice. Example:
                    // 10+5+0+0+0 with unitPrice 3 gives 45.
                    if (itemTypes[type].id == 0) {
                        price = (fuData[2] + fuData[3] + fuData[4] + fuData[5] + fuData[6]) * unitPrice;
                    } else if (itemTypes[type].id == 1) {
                        // For id 1 the terms use integer division, evaluated left to right.
                        // Example: fuData[0]=60, fuData[1]=40, a stat sum of 4 and unitPrice 10
                        // give 10 + 10 + 4*10*3/2 = 80.
                        price = fuData[0] / 6 + fuData[1] / 4 + (fuData[2] + fuData[3] + fuData[4] + fuData[5] + fuData[6]) * unitPrice * 3 / 2;
                    }
                }

                // Any @price on the line replaces the derived price. The value is taken from the
                // first @price found after valueStart, the last value position read above.
                index = nameConfig.indexOf("@price");
                if (index != -1) {
                    index = nameConfig.indexOf("@price", valueStart);
                    valueStart = nameConfig.indexOf("=", index) + 1;
                    endIndex = nameConfig.indexOf("|", valueStart);
                    price = Integer.parseInt(nameConfig.substring(valueStart, endIndex));
                }

                // @sw is found the same way as @price, and its value is discarded.
                index = nameConfig.indexOf("@sw");
                if (index != -1) {
                    index = nameConfig.indexOf("@sw", valueStart);
                    int swStart = nameConfig.indexOf("=", index) + 1;
                    endIndex = nameConfig.indexOf("|", swStart);
                    Integer.parseInt(nameConfig.substring(swStart, endIndex));
                }

                index = nameConfig.indexOf("=", nameConfig.indexOf("@intro")) + 1;
                endIndex = nameConfig.indexOf("|", index);
                String itemDesc = nameConfig.substring(index, endIndex);
                // The @name text is stored in intro and the @intro text in name; describe and
                // other readers depend on that assignment.
                itemTypes[type].items[item] = new ItemInfo();
                itemTypes[type].items[item].intro = itemName;
                itemTypes[type].items[item].rank = itemLevel;
                itemTypes[type].items[item].index = itemIndex;
                itemTypes[type].items[item].type = imageId;
                itemTypes[type].items[item].name = itemDesc;
                itemTypes[type].items[item].cost = price;
                // costType and area are set only in this branch. They record the item's own table
                // position, which refOf turns back into a SpawnState.
                if (itemTypes[type].id != 3 && itemTypes[type].id != 4) {
                    itemTypes[type].items[item].hurt = showValue;
                    itemTypes[type].items[item].imageId = holeCount;
                    itemTypes[type].items[item].fuHurt = fuData;
                    itemTypes[type].items[item].costType = type;
                    itemTypes[type].items[item].area = item;
                }

                lineStart = lineEnd;
            }

            // The next group's search starts after this group's last item line. With zero items it
            // starts after the group line itself.
            cursor = lineEnd;
        }

    }

    /**
     * ref.kind selects the group and ref.index the item. The icon sheet is cut into 16x16 frames,
     * and the item's type field picks the frame.
     */
    public static void drawItem(SpawnState ref, Graphics g, int x, int y, boolean needNum) {
        // The loaded sheet is cached in the ItemData, so each group's image is requested only once
        // while it stays non-null.
        if (itemTypes[ref.kind].icon == null) {
            itemTypes[ref.kind].icon = GraphicsUtil.loadImageIfMissing(itemTypes[ref.kind].icon, itemTypes[ref.kind].imagePath);
        }

        GraphicsUtil.drawSpriteFrame(g, itemTypes[ref.kind].icon, x, y, 16, 16, itemTypes[ref.kind].items[ref.index].type);
        // Only groups whose id is not 0, 2, 5, 6 or 7 show ref.state as a count, and only when
        // needNum is set.
        if (itemTypes[ref.kind].id != 0 && itemTypes[ref.kind].id != 2 && itemTypes[ref.kind].id != 5 && itemTypes[ref.kind].id != 6 && itemTypes[ref.kind].id != 7) {
            if (needNum) {
                String num = new StringBuffer().append(ref.state).append("").toString();
                // The x offset shrinks by 7 for each digit so that longer counts start further
                // left: "5" starts at x+10 and "12" at x+3. The y offset places the count 4 pixels
                // above the bottom edge of the 16-pixel icon.
                GraphicsUtil.drawNumberSprites(g, x + 17 - 7 * num.length(), y + 16 - 4, num, 0, false);
            }
        }
    }

    /**
     * Returns a new array, so callers may change it without touching the table. Unlike getStat, it
     * adds nothing from slots, flags or link.
     */
    public static int[] getStats(SpawnState ref) {
        int[] fu = new int[8];
        fu[0] = itemTypes[ref.kind].items[ref.index].fuHurt[0];
        fu[1] = itemTypes[ref.kind].items[ref.index].fuHurt[1];
        fu[2] = itemTypes[ref.kind].items[ref.index].fuHurt[2];
        fu[3] = itemTypes[ref.kind].items[ref.index].fuHurt[3];
        fu[4] = itemTypes[ref.kind].items[ref.index].fuHurt[4];
        fu[5] = itemTypes[ref.kind].items[ref.index].fuHurt[5];
        fu[6] = itemTypes[ref.kind].items[ref.index].fuHurt[6];
        fu[7] = itemTypes[ref.kind].items[ref.index].fuHurt[7];

        // Each state above 1 adds 20 to stat 2. State 3 adds 40; a state of 0 or 1 adds nothing.
        for (int i = 1; i < ref.state; ++i) {
            fu[2] += 20;
        }

        return fu;
    }

    public static SpawnState newRef(int itemClass, int index) {
        return new SpawnState(itemClass, index);
    }

    public static ItemInfo getDef(int itemClass, int index) {
        return itemTypes[itemClass].items[index];
    }

    /**
     * Reverses getDef using the position stored in costType and area. This holds only for items
     * from groups with ids other than 3 and 4, the only ones those fields are set for.
     */
    public static SpawnState refOf(ItemInfo itemInfo) {
        return new SpawnState(itemInfo.costType, itemInfo.area);
    }

    public static ItemInfo getDefByRef(SpawnState ref) {
        return itemTypes[ref.kind].items[ref.index];
    }

    /**
     * Sums one stat across the item and everything attached to its SpawnState. Example: base 10 at
     * the given index, one filled flag entry worth 5 and a link worth 3 give 18.
     */
    public static int getStat(SpawnState ref, int index) {
        int total = itemTypes[ref.kind].items[ref.index].fuHurt[index];
        int slot;
        // A slot row names a table and item in [0] and [1]; its stat counts only when [2] is 1.
        if (ref.slots != null) {
            for (slot = 0; slot < ref.slots.length; ++slot) {
                if (ref.slots[slot][2] == 1) {
                    total += itemTypes[ref.slots[slot][0]].items[ref.slots[slot][1]].fuHurt[index];
                }
            }
        }

        SpawnState gemRef = null;
        // Flag entries are item positions in table 8, with -1 meaning empty. Table 8, like table 9
        // below, must be a group whose id is not 3 or 4, because only such items have fuHurt set.
        if (ref.flags != null) {
            for (slot = 0; slot < ref.flags.length; ++slot) {
                if (ref.flags[slot] != -1) {
                    gemRef = new SpawnState(8, ref.flags[slot]);
                    total += itemTypes[gemRef.kind].items[gemRef.index].fuHurt[index];
                }
            }
        }

        // A link other than -1 adds the stat of that item in table 9.
        if (ref.link != -1) {
            gemRef = new SpawnState(9, ref.link);
            total += itemTypes[gemRef.kind].items[gemRef.index].fuHurt[index];
        }

        return total;
    }

    /**
     * Builds '&'-separated text. It starts with the item's intro and name, then adds sections
     * chosen by the group id. Ids other than 0, 1 and 6 get only those first two parts.
     */
    public static String describe(SpawnState ref) {
        StringBuffer buffer = new StringBuffer();
        ItemInfo itemInfo = getDefByRef(ref);
        buffer.append(itemInfo.intro);
        buffer.append("&");
        buffer.append(getDefByRef(ref).name);
        buffer.append("&");
        int idx = 0;
        // The switch is on the group's @type value, but the hole and link checks below compare
        // ref.kind, the table position.
        switch (itemTypes[ref.kind].id) {
            case 0:
                buffer.append("Dang cap");
                buffer.append(itemInfo.rank);
                buffer.append("&");
                for (idx = 0; idx < 8; ++idx) {
                    int value = getStat(ref, idx);
                    // Zero stats are left out. Stats 4 and 5 get no label, so a nonzero value
                    // there is appended bare, for example "7&".
                    if (value != 0) {
                        switch (idx) {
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
                            case 4:
                            case 5:
                            default:
                                break;
                            case 6:
                                buffer.append("Ne tranh");
                                break;
                            case 7:
                                buffer.append("Crit");
                        }

                        buffer.append(value);
                        buffer.append("&");
                    }
                }

                // Holes are listed only for the first five tables. The hole count stored in
                // imageId is printed, followed by the intro of each filled flag item from table 8.
                if (ref.kind <= 4) {
                    if (itemInfo.imageId != 0) {
                        buffer.append(new StringBuffer().append("Lo kham")
                              .append(itemInfo.imageId).append("Lo rong/&").toString());
                        if (ref.flags != null) {
                            for (idx = 0; idx < ref.flags.length; ++idx) {
                                if (ref.flags[idx] != -1) {
                                    itemInfo = getDef(8, ref.flags[idx]);
                                    buffer.append(new StringBuffer().append("Da dc kham:")
                                          .append(itemInfo.intro).append("&").toString());
                                }
                            }
                        }
                    } else {
                        buffer.append("Ko co lo rong&");
                    }
                }

                // Only table 0 items print their link, using the name of the table 9 item when it
                // is not null.
                if (ref.kind == 0 && ref.link != -1) {
                    itemInfo = getDef(9, ref.link);
                    if (itemInfo.name != null) {
                        buffer.append(new StringBuffer().append(itemInfo.name).append("&").toString());
                    }
                }

                // A set row matches when its [0] equals ref.index, the item's position in its
                // table. Each match appends row [1] and that row's nonzero bonuses, labelled like
                // the stats above.
                for (idx = 0; idx < setEquips.length; ++idx) {
                    if (setEquips[idx][0] == ref.index) {
                        buffer.append("&\u96c6\u9f50*");
                        buffer.append(setEquips[idx][1]);
                        buffer.append("/\u4ef6\u65f6\uff1a&");

                        for (int stat = 0; stat < 8; ++stat) {
                            int bonus = setEquips[idx][stat + 2];
                            if (bonus != 0) {
                                switch (stat) {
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
                                    case 4:
                                    case 5:
                                    default:
                                        break;
                                    case 6:
                                        buffer.append("Ne tranh");
                                        break;
                                    case 7:
                                        buffer.append("Crit");
                                }

                                buffer.append(bonus);
                                buffer.append("&");
                            }
                        }
                    }
                }
                break;
            // Id 1 items list stats 0 to 6 only, and stat 6 is labelled "Gia tang" here, not "Ne
            // tranh".
            case 1:
                for (idx = 0; idx < 7; ++idx) {
                    int value = getStat(ref, idx);
                    if (value != 0) {
                        switch (idx) {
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
                            case 4:
                            case 5:
                            default:
                                break;
                            case 6:
                                buffer.append("Gia tang");
                                break;
                        }

                        buffer.append(value);
                        buffer.append("&");
                    }
                }
                break;
            // Id 6 items list the same eight stats as id 0, without rank, holes, link or set
            // bonuses.
            case 6:
                for (idx = 0; idx < 8; ++idx) {
                    int value = getStat(ref, idx);
                    if (value != 0) {
                        switch (idx) {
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
                            case 4:
                            case 5:
                            default:
                                break;
                            case 6:
                                buffer.append("Ne tranh");
                                break;
                            case 7:
                                buffer.append("Crit");
                        }

                        buffer.append(value);
                        buffer.append("&");
                    }
                }
                break;
        }
        return buffer.toString();
    }
}
