/*
 * Checks that formatSignedValue rounds to one decimal and signs positive values: "1.26" gives
 * "+1.3", "-0.66" gives "-0.7", "0" gives "0.0" with no sign, and non-numeric text gives "".
 */
package com.philips.GoSure.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberFormatUtilTest {

    @Test
    public void formatsSignedValuesToOneDecimal() {
        assertEquals("+1.3", NumberFormatUtil.formatSignedValue("1.26", null));
        assertEquals("-0.7", NumberFormatUtil.formatSignedValue("-0.66", null));
        assertEquals("0.0", NumberFormatUtil.formatSignedValue("0", null));
        assertEquals("", NumberFormatUtil.formatSignedValue("EV", null));
    }
}
