/*
 * Holder for one colour-cycling range: an effect type, a speed value in active, and inclusive
 * palette bounds start..end.
 */
package com.demo.android.magiccastle;

class Range {
    int active = 0;
    int effect = 0;
    int start = 0;
    int end = 0;

    Range() {
        setValues(0, 0, 0, 0);
    }

    private void setValues(int active, int effect, int start, int end) {
        this.active = active;
        this.effect = effect;
        this.start = start;
        this.end = end;
    }
}
