/*
 * Advances the map's actors by one tick from moveBlocks, choosing each actor's behaviour by its
 * type. Switches react to the hero's foot box, blocks are pushed by the hero, targets lock a block
 * in place, doors open once listed actors stop, and type 5 actors carry the hero. Moved or locked
 * positions go into game.movedBlocks as {mapId, animationId, x, y}, and pressed switches go into
 * game.pressedSwitches as {mapId, animationId, variant2}. The lookup helpers scan those vectors by
 * their first two fields. The two tile checks decide whether a shifted rectangle may move by
 * reading the tile values of the map's lower layers.
 */
import java.util.Vector;

public final class BlockMover
{
  private GameCore game;
  // Rows of /option/organ.txt, one int[7] per organ: type, ani, stop, dead, magic, wait, hurt.
  int[][] cache = null; 
  /**
   * Set for each type 5 actor in moveBlocks; being static, these three fields keep the results of
   * the type 5 actor handled most recently and are shared by all instances.
   */
  private static boolean canPush;
  static boolean overlapsTarget; 
  static boolean overlapsSwitch;

  public BlockMover(GameCore game)
  {
    this.game = game;
  }

  /**
   * Linear scan of movedBlocks that returns true at the first entry matching both the map and the
   * actor id; case 2 treats a block found here as settled and no longer pushable.
   */
  private boolean containsEntry(int mapId, int actorId)
  {
    int count = this.game.movedBlocks.size();

    for (int i = 0; i < count; i++) {
      int[] entry;
      if ((entry = (int[])this.game.movedBlocks.elementAt(i))[0] == mapId && entry[1] == actorId) {
        return true;
      }

    }

    return false;
  }

  /**
   * Rewrites x and y of every matching entry, not only the first; the array is changed in place,
   * so setElementAt stores the same reference again. Nothing happens when no entry matches, so
   * callers add the entry first via containsEntry.
   */
  private void updateEntry(int mapId, int actorId, int x, int y) {
    int count = this.game.movedBlocks.size();

    for (int i = 0; i < count; i++) {
      int[] entry;
      if ((entry = (int[])this.game.movedBlocks.elementAt(i))[0] == mapId && entry[1] == actorId) {
        entry[2] = x;
        entry[3] = y;

        this.game.movedBlocks.setElementAt(entry, i);
      }
    }
  }

  /**
   * Same scan as containsEntry but over pressedSwitches, whose third slot holds the switch's
   * variant2 rather than a position.
   */
  private boolean containsPending(int mapId, int actorId) {
    int count = this.game.pressedSwitches.size();

    for (int i = 0; i < count; i++) {
      int[] entry;
      if ((entry = (int[])this.game.pressedSwitches.elementAt(i))[0] == mapId && entry[1] == actorId) {
        return true;
      }

    }

    return false;
  }

