/**
 * One task of /option/task.txt. killTargets holds its kill targets {monster, count} and
 * itemTargets its item targets {kind, index, count}; each stays null when the task has none.
 * stage is the task's stage (0 not taken, -1 done) and finished is set once the task is finished.
 */
public final class MapData {

	public String name;

	public int[][] killTargets;

	public int[][] itemTargets;

	public  boolean finished;

	public int stage;

	public MapData() {
		killTargets = null;
		itemTargets = null;
	}

}
