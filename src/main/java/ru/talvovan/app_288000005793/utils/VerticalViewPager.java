package ru.talvovan.app_288000005793.utils;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Turns a ViewPager2 into a vertical pager: pages are swiped up and down.
 */
public class VerticalViewPager {

    public static void configure(ViewPager2 pager) {
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
    }
}
