package app.core;

public final class IntArrays {
    public static final int[] ONE_TO_TEN = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /**
     * Zero is treated as an invalid value: both helpers throw NullPointerException on it instead
     * of returning.
     */
    public static boolean isEqual(int value, int other) {
        if (value != 0) {
            return value == other;
        }
        // Throwing null raises a NullPointerException.
        throw null;
    }

    public static int decrement(int value) {
        if (value != 0) {
            return value - 1;
        }
        throw null;
    }

    /**
     * Returns the first count values of ONE_TO_TEN, so count 3 gives {1, 2, 3}. Count must be 0 to
     * 10; above 10 arraycopy throws.
     */
    public static int[] copyFirst(int count) {
        int[] values = new int[count];
        System.arraycopy(ONE_TO_TEN, 0, values, 0, count);
        return values;
    }
}
