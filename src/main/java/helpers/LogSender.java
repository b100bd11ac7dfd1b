package helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.animation.ConnectionConfigurer;
import app.animation.Log;
import app.animation.ServerConfig;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * Sends a report (a log text) to the server: POST <base URL>logs with the text as the body.
 * onStart runs on the UI thread before sending, onDone after it, whatever the outcome; unless
 * quiet (or silenced in the settings), a toast tells whether the report (named by what, e.g.
 * "отчета") went out.
 */
public class LogSender {

    public static void send(final Activity activity, final String text, final String what, final boolean quiet,
                            final Runnable onStart, final Runnable onDone) {
        final Handler ui = new Handler(Looper.getMainLooper());
        if (onStart != null) ui.post(onStart);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(ServerConfig.toAbsoluteUrl("logs")).openConnection();
                    ConnectionConfigurer.configure(connection);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
                    out.close();
                    sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    if (!sent) Log.logErrorResponse(connection);
                } catch (Exception e) {
                    Log.warnException("LOGSEND", "sending the report failed", e);
                } finally {
                    Log.closeConnection(connection);
                }
                final boolean ok = sent;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onDone != null) onDone.run();
                        // the settings' "report" checkbox can silence these notices
                        if (!quiet && app.animation.PreferenceStore.getBoolean(controllers.SettingsRepresentationController.SECTION,
                                "show_report_dialog", true, true) && BaseActivity.isActivityAlive(activity)) {
                            Toast.makeText(activity, (ok ? "Отправка " : "Ошибка отправки ") + what,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
