/**
 * A trigger rectangle of the map script (MapLoader, GameCore.triggerAreas); all fields default
 * to 0.
 */
public final class Counters {
  int id;
  int dir;
  int x;
  int y;
  int width;
  int height;
}
