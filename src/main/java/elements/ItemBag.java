package elements;

/**
 * The party's items: entries {id, count}.
 */
public final class ItemBag {

    public static int[][] items = new int[0][];

    /**
     * A known id only gains count; a new id is appended, so earlier entries keep their indexes.
     */
    public static void add(int id, int count) {
        for (int i = 0; i < items.length; ++i) {
            if (items[i][0] == id) {
                items[i][1] += count;
                return;
            }
        }
        int[][] grown = new int[items.length + 1][];
        System.arraycopy(items, 0, grown, 0, items.length);
        grown[items.length] = new int[]{id, count};
        items = grown;
    }

    // Takes count of the entry at index; an entry used up leaves the bag.
    public static void consume(int index, int count) {
        items[index][1] -= count;
        if (items[index][1] <= 0) {
            // Later entries shift down one, so indexes taken earlier, such as from listItems, no
            // longer match.
            int[][] shrunk = new int[items.length - 1][];
            System.arraycopy(items, 0, shrunk, 0, index);
            System.arraycopy(items, index + 1, shrunk, index, shrunk.length - index);
            items = shrunk;
        }
    }
}
