/*
 * Accumulates seek steps onto a pending target while active, clamped to 0 and one second before a
 * positive duration, so duration 60000 caps at 59000; commit returns it.
 */
package org.velderen.yingku.tv;

final class SeekPreview {
    int target;
    boolean active;

    int move(int position, int delta, int duration) {
        long base = active ? target : position;
        long next = base + delta;
        int upper = duration > 0 ? Math.max(0, duration - 1_000) : Integer.MAX_VALUE;
        target = (int) Math.max(0, Math.min(upper, next));
        active = true;
        return target;
    }

    int commit() {
        active = false;
        return target;
    }

    void cancel() {
        active = false;
    }
}
