/**
 * A grid cell in a path search, with its coordinates, a parent link and three cost fields.
 */
final class PathNode {

    public int x;
    public int y;
    public PathNode parent;
    public int gCost = 0;
    public int hCost = 0;
    public int fCost = 0;


    public PathNode(PathFinder finder, int x, int y) {
        this.x = x;
        this.y = y;
    }


}
