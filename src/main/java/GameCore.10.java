import java.util.Vector;

public final class GameCore implements GameScreen {

  private static final int BLINK_SPEED = 5;
  private static final int BLINK_THRESHOLD = 30;

  long timestamp = 0L;

  static boolean ready = false;

  boolean dirty = false;
  boolean finished = false;
  boolean active = false;

  ImageCache renderer = new ImageCache(this);
  private int fontSize = 4;
  private int selectedIndex = -1;

  Hero2 hero;

  // Vectors for managing game entities
  Vector actors = new Vector();

  Vector enemies = new Vector();
  Vector tempList = new Vector(3);

 Vector decorations = new Vector();
 Vector buffs = new Vector(5);
 Vector drawables = new Vector();
 private java.util.Vector sequenceList = null; private int[] flatSequence = null;
 private int savedMode = 0;private int animSpeed = 40;
 private int[] triggerMap = null; private int actPlaneNum = 10;
 private int mapTrackingVar = 0; private int lastMapVar = -1;
 private int dirtyTime = 0; private int mapVarCount = 0;

 // Advances the current transition animation and pops the state once it has finished.
 private void updateState() {
  boolean done = false;
  switch(savedMode) {
    case -1:
    {
      if(savedMode % 2 == 0) {
        mapVarCount++;
        if(mapVarCount==10) done = true;
      } else {
        mapVarCount--;
      if(mapVarCount==0) done = true;

      }
      break;
    }
    // Even modes count animSpeed up until it passes actPlaneNum; odd modes count it down until it
    // drops below 0.
    case 0:
    case 2:
    case 4:
    {
      animSpeed++;
      if(animSpeed > actPlaneNum)
        done = true;
      break;
    }
    case 1:
    case 3:
    case 5:
    {
      animSpeed--;
      if(animSpeed < 0)
        done = true;
      break;
    }
    case 6:
    {
      // Entries above BLINK_THRESHOLD snap to actPlaneNum. Reaching the first 0 entry starts it
      // and stops the sweep, so only one new entry starts per tick.
      for(int i=0;i<triggerMap.length;i++){
        if(triggerMap[i] > BLINK_THRESHOLD){
          triggerMap[i] = actPlaneNum;
        }else if(triggerMap[i] == 0){
          triggerMap[i] += BLINK_SPEED;
          break;
        }
        else{
          triggerMap[i] += BLINK_SPEED;
        }
      }
      if(triggerMap[(triggerMap.length-1)] == actPlaneNum)
      done = true;
      break;
    }
    case 7:
    {
      // Entries at or below 0 are clamped. The first entry still at actPlaneNum starts falling and
      // stops the sweep.
      for(int i=0;i<triggerMap.length;i++){
        if(triggerMap[i] <= 0){
          triggerMap[i] = 0;
        }else if(triggerMap[i] == actPlaneNum){
          triggerMap[i] -= BLINK_SPEED;
          break;
        }
        else{
          triggerMap[i] -= BLINK_SPEED;
        }
      }
      if(triggerMap[(triggerMap.length-1)] == 0)
      done = true;
      break;
    }
    case 8:
    {
      // Same as mode 6, but sweeps from the last entry to the first.
      for(int i=triggerMap.length-1;i>=0;i--){
        if(triggerMap[i] > BLINK_THRESHOLD){
          triggerMap[i] = actPlaneNum;
        }else if(triggerMap[i] == 0){
          triggerMap[i] += BLINK_SPEED;
          break;
        }
        else{
          triggerMap[i] += BLINK_SPEED;
        }
      }
      if(triggerMap[0] == actPlaneNum)
      done = true;
      break;
    }
    case 9:
    {
      for(int i=triggerMap.length-1;i>=0;i--){
        if(triggerMap[i] <= 0){
          triggerMap[i] = 0;
        }else if(triggerMap[i] == actPlaneNum){
          triggerMap[i] -= BLINK_SPEED;
          break;
        }
        else{
          triggerMap[i] -= BLINK_SPEED;
        }
      }
      if(triggerMap[0] == 0)
      done = true;
      break;
    }
    default:
      break;
  }
  if(done)
  popState();
 }

 /**
  * Panels map 0 up, 1 down, 2 left, 3 right; other indices do nothing.
  */
 private void dispatchScroll(int panelIndex,int offset) {
  switch(panelIndex) {
   case 0:
     scrollUp(offset);
     break;
    case 1:
     scrollDown(offset);
     break;
    case 2:
     scrollLeft(offset);
     break;
    case 3:
     scrollRight(offset);
     break;
    default:
     break;
  }
 }

 private void checkAllDone() {
  // Update hero
  hero.tick();

  // Update all actors
  int count = actors.size();
  // Actors advance before the wait check, so remaining reflects this tick.
  for (int i = 0; i < count; i++) {
  ((Walker) actors.elementAt(i)).updateFrame();
  }

  // Stay while the hero (id 0) or any awaited actor still has steps remaining
  for (int i = 0; i < flatSequence.length; i++) {
  if (flatSequence[i] == 0) {
    if (hero.pendingCount > 0)
    return;
  } else {
  int actorCount = actors.size();
  for (int j = 0; j < actorCount; j++) {
  if ((flatSequence[i] == ((PathSprite) actors.elementAt(j)).labelWidth) &&
  (((PathSprite) actors.elementAt(j)).remaining > 0)) {
    return;
    }
  }
  }
  }

  // If all done, pop this state
  popState();
 }

  public final boolean tryAddDecoration(MapBox element) {
   boolean collides = false;int x;int y;
   x = element.posX;
   y = element.posY;
   // The box ends at the element position, e.g. pos (40,40) gives x 24, y 24, 16 by 16.
   Frame rect = new Frame(x-16,y-16,16,16);
   int count = tempList.size();
   for (int i = 0; i < count; i++) {
    MovingActor mapElem = (MovingActor) tempList.elementAt(i);

    Frame collisionBounds;
    // Frames with no rect cannot block; the offsets move the rect to map position.
    if ((collisionBounds = Animation.frameRect(renderer.getImage(mapElem.imageGroup, mapElem.imageIndex) ,mapElem.frameId, mapElem.animId)) != null) {
    collisionBounds.x += mapElem.offsetX;
    collisionBounds.y += mapElem.offsetY;

    if (GraphicsUtil.isPointInExpandedRect(rect.x, rect.y, rect.width, rect.height,
      collisionBounds.x , collisionBounds.y, collisionBounds.width, collisionBounds.height)) {
        collides = true;
        break;
        }
      }
    }

   // Added only when nothing collides; true means it was added.
   if (!collides) {
    decorations.addElement(element);
    return true;
    } else {
    return false;
    }
   }
}
