/**
 * The task table: records in task.txt order, slotIndex main tasks first, and lastId side tasks
 * after them.
 */
public final class ItemConfig {
    public static MapData[] tasks;
    public static int mainTaskCount;
    public static int sideTaskCount;
}
