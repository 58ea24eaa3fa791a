/*
 * Checks that PhoneEditText groups typed digits 3-4-4, reports the digits without spaces to its
 * listener, and that isPhoneValid accepts only a full number with a valid first digit.
 */
package com.philips.GoSure.login.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneEditTextTest {

    @Test
    public void groupsTypedDigitsAndValidatesTheNumber() {
        PhoneEditText edit = new PhoneEditText(RuntimeEnvironment.getApplication());
        final List<String> reported = new ArrayList<>();
        edit.setInputListener(new PhoneEditText.PhoneInputListener() {
            @Override
            public void onPhoneTextChanged(String phone) {
                reported.add(phone);
            }
        });

        // "13812345678" shows as "138 1234 5678", while the listener's latest report is the bare
        // eleven digits.
        edit.setText("13812345678");
        assertEquals("138 1234 5678", edit.getText().toString());
        assertEquals("13812345678", reported.get(reported.size() - 1));
        assertTrue(edit.isPhoneValid());

        edit.setText("23812345678");   // must start with 1 or 9
        assertFalse(edit.isPhoneValid());
        // Ten digits are grouped 3-4-3 and fail validation, so a valid number needs all eleven.
        edit.setText("1381234567");    // one digit short
        assertEquals("138 1234 567", edit.getText().toString());
        assertFalse(edit.isPhoneValid());
    }
}
