/*
 * Throws ClassCastException for any non-null argument and returns silently for null.
 */
package tortafen.authsocial.github;

public abstract class NullAssert {
    public static void assertNull(Object obj) {
        if (obj == null) {
            return;
        }
        throw new ClassCastException();
    }
}
