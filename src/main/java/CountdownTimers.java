/**
 * Five shared countdown slots, index 0–4. A reload value of 0 makes a slot one-shot; a positive
 * one makes it repeat.
 */
public final class CountdownTimers {

    // --- Arrays ---
    private static boolean[] active = new boolean[5];

    private static int[] remaining = new int[5];

    private static int[] reload = new int[5];

    // --- Constructors ---
    public CountdownTimers() {
    }

    /**
     * Returns whether timer slot {@code index} has been started and not yet expired.
     *
     * @param index timer slot index (0–4)
     * @return {@code true} if the timer is running
     */
    public static boolean isActive(int index) {
        return active[index];
    }

    /**
     * Starts (or restarts) timer slot {@code index} with the given initial value.
     * The repeat-reload value for this slot is cleared.
     *
     * @param index timer slot index (0–4)
     * @param time  countdown value in ticks
     */
    public static void start(int index, int time) {
        // Clearing reload first makes start turn a repeating slot back into a one-shot.
        reload[index] = 0;
        remaining[index] = time;
        active[index] = true;
    }

    /**
     * Starts timer slot {@code index} and configures it to automatically
     * reload with the same {@code time} value whenever it expires.
     *
     * @param index timer slot index (0–4)
     * @param time  countdown value in ticks
     */
    public static void startRepeating(int index, int time) {
        start(index, time);
        // A time of 0 or less leaves the slot one-shot.
        reload[index] = time;
    }

    /**
     * Decrements the timer slot by {@code delta}. When the value reaches zero (or
     * below), the timer either reloads (if a repeat value was set) or is deactivated.
     *
     * @param index timer slot index (0–4)
     * @param delta elapsed time in ticks to subtract
     * @return {@code true} if the timer expired (fired) this call
     */
    public static boolean tick(int index, int delta) {
        boolean fired = false;
        if (active[index]) {
            remaining[index] -= delta;
            if (remaining[index] <= 0) {
                if (reload[index] > 0) {
                    // Adding rather than resetting carries the overshoot. With reload 100,
                    // remaining 10 and delta 30, remaining goes to -20 and then 80. One call fires
                    // at most once, even if delta spans several periods.
                    remaining[index] += reload[index];
                } else {
                    active[index] = false;
                }
                fired = true;
            }
        }
        return fired;
    }
}
