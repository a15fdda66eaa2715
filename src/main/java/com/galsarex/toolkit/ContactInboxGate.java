/*
 * Small checks for inbox display: parsing unread counts, deciding if enough of a list has settled
 * to show, and matching a reply's request serial to the latest one.
 */
package com.galsarex.toolkit;

final class ContactInboxGate {
    private ContactInboxGate() {
    }

    static int unread(Object value) {
        if (!(value instanceof Number))
            return -1;
        double number = ((Number) value).doubleValue();
        // NaN, negatives, fractions and values past int range give -1; 3.0 gives 3.
        return number >= 0 && number <= Integer.MAX_VALUE
                && number == Math.rint(number) ? (int) number : -1;
    }

    static boolean visiblePart(int settled, int total) {
        // Needs at least half, rounded up: total 5 needs 3.
        return total > 0 && settled > 0 && settled >= (total + 1) / 2;
    }

    static boolean fresh(boolean stillShowing,
                          long latestSerial,
                          long requestSerial) {
        return stillShowing && latestSerial == requestSerial;
    }

}
