/*
 * Checks that ModeDialog, set to mode 2 and shown over a plain activity, reports a tapped mode to
 * its listener, which records the numbers.
 */
package com.philips.GoSure.home.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.philips.GoSure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModeDialogTest {

    @Test
    public void tappingAnotherModeReportsItsNumberAndTheCurrentOneNothing() {
        ModeDialog dialog = new ModeDialog(Robolectric.buildActivity(Activity.class).setup().get());
        final List<Integer> selected = new ArrayList<>();
        dialog.setListener(new ModeDialog.ModeListener() {
            @Override
            public void onModeSelected(int mode) {
                selected.add(mode);
            }
        });
        dialog.setMode(2);
        dialog.show();
        dialog.findViewById(R.id.tx_race).performClick();
        dialog.findViewById(R.id.tx_babyzoomer).performClick();
        // Exactly one entry: tapping tx_race reported nothing and tapping tx_babyzoomer reported
        // 4.
        assertEquals("[4]", selected.toString());
    }
}
