package ru.talvovan.app_288000005793;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appNameResolves() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals("Talvovan", a.getString(R.string.app_name));
    }
}
