package utils;

/**
 * Which moves a list entry at a given index may make. The entry at index 0 is fixed, so the
 * callers handle the upward moves themselves; these answer the downward ones.
 */
public class ListPositions {

    /** True when pos is not the fixed entry and an entry follows it, e.g. pos 3 of 5. */
    public static boolean canMoveDown(int pos, int size) {
        return pos > 0 && pos < size - 1;
    }

    /** True when the entry at pos is neither the fixed one nor already the last one. */
    public static boolean canMoveToEnd(int pos, int size) {
        return pos > 0 && pos < size - 1;
    }
}
