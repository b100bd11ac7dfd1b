/*
 * Opens the user catalogue screen from a contact's popup menu. It reaches the hosting activity
 * through the parent menu listener's fragment and starts the screen as a tracked launch.
 */
package app.marks;

import android.content.Intent;
import android.view.View;

import config.FeatureFlags;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;
import ru.talvovan.app_288000005793.UsersCatalogActivity;

class CatalogClickListener implements View.OnClickListener {

    final UserMenuListener parentListener;

    CatalogClickListener(UserMenuListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void onClick(View view) {
        // UserMenuListener adds this entry when isCatalogEnabled is true, but the click itself is
        // dropped while isCatalogBlocked is true.
        if(FeatureFlags.isCatalogBlocked()) return;
        Intent intent = new Intent(((ContactsMainMenuActivity) parentListener.fragment.getActivity()), UsersCatalogActivity.class);
        BaseActivity.startTrackedActivity(((ContactsMainMenuActivity) parentListener.fragment.getActivity()), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
    }
}
