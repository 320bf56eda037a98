package e.a.badge;

/**
 * Thrown when a badge count cannot be applied.
 */
@Deprecated
public class BadgeException extends Exception {
    /**
     * Carries only a message string; no underlying cause is attached.
     */
    public BadgeException(String message) {
        super(message);
    }
}
