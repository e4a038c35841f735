/**
 * Holds one record made of loosely grouped fields, each constructor filling a different subset
 * plus a type code. Some constructors send one argument to a different field depending on type.
 * Four constructors (title/power/matrix, options only, labels, and slot/title/ints) store fixed
 * types 60, 80, 79 and 71, whatever type is passed.
 */
public final class ItemData2 {
    String title;
    String subtitle;
    String[] options;
    int[] values;
    int[][] matrix;
    int count;
    int extra;
    int amount;
    int type;
    int slot;
    int power;
    int range;
    int duration;
    int index;
    boolean visible;
    String[][] labels;

    public ItemData2() { }
    public ItemData2(int type) {
        this.type = type;
    }
    public ItemData2(int slot, int type) {
        this.slot = slot;
        this.type = type;
    }
    public ItemData2(int[][] matrix, int type) {
        this.matrix = matrix;
        this.type = type;
    }
    public ItemData2(int[] values, int type) {
        this.values = values;
        this.type = type;
    }
    public ItemData2(String title, int power, int[][] matrix, int type) {
        this.title = title;
        this.power = power;
        this.matrix = matrix;
        this.type = 60;
    }
    /**
     * Type 10 stores the second argument as power, and any other type stores it as range.
     */
    public ItemData2(int slot, int power, int type) {
        this.slot = slot;
        if (type == 10) {
            this.power = power;
        } else {
            this.range = power;
        }
        this.type = type;
    }
    public ItemData2(String title, int slot, int type) {
        this.slot = slot;
        this.title = title;
        this.type = type;
    }
    public ItemData2(String[] options, int[] values, int type) {
        this.options = options;
        this.values = values;
        this.type = type;
    }
    public ItemData2(String[] options, int type) {
        this.options = options;
        this.type = 80;
    }
    public ItemData2(String[][] labels, int type) {
        this.labels = labels;
        this.type = 79;
    }
    public ItemData2(int slot, String title, int[] ints, int type) {
        this.slot = slot;
        this.title = title;
        this.values = ints;
        this.type = 71;
    }
    /**
     * The third argument becomes slot for types 14, 46 and 56, duration for types 15 and 17, and
     * power for every other type.
     */
    public ItemData2(int count, int extra, int power, int type) {
        this.count = count;
        this.extra = extra;
        this.type = type;
        if (type == 14 || type == 46 || type == 56) {
            this.slot = power;
        } else if (type == 15 || type == 17) {
            this.duration = power;
        } else {
            this.power = power;
        }
    }
    public ItemData2(boolean visible, String subtitle, int amount, int type) {
        this.visible = visible;
        this.subtitle = subtitle;
        this.amount = amount;
        this.type = type;
    }
    /**
     * The fourth argument is stored as duration only for type 48, and as amount for every other
     * type.
     */
    public ItemData2(int slot, int count, int extra, int duration, int type) {
        this.slot = slot;
        this.count = count;
        this.extra = extra;
        if (type == 48) {
            this.duration = duration;
        } else { this.amount = duration; }
        this.type = type;
    }
    /**
     * This constructor copies every argument into the field of the same name, with no type-based
     * routing.
     */
    public ItemData2(int index, int slot, int duration, int count, int extra, int type) {
        this.index = index;
        this.slot = slot;
        this.duration = duration;
        this.count = count;
        this.extra = extra;
        this.type = type;
    }
}
