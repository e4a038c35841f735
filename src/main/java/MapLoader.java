/*
 * Builds a map's runtime contents from a tagged text script. loadMap reads the text once, sets
 * map-wide flags on the game from "@" tags, and then walks each block from "@phase...Start" to
 * "@phaseEnd". Each block whose task condition holds goes to parseEvents, which reads "#section"
 * headers to create trigger rectangles, monsters, movable blocks, boxes and NPCs in the game's
 * vectors, and passes event sections to parseEvent. parseEvent builds one Vector per event, with
 * one ItemData2 per "@eid" command from parseCommand, and appends it to game.eventScripts. Entries
 * already recorded in the game's removedObjects, openedBoxes, movedBlocks or doneEvents for the
 * current map are skipped or restored, so rebuilding a map keeps earlier progress; the while loops
 * that walk the text also stop once MainCanvas.active turns false.
 */
import java.util.Vector;

public final class MapLoader {
	
	/**
	 * The game whose flags, object vectors and progress lists this loader both fills and reads; it
	 * is set once by the constructor.
	 */
	private GameCore game;
	
	/**
	 * Cached text of the map script. loadMap reads a resource only while this is null, so a later
	 * call with another mapID parses this same text unless the field is cleared first.
	 */
	String mapText;
	
	/**
	 * Counts the commands handed to parseCommand for the event being parsed; parseEvent sets it
	 * back to 0 before each event's command loop.
	 */
	private int commandIndex = 0;
	
	public MapLoader(GameCore game) {
		this.game = game;
	}
	
	/**
	 * Loads map text once, applies its map-wide tags, then parses every phase block whose
	 * condition matches the current tasks.
	 */
	public final void loadMap(int mapID) {
		// Builds the resource path from the id, e.g. mapID 5 gives "/maps/5jb.txt"; the path is
		// used only when no text is cached yet.
		StringBuffer stringbuffer = new StringBuffer("/maps/");
		stringbuffer.append(String.valueOf(mapID) + "jb.txt");
		if (mapText == null) {
			mapText = GameCore.display.readResourceText(stringbuffer.toString());
		}
		// A null or empty text returns here, before any map-wide flag below is touched, so the
		// game's flags keep the values they already had.
		if (mapText == null || mapText.equals("")) {
			return;
		}
		// mapTextStartIndex is where the phase scan begins, and it is moved forward block by
		// block; taskId and startIndex are reused for each phase.
		int mapTextStartIndex = 0;
		int taskId = 0;
		int startIndex = 0;
		int index;
		// Each map-wide tag is found by a plain substring search over the whole text, so a tag
		// counts wherever it appears, even inside a phase block. "@city" selects the city flag and
		// track 0, and its absence selects track 1, both played only when sound is on.
		if ((index = mapText.indexOf("@city", startIndex)) == -1) {
			GameCore.display.inCity = false;
			if (Config.soundOn)
				GameCore.sound.playTrack((byte) 1, -1);
		} else {
			GameCore.display.inCity = true;
			if (Config.soundOn)
				GameCore.sound.playTrack((byte) 0, -1);
		}
		
		
		index = mapText.indexOf("@devildom", startIndex);
		// Each flag is cleared before its tag is checked, so a tag missing from this map does not
		// leave a value set by an earlier load.
		game.devildom = false;
		if (index != -1)
			game.devildom = true;
		index = mapText.indexOf("@cloud", startIndex);
		
		
		game.cloudsVisible = false;
		if (index != -1) {
			game.cloudsVisible = true;
			// initClouds runs only when the tag is present; without it the cloud state is just
			// switched off.
			game.initClouds();
		}
		
		
		index = mapText.indexOf("@fog", startIndex);
		game.wuqiVisible = false;
		// Fog is considered only when clouds are off: with "@cloud" present, "@fog" is ignored and
		// wuqiVisible stays false.
		if (!game.cloudsVisible) {
			game.wuqiVisible = false;
			if (index != -1) {
				game.wuqiVisible = true;
				game.initWuqi();
			}
		}
		
		
		index = mapText.indexOf("@sunshine", startIndex);
		game.sunshineVisible = false;
		if (index != -1)
			game.sunshineVisible = true;
		
		
		index = mapText.indexOf("@noSave", startIndex);
		game.noSave = false;
		if(index != -1) {
			game.noSave = true;
		}
		
		
		// The "@name" search starts at the "@noSave" position when that tag was found; after a
		// miss the start is -1, which searches from 0. The name is the text after the next "=" up
		// to the line break, e.g. "@name=Harbor" gives "Harbor". mapTextStartIndex is left on that
		// "=", so phase scanning starts there, and it stays 0 when there is no name.
		if ((index = mapText.indexOf("@name", index)) != -1) {
			mapTextStartIndex = mapText.indexOf("=", index);
			int endIndex = mapText.indexOf("\r\n", mapTextStartIndex + 1);
			game.mapName = mapText.substring(mapTextStartIndex + 1, endIndex);
		} else {
			game.mapName = null;
		}

		
		// Each pass handles one phase block and moves mapTextStartIndex past its "@phaseEnd", so
		// the next search finds the following block; the method returns when no "@phase" is left.
		while (MainCanvas.active) {
			
			// Because mapTextStartIndex sits one character into the previous "@phaseEnd", that end
			// tag, which also begins with "@phase", is not found again.
			if ((index = mapText.indexOf("@phase", mapTextStartIndex)) == -1)
				return;
			
			// The key lies between the "e" of "@phase" and "Start": "@phase3set2Start" gives
			// "3set2", and "@phaseAllStart" gives "All".
			int startIndex2 = mapText.indexOf("e", index);
			int endIndex2 = mapText.indexOf("Start", startIndex2 + 1);
			String phaseKey = mapText.substring(startIndex2 + 1, endIndex2);
			// An "All" phase is parsed with allPhase set and always applies.
			if (phaseKey.equals("All")) {
				// The All body runs from the header's line break to the next "@phaseEnd".
				startIndex2 = mapText.indexOf("\r\n", startIndex2 + 1);
				endIndex2 = mapText.indexOf("@phaseEnd", startIndex2 + 1);
				parseEvents(mapText.substring(startIndex2 + 1, endIndex2), true);
				// Scanning resumes one character into the "@phaseEnd" tag, so the tag is not
				// matched as the next "@phase".
				mapTextStartIndex = endIndex2 + 1;
				// While the map loads (phase 13), each applied phase moves the loading bar on by 10.
				if (GameCore.phase == 13) {
					game.setProgress(10, false);
				}
			} else {
				// Splits keys like "3set2" into task 3 and stage 2. "3setOver" keeps stage at
				// -1.
				index = phaseKey.indexOf("set");
				// A key without "set" gives index -1, and substring(0, -1) then throws, ending the
				// load with an exception; a non-numeric task or stage makes parseInt throw
				// NumberFormatException.
				taskId = Integer.parseInt(phaseKey.substring(0, index));
				int stage = -1;
				if (!phaseKey.substring(index + 3, phaseKey.length()).equals("Over")) {
					stage = Integer.parseInt(phaseKey.substring(index + 3, phaseKey.length()));
				}
				// The body starts on the line after the header. mapTextStartIndex is set to
				// "@phaseEnd" whether or not the phase applies, so a block that does not match is
				// stepped over unparsed.
				startIndex = mapText.indexOf("\r\n", startIndex2 + 1) + 1;
				mapTextStartIndex = mapText.indexOf("@phaseEnd", startIndex);
				// "Over" phases apply only to finished tasks. Numbered phases apply only to
				// unfinished tasks whose stage equals the key's stage.
				if ((stage == -1 && ItemConfig.tasks[taskId].finished) ||
						(ItemConfig.tasks[taskId].stage == stage && 
								!ItemConfig.tasks[taskId].finished)) {
					// For key "3set2" this runs when tasks[3] is unfinished and at stage 2; for
					// "3setOver" it runs when tasks[3] is finished. taskId indexes
					// ItemConfig.tasks directly, so an id past the array's end throws.
					parseEvents(mapText.substring(startIndex, mapTextStartIndex), false);
					if (GameCore.phase == 13) {
						game.setProgress(10, false);
					}
				}
				
				// Steps one character into "@phaseEnd" for the same reason as in the All branch.
				mapTextStartIndex++;
			}
		}
	}
	
