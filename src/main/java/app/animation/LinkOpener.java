package app.animation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ru.talvovan.app_288000005793.BaseActivity;

/**
 * Opens a link (a web, file or content url) in the app that shows it; an address on the service
 * (under the base URL) opens its element's page, looked up by the rest of the address.
 */
public class LinkOpener {

    /** Returns false when the link is empty or no app can open it. */
    public static boolean open(String link, Context context, Object source, int x, int y, boolean inApp) {
        if (link == null || link.length() == 0 || context == null) return false;
        String base = logging.Logger.normalizeBaseUrl(SettingsStore.getBaseUrl());
        if (context instanceof BaseActivity && base.length() > 1 && link.startsWith(base)) {
            new ElementLookupTask((BaseActivity) context, link.substring(base.length())).execute();
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.warn("LinkOpener", "no app for " + link);
            return false;
        } catch (android.os.FileUriExposedException e) {
            Log.warn("LinkOpener", "cannot open file link " + link);
            return false;
        }
    }

    /** The menu of a link pressed long: open it, or copy it. */
    public static void showMenu(final String link, final BaseActivity activity, View anchor, int x, int y) {
        java.util.ArrayList<ContextMenus.ContextMenuItem> items = new java.util.ArrayList<ContextMenus.ContextMenuItem>();
        items.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty", "Открыть ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(link, activity, null, -1, -1, false);
            }
        }));
        items.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty", "Копировать ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(android.content.ClipData.newPlainText("link", link));
            }
        }));
        android.graphics.Point size = activity.getScreenSize();
        ContextMenus.show(items, activity, anchor, size.x, size.y, activity.getTopInset(), activity.getBottomInset(), false);
    }
}