  /**
   * Handles movingActors in list order, so an actor can see flags left by earlier actors in the
   * same tick. A type 5 actor that captures the hero returns at once, leaving the rest of the list
   * unprocessed and their frames unchanged this tick.
   */
  public final void moveBlocks()
  { 
    game.movedByBlock = false;
    // Set again below by any type 2 block the hero touches this tick.
    game.pushing = false;

    // The hero's body box is moved from animation-local to map coordinates by adding the hero's
    // offsets; it drives the pushing and riding tests.
    Frame heroBox = Animation.getBodyRect(this.game.imageCache.getAnimation(game.hero.animationSet, game.hero.variant), game.hero.state, game.hero.frame);
    heroBox.x += game.hero.offsetX;
    heroBox.y += game.hero.offsetY;

    // The hit rect serves as the hero's foot box for pressing switches; it can be null, so the
    // offset is applied only when it exists.
    Frame heroFootBox = Animation.getHitRect(this.game.imageCache.getAnimation(game.hero.animationSet, game.hero.variant), game.hero.state, game.hero.frame);

    if (heroFootBox != null)
    {
      heroFootBox.x += game.hero.offsetX;
      heroFootBox.y += game.hero.offsetY;
    }

    // actors of type 2 are the blocks that can be dropped onto type 3 targets
    Vector blocks = new Vector(3, 3);

    {
      // The blocks are collected before the main loop, so a target can be matched against a block
      // even when the target comes earlier in movingActors.
      int i = this.game.movingActors.size();

      for (int k = 0; k < i; k++) {
        MovingActor block;
        if ((block = (MovingActor)this.game.movingActors.elementAt(k)).type == 2)
          blocks.addElement(block);
      }
    }

    {
      int j = this.game.movingActors.size();

      for (int i1 = 0; i1 < j; i1++)
      {
        MovingActor actor = (MovingActor)this.game.movingActors.elementAt(i1);

        // actorBox can be null when the animation has no body rect, so the offset is guarded.
        Frame actorBox = Animation.getBodyRect(this.game.imageCache.getAnimation(actor.animationSet, actor.variant), actor.state, actor.frame);

        if (actorBox != null) {
          actorBox.x += actor.offsetX;
          actorBox.y += actor.offsetY;
        }

        switch (actor.type)
        {
        default:
          break;
        case 0:
          actor.started = false;

          break;
        case 1:
          // A switch that is not started only checks whether to run its script; it is not tested
          // against the hero.
          if (!actor.started)
          {
            if (actor.state == 1) {
              // An idle switch whose animation has nearly ended fires its script.
              if (actor.checkRange(0) && (actor.scriptId != -1)) {
                this.game.selectScript(actor.scriptId);
              }
            }
            break; 
          }
          else if (containsPending(GameCore.currentMapId, actor.animationId))
          {
            // A switch already recorded in pressedSwitches for this map goes straight to state 2
            // and stops being started, without the hero stepping on it.
            actor.setState(2, 0, 1);
            actor.loop = true;
            actor.started = false;
            actor.canTurn = false;
            break;
          } else { 
            if (GraphicsUtil.framesOverlap(heroFootBox, actorBox)) {
              // Only variant2 0 switches are pressed and recorded; any other variant is removed
              // from movingActors when touched and leaves no record.
              if (actor.variant2 == 0) {
                actor.setState(1, 0, 1);
                actor.loop = true;
                actor.started = false;
                actor.canTurn = false;

                if (!containsPending(GameCore.currentMapId, actor.animationId)) {
                  int[] entry = { GameCore.currentMapId, actor.animationId, actor.variant2 };
                  this.game.pressedSwitches.addElement(entry);
                }
              }
              else {
                // the actor is removed, so the index and the size step back
                this.game.movingActors.removeElementAt(i1);
                i1--;
                j--;

                continue;
              }
            }
            break;
          }
        case 2:
          // Blocks already in movedBlocks, which case 3 adds when it locks a block on a target, no
          // longer react to pushing.
          if (!containsEntry(GameCore.currentMapId, actor.animationId))
          {
            int dx = 0;
            int dy = 0;

            // The facing is hero.state % 4: 0 and 1 shift y by -speed and +speed, 2 and 3 shift x
            // by -speed and +speed.
            switch (game.hero.state % 4) {
            case 0:
              dy = -game.hero.speed;
              break;
            case 1:
              dy = game.hero.speed;
              break;
            case 2:
              dx = -game.hero.speed;
              break;
            case 3:
              dx = game.hero.speed;
            }

            // The hero box is projected one step ahead, and a block counts as pushed only when
            // that projected box overlaps it. Example: facing 3 at speed 4, a hero box at x 60 is
            // tested at x 64.
            if (GraphicsUtil.rectsOverlap(heroBox.x + dx, heroBox.y + dy, heroBox.width, heroBox.height, actorBox.x, actorBox.y, actorBox.width, actorBox.height)) {
              this.game.pushing = true;

              // pushing is set even when the block cannot move; the block moves by the hero's
              // speed only if checkBlocked finds every cell under its shifted box at value 0.
              // Example: facing 2, speed 4, offsetX 100 becomes 96.
              if (checkBlocked(actorBox, game.hero.state % 4, this.game.hero.speed)) {
                switch (game.hero.state % 4) {
                case 0:
                  actor.offsetY -= this.game.hero.speed;
                  break;
                case 1:
                  actor.offsetY += this.game.hero.speed;
                  break;
                case 2:
                  actor.offsetX -= this.game.hero.speed;
                  break;
                case 3:
                  actor.offsetX += this.game.hero.speed;
                }

              }

            }
          }
          break;
        case 3:
          // A target that is not started is skipped; this case clears started once a block sits on
          // it.
          if (!actor.started)
            break; 

          {
            boolean found = false;
            
            // Only the first overlapping block is taken, and it is snapped onto the target's
            // offsets so its position equals the target's exactly.
            for (int k2 = 0; k2 < blocks.size(); k2++)
            {
              MovingActor block = (MovingActor)blocks.elementAt(k2);
              Frame blockBox = Animation.getBodyRect(this.game.imageCache.getAnimation(block.animationSet, block.variant), block.state, block.frame);
              blockBox.x += block.offsetX;
              blockBox.y += block.offsetY;

              if (!GraphicsUtil.framesOverlap(blockBox, actorBox)) {
                continue;
              }
              found = true;
              block.started = false;
              this.game.pushing = false;
              
              block.offsetX = actor.offsetX;
              block.offsetY = actor.offsetY;

              // The first time a block is locked, it is recorded at the target's position and a
              // script runs, with the target's script taking priority over the block's.
              if (!containsEntry(GameCore.currentMapId, block.animationId)) {
                int[] entry = { GameCore.currentMapId, block.animationId, block.offsetX, block.offsetY };
                this.game.movedBlocks.addElement(entry);

                if (actor.scriptId != -1)
                {
                  this.game.selectScript(actor.scriptId);
                } else if (block.scriptId != -1) {
                  this.game.selectScript(block.scriptId);
                }
              }
              break;
            }

            // started ends up true while the target is still empty and false once it holds a
            // block.
            if (found)
              actor.started = false;
            else
              actor.started = true;
          }
          break;
        case 6: case 4:
          if (actor.started)
          {
            // Each non-started actor adds at most one. With conditions {5, 7} and not-started
            // actors with ids 5 and 7, matched reaches 2 and the door opens; two not-started
            // actors sharing id 5 would also reach 2.
            int matched = 0;
          
            // Counts actors that are no longer started whose id appears in the conditions list; the
            // door opens when all are matched.
            for (int j3 = 0; j3 < this.game.movingActors.size(); j3++) {
              MovingActor other;
              if ((other = (MovingActor)this.game.movingActors.elementAt(j3)).started)
                continue;
              if (actor.conditions == null) {
                continue;
              }
              for (int j2 = 0; j2 < actor.conditions.length; j2++) {
                if (actor.conditions[j2] != other.animationId)
                  continue;
                matched++;
                break;
              }

            }

            // Type 6 enters state 1 with -1 as the third argument and leaves loop alone, while
            // type 4 uses 1 and sets loop.
            if (actor.type == 6) {
              // Null conditions keep a type 6 closed, as they keep type 4.
              if ((actor.conditions != null) && (matched == actor.conditions.length)) {
                if (actor.started) {
                  actor.setState(1, 0, -1);
                  actor.canTurn = false;
                }
                actor.started = false;
              }
            }
            else {
              if ((actor.conditions == null) || (matched != actor.conditions.length))
                break;
              if (actor.started) {
                actor.setState(1, 0, 1);
                actor.canTurn = false;
                actor.loop = true;
              }
              actor.started = false;
            }

            break;
          }

          // Actors in case 4 or 6 that are not started update their frame here, once, and skip
          // the frame update at the end; the started branch gets that one.
          actor.updateFrame();
          continue;
        case 5:
          // With no conditions, a type 5 actor is released on every tick without counting.
          if (actor.conditions == null) {
            actor.setState(1, 0, -1);
            actor.canTurn = false;
            actor.started = false;
          } else { 
            int matched = 0;
            for (int k1 = 0; k1 < this.game.movingActors.size(); k1++) {
              
              MovingActor other;
              if ((other = (MovingActor)this.game.movingActors.elementAt(k1)).started) {
                continue;
              }
              for (int k2 = 0; k2 < actor.conditions.length; k2++) {
                if (actor.conditions[k2] != other.animationId)
                  continue;
                matched++;
                break;
              }

            }

            if (matched == actor.conditions.length) {
              if (actor.started) {
                actor.setState(1, 0, -1);
                actor.canTurn = false;
              }
              actor.started = false;
            }

          }

          // The foot box, not the body, decides whether this actor may move; it may be null, which
          // makes checkFree refuse the move.
          Frame actorFootBox = Animation.getHitRect(this.game.imageCache.getAnimation(actor.animationSet, actor.variant), actor.state, actor.frame);

          if (actorFootBox != null) {
            actorFootBox.x += actor.offsetX;
            actorFootBox.y += actor.offsetY;
          }

          overlapsTarget = GraphicsUtil.framesOverlap(heroBox, actorBox);
          overlapsSwitch = GraphicsUtil.framesOverlap(heroBox, actorFootBox);

          // For canPush to hold, the foot box shifted 4 pixels toward the hero's facing must cover
          // only in-map cells whose lower layers have ground and value 2.
          canPush = checkFree(actorFootBox, game.hero.state % 4, 4);

          // When the hero stands exactly on the actor and the path is free, actor and hero move 4
          // pixels together and the position is recorded or updated. When the path is not free,
          // movedByBlock is cleared and nothing moves. Example: both at (80, 48) facing 1 go to y
          // 52.
          if (((this.game.hero.offsetX == actor.offsetX) && (this.game.hero.offsetY == actor.offsetY)) || !canPush) {
            if (canPush) {
              game.movedByBlock = true;

              switch (game.hero.state % 4) {
              case 0:
                actor.offsetY -= 4;
                break;
              case 1:
                actor.offsetY += 4;
                break;
              case 2:
                actor.offsetX -= 4;
                break;
              case 3:
                actor.offsetX += 4;
              }

              this.game.moveHero(4);

              if (!containsEntry(GameCore.currentMapId, actor.animationId)) {
                int[] entry = { GameCore.currentMapId, actor.animationId, actor.offsetX, actor.offsetY };

                this.game.movedBlocks.addElement(entry);
              } else {
                updateEntry(GameCore.currentMapId, actor.animationId, actor.offsetX, actor.offsetY);
              }
              break;
            }
            game.movedByBlock = false;
            break;
          }

          // Reached only with a free path and the hero off the actor's exact position. If the
          // bodies overlap, the hero ends any dash unless in group 15 or 0, takes his plain facing
          // state, is snapped onto the actor, and the view follows.
          if (overlapsTarget) {
            if ((!game.hero.isInGroup(15)) && 
              (!game.hero.isInGroup(0))) {
              game.endDash();
              if (!game.hero.isInGroup(0)) {
                game.hero.setState(game.hero.state % 4, 0, -1);
              }

            }

            this.game.movedByBlock = true;
            this.game.hero.offsetX = actor.offsetX;
            this.game.hero.offsetY = actor.offsetY;
            this.game.scrollTo(this.game.hero.offsetX, this.game.hero.offsetY);
            if (!containsEntry(GameCore.currentMapId, actor.animationId)) {
              int[] entry = { GameCore.currentMapId, actor.animationId, actor.offsetX, actor.offsetY };
              this.game.movedBlocks.addElement(entry);
            }
            // Returning here ends the tick, so the remaining actors and this actor's updateFrame
            // are skipped.
            return;
          }
          break;
        }

        // Every case that breaks reaches this frame update; the cases that continue have already
        // updated the frame or removed the actor.
        actor.updateFrame();
      }
    }
  
  }

