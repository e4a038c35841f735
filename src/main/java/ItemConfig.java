/**
 * The task table: tasks in task.txt order, mainTaskCount main tasks first, and sideTaskCount
 * side tasks after them.
 */
public final class ItemConfig {
    public static MapData[] tasks;
    public static int mainTaskCount;
    public static int sideTaskCount;
}
