/*
 * Five text views handed to bind get their captions and click handlers here, and nothing runs
 * before bind. A log or screenshot click builds its whole payload inside the click handler: a
 * logcat dump of this process, or the window drawn to a PNG and base64-encoded. It adds a tag in
 * front and hands the result to LogSender, together with runnables that switch the pressed button
 * off and on. Clearing settings wipes PreferenceStore but carries the base URL across the wipe,
 * and the font-test click only calls the listener.
 */
package controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import app.animation.PreferenceStore;
import app.animation.SettingsStore;

import helpers.LogSender;

import ru.talvovan.app_288000005793.BaseActivity;

/**
 * The tech-info screen's controller: shows the server, sends the log or a screenshot of the
 * screen through LogSender, clears the stored INI settings, and passes the font-test request to
 * its listener.
 */
public class InfoController {

    /**
     * Called with no arguments when the font-test row is tapped; the controller does no other work
     * for that row.
     */
    public interface Listener {
        void onRequest();
    }

    private final BaseActivity activity;
    private final Listener listener;

    public InfoController(BaseActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The anonymous click handlers capture these views, which is why sendLog and sendScreenshot
     * are final.
     */
    public void bind(TextView server, final TextView sendLog, final TextView sendScreenshot, TextView clearIni, TextView fontTest) {
        server.setText("Сервер: " + SettingsStore.getBaseUrl());
        sendLog.setText("Отправить лог");
        sendScreenshot.setText("Отправить снимок экрана");
        clearIni.setText("Очистить настройки (INI)");
        fontTest.setText("Тесты шрифтов");

        sendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // readLog runs before LogSender.send is called, so the whole dump is already in
                // the string; the last two arguments are runnables that disable and enable this
                // same button.
                LogSender.send(activity, "log:\n" + readLog(), "лога", false, disable(sendLog), enable(sendLog));
            }
        });
        sendScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogSender.send(activity, "screenshot:" + screenshot(), "снимка экрана", false, disable(sendScreenshot), enable(sendScreenshot));
            }
        });
        clearIni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the server's address is no INI setting ("no base url in DB"): it stays
                String baseUrl = SettingsStore.getBaseUrl();
                // Order matters here: the URL is read before clearAll and written back right after
                // it, so it survives the wipe.
                PreferenceStore.clearAll();
                SettingsStore.setBaseUrl(baseUrl);
                Toast.makeText(activity, "Настройки очищены", Toast.LENGTH_SHORT).show();
            }
        });
        fontTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRequest();
            }
        });
    }

    /**
     * Each call returns a new runnable tied to the given view; disable and enable differ only in
     * the flag passed to setEnabled.
     */
    private static Runnable disable(final View view) {
        return new Runnable() { @Override public void run() { view.setEnabled(false); } };
    }

    private static Runnable enable(final View view) {
        return new Runnable() { @Override public void run() { view.setEnabled(true); } };
    }

    /** This process's log, as logcat keeps it; the failure's text where there is none. */
    private static String readLog() {
        StringBuilder sb = new StringBuilder();
        Process p = null;
        try {
            // -d dumps the buffer and exits instead of following it, -t 500 keeps only the last
            // 500 lines, and --pid limits them to this process, so the read loop below reaches end
            // of stream.
            p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "500", "--pid=" + android.os.Process.myPid()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
            } finally {
                // The reader is closed in its own finally and the process is destroyed in the
                // outer one, so both are released when reading throws; lines read before a failure
                // stay in sb, followed by the failure text.
                reader.close();
            }
        } catch (Exception e) {
            sb.append("(no log: ").append(e.getMessage()).append(")");
        } finally {
            if (p != null) p.destroy();
        }
        return sb.toString();
    }

    /** The window's picture as base64 PNG. */
    private String screenshot() {
        View root = activity.getWindow().getDecorView();
        // A decor view that is not laid out yet measures 0×0, and createBitmap rejects zero sizes,
        // so each side is at least 1 and an unmeasured window yields a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored; NO_WRAP below keeps the base64
        // text on a single line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