	/**
	 * Walks one phase body section by section. A section is named by the text from a "#" to the
	 * end of that line, e.g. "#monster", and each handler reads its own block up to that block's
	 * end marker. allPhase is true only for the "All" phase; a section name that matches no
	 * handler is passed over, and the next "#" search goes on from there.
	 */
	private void parseEvents(String str, boolean allPhase) {
		int eventIndex = 0;
		int beidPos;
		while (MainCanvas.active
				&& (eventIndex = str.indexOf("#", eventIndex)) != -1) {
			// Moves past the "#", so the name leaves it out and the next search does not find the
			// same "#" again.
			eventIndex++;
			
			// Header lines must end in "\r\n": if none follows, indexOf gives -1 and substring
			// throws.
			String section = str.substring(eventIndex, str.indexOf(
					"\r\n", eventIndex));
			
			if (section.equals("rectArea")) {
				eventIndex = str.indexOf("\r\n", eventIndex) + 1;
				// The rect block runs to "@rectEnd", and each field is an "@tag=value" line that
				// ends at a line break.
				String eventStr = str.substring(eventIndex, str.indexOf("@rectEnd", eventIndex));
				boolean found = false;
				// Every rect field is searched from the start of the block, so the order of the
				// fields inside the block does not matter.
				int fieldPos = eventStr.indexOf("@id");
				fieldPos = eventStr.indexOf("=", fieldPos) + 1;
				int rectId = Integer.parseInt(eventStr.substring(fieldPos,
						eventStr.indexOf("\r\n", fieldPos)));
				// A rect already recorded in removedObjects as (currentMapId, 1, id) is not created
				// again.
				for (int i = 0; i < game.removedObjects.size(); i++) {
					int[] ints = (int[]) game.removedObjects.elementAt(i);
					if (ints[0] == GameCore.currentMapId && ints[1] == 1
							&& ints[2] == rectId) {
						found = true;
						break;
					}
				}
				if (!found) {
					fieldPos = eventStr.indexOf("@x");
					fieldPos = eventStr.indexOf("=", fieldPos) + 1;
					int rectX = Integer.parseInt(eventStr.substring(fieldPos,
							eventStr.indexOf("\r\n", fieldPos)));
					fieldPos = eventStr.indexOf("@y");
					fieldPos = eventStr.indexOf("=", fieldPos) + 1;
					int rectY = Integer.parseInt(eventStr.substring(fieldPos,
							eventStr.indexOf("\r\n", fieldPos)));
					fieldPos = eventStr.indexOf("@width");
					fieldPos = eventStr.indexOf("=", fieldPos) + 1;
					int rectWidth = Integer.parseInt(eventStr.substring(fieldPos,
							eventStr.indexOf("\r\n", fieldPos)));
					fieldPos = eventStr.indexOf("@height");
					fieldPos = eventStr.indexOf("=", fieldPos) + 1;
					int rectHeight = Integer.parseInt(eventStr.substring(fieldPos,
							eventStr.indexOf("\r\n", fieldPos)));
					fieldPos = eventStr.indexOf("@dir");
					fieldPos = eventStr.indexOf("=", fieldPos) + 1;
					int dir = Integer.parseInt(eventStr.substring(fieldPos, 
							eventStr.indexOf("\r\n", fieldPos)));
					// A trigger rectangle: the event id, the facing it needs (dir) and its area.
					Counters rect = new Counters();
					rect.id = rectId;
					rect.x = rectX;
					rect.y = rectY;
					rect.width = rectWidth;
					rect.height = rectHeight;
					rect.dir = dir;
					// The new rectangle is appended to game.triggerAreas, in the order the blocks
					// appear.
					game.triggerAreas.addElement(rect);
				}
				
			} else if (section.equals("rectEventS")) {
				// The event body starts on the line after the header and ends at "rectEventE".
				eventIndex = str.indexOf("\r\n", eventIndex) + 1;
				// Type 1 marks rect events in the event vector and in removedObjects.
				parseEvent(str.substring(eventIndex, str.indexOf("rectEventE",
						eventIndex)), 1);
				
			} else if (section.equals("monster")) {
				eventIndex = str.indexOf("\r\n", eventIndex);
				// Monster entries use "|" after each value, and their fields must appear in the
				// order @id, @level, @x, @y, @dir, @best, because each search starts from the
				// previous value.
				String monsterStr = str.substring(eventIndex, str.indexOf("monsterEnd",
						eventIndex));
				int monsterSearchIndex = 0;
				int tagPos;
				
				// monsters of the "All" phase are only spawned once
				if (!allPhase
						|| game.enemies.size() == 0) {
					
					// Each pass reads one entry. monsterSearchIndex is left on the "@best" value,
					// so the next "@id" search starts after this entry.
					while (MainCanvas.active
							&& (tagPos = monsterStr.indexOf("@id", monsterSearchIndex)) != -1) {
						// The -1 and 0 defaults are all overwritten, since every field is parsed
						// before the creature is built; a missing field makes a search fail and
						// parsing throw instead.
						int monsterID = -1;
						int monsterLevel = -1;
						int monsterX = -1;
						int monsterY = -1;
						int monsterDir = -1;
						int monsterBest = 0;
						
						int index = monsterStr.indexOf("=", tagPos) + 1;
						monsterID = Integer.parseInt(monsterStr.substring(index, monsterStr
								.indexOf("|", index)));
						index = monsterStr.indexOf("=", monsterStr.indexOf("@level", index)) + 1;
						
						monsterLevel = Integer.parseInt(monsterStr.substring(index, monsterStr
								.indexOf("|", index)));
						index = monsterStr.indexOf("=", monsterStr.indexOf("@x", index)) + 1;
						
						monsterX = Integer.parseInt(monsterStr.substring(index, monsterStr
								.indexOf("|", index)));
						index = monsterStr.indexOf("=", monsterStr.indexOf("@y", index)) + 1;
						
						monsterY = Integer.parseInt(monsterStr.substring(index, monsterStr
								.indexOf("|", index)));
						index = monsterStr.indexOf("=", monsterStr.indexOf("@dir", index)) + 1;
						
						monsterDir = Integer.parseInt(monsterStr.substring(index, monsterStr
								.indexOf("|", index)));
						index = monsterStr.indexOf("=", monsterStr.indexOf("@best", index)) + 1;
						monsterSearchIndex = index;
						
						monsterBest = Integer.parseInt(monsterStr.substring(index, monsterStr
								.indexOf("|", index)));
						Creature creature;
						// Two separate draws decide the flag passed to Creature: the first must be
						// above 0 and the second below monsterBest. With @best=50, a second draw
						// of 40 passes; with @best=0, a second draw would have to be below 0.
						if ((0 < GraphicsUtil.randomInt(101) && GraphicsUtil.randomInt(101) < monsterBest)) {
							// Index passed is the list size before adding, so each monster's index
							// equals its position in game.enemies.
							creature = new Creature(game, monsterID, game.enemies.size(), monsterX, monsterY, monsterLevel, true);
						}
						else {
							creature = new Creature(game, monsterID, game.enemies.size(), monsterX, monsterY, monsterLevel, false);
						}
						// Monsters from the "All" phase carry persistent = true.
						creature.persistent = allPhase;
						// The direction is set before the creature is added to game.enemies;
						// blocks and NPCs below are started the same way, with setState(..., 0,
						// -1).
						creature.setState(monsterDir, 0, -1);
						game.enemies.addElement(creature);
					}
					
					continue;
				}
				
			} else if (section.equals("organ")) {
				eventIndex = str.indexOf("\r\n", eventIndex);
				// The organ block runs to "organEnd", with "|" ending each value as in the monster
				// block.
				String organStr = str.substring(eventIndex, str.indexOf("organEnd",
						eventIndex));
				int organSearchIndex = 0;
				int tagPos;
				
				while (MainCanvas.active
						&& (tagPos = organStr.indexOf("@id", organSearchIndex)) != -1) {
					
					// "@type" is searched from just after the "@id" tag, and the "@id" value
					// itself is never read; the actor's index comes from game.movingActors.size()
					// instead.
					int tempInd3 = organStr.indexOf("=", organStr.indexOf("@type",
							tagPos + 1)) + 1;
					int organType = Integer.parseInt(organStr.substring(tempInd3, organStr
							.indexOf("|", tempInd3)));
					
					tagPos = organStr.indexOf("=", organStr.indexOf("@x", tempInd3)) + 1;
					int organX = Integer.parseInt(organStr.substring(tagPos, organStr
							.indexOf("|", tagPos)));
					int index = organStr.indexOf("=", organStr.indexOf("@y", tagPos)) + 1;
					
					int organY = Integer.parseInt(organStr.substring(index, organStr
							.indexOf("|", index)));
					
					
					int conditions[] = null;
					int beid = -1;
					
					// An entry with "@beid" takes that id. Otherwise its "@condition" list is
					// used. An empty value leaves conditions null or beid -1. A "@beid" past the
					// next "@id" belongs to a later entry.
					int nextEntry = organStr.indexOf("@id", index);
					if ((beidPos = organStr.indexOf("@beid", index)) == -1 || (nextEntry != -1 && beidPos > nextEntry)) {
						index = organStr.indexOf("=", organStr
								.indexOf("@condition", index)) + 1;
						String tempStr = organStr.substring(index, organStr
								.indexOf("|", index));
						if (!tempStr.equals("")) {
							// parseIntList turns the condition text into an int array; it is
							// called only when that text is non-empty.
							conditions = GraphicsUtil.parseIntList(tempStr);
						}
					} else {
						index = organStr.indexOf("=", organStr.indexOf("@beid", index)) + 1;
						String tempStr = organStr.substring(index, organStr
								.indexOf("|", index));
						if (!tempStr.equals("")) {
							beid = Integer.parseInt(tempStr);
						}
					}
					// The next "@id" search starts at the last value read here, which is the
					// "@condition" or the "@beid" value.
					organSearchIndex = index;
					
					MovingActor actor = new MovingActor(game, game.movingActors.size(),
							organType, organX, organY);
					// A block moved earlier goes back where it was left. Entries are matched on the
					// index the actor is about to get, which is game.movingActors.size() before it is
					// added.
					for (int i = 0; i < game.movedBlocks.size(); i++) {
						// Each movedBlocks row is read as (map id, actor index, offsetX, offsetY);
						// the first match wins.
						int[] ints = (int[]) game.movedBlocks.elementAt(i);
						if (ints[0] == GameCore.currentMapId
								&& ints[1] == game.movingActors.size()) {
							actor.offsetX = ints[2];
							actor.offsetY = ints[3];
							break;
						}
					}
					actor.setState(0, 0, -1);
					actor.conditions = conditions;
					// scriptId stays -1, and conditions stays null, when the entry's chosen field
					// was empty.
					actor.scriptId = beid;
					game.movingActors.addElement(actor);
				}
				
				
				continue;
				
			} else if (section.equals("box")) {
				eventIndex = str.indexOf("\r\n", eventIndex);
				// The box block runs to "boxEnd", and its fields must come in the order @type, @x,
				// @y, @itemtype, @tid, @count.
				String boxStr = str.substring(eventIndex, str.indexOf("boxEnd",
						eventIndex));
				int boxSearchIndex = 0;
				int tagPos = 0;
				// boxIndex numbers boxes by their place in this block, counting skipped ones too,
				// so a box gets the same index on every reload and stays matched in openedBoxes.
				int boxIndex = 0;
				
				while (MainCanvas.active
						&& (tagPos = boxStr.indexOf("@type", boxSearchIndex)) != -1) {
					int index = boxStr.indexOf("=", tagPos) + 1;
					int boxType = Integer.parseInt(boxStr.substring(index, boxStr
							.indexOf("|", index)));
					int boxX = -1;
					int boxY = -1;
					int boxItemType = -1;
					int boxItemID = -1;
					int boxCount = 1;
					index = boxStr.indexOf("=", boxStr.indexOf("@x", index)) + 1;
					
					boxX = Integer.parseInt(boxStr.substring(index, boxStr.indexOf("|",
							index)));
					index = boxStr.indexOf("=", boxStr.indexOf("@y", index)) + 1;
					
					boxY = Integer.parseInt(boxStr.substring(index, boxStr.indexOf("|",
							index)));
					index = boxStr.indexOf("=", boxStr.indexOf("@itemtype",
							index)) + 1;
					boxItemType = Integer.parseInt(boxStr.substring(index, boxStr
							.indexOf("|", index)));
					
					tagPos = boxStr.indexOf("=", boxStr.indexOf("@tid", index)) + 1;
					boxItemID = Integer.parseInt(boxStr.substring(tagPos, boxStr
							.indexOf("|", tagPos)));
					index = boxStr
							.indexOf("=", boxStr.indexOf("@count", tagPos)) + 1;
					boxSearchIndex = index;
					
					boxCount = Integer.parseInt(boxStr.substring(index, boxStr.indexOf(
							"|", index)));
					// found is true when the box is NOT yet recorded. A recorded (currentMapId,
					// boxIndex) pair means the box has already been taken, so it is not recreated.
					boolean found = true;
					for (int i = 0; i < game.openedBoxes.size(); i++) {
						int[] ints = (int[]) game.openedBoxes.elementAt(i);
						if (ints[0] == GameCore.currentMapId && ints[1] == boxIndex) {
							found = false;
							break;
						}
					}
					if (found) {
						// The stored type is shifted by 2, so @type=1 creates a MapBox of type 3.
						MapBox box = new MapBox(boxType + 2, boxX, boxY);
						box.itemType = boxItemType;
						box.itemId = boxItemID;
						box.index = boxIndex;
						box.count = boxCount;
						game.boxes.addElement(box);
					}
					
					boxIndex++;
				}
				
				continue;
				
			} else if (section.equals("npcState")) {
				eventIndex = str.indexOf("\r\n", eventIndex) + 1;
				// The NPC block ends at "@npcEnd", and its values end at a line break instead of
				// "|".
				String npcStr = str.substring(eventIndex, str.indexOf("@npcEnd", eventIndex));
				int tagPos = npcStr.indexOf("=", npcStr.indexOf("@id", 0)) + 1;
				// npcID is later used to index NpcLoader.npcs, so it has to lie within that array.
				int npcID = Integer.parseInt(npcStr.substring(tagPos, npcStr.indexOf("\r\n", tagPos)));
				
				boolean found = false;
				// An NPC recorded as (currentMapId, 0, id) is not spawned again.
				for (int i = 0; i < game.removedObjects.size(); i++) {
					int[] ints = (int[]) game.removedObjects.elementAt(i);
					if (ints[0] == GameCore.currentMapId && ints[1] == 0
							&& ints[2] == npcID) {
						found = true;
						break;
					}
				}
				if (!found) {
					int npcType = 1;
					int index;
					// Without "@type" the NPC keeps type 1; "@type" is searched only after the
					// "@id" value.
					if ((index = npcStr.indexOf("@type", tagPos)) != -1) {
						index = npcStr.indexOf("=", index) + 1;
						npcType = Integer.parseInt(npcStr.substring(index, npcStr
								.indexOf("\r\n", index)));
					}
					
					// If "@type" is absent, index is -1 here, and the "@x" search then starts from
					// the block's start.
					index = npcStr.indexOf("=", npcStr.indexOf("@x", index)) + 1;
					int npcX = Integer.parseInt(npcStr.substring(index, npcStr
							.indexOf("\r\n", index)));
					index = npcStr.indexOf("=", npcStr.indexOf("@y", index)) + 1;
					
					
					int npcY = Integer.parseInt(npcStr.substring(index, npcStr.indexOf(
							"\r\n", index)));
					index = npcStr.indexOf("=", npcStr.indexOf("@dir", index)) + 1;

					
					int npcDir = Integer.parseInt(npcStr.substring(index, npcStr.indexOf(
							"\r\n", index)));
					int tempInd3 = 0;
					// An "@tm" value records an (npcID, marker) pair in taskMarkers, the task marker
					// drawn over the NPC.
					if ((tempInd3 = npcStr.indexOf("@tm", index)) != -1) {
						int markerPos = npcStr.indexOf("=", tempInd3) + 1;
						int npcMarker = Integer.parseInt(npcStr.substring(markerPos, npcStr
								.indexOf("\r\n", markerPos)));
						int[] ints = { npcID, npcMarker };
						game.taskMarkers.addElement(ints);
					}
					// The animation set comes from the NPC's entry in NpcLoader and is narrowed to
					// a byte.
					PathSprite npc = new PathSprite(game,
							(byte) NpcLoader.npcs[npcID].animationSet, npcID, npcX,
							npcY, npcType, 0);
					npc.setState(npcDir, 0, -1);
					// "@walk" anywhere in the block sets walks.
					if (npcStr.indexOf("@walk") != -1) {
						npc.walks = true;
					}
					// NPC sprites are added to game.actors, in block order.
					game.actors.addElement(npc);
				}
				
				continue;
				
			} else if (section.equals("npcEventS")) {
				eventIndex = str.indexOf("\r\n", eventIndex) + 1;
				
				// NPC events are type 0, the same kind that NPCs use in removedObjects, so a (map,
				// 0, id) record hides both an NPC and an NPC event that share that id.
				parseEvent(str
						.substring(eventIndex, str.indexOf("npcEventE", eventIndex)), 0);
				
				continue;
			} else if (section.equals("conEventS")) {
				eventIndex = str.indexOf("\r\n", eventIndex) + 1;
				
				// Condition events are type 2 and run to "conEventE"; only this type can carry the
				// three-value condition built in parseEvent.
				parseEvent(str
						.substring(eventIndex, str.indexOf("conEventE", eventIndex)), 2);
				
				continue;
			}
		}
	}
	
