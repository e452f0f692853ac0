package com.dordatia;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;


import com.google.android.material.tabs.TabLayout;
import com.dordatia.strobe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThreeTabs() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.mainTabLayout);
        assertEquals(3, tabs.getTabCount());
        System.out.println("TITLE " + activity.getSupportActionBar().getTitle() + " / " + activity.getSupportActionBar().getSubtitle());
    }
}
