/**
 * Holds one map's cell and region grids, which stay null until filled in.
 */
public final class MapData {

	public String name;

	public int[][] cells;

	public int[][] regions;

	public  boolean visible;

	public int level;

	public MapData() {
		cells = null;
		regions = null;
	}

}