	private void parseEvent(String str, int type) {
		
		Vector event = new Vector();
		event.addElement(type + "");
		int index = str.indexOf("=", str.indexOf("@id")) + 1;
		// The id, beid and condition header values of an event end at a line break, while its
		// command arguments end at "|".
		int eventID = Integer.parseInt(str.substring(index, str.indexOf("\r\n",
				index)));
		boolean isNew = true;
		// An event already recorded in removedObjects as (currentMapId, type, id) is dropped before
		// anything is queued.
		for (int j = 0; j < game.removedObjects.size(); j++) {
			int[] ints = (int[]) game.removedObjects.elementAt(j);
			
			if (ints[0] == GameCore.currentMapId && ints[1] == type
					&& ints[2] == eventID) {
				isNew = false;
				break;
			}
		}
		
		if (!isNew) {
			return;
		}
		event.addElement(eventID + "");
		// "@beid" is searched after the "@id" value, so it must come after it.
		index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
		int beid = Integer.parseInt(str.substring(index, str.indexOf("\r\n",
				index)));
		
		event.addElement(beid + "");
		// An event whose beid is marked done for this map is not queued, although it has already
		// passed the removedObjects check.
		if (GraphicsUtil.containsPair(GameCore.currentMapId, beid, game.doneEvents)) {
			
			return;
		}
		// For type 2 with an event id other than 0 or 3, element 3 is {@type, @id, @count} read
		// from "|"-ended values, e.g. "@type=1|@id=7|@count=3|" gives {1, 7, 3}.
		if (type == 2 && eventID != 0 && eventID != 3
			 ) {
			int[] condition = new int[3];
			
			condition[0] = str
					.indexOf("@condition", index);
			// The "@condition" lookup result in condition[0] is overwritten here by the parsed
			// "@type" value.
			index = str.indexOf("=", str.indexOf("@type")) + 1;
			
			condition[0] = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));

			
			index = str.indexOf("=", str.indexOf("@id", index)) + 1;
			
			
			condition[1] = Integer.parseInt(str.substring(index, str
					.indexOf("|", index)));
			// "@count" is searched from the start of the body, so the first "@count" anywhere in
			// it is used.
			index = str.indexOf("=", str.indexOf("@count")) + 1;
			condition[2] = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			event.addElement(condition);
		} else {
			
			
			// Other events get "1" when the body has no "@auto" and "0" when it has one.
			if (str.indexOf("@auto") == -1) {
				event.addElement("1");
			} else {
				event.addElement("0");
			}
		}
		
		commandIndex = 0;
		
		// Command lines are searched from the last value read. index += 5 skips "@eid" and the
		// character after it, so "@eid=SPEAK|@man=2|" yields "SPEAK|@man=2|".
		while (MainCanvas.active && (index = str.indexOf("@eid", index)) != -1) {
			index += 5;
			String command = str.substring(index, str.indexOf("\r\n", index));
			if(command.indexOf("STAGECHANGE") != -1) {
				int r = GraphicsUtil.randomInt(10);
				// Each STAGECHANGE gets an extra entry placed before it, with kind 19 (the same
				// kind EFFECTSCREEN uses) and an even value from a random draw: r = 7 gives 6,
				// while r = 4 stays 4.
				ItemData2 data = new ItemData2(r - r % 2, 19);
				event.addElement(data);
			}
			// parseCommand can return null, and that null is added as an element too.
			event.addElement(parseCommand(command));
		}
		
		game.eventScripts.addElement(event);
	}
	
	private ItemData2 parseCommand(String str) {
		int index = 0;
		int tempInd = 0;
		// A line without "|" makes indexOf return -1, and substring then throws.
		String command = str.substring(0, str.indexOf("|"));
		ItemData2 data = null;
		
		
		if (command.equals("STAGECHANGE")) {
			// STAGECHANGE carries the target map, the hero's x and y, and the facing; all four
			// tags are searched from the start of the line.
			index = str.indexOf("=", str.indexOf("@map")) + 1;
			int mapID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@x")) + 1;
			int heroX = Integer.parseInt(str.substring(index,
					str.indexOf("|", index)));
			index = str.indexOf("=", str.indexOf("@y")) + 1;
			
			int heroY = Integer.parseInt(str.substring(index,
					str.indexOf("|", index)));
			index = str.indexOf("=", str.indexOf("@dir")) + 1;
			
			int dir = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			
			data = new ItemData2(mapID, heroX, heroY, dir, 0);
			
		} else if(command.equals("GETPET")) {
			data = new ItemData2(72);
			
			
		} else if(command.equals("GETKEY")) {
			index = str.indexOf("=", str.indexOf("@key")) + 1;
			int keyIcon = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@hint")) + 1;
			
			String hint = str.substring(index, str.indexOf("|",
					index));
			index = str.indexOf("=", str.indexOf("@set")) + 1;
			
			String condition = str.substring(index, str.indexOf("|",
					index));
			// "@set" holds a number list, parsed by GraphicsUtil.parseIntList, that is stored with
			// the key icon and hint.
			int[] conditions = GraphicsUtil.parseIntList(condition);
			data = new ItemData2(keyIcon, hint, conditions, 71);
			
			
		} else if(command.equals("EFFECTSCREEN")) {
			// EFFECTSCREEN, LEVELUP and MANUI take an optional "@a"; when it is absent the value
			// is -1, 1 and -1 respectively.
			int num = -1;
			if((index = str.indexOf("@a")) != -1) {
				index = str.indexOf("=", index) + 1;
				num = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
			}
			data = new ItemData2(num, 19);
			
			
		}else if(command.equals("LEVELUP")) {
			int num = 1;
			if((index = str.indexOf("@a")) != -1) {
				index = str.indexOf("=", index) + 1;
				num = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
			}
			data = new ItemData2(num, 73);
			
			
		}else if(command.equals("MANUI")) {
			int num = -1;
			if((index = str.indexOf("@a")) != -1) {
				index = str.indexOf("=", index) + 1;
				num = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
			}
			data = new ItemData2(num, 85);
			
			
		}else if(command.equals("GETTASK")) {
			index = str.indexOf("=", str.indexOf("@taskID")) + 1;
			int taskID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(taskID, 1);
			
		} else if(command.equals("ADDEXP")) {
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			int exp = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(exp, 54);
			
		} else if(command.equals("COLOR")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(times, 55);
			
			
		}else if(command.equals("MAPBLACK")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(times, 76);
			
		} else if(command.equals("MONSTERCLOSE")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(times, 77);
		} else if(command.equals("SETTASK")) {
			index = str.indexOf("=", str.indexOf("@taskID")) + 1;
			int taskID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@stage")) + 1;
			int stage = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			// SETTASK carries both the task id and the stage to set, in that order.
			data = new ItemData2(taskID, stage, 3);
			
		} else if(command.equals("OPENSUPER")) {
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			int times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(times, 69);
			
		} else if(command.equals("OPENSKILL")) {
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			int times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(times, 70);
			
		} else if(command.equals("MANSKILL")) {
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			int times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(times, 68);
			
		} else if(command.equals("CLEANHINT")) {
			index = str.indexOf("=", str.indexOf("@type")) + 1;
			int type = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(type, 61);
			
		} else if(command.equals("KEYPRESSED")) {
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			String keys = str.substring(index, str.indexOf("|", index));
			int keyCode = 0;
			if ((tempInd = keys.indexOf("&")) == -1) {
				// Keys become a bit mask of 1 << key: "2" gives 4, and "2&5" gives 4 | 32 = 36.
				// Only the first "&" is split on, so with a third key parseInt fails on the
				// remainder.
				keyCode = 1 << Integer.parseInt(keys);
			} else {
				int k1 = 1 << Integer.parseInt(keys.substring(0, tempInd));
				int k2 = 1 << Integer.parseInt(keys.substring(tempInd + 1, keys.length()));
				keyCode = k1 | k2;
			}
			
			data = new ItemData2(keyCode, 52);
		} else if(command.equals("KEYRELEASED")) {
			data = new ItemData2(53);
			
		} else if(command.equals("OVERTASK")) {
			index = str.indexOf("=", str.indexOf("@taskID")) + 1;
			int taskID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(taskID, 20);
		} else if(command.equals("GIVEUPTASK")) {
			index = str.indexOf("=", str.indexOf("@taskID")) + 1;
			int taskID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(taskID, 37);
			
		} else if(command.equals("REINIT")) {
			data = new ItemData2(2);
			
		} else if(command.equals("SPEAK")) {
			index = str.indexOf("=", str.indexOf("@man")) + 1;
			int manID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@str")) + 1;
			String speech = str.substring(index, str.indexOf("|", index));
			boolean hasReturn = false;
			if ((tempInd = str.indexOf("@return")) != -1)
				hasReturn = true;
			// hasReturn is true when "@return" appears anywhere in the line; its value is never
			// read.
			data = new ItemData2(hasReturn, speech, manID, 4);
			
		} else if (Config.enabled && command.equals("SMS")) {
			index = str.indexOf("=", str.indexOf("@costid")) + 1;
			int costID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(costID, 45);
			
		} else if(command.equals("SENCELAYOUT")) {
			// "@src" is read only when "@isbg" is present, and "@islapin" only when that path is
			// non-empty; otherwise path stays null and npcIndex stays -1.
			boolean isBg = false;
			if ((tempInd = str.indexOf("@isbg")) != -1) {
				isBg = true;
			}
			String path = null;
			if (isBg
					&& (tempInd = str.indexOf("@src")) != -1) {
				index = str.indexOf("=", tempInd) + 1;
				path = str.substring(index, str.indexOf("|", index));
			}
			int npcIndex = -1;
			if (path != null && !path.equals("")
					&& (tempInd = str.indexOf("@islapin")) != -1) {
				index = str.indexOf("=", tempInd) + 1;
				npcIndex = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
			}
			data = new ItemData2(isBg, path, npcIndex, 5);
			
		} else if(command.equals("GOTOEVENT")) {
			index = str.indexOf("=", str.indexOf("@beid")) + 1;
			int beid = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(beid, 6);
			
		} else if(command.equals("DELEVENT")) {
			index = str.indexOf("=", str.indexOf("@beid")) + 1;
			int beid = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			// Without "@map", the current map is used.
			int map = GameCore.currentMapId;
			if ((tempInd = str.indexOf("@map")) != -1) {
				index = str.indexOf("=", tempInd);
				map = Integer.parseInt(str.substring(index + 1, str
						.indexOf("|", index)));
			}
			data = new ItemData2(beid, map, 7);
			
		} else if(command.equals("RECEVENT")) {
			index = str.indexOf("=", str.indexOf("@beid")) + 1;
			int beid = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@map")) + 1;
			// Unlike DELEVENT, RECEVENT has no default map: without "@map" the search starts at
			// -1, which reads from the first "=" in the line.
			int map = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(beid, map, 25);
			
			
		} else if(command.equals("MOVESCREEN")) {
			int mapX = -1;
			index = str.indexOf("=", str.indexOf("@x")) + 1;
			mapX = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			int mapY = -1;
			
			index = str.indexOf("=", str.indexOf("@y")) + 1;
			mapY = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			// A coordinate of -1 means the screen centre and -99 the hero's current offset, e.g. x
			// = -1 on a 240-wide screen gives 120.
			if (mapX == -1)
				mapX = GameCore.display.screenWidth / 2;
			else if (mapX == -99)
				mapX = game.hero.offsetX;
			if (mapY == -1)
				mapY = GameCore.display.screenHeight / 2;
			else if (mapY == -99)
				mapY = game.hero.offsetY;
			
			
			index = str.indexOf("=", str.indexOf("@speed")) + 1;
			int speed = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(mapX, mapY, speed, 8);
			
			
		} else if(command.equals("FOCUSSCREEN")) {
			index = str.indexOf("=", str.indexOf("@man")) + 1;
			int manID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			
			index = str.indexOf("=", str.indexOf("@speed")) + 1;
			int speed = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			
			
			data = new ItemData2(manID, speed, 10);
			
		} else if(command.equals("NPCMOVEBACK")) {
			// Each "@man" entry gives one row {id, x, y, dir, speed}, with the speed defaulting to
			// 4. tempInd ends on the last value read, so the next "@man" search starts after this
			// entry. Rows of the int[][4] array are replaced by these five-value arrays.
			Vector tempVec = new Vector(3);
			while (MainCanvas.active && (index = str.indexOf("@man", tempInd)) != -1) {
				index = str.indexOf("=", index) + 1;
				
				int manID = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@x", index)) + 1;
				
				int manX = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@y", index)) + 1;
				
				int manY = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@dir", index)) + 1;
				tempInd = index;
				
				int dir = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				int moveSpeed = 4;
				
				// "@speed" is searched from the "@dir" value onward, with no stop at the next
				// entry.
				if (str.indexOf("@speed", tempInd) != -1) {
					index = str.indexOf("=", str.indexOf("@speed", tempInd)) + 1;
					tempInd = index;
					moveSpeed = Integer.parseInt(str
							.substring(index, str.indexOf("|", index)));
				}
				if (manX == -1)
					manX = GameCore.display.screenWidth / 2;
				else if (manX == -99) {
					manX = game.hero.offsetX;
				}
				if (manY == -1)
					manY = GameCore.display.screenHeight / 2;
				else if (manY == -99) {
					manY = game.hero.offsetY;
				}
				
				tempVec.addElement(new int[] { manID, manX, manY, dir, moveSpeed });
			}
			int[][] ints = new int[tempVec.size()][4];
			for (int j = 0; j < ints.length; j++) {
				ints[j] = (int[]) tempVec.elementAt(j);
			}
			data = new ItemData2(ints, 74);
			
			
		} else if(command.equals("NPCMOVE")) {
			// NPCMOVE uses the same row layout, defaults and -1/-99 mapping as NPCMOVEBACK, stored
			// under kind 9 instead of 74.
			Vector tempVec = new Vector(3);
			while (MainCanvas.active && (index = str.indexOf("@man", tempInd)) != -1) {
				index = str.indexOf("=", index) + 1;
				int manID = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				int manX = -1;
				index = str.indexOf("=", str.indexOf("@x", index)) + 1;
				
				manX = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				int manY = -1;
				index = str.indexOf("=", str.indexOf("@y", index)) + 1;
				
				manY = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				int dir = -1;
				index = str.indexOf("=", str.indexOf("@dir", index)) + 1;
				tempInd = index;
				
				dir = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				int manSpeed = 4;
				
				if (str.indexOf("@speed", tempInd) != -1) {
					index = str.indexOf("=", str.indexOf("@speed", tempInd)) + 1;
					tempInd = index;
					manSpeed = Integer.parseInt(str
							.substring(index, str.indexOf("|", index)));
				}
				if (manX == -1)
					manX = GameCore.display.screenWidth / 2;
				else if (manX == -99) {
					manX = game.hero.offsetX;
				}
				if (manY == -1)
					manY = GameCore.display.screenHeight / 2;
				else if (manY == -99) {
					manY = game.hero.offsetY;
				}
				
				tempVec.addElement(new int[] { manID, manX, manY, dir, manSpeed });
			}
			int[][] ints = new int[tempVec.size()][4];
			for (int j = 0; j < ints.length; j++) {
				ints[j] = (int[]) tempVec.elementAt(j);
			}
			data = new ItemData2(ints, 9);
			
			
		} else if(command.equals("NPCACTION")) {
			Vector tempVec = new Vector(3);
			// Each "@npc" entry gives {npc id, action, loop count}, and the next search starts at
			// the loop value.
			while (MainCanvas.active && (index = str.indexOf("@npc", tempInd)) != -1) {
				index = str.indexOf("=", index) + 1;
				int npcID = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@action", index)) + 1;
				
				int actionID = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				index = str.indexOf("=", str.indexOf("@loop", index)) + 1;
				tempInd = index;
				int loopCount = Integer.parseInt(str.substring(index, str
						.indexOf("|", index)));
				tempVec.addElement(new int[] { npcID, actionID, loopCount });
			}
			int[][] tempInds = new int[tempVec.size()][3];
			for (int j = 0; j < tempInds.length; j++) {
				tempInds[j] = (int[]) tempVec.elementAt(j);
			}
			data = new ItemData2(tempInds, 49);
			
			
		} else if(command.equals("GOTOSHOP")) {
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			int shopID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(shopID, 11);
			
		} else if(command.equals("GOTOPET")) {
			data = new ItemData2(50);
			
		} else if(command.equals("GOTOEQUIP")) {
			// "@showCount" sets the array size and "@show" gives a comma list ended by "|": a
			// count of 3 with "@show=4,7,9|" gives {4, 7, 9}. The "@show" search starts past the
			// count's value, so it does not hit "@showCount" again; a count of 0 makes ints[0]
			// throw.
			index = str.indexOf("=", str.indexOf("@showCount")) + 1;
			int count = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			int[] ints = new int[count];
			tempInd = str.indexOf("=", str.indexOf("@show", index)) + 1;
			if (ints.length == 1) {
				index = str.indexOf("|", tempInd);
			} else {
				index = str.indexOf(",", tempInd);
			}
			ints[0] = Integer.parseInt(str.substring(tempInd, index));
			
			for (int j = 1; j < ints.length; j++) {
				tempInd = index + 1;
				if (j == ints.length - 1) {
					index = str.indexOf("|", tempInd);
				} else {
					index = str.indexOf(",", tempInd);
				}
				ints[j] = Integer.parseInt(str.substring(tempInd, index));
			}
			
			data = new ItemData2(ints, 51);
			
		} else if(command.equals("BOMEFFECT")) {
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			int times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(times, 81);
			
		} else if(command.equals("SWORDEFFECT")) {
			data = new ItemData2(83);
			
			
		} else if(command.equals("ADDNUQI")) {
			data = new ItemData2(84);
			
			
		} else if(command.equals("SPLASH")) {
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			int dir = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@time", index)) + 1;
			
			int moveTime = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			// SPLASH packs the direction and move time into one two-element array.
			data = new ItemData2(new int[] { dir, moveTime }, 82);
			
		} else if(command.equals("WARPING")) {
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			int mapID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(mapID, 86);
			
			
		} else if(command.equals("SELEVENT")) {
			// "@a" gives the number of choices. Each choice reads an "@str" text and then its
			// "@beid", both searched onward from the previous value, so the pairs must come in
			// order.
			index = str.indexOf("=", str.indexOf("@a")) + 1;
			tempInd = str.indexOf("|", index);
			int selCount = Integer.parseInt(str.substring(index, tempInd));
			String[] texts = new String[selCount];
			int[] ints = new int[selCount];
			for (int j = 0; j < selCount; j++) {
				index = str.indexOf("=", str.indexOf("@str", index)) + 1;
				texts[j] = str.substring(index, str.indexOf("|", index));
				index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
				tempInd = str.indexOf("|", index);
				ints[j] = Integer
						.parseInt(str.substring(index, tempInd));
			}
			index = Integer.parseInt(str.substring(index, tempInd));
			data = new ItemData2(texts, ints, 12);
			
			
		} else if(command.equals("ISHAVEITEM")) {
			// "@count" is optional, with a default of 1. The first "@beid" after the item fields
			// is the success target and the second is the fail target.
			index = str.indexOf("=", str.indexOf("@type")) + 1;
			int type = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@id", index)) + 1;
			int id = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			int count = 1;
			if ((tempInd = str.indexOf("@count", index)) != -1) {
				index = str.indexOf("=", str.indexOf("@count", index)) + 1;
				count = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
			}
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int success = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int fail = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(type, id, count, success, fail, 13);
			
			
		} else if(command.equals("LOSTITEM")) {
			index = str.indexOf("=", str.indexOf("@type")) + 1;
			int type = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@id", index)) + 1;
			int id = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			int count = 1;
			if ((tempInd = str.indexOf("@count", index)) != -1) {
				index = str.indexOf("=", str.indexOf("@count", index)) + 1;
				count = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
			}
			// LOSTITEM and GETITEM read the same type, id and optional count as ISHAVEITEM,
			// without targets.
			data = new ItemData2(type, id, count, 15);
			
		} else if(command.equals("GETITEM")) {
			index = str.indexOf("=", str.indexOf("@type")) + 1;
			int type = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@id", index)) + 1;
			int id = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			int count = 1;
			if ((tempInd = str.indexOf("@count", index)) != -1) {
				index = str.indexOf("=", str.indexOf("@count", index)) + 1;
				count = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
			}
			data = new ItemData2(type, id, count, 17);
			
		} else if(command.equals("BABYSKILL")) {
			index = str.indexOf("=", str.indexOf("@id")) + 1;
			int id = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@level", index)) + 1;
			int level = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(id, level, 26);
			
		} else if(command.equals("ISHAVESW")) {
			// Here the first "@beid" in the line is the fail target and the second the success
			// target, the reverse of ISHAVEITEM; ISHAVEMONEY, ISHAVELEVEL, SPRITES, ISKILL and
			// ISSMS also read them in fail-then-success order.
			index = str.indexOf("=", str.indexOf("@beid", 0)) + 1;
			int fail = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int success = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			// "@sw" and "@camp" are searched from the start of the line, so their place relative
			// to the "@beid" tags does not matter.
			index = str.indexOf("=", str.indexOf("@sw")) + 1;
			int value = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@camp")) + 1;
			int camp = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(camp, fail, success, value, 62);
			
		} else if(command.equals("ISHAVEMONEY")) {
			index = str.indexOf("=", str.indexOf("@beid", 0)) + 1;
			int fail = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int success = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			index = str.indexOf("=", str.indexOf("@money")) + 1;
			int money = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(fail, success, money, 14);
			
		} else if(command.equals("NOKEYTIME")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(times, 58);
			
		} else if(command.equals("ISHAVELEVEL")) {
			index = str.indexOf("=", str.indexOf("@level")) + 1;
			int level = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int fail = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int success = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			data = new ItemData2(fail, success, level, 56);
			
		} else if(command.equals("SPRITES")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int odds = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@leve", index)) + 1;
			int level = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int fail = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int success = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			// The third constructor value is fixed at 0; only the odds, level and the two targets
			// come from the text.
			data = new ItemData2(odds, level, 0, fail, success, 78);
			
			
		} else if(command.equals("ISKILL")) {
			index = str.indexOf("=", str.indexOf("@monster")) + 1;
			int monsterType = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			// "@count" is searched from the line start, and the two "@beid" targets are read after
			// it.
			index = str.indexOf("=", str.indexOf("@count")) + 1;
			int count = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int fail = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int success = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			data = new ItemData2(monsterType, fail, success, count, 48);
			
		} else if(command.equals("ISSMS")) {
			index = str.indexOf("=", str.indexOf("@beid", 0)) + 1;
			int fail = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@beid", index)) + 1;
			int success = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			index = str.indexOf("=", str.indexOf("@costid")) + 1;
			int costID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(fail, success, costID, 46);
			
		} else if(command.equals("LOSTMONEY")) {
			index = str.indexOf("=", str.indexOf("@money")) + 1;
			int money = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(money, 16);
			
		} else if(command.equals("GETMONEY")) {
			index = str.indexOf("=", str.indexOf("@money")) + 1;
			int money = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(money, 18);
			
		} else if(command.equals("LOSTSW")) {
			index = str.indexOf("=", str.indexOf("@sw")) + 1;
			int value = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@camp")) + 1;
			int camp = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(value, camp, 64);
			
		} else if(command.equals("ADDSW")) {
			index = str.indexOf("=", str.indexOf("@sw")) + 1;
			int value = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@camp")) + 1;
			int camp = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(value, camp, 63);
			
		} else if(command.equals("GAMEHINT")) {
			index = str.indexOf("=", str.indexOf("@type")) + 1;
			int type = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@str")) + 1;
			String hint = str.substring(index, str.indexOf("|", index));
			// GAMEHINT and FONTSHOW share the same hint-and-type layout and differ only in kind,
			// 21 and 67.
			data = new ItemData2(hint, type, 21);
			
		} else if(command.equals("FONTSHOW")) {
			index = str.indexOf("=", str.indexOf("@type")) + 1;
			int type = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@str")) + 1;
			String hint = str.substring(index, str.indexOf("|", index));
			data = new ItemData2(hint, type, 67);
			
			
		} else if(command.equals("CHANGECOLOR")) {
			index = str.indexOf("=", str.indexOf("@count")) + 1;
			int count = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			String[] strs = new String[count];
			for(int j = 0; j < count; j++) {
				// Each string is found by searching "str" onward from the previous value, so a tag
				// such as "@str1" also matches.
				index = str.indexOf("=", str.indexOf("str", index)) + 1;
				strs[j] = str.substring(index, str.indexOf("|", index));
			}
			data = new ItemData2(strs, 80);
			
			
		} else if(command.equals("STROYSHOW")) {
			Vector vec = new Vector();
			index = str.indexOf("=", str.indexOf("@str")) + 1;
			tempInd = index;
			String hint = str.substring(index, str.indexOf("|", index));
			index = str.indexOf("=", str.indexOf("@speed")) + 1;
			tempInd = index;
			int stroySpeed = Integer.parseInt(str.substring(index, str
					.indexOf("|", index)));
			// After the text and speed, every later "@x"/"@y" pair becomes a position row {x, y},
			// in order.
			while (MainCanvas.active && (index = str.indexOf("@x", tempInd)) != -1) {
				index = str.indexOf("=", index) + 1;
				tempInd = index;
				int fontX = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@y", index)) + 1;
				tempInd = index;
				int fontY = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				vec.addElement(new int[] { fontX, fontY });
			}
			int[][] ints = new int[vec.size()][2];
			for (int j = 0; j < ints.length; j++) {
				ints[j] = (int[]) vec.elementAt(j);
			}
			data = new ItemData2(hint, stroySpeed, ints, 60);
			
			
		} else if(command.equals("GAME_CG")) {
			char[] chars = str.toCharArray();
			int barCount = 0;
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '|')
					barCount++;
			}
			// The page count comes from the number of "|" characters, one after the name plus two
			// per page, so 5 bars give (5 - 1) / 2 = 2 pages. Page i is read from "@pic" and
			// "@str" tags numbered i + 1.
			String[][] pages = new String[(barCount - 1) / 2][];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = new String[2];
				
				index = str.indexOf("=", str.indexOf("@pic" + (i + 1))) + 1;
				tempInd = str.indexOf("|", index);
				pages[i][0] = str.substring(index, tempInd);
				index = str.indexOf("=", str.indexOf("@str" + (i + 1))) + 1;
				tempInd = str.indexOf("|", index);
				pages[i][1] = str.substring(index, tempInd);
			}
			
			
			data = new ItemData2(pages, 79);
			
			
		} else if(command.equals("SETMOTION")) {
			index = str.indexOf("=", str.indexOf("@count")) + 1;
			int count = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			int[][] manMotions = null;
			// With a count of 0 no rows are made and null is passed on; each row holds {man, "@a"
			// value}.
			if (count > 0) {
				manMotions = new int[count][2];
			}
			for (int j = 0; j < count; j++) {
				index = str.indexOf("=", str.indexOf("@man", index)) + 1;
				manMotions[j][0] = Integer.parseInt(str.substring(index, str
						.indexOf("|", index)));
				index = str.indexOf("=", str.indexOf("@a", index)) + 1;
				manMotions[j][1] = Integer.parseInt(str.substring(index, str
						.indexOf("|", index)));
			}
			data = new ItemData2(manMotions, 22);
			
		} else if(command.equals("DELVECTOR")) {
			index = str.indexOf("=", str.indexOf("@type", 0)) + 1;
			int type = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@id", index)) + 1;
			int vectorID = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			index = str.indexOf("=", str.indexOf("@map", index)) + 1;
			int mapID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			// The int array is ordered {map, type, id}, the same order as the removedObjects rows
			// read in this class.
			data = new ItemData2(null, new int[] { mapID, type, vectorID }, 23);
			
		} else if(command.equals("RECVECTOR")) {
			index = str.indexOf("=", str.indexOf("@type", 0)) + 1;
			int type = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@id", index)) + 1;
			int vectorID = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			index = str.indexOf("=", str.indexOf("@map", index)) + 1;
			int mapID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(null, new int[] { mapID, type, vectorID }, 24);
			
		} else if(command.equals("SENDMAN")) {
			Vector vec = new Vector(3);
			while (MainCanvas.active && (index = str.indexOf("@man", tempInd)) != -1) {
				index = str.indexOf("=", index) + 1;
				int manID = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				int manX = -1;
				index = str.indexOf("=", str.indexOf("@x", index)) + 1;
				manX = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				int manY = -1;
				index = str.indexOf("=", str.indexOf("@y", index)) + 1;
				manY = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				
				index = str.indexOf("=", str.indexOf("@dir", index)) + 1;
				tempInd = index;
				
				int dir = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				// SENDMAN maps only -1 to the screen centre; -99 is kept as given, unlike the
				// NPCMOVE commands.
				if (manX == -1)
					manX = GameCore.display.screenWidth / 2;
				
				if (manY == -1)
					manY = GameCore.display.screenHeight / 2;
				
				vec.addElement(new int[] { manID, manX, manY, dir });
			}
			int[][] ints = new int[vec.size()][4];
			for (int j = 0; j < ints.length; j++) {
				ints[j] = (int[]) vec.elementAt(j);
			}
			data = new ItemData2(ints, 27);
			
			
		} else if(command.equals("SETNPCPOS")) {
			Vector vec = new Vector(3);
			while (MainCanvas.active && (index = str.indexOf("@man", tempInd)) != -1) {
				index = str.indexOf("=", index) + 1;
				int manID = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				int manX = -1;
				index = str.indexOf("=", str.indexOf("@x", index)) + 1;
				manX = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				
				int manY = -1;
				index = str.indexOf("=", str.indexOf("@y", index)) + 1;
				manY = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				
				index = str.indexOf("=", str.indexOf("@dir", index)) + 1;
				tempInd = index;
				
				int dir = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				if (manX == -1)
					manX = GameCore.display.screenWidth / 2;
				
				if (manY == -1)
					manY = GameCore.display.screenHeight / 2;
				
				vec.addElement(new int[] { manID, manX, manY, dir });
			}
			int[][] ints = new int[vec.size()][4];
			for (int j = 0; j < ints.length; j++) {
				ints[j] = (int[]) vec.elementAt(j);
			}
			// SETNPCPOS reads the same {id, x, y, dir} rows as SENDMAN, stored under kind 66.
			data = new ItemData2(ints, 66);
			
		} else if(command.equals("RELIVE")) {
			data = new ItemData2(28);
			
		} else if(command.equals("CLEANPOINT")) {
			
			data = new ItemData2(38);
			
			
			
		} else if(command.equals("GAMESTART")) {
			data = new ItemData2(39);
			
		} else if(command.equals("GAMEOVER")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(times, 42);
			
			
		} else if(command.equals("DELANI")) {
			index = str.indexOf("=", str.indexOf("@id", 0)) + 1;
			int aniID = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(aniID, 44);
			
			
			
		} else if(command.equals("PLAYANI")) {
			Vector vec = new Vector(3);
			// Each "@id" entry reads eight values in fixed order: id, type, typeid, x, y, action,
			// loop, laststop. "@type" is found before "@typeid" because the type tag comes first,
			// and the next entry search starts at the laststop value.
			while (MainCanvas.active && (index = str.indexOf("@id", tempInd)) != -1) {
				index = str.indexOf("=", index) + 1;
				int aniID = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@type", index)) + 1;
				
				int type = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				index = str.indexOf("=", str.indexOf("@typeid", index)) + 1;
				
				int typeID = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				index = str.indexOf("=", str.indexOf("@x", index)) + 1;
				
				int aniX = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@y", index)) + 1;
				
				int aniY = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@action", index)) + 1;
				
				int aniAction = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				index = str.indexOf("=", str.indexOf("@loop", index)) + 1;
				
				int loop = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@laststop", index)) + 1;
				tempInd = index;
				int lastStop = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				vec.addElement(new int[] { aniID, type, typeID, aniX, aniY,
						aniAction, loop, lastStop });
			}
			int[][] ints = new int[vec.size()][8];
			for (int j = 0; j < ints.length; j++) {
				ints[j] = (int[]) vec.elementAt(j);
			}
			data = new ItemData2(ints, 43);
			
			
		} else if(command.equals("PLAYANIFRONT")) {
			Vector vec = new Vector(3);
			while (MainCanvas.active && (index = str.indexOf("@id", tempInd)) != -1) {
				index = str.indexOf("=", index) + 1;
				int aniID = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@type", index)) + 1;
				
				int type = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				index = str.indexOf("=", str.indexOf("@typeid", index)) + 1;
				
				int typeID = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				index = str.indexOf("=", str.indexOf("@x", index)) + 1;
				
				int aniX = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@y", index)) + 1;
				
				int aniY = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@action", index)) + 1;
				
				int aniAction = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				index = str.indexOf("=", str.indexOf("@loop", index)) + 1;
				
				int loop = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@laststop", index)) + 1;
				tempInd = index;
				int lastStop = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				vec.addElement(new int[] { aniID, type, typeID, aniX, aniY,
						aniAction, loop, lastStop });
			}
			int[][] ints = new int[vec.size()][8];
			for (int j = 0; j < ints.length; j++) {
				ints[j] = (int[]) vec.elementAt(j);
			}
			// PLAYANIFRONT uses the same eight-value rows as PLAYANI, stored under kind 75.
			data = new ItemData2(ints, 75);
			
			
		} else if(command.equals("GAMESAVE")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int saveIndex = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			data = new ItemData2(saveIndex, 40);
			
		}
		
		
		else if(command.equals("HIDDEN")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int hiddenId = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			data = new ItemData2(hiddenId, 47);
			
		} else if(command.equals("WAIT")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int waitTime = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			data = new ItemData2(waitTime, 29);
			
		} else if(command.equals("MONSTERITEM")) {
			Vector vec = new Vector(3);
			while (MainCanvas.active && (index = str.indexOf("@id", tempInd)) != -1) {
				index = str.indexOf("=", index) + 1;
				int id = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@type", index)) + 1;
				
				int type = Integer.parseInt(str.substring(index, str.indexOf(
						"|", index)));
				index = str.indexOf("=", str.indexOf("@tid", index)) + 1;
				
				int tid = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				index = str.indexOf("=", str.indexOf("@rnd", index)) + 1;
				tempInd = index;
				int rnd = Integer.parseInt(str.substring(index, str.indexOf("|",
						index)));
				// Each MONSTERITEM entry gives a row {id, type, tid, rnd}, and the next "@id"
				// search starts at the rnd value.
				vec.addElement(new int[] { id, type, tid, rnd });
			}
			int[][] ints = new int[vec.size()][4];
			for (int j = 0; j < ints.length; j++) {
				ints[j] = (int[]) vec.elementAt(j);
			}
			data = new ItemData2(ints, 30);
			
		} else if(command.equals("DELMONSTERITEM")) {
			index = str.indexOf("=", str.indexOf("@id", 0)) + 1;
			int monsterItem = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			data = new ItemData2(monsterItem, 31);
			
		} else if(command.equals("ADDPOINT")) {
			index = str.indexOf("=", str.indexOf("@type", 0)) + 1;
			int type = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			index = str.indexOf("=", str.indexOf("@num", index)) + 1;
			int value = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			// ADDPOINT carries the point type and the amount from "@num".
			data = new ItemData2(type, value, 32);
			
		} else if(command.equals("COUNTKILL")) {
			index = str.indexOf("=", str.indexOf("@id", 0)) + 1;
			int monsterID = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			data = new ItemData2(monsterID, 33);
			
		} else if(command.equals("DELCOUNTKILL")) {
			index = str.indexOf("=", str.indexOf("@id", 0)) + 1;
			int monsterID = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			data = new ItemData2(monsterID, 34);
			
		} else if(command.equals("COUNTTIME")) {
			index = str.indexOf("=", str.indexOf("@id", 0)) + 1;
			int monsterID = Integer.parseInt(str.substring(index, str.indexOf(
					"|", index)));
			data = new ItemData2(monsterID, 35);
			
		} else if(command.equals("DELCOUNTTIME")) {
			data = new ItemData2(36);
			
		} else if(command.equals("QUAKE")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int quake = 0;
			quake = Integer.parseInt(str.substring(index, str.indexOf("|", index)));
			data = new ItemData2(quake, 41);
			
		} else if(command.equals("SETTASKMOTION")) {
			index = str.indexOf("=", str.indexOf("@count")) + 1;
			int count = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			int[][] manMotions = null;
			if (count > 0) {
				manMotions = new int[count][2];
			}
			for (int j = 0; j < count; j++) {
				index = str.indexOf("=", str.indexOf("@man", index)) + 1;
				manMotions[j][0] = Integer.parseInt(str.substring(index, str
						.indexOf("|", index)));
				index = str.indexOf("=", str.indexOf("@tm", index)) + 1;
				manMotions[j][1] = Integer.parseInt(str.substring(index, str
						.indexOf("|", index)));
			}
			// SETTASKMOTION rows hold {man, "@tm" value}, and a count of 0 passes null.
			data = new ItemData2(manMotions, 57);
			
		} else if(command.equals("NPCDIR")) {
			index = str.indexOf("=", str.indexOf("@count")) + 1;
			int count = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			int[][] manMotions = null;
			if (count > 0) {
				manMotions = new int[count][2];
			}
			for (int j = 0; j < count; j++) {
				index = str.indexOf("=", str.indexOf("@man", index)) + 1;
				manMotions[j][0] = Integer.parseInt(str.substring(index, str
						.indexOf("|", index)));
				index = str.indexOf("=", str.indexOf("@dir", index)) + 1;
				manMotions[j][1] = Integer.parseInt(str.substring(index, str
						.indexOf("|", index)));
			}
			// NPCDIR rows hold {man, dir}, with the same count rules as SETMOTION.
			data = new ItemData2(manMotions, 65);
			
			
		} else if(command.equals("STARTRAIN")) {
			index = str.indexOf("=", str.indexOf("@a", 0)) + 1;
			int times = 0;
			times = Integer.parseInt(str.substring(index, str.indexOf("|",
					index)));
			
			
			data = new ItemData2(times, 59);
		}
		
		
		// The counter rises on every call, including calls that return null.
		commandIndex++;
		return data;
	}
	
}
