package elements;

/**
 * What the items are. An id's tens give its kind (0 money, 1 weapons, 2 armour, 3 and 4
 * ornaments, 5 medicine) and its units its row.
 */
public final class ItemTable {

    /**
     * IDS, NAMES and DESCRIPTIONS are parallel; row(id) is the index into all three.
     */
    private static final int[] IDS = {0, 10, 13, 16, 20, 30, 40, 50, 51};
    private static final String[] NAMES = {"金钱", "铁剑", "飞刀", "法杖", "皮甲", "玉佩", "护身符", "金创药", "回神丹"};
    private static final String[] DESCRIPTIONS = {
        "用来买东西的钱。", "一把普通的铁剑。", "锋利的飞刀。", "刻有符文的法杖。", "结实的皮甲。", "温润的玉佩。", "保平安的护身符。",
        "恢复三成生命和二十点生命。", "恢复三成法力和十点法力。"};

    // Medicine stats by id % 10: [2] HP percent, [3] HP flat, [4] MP percent, [5] MP flat.
    public static int[][] stats = {
        {0, 0, 30, 20, 0, 0},
        {0, 0, 0, 0, 30, 10},
    };

    private static int row(int id) {
        int i = 0;
        // The id must be in IDS; an unknown id runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        while (IDS[i] != id) {
            ++i;
        }
        return i;
    }

    public static String name(int id) {
        return NAMES[row(id)];
    }

    public static String description(int id) {
        return DESCRIPTIONS[row(id)];
    }

    // Indexes into ItemBag.items of the items usable in battle, or null when there are none.
    public static int[] listItems() {
        int count = 0;
        for (int i = 0; i < ItemBag.items.length; ++i) {
            // Tens digit 5 is medicine, such as ids 50 and 51.
            if (ItemBag.items[i][0] / 10 == 5) {
                ++count;
            }
        }
        // Null rather than an empty array, so callers must test for it.
        if (count == 0) {
            return null;
        }
        int[] list = new int[count];
        count = 0;
        for (int i = 0; i < ItemBag.items.length; ++i) {
            if (ItemBag.items[i][0] / 10 == 5) {
                list[count++] = i;
            }
        }
        return list;
    }
}
