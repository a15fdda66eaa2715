/*
 * Formats a coin count held in hundredths as plain decimal text without trailing zeros, e.g. 12345
 * → 123.45 and 150 → 1.5.
 */
package com.galsarex.toolkit;

import java.math.BigDecimal;

final class CoinText {
    private CoinText() {
    }

    static String amount(long coins) {
        if (coins < 0 || coins > 1_000_000_000_000L)
            throw new IllegalArgumentException("Invalid balance");
        return BigDecimal.valueOf(coins, 2)
                .stripTrailingZeros()
                .toPlainString();
    }
}
