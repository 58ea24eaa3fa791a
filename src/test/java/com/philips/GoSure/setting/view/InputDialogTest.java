/*
 * Checks InputDialog's input rules on a bare Robolectric activity. In SSID mode the field keeps a
 * fixed DASHCAM_ prefix, and confirm is off with three characters after it and on with four. In
 * password mode the field starts empty, and confirm is off at seven characters and on at eight.
 */
package com.philips.GoSure.setting.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.philips.GoSure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    @Test
    public void ssidKeepsItsPrefixAndPasswordNeedsEightCharacters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Slot 0 receives the confirmed text and slot 1 the mode as ssid or pwd; an array lets the
        // anonymous callback write back.
        final String[] confirmed = new String[2];
        InputDialog dialog = new InputDialog(activity, new InputDialog.InputCallback() {
            @Override
            public void onConfirm(String input, int mode) {
                confirmed[0] = input;
                confirmed[1] = mode == R.id.rl_recorder_ssid ? "ssid" : "pwd";
            }
        });
        EditText input = (EditText) dialog.findViewById(R.id.et_dialog_input);
        Button confirm = (Button) dialog.findViewById(R.id.btn_right);

        dialog.showInput(R.id.rl_recorder_ssid);
        assertEquals("DASHCAM_", input.getText().toString());
        input.getText().replace(0, 3, "");          // an edit inside the prefix is undone
        assertEquals("DASHCAM_", input.getText().toString());
        input.append("AB1");
        assertFalse(confirm.isEnabled());
        input.append("2");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertEquals("DASHCAM_AB12", confirmed[0]);
        assertEquals("ssid", confirmed[1]);

        // Switching mode on the same dialog empties the field, so the SSID prefix is not left in
        // the password.
        dialog.showInput(R.id.rl_recorder_pwd);
        assertEquals("", input.getText().toString());
        input.append("1234567");
        assertFalse(confirm.isEnabled());
        input.append("8");
        assertTrue(confirm.isEnabled());
    }
}