  // every covered cell must lie inside the map, have ground and only carry tiles of value 2
  private boolean checkFree(Frame frame, int direction, int step) {
    // A missing foot box means the actor may not move.
    if (frame == null) {
      return false;
    }

    // The box is shifted 4 pixels in the given direction; a direction outside 0 to 3 tests the box
    // where it stands.
    int x = frame.x;
    int y = frame.y;

    switch (direction) {
    case 0:
      y -= 4;

      break;
    case 1:
      y += 4;

      break;
    case 2:
      x -= 4;

      break;
    case 3:
      x += 4;
    }

    int[][] cells = GameCore.tilesInRect(x, y, frame.width, frame.height);
  
    for (int i1 = 0; i1 < cells.length; i1++) {
      if ((cells[i1][0] < 0) || (cells[i1][0] >= this.game.tileMap.cols) || (cells[i1][1] < 0) || (cells[i1][1] >= this.game.tileMap.rows))
      {
        return false;
      }

      // The last layer is left out; TileMap draws it on its own through drawTopLayer. Negative
      // tile ids get value 1 from getTileValue and so fail.
      for (int j1 = 0; j1 < this.game.tileMap.layers.length - 1; j1++) {
        short tile;
        if (((tile = this.game.tileMap.layers[j1][cells[i1][0]][cells[i1][1]]) == 0) && (j1 == 0))
          return false;
        if ((tile != 0) && (this.game.tileMap.getTileValue(tile) != 2))
        {
          return false;
        }
      } 
    } 

    return true;
  }

