package ru.talvovan.app_288000005793;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.animation.SettingsStore;
import contacts.ContactsCache;
import stubs.StubServerRule;

/**
 * Runs the app as Android starts it: the stand-in server on a free port with the app's base URL
 * setting pointed at it (StubServerRule), signed in as a user of the seed data (stubs/seed.json,
 * -Drunapp.login=... -Drunapp.password=...), then the manifest's Application class (Robolectric
 * creates it) and launcher activity. Prints the texts the screen shows and writes the window as a PNG
 * (target/main-screen.png, or the path in -Drunapp.png=...).
 *     mvn -q test -Dtest=RunApp
 * Not one of the tests (its name doesn't match the test pattern): it runs only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @SuppressWarnings("unchecked")
    @Test
    public void run() throws Exception {
        System.out.println("Stand-in server: " + stub.server.getBaseUrl() + " (base URL setting: " + SettingsStore.getBaseUrl() + ")");
        String login = System.getProperty("runapp.login", "anna@example.org");
        stub.signIn(login, System.getProperty("runapp.password", "anna-pass"));
        ContactsCache.load();
        stub.idle();
        System.out.println("Signed in as: " + login);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        stub.idle();
        System.out.println("Launcher activity: " + cls.getName());

        View decor = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);

        System.out.println("Texts on the screen:");
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("runapp.png", "target/main-screen.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        } else if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            StringBuilder line = new StringBuilder("  [tabs]");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                line.append(i == tabs.getSelectedTabPosition() ? " *" : "  ").append(tabs.getTabAt(i).getText());
            }
            System.out.println(line);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
