package com.epam.timer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.StateSet;

import com.epam.timer.widget.CheckableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final int[] CHECKED = {android.R.attr.state_checked};

    @Test
    public void opensAndTogglesWithNoBroker() {
        System.setProperty("broker", "tcp://localhost:1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.message));
        assertNotNull(activity.findViewById(R.id.time));
        CheckableImageView button = activity.findViewById(R.id.sendButton);
        assertFalse(button.isChecked());
        assertFalse(activity.isConnected());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith("reason ")));

        button.performClick();
        assertTrue(button.isChecked());
        assertTrue(StateSet.stateSetMatches(CHECKED, button.getDrawableState()));
        button.performClick();
        assertFalse(button.isChecked());
        assertFalse(StateSet.stateSetMatches(CHECKED, button.getDrawableState()));
    }
}