  // every covered cell after the step must lie inside the map, have ground and only carry tiles of value 0
  private boolean checkBlocked(Frame frame, int direction, int step)
  {
    // frame must be non-null here; the caller passes the actor's body box. Example: step 4 facing
    // 0 moves y from 40 to 36 before the cells are taken.
    int x = frame.x;
    int y = frame.y;

    switch (direction) {
    case 0:
      y -= step;

      break;
    case 1:
      y += step;

      break;
    case 2:
      x -= step;

      break;
    case 3:
      x += step;
    }

    int[][] cells = GameCore.tilesInRect(x, y, frame.width, frame.height);

    for (int i1 = 0; i1 < cells.length; i1++) {
      if ((cells[i1][0] < 0) || (cells[i1][0] >= this.game.tileMap.cols) || (cells[i1][1] < 0) || (cells[i1][1] >= this.game.tileMap.rows))
      {
        return false;
      }

      // Every lower layer of every covered cell must give value 0; negative ids get 1 and stop the
      // move.
      for (int j1 = 0; j1 < this.game.tileMap.layers.length - 1; j1++) {
        short tile;
        if (((tile = this.game.tileMap.layers[j1][cells[i1][0]][cells[i1][1]]) == 0) && (j1 == 0))
          return false;
        // Here empty upper cells also go through getTileValue, which returns 0 for them.
        if (this.game.tileMap.getTileValue(tile) != 0)
        {
          return false; 
        }
      }

    }

    return true;
  }
}
