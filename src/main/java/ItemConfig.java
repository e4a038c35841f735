/**
 * The task table: records in task.txt order, slotIndex main tasks first, and lastId side tasks
 * after them.
 */
public final class ItemConfig {
    public static MapData[] records;
    public static int slotIndex;
    public static int lastId;
}
