package com.fendabex.GlutCT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    @Test
    public void launcherOpensWithActionBarMenuAndWeekOne() throws Exception {
        MainActivity main = TestSupport.launch();
        assertTrue(main.getSupportActionBar().isShowing());
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        TestSupport.waitFor(() -> bar.getMenu().size() == 5);
        assertEquals("第 1 周   ", ((TextView) main.findViewById(R.id.week_label)).getText().toString());
    }
}
