package ru.talvovan.app_288000005793.utils;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;

import app.animation.BackgroundTask;
import app.animation.Log;
import app.animation.ServiceRequests;
import contacts.ContactItem;
import contacts.ContactOperations;
import strings.StringUtils;

/**
 * The user's black list as the server answered it last (ids of the blocked users), its changes,
 * and complaints about elements sent to the server.
 */
public class BlacklistHelper {

    private static final HashSet<Integer> blocked = new HashSet<>();

    /** True when the user with this id is on the black list. */
    public static boolean isBlockedType(int userId) {
        return getBlacklistState(userId) == 1;
    }

    /** 1 when the user is on the black list, else 0. */
    public static int getBlacklistState(int userId) {
        synchronized (blocked) {
            return blocked.contains(userId) ? 1 : 0;
        }
    }

    /** Takes over the black list of a server reply {"users":[{"id":..},..]}. */
    public static void setBlacklist(String reply) {
        JSONObject json = ContactOperations.parse(reply);
        JSONArray users = json == null ? null : json.optJSONArray("users");
        if (users == null) {
            return;
        }
        synchronized (blocked) {
            blocked.clear();
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                if (u != null) blocked.add(u.optInt("id"));
            }
        }
    }

    /** Takes over one user's state as the server gave it with the user's info. */
    public static void markBlocked(int userId, boolean isBlocked) {
        synchronized (blocked) {
            if (isBlocked) blocked.add(userId);
            else blocked.remove(userId);
        }
    }

    /** Adds the user to the black list or takes it off, on the server. */
    public static void setBlacklistState(final int userId, final boolean add) {
        new BackgroundTask() {
            @Override
            protected Void doInBackground(Void... params) {
                setBlacklist(ContactOperations.requestBlacklist(add ? "/add" : "/remove", "user=" + userId));
                return null;
            }
        }.execute();
    }

    /**
     * Asks for the text of a complaint about the element and sends it (with the place it was made
     * from, e.g. "ms_user"); confirm shows the outcome as a toast.
     */
    public static void openComplaint(final Activity activity, final ContactItem element, final boolean confirm,
                                     String text, final String source) {
        final EditText edit = new EditText(activity);
        if (text != null) edit.setText(text);
        new AlertDialog.Builder(activity)
                .setTitle("Жалоба")
                .setView(edit)
                .setNegativeButton("Отменить", null)
                .setPositiveButton("Отправить", (dialog, which) -> {
                    final String complaint = edit.getText().toString().trim();
                    if (complaint.length() == 0) {
                        return;
                    }
                    ServiceRequests.send("complaint", "kind=" + element.getKind() + "&id=" + element.getId()
                            + "&source=" + source + "&text=" + StringUtils.encode(complaint), error -> {
                        if (error != null) {
                            Log.warnException("COMPLAINT", "not sent", error);
                        }
                        if (confirm) {
                            Toast.makeText(activity, error == null ? "Жалоба отправлена" : "Жалоба не отправлена: " + error.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .show();
    }
}
