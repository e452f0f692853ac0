/*
 * Checks the main screen as first shown: three tabs in the order Metronome, Strobe, Manual, the
 * pager on the strobe page with its pattern and indicator visible, and the action bar titled
 * Standard; SettingsActivityTest.main supplies the activity.
 */
package com.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.dordatia.strobe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThreeTabsAndTheStrobePageShown() {
        MainActivity activity = SettingsActivityTest.main();
        TabLayout tabs = activity.findViewById(R.id.mainTabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Metronome", tabs.getTabAt(0).getText().toString());
        assertEquals("Strobe", tabs.getTabAt(1).getText().toString());
        assertEquals("Manual", tabs.getTabAt(2).getText().toString());
        // Item 1 is the Strobe tab, the middle one of the three.
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.mainViewPager)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.strobePatternView).isShown());
        assertTrue(activity.findViewById(R.id.indicatorView).isShown());
        assertEquals("Standard", activity.getSupportActionBar().getTitle().toString());
    }
}
