/*
 * Process-wide singleton keeping four state bits in one int: animating in bit 0, busy in bit 1,
 * editing in bit 2 and suspended in bit 3. Editing and suspended have setters that set or clear
 * their bit, and busy can be marked and cleared. Animating can only be set. clearInstance drops
 * the singleton, so the next getInstance starts with all bits clear.
 */
package app.display;

public class StateFlags {

    private static StateFlags instance;
    private int flags;

    public static StateFlags getInstance() {
        if (instance == null) {
            instance = new StateFlags();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    public void setEditing(boolean editing) {
        flags = editing ? flags | (1 << 2) : flags & ~(1 << 2);
    }

    public void setSuspended(boolean suspended) {
        flags = suspended ? flags | (1 << 3) : flags & ~(1 << 3);
    }

    public boolean isEditing() {
        return (flags & (1 << 2)) > 0;
    }

    public boolean isBusy() {
        return (flags & (1 << 1)) > 0;
    }

    public boolean isSuspended() {
        return (flags & (1 << 3)) > 0;
    }

    public boolean isAnimating() {
        return (flags & (1 << 0)) > 0;
    }

    public void markBusy() {
        flags = flags | (1 << 1);
    }

    public void markAnimating() {
        flags = flags | (1 << 0);
    }

    public void clearBusy() {
        flags = flags & ~(1 << 1);
    }
}
