/*
 * The amount and balance rules the wallet jobs rest on: CoinText, shownBalance and the transfer
 * form's amount parsing.
 */
package com.galsarex.toolkit;

import static com.galsarex.toolkit.MainActivity.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ToolkitRunner.class)
public class WalletRulesTest {
    @Test public void coinTextAndShownBalance() {
        assertEquals("123.45", CoinText.amount(12345));
        assertEquals("1.5", CoinText.amount(150));
        assertThrows(IllegalArgumentException.class, () -> CoinText.amount(-1));
        assertThrows(IllegalArgumentException.class, () -> CoinText.amount(1_000_000_000_001L));
        assertEquals("1.5 潼币", AccountNext.shownBalance(json("balance_quanta", "54000000000000")));
        assertEquals("0.000000000001 潼币", AccountNext.shownBalance(json("balance_quanta", "36")));
        assertEquals("低于 0.000000000001 潼币", AccountNext.shownBalance(json("balance_quanta", "35")));
        assertEquals("0 潼币", AccountNext.shownBalance(json("balance_quanta", "0")));
        // Malformed or over the cap: the cents, top level first, then profile's.
        assertEquals("123.45 潼币", AccountNext.shownBalance(json("balance_quanta", "01", "balance_cents", 12345)));
        assertEquals("0.5 潼币", AccountNext.shownBalance(json("balance_quanta", "360000000000000000000001", "profile", json("balance_cents", 50))));
        assertNull(AccountNext.shownBalance(json("balance_cents", 1.5, "profile", json("balance_cents", 50))));
        assertNull(AccountNext.balance(json("balance_cents", 1_000_000_000_001L)));
        assertEquals("查看潼币余额", AccountNext.walletSummary(null));
    }

    @Test public void transferAmounts() {
        assertEquals(Long.valueOf(1), WalletTransfer.cents("0.01"));
        assertEquals(Long.valueOf(1250), WalletTransfer.cents("12.5"));
        assertEquals(Long.valueOf(1_000_000), WalletTransfer.cents("10000.00"));
        for (String bad : new String[] {"0", "0.00", "10000.01", "99999.99", "1.234", "01", ".5", "1e3", ""})
            assertNull(bad, WalletTransfer.cents(bad));
    }
}
