/**
 * One task of /option/task.txt. cells holds its kill targets {monster, count} and regions its
 * item targets {kind, index, count}; each stays null when the task has none. level is the task's
 * stage (0 not taken, -1 done) and visible is set once the task is finished.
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
