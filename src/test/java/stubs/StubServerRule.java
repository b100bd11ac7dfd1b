package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.animation.SettingsStore;
import ru.talvovan.app_288000005793.BaseActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * For Robolectric tests that talk to the server: starts the stand-in (StubServer, seed data of
 * stubs/seed.json) on a free port before each test, points the app's base URL setting at it and
 * stops it after the test.
 *     @Rule public StubServerRule stub = new StubServerRule();
 * Background tasks (BackgroundTask, an AsyncTask) run their doInBackground at once, inside
 * execute(); their onPostExecute waits on the main looper until the test calls stub.idle().
 * Screens the test opens with stub.start(...) are closed after it.
 */
public class StubServerRule extends ExternalResource {

    public StubServer server;

    private final List<ActivityController<?>> started = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        server = StubServer.start(0);
        SettingsStore.setBaseUrl(server.getBaseUrl());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        server.stop();
    }

    /** Opens the screen (created, started, resumed, shown) with this intent (null: none); it is closed after the test. */
    public <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c;
    }

    /** Closes a screen opened with start() before the test ends. */
    public void close(ActivityController<?> c) {
        c.pause().stop().destroy();
        started.remove(c);
    }

    /** Runs what is waiting on the main thread, e.g. the onPostExecute of the tasks started. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the app in as this user of the seed data, through the app's own sign-in. */
    public void signIn(String login, String password) {
        BaseActivity.storeCredentials(true, login, password, 0, "", "");
        idle();
    }
}
