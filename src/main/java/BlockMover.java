import java.util.Vector;

public final class BlockMover
{
  private GameCore game;
  // Rows of /option/organ.txt, one int[7] per organ: type, ani, stop, dead, magic, wait, hurt.
  int[][] cache = null; 
  private static boolean canPush;
  static boolean overlapsTarget; 
  static boolean overlapsSwitch;

  public BlockMover(GameCore game)
  {
    this.game = game;
  }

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
   * Runs once per tick over all actors, moving blocks the player pushes and updating switches,
   * targets and doors; each entry in movedBlocks is {map, actor, x, y} and each entry in
   * pressedSwitches is {map, actor, variant2}.
   */
  public final void moveBlocks()
  { 
    game.movedByBlock = false;
    // Set again below by any type 2 block the hero touches this tick.
    game.pushing = false;

    Frame frame = Animation.getBodyRect(this.game.imageCache.getAnimation(game.hero.animationSet, game.hero.variant), game.hero.state, game.hero.frame);
    frame.x += game.hero.offsetX;
    frame.y += game.hero.offsetY;

    // The foot box may be null; intersects then receives null for a type 1 actor.
    Frame frame2 = Animation.getHitRect(this.game.imageCache.getAnimation(game.hero.animationSet, game.hero.variant), game.hero.state, game.hero.frame);

    if (frame2 != null)
    {
      frame2.x += game.hero.offsetX;
      frame2.y += game.hero.offsetY;
    }

    // actors of type 2 are the blocks that can be dropped onto type 3 targets
    Vector vector = new Vector(3, 3);

    {
      int i = this.game.movingActors.size();

      for (int k = 0; k < i; k++) {
        MovingActor sprite;
        if ((sprite = (MovingActor)this.game.movingActors.elementAt(k)).type == 2)
          vector.addElement(sprite);
      }
    }

    {
      int j = this.game.movingActors.size();

      for (int i1 = 0; i1 < j; i1++)
      {
        MovingActor sprite1 = (MovingActor)this.game.movingActors.elementAt(i1);

        Frame frame1 = Animation.getBodyRect(this.game.imageCache.getAnimation(sprite1.animationSet, sprite1.variant), sprite1.state, sprite1.frame);

        if (frame1 != null) {
          frame1.x += sprite1.offsetX;
          frame1.y += sprite1.offsetY;
        }

        switch (sprite1.type)
        {
        default:
          break;
        case 0:
          sprite1.started = false;

          break;
        case 1:
          if (!sprite1.started)
          {
            if (sprite1.state == 1) {
              // An idle switch whose animation has nearly ended fires its waypoint event.
              if (sprite1.checkRange(0) && (sprite1.currentWaypoint != -1)) {
                this.game.selectQuestSteps(sprite1.currentWaypoint);
              }
            }
            break; 
          }
          else if (containsPending(GameCore.currentMapId, sprite1.animationId))
          {
            sprite1.setState(2, 0, 1);
            sprite1.loop = true;
            sprite1.started = false;
            sprite1.canTurn = false;
            break;
          } else { 
            if (GraphicsUtil.framesOverlap(frame2, frame1)) {
              if (sprite1.variant2 == 0) {
                sprite1.setState(1, 0, 1);
                sprite1.loop = true;
                sprite1.started = false;
                sprite1.canTurn = false;

                if (!containsPending(GameCore.currentMapId, sprite1.animationId)) {
                  int[] entry = { GameCore.currentMapId, sprite1.animationId, sprite1.variant2 };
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
          if (!containsEntry(GameCore.currentMapId, sprite1.animationId))
          {
            int dx = 0;
            int dy = 0;

            // state % 4 gives the facing: 0 up, 1 down, 2 left, 3 right.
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

            // The player box is tested one step ahead so contact counts before overlap.
            if (GraphicsUtil.rectsOverlap(frame.x + dx, frame.y + dy, frame.width, frame.height, frame1.x, frame1.y, frame1.width, frame1.height)) {
              this.game.pushing = true;

              if (checkBlocked(frame1, game.hero.state % 4, this.game.hero.speed)) {
                switch (game.hero.state % 4) {
                case 0:
                  sprite1.offsetY -= this.game.hero.speed;
                  break;
                case 1:
                  sprite1.offsetY += this.game.hero.speed;
                  break;
                case 2:
                  sprite1.offsetX -= this.game.hero.speed;
                  break;
                case 3:
                  sprite1.offsetX += this.game.hero.speed;
                }

              }

            }
          }
          break;
        case 3:
          if (!sprite1.started)
            break; 

          {
            boolean found = false;
            
            for (int k2 = 0; k2 < vector.size(); k2++)
            {
              MovingActor sprite = (MovingActor)vector.elementAt(k2);
              Frame frame5 = Animation.getBodyRect(this.game.imageCache.getAnimation(sprite.animationSet, sprite.variant), sprite.state, sprite.frame);
              frame5.x += sprite.offsetX;
              frame5.y += sprite.offsetY;

              if (!GraphicsUtil.framesOverlap(frame5, frame1)) {
                continue;
              }
              found = true;
              sprite.started = false;
              this.game.pushing = false;
              
              // A block that lands on a target snaps to the target's position.
              sprite.offsetX = sprite1.offsetX;
              sprite.offsetY = sprite1.offsetY;

              if (!containsEntry(GameCore.currentMapId, sprite.animationId)) {
                int[] entry = { GameCore.currentMapId, sprite.animationId, sprite.offsetX, sprite.offsetY };
                this.game.movedBlocks.addElement(entry);

                // The target's event takes priority over the block's own; only one fires, and only
                // the first time.
                if (sprite1.currentWaypoint != -1)
                {
                  this.game.selectQuestSteps(sprite1.currentWaypoint);
                } else if (sprite.currentWaypoint != -1) {
                  this.game.selectQuestSteps(sprite.currentWaypoint);
                }
              }
              break;
            }

            // started turns off once a block sits on it, so it stops searching.
            if (found)
              sprite1.started = false;
            else
              sprite1.started = true;
          }
          break;
        case 6: case 4:
          if (sprite1.started)
          {
            int matched = 0;
          
            // Counts actors that are no longer started whose id appears in the waypoint list; the
            // door opens when all are matched.
            for (int j3 = 0; j3 < this.game.movingActors.size(); j3++) {
              MovingActor sprite2;
              if ((sprite2 = (MovingActor)this.game.movingActors.elementAt(j3)).started)
                continue;
              if (sprite1.waypoints == null) {
                continue;
              }
              for (int j2 = 0; j2 < sprite1.waypoints.length; j2++) {
                if (sprite1.waypoints[j2] != sprite2.animationId)
                  continue;
                matched++;
                break;
              }

            }

            if (sprite1.type == 6) {
              // Null waypoints keep a type 6 closed, as they keep type 4.
              if ((sprite1.waypoints != null) && (matched == sprite1.waypoints.length)) {
                if (sprite1.started) {
                  sprite1.setState(1, 0, -1);
                  sprite1.canTurn = false;
                }
                sprite1.started = false;
              }
            }
            else {
              if ((sprite1.waypoints == null) || (matched != sprite1.waypoints.length))
                break;
              if (sprite1.started) {
                sprite1.setState(1, 0, 1);
                sprite1.canTurn = false;
                sprite1.loop = true;
              }
              sprite1.started = false;
            }

            break;
          }

          // Actors in case 4 or 6 that are not started update their frame here, once, and skip
          // the frame update at the end; the started branch gets that one.
          sprite1.updateFrame();
          continue;
        case 5:
          if (sprite1.waypoints == null) {
            sprite1.setState(1, 0, -1);
            sprite1.canTurn = false;
            sprite1.started = false;
          } else { 
            int matched = 0;
            for (int k1 = 0; k1 < this.game.movingActors.size(); k1++) {
              
              MovingActor sprite2;
              if ((sprite2 = (MovingActor)this.game.movingActors.elementAt(k1)).started) {
                continue;
              }
              for (int k2 = 0; k2 < sprite1.waypoints.length; k2++) {
                if (sprite1.waypoints[k2] != sprite2.animationId)
                  continue;
                matched++;
                break;
              }

            }

            if (matched == sprite1.waypoints.length) {
              if (sprite1.started) {
                sprite1.setState(1, 0, -1);
                sprite1.canTurn = false;
              }
              sprite1.started = false;
            }

          }

          Frame frame4 = Animation.getHitRect(this.game.imageCache.getAnimation(sprite1.animationSet, sprite1.variant), sprite1.state, sprite1.frame);

          if (frame4 != null) {
            frame4.x += sprite1.offsetX;
            frame4.y += sprite1.offsetY;
          }

          overlapsTarget = GraphicsUtil.framesOverlap(frame, frame1);
          overlapsSwitch = GraphicsUtil.framesOverlap(frame, frame4);

          // The push step is always 4 px, regardless of player speed.
          canPush = checkFree(frame4, game.hero.state % 4, 4);

          // Pushes only when the player's offset equals the block's exactly; otherwise, if free,
          // it falls through to the overlap handling.
          if (((this.game.hero.offsetX == sprite1.offsetX) && (this.game.hero.offsetY == sprite1.offsetY)) || !canPush) {
            if (canPush) {
              game.movedByBlock = true;

              switch (game.hero.state % 4) {
              case 0:
                sprite1.offsetY -= 4;
                break;
              case 1:
                sprite1.offsetY += 4;
                break;
              case 2:
                sprite1.offsetX -= 4;
                break;
              case 3:
                sprite1.offsetX += 4;
              }

              // The player moves along with the block by the same 4 px.
              this.game.moveHero(4);

              if (!containsEntry(GameCore.currentMapId, sprite1.animationId)) {
                int[] entry = { GameCore.currentMapId, sprite1.animationId, sprite1.offsetX, sprite1.offsetY };

                this.game.movedBlocks.addElement(entry);
              } else {
                updateEntry(GameCore.currentMapId, sprite1.animationId, sprite1.offsetX, sprite1.offsetY);
              }
              break;
            }
            game.movedByBlock = false;
            break;
          }

          if (overlapsTarget) {
            if ((!game.hero.isInGroup(15)) && 
              (!game.hero.isInGroup(0))) {
              game.finishHeroMove();
              if (!game.hero.isInGroup(0)) {
                game.hero.setState(game.hero.state % 4, 0, -1);
              }

            }

            this.game.movedByBlock = true;
            this.game.hero.offsetX = sprite1.offsetX;
            this.game.hero.offsetY = sprite1.offsetY;
            this.game.scrollTo(this.game.hero.offsetX, this.game.hero.offsetY);
            if (!containsEntry(GameCore.currentMapId, sprite1.animationId)) {
              int[] entry = { GameCore.currentMapId, sprite1.animationId, sprite1.offsetX, sprite1.offsetY };
              this.game.movedBlocks.addElement(entry);
            }
            // Returns early, so actors after this one are not updated this tick.
            return;
          }
          break;
        }

        sprite1.updateFrame();
      }
    }
  
  }

  // every covered cell must lie inside the map, have ground and only carry tiles of value 2
  private boolean checkFree(Frame frame, int direction, int step) {
    if (frame == null) {
      return false;
    }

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

      for (int j1 = 0; j1 < this.game.tileMap.layers.length - 1; j1++) {
        short tile;
        if (((tile = this.game.tileMap.layers[j1][cells[i1][0]][cells[i1][1]]) == 0) && (j1 == 0))
          return false;
        // Empty upper cells pass; any other tile must map to value 2.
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
    // Unlike checkFree, a null frame throws here.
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
