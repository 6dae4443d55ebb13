package android.accessibilityservice;

/**
 * Loading this class always throws NoClassDefFoundError from its static initializer.
 */
public class AccessibilityService$GestureResultCallback {
    // Placeholder class that always fails when loaded.
    static {
        if (true) {
            throw new NoClassDefFoundError();
        }
    }
}
