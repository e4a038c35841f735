import java.util.Vector;

/**
 * A* search over the map's 16-pixel tiles for a PathSprite that walks a scripted route. Moves go
 * to the 4 neighbouring tiles, each costing 1, with the Manhattan distance as the estimate. A tile
 * is walkable when GameCore.isBlocked gives 0 for it.
 */
public final class PathFinder {
    private GameCore game;

    /**
     * The walking sprite is not needed by the search itself: its start tile is passed to findPath.
     */
    public PathFinder(GameCore game, PathSprite sprite) {
        this.game = game;
    }

    /**
     * Returns the tiles from the start tile to the goal tile as {col, row} pairs, the goal at
     * index 0 and the start tile last, since PathSprite walks the array from its end. A start tile
     * off the map (for example -1 next to the left edge) is moved onto the nearest edge tile; a
     * goal off the map or no route gives null. With walkableOnly false every tile of the map is
     * open; the callers always pass true.
     */
    public final int[][] findPath(int startCol, int startRow, int goalCol, int goalRow, boolean walkableOnly) {
        TileMap map = this.game.tileMap;
        int cols = map.cols;
        int rows = map.rows;
        // The goal is rejected before the start is clamped. A goal off the map is never moved onto
        // the edge.
        if (goalCol < 0 || goalCol >= cols || goalRow < 0 || goalRow >= rows) {
            return null;
        }
        // The clamped start is not checked for being walkable. The search leaves it even when it
        // is blocked.
        if (startCol < 0) {
            startCol = 0;
        } else if (startCol >= cols) {
            startCol = cols - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        } else if (startRow >= rows) {
            startRow = rows - 1;
        }
        // A blocked goal can never be reached, so the search is skipped.
        if (walkableOnly && this.game.isBlocked(goalCol, goalRow) != 0) {
            return null;
        }

        // best[col][row] holds the lowest gCost found so far for the tile, -1 when unseen.
        int[][] best = new int[cols][rows];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                best[c][r] = -1;
            }
        }
        // A closed tile has been expanded with its lowest cost. Neighbours already closed are
        // never reopened.
        boolean[][] closed = new boolean[cols][rows];
        Vector open = new Vector();
        PathNode start = new PathNode(this, startCol, startRow);
        // Start (0,0) and goal (2,1) give hCost 3, which is the whole fCost while gCost is 0.
        start.hCost = Math.abs(goalCol - startCol) + Math.abs(goalRow - startRow);
        start.fCost = start.hCost;
        best[startCol][startRow] = 0;
        open.addElement(start);

        while (open.size() > 0) {
            // The open node with the lowest fCost is expanded next; on a tie the lower hCost wins.
            int pick = 0;
            PathNode node = (PathNode) open.elementAt(0);
            for (int i = 1; i < open.size(); i++) {
                PathNode other = (PathNode) open.elementAt(i);
                if (other.fCost < node.fCost || (other.fCost == node.fCost && other.hCost < node.hCost)) {
                    node = other;
                    pick = i;
                }
            }
            open.removeElementAt(pick);
            // A tile can sit in the open list more than once after a cheaper route to it is found.
            // The older, costlier entry is dropped here.
            if (closed[node.x][node.y]) {
                continue;
            }
            closed[node.x][node.y] = true;
            // The goal is tested when it is expanded, not when it is pushed. With unit costs and a
            // Manhattan estimate, the first goal expanded lies on a shortest route.
            if (node.x == goalCol && node.y == goalRow) {
                return buildPath(node);
            }
            // Up, down, left, right: the same direction order as Walker states 0..3.
            for (int dir = 0; dir < 4; dir++) {
                int col = node.x;
                int row = node.y;
                switch (dir) {
                case 0:
                    row--;
                    break;
                case 1:
                    row++;
                    break;
                case 2:
                    col--;
                    break;
                case 3:
                    col++;
                    break;
                }
                if (col < 0 || col >= cols || row < 0 || row >= rows || closed[col][row]) {
                    continue;
                }
                if (walkableOnly && this.game.isBlocked(col, row) != 0) {
                    continue;
                }
                int g = node.gCost + 1;
                // A route no cheaper than the one already known adds no new node.
                if (best[col][row] != -1 && best[col][row] <= g) {
                    continue;
                }
                best[col][row] = g;
                PathNode next = new PathNode(this, col, row);
                next.parent = node;
                next.gCost = g;
                next.hCost = Math.abs(goalCol - col) + Math.abs(goalRow - row);
                next.fCost = g + next.hCost;
                open.addElement(next);
            }
        }
        return null;
    }

    /**
     * Follows the parent links back from the goal node, so the goal lands at index 0 and the start
     * tile at the end.
     */
    private int[][] buildPath(PathNode goal) {
        // The start node has no parent, so a start equal to the goal gives a path of length 1.
        int length = 0;
        for (PathNode n = goal; n != null; n = n.parent) {
            length++;
        }
        int[][] path = new int[length][2];
        int i = 0;
        for (PathNode n = goal; n != null; n = n.parent) {
            path[i][0] = n.x;
            path[i][1] = n.y;
            i++;
        }
        // Start (0,0) and goal (1,0) give {{1,0},{0,0}}.
        return path;
    }
}
