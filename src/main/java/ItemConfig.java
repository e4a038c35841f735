/**
 * Static shared state: map records, selected slot, last id.
 */
public final class ItemConfig {
    public static MapData[] records;
    public static int slotIndex;
    public static int lastId;
}
