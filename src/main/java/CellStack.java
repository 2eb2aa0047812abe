/**
 * The cells of one cluster. countConnected fills items by writing items[size++]; rewind and pop
 * walk the first size items and leave size as it is, so the same cells can be walked again.
 */
public class CellStack {
    public Cell[] items;
    public int size;
    private int position;

    public CellStack(Cell[] pool) {
        items = pool;
    }

    public void rewind() {
        position = 0;
    }

    /**
     * Returns the next recorded cell, or null past the last one.
     */
    public Cell pop() {
        if (position < size) {
            return items[position++];
        }
        return null;
    }
}
