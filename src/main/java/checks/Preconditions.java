/*
 * Static null checks that throw NullPointerException with a message naming the expression or
 * parameter, plus an equality test that accepts nulls on either side.
 */
package checks;

/**
 * Null checks that fail at once, naming what was null.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkNotNullExpression(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter " + name + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal and a null never equals a non-null; otherwise the first argument's
        // equals decides.
        return first == null ? second == null : first.equals(second);
    }
}
