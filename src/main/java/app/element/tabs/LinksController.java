package app.element.tabs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.animation.AuthManager;
import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.model.Folder;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * The links panel of the home page tab: the home page's picture on top and one row per service
 * folder of the user (AuthManager.getFolders: title and description); a row opens the folder's
 * page in the in-app web page screen.
 */
public class LinksController {

    public int linkCount = 0;

    private BaseActivity activity;
    private LinearLayout linksLayout;
    private ScrollView scrollView;
    private LinearLayout innerLayout;
    private LinearLayout captionsLayout;
    private ImageView imageView;

    public void bindViews(BaseActivity activity, LinearLayout linksLayout, ScrollView scrollView, LinearLayout innerLayout,
                          LinearLayout captionsLayout) {
        this.activity = activity;
        this.linksLayout = linksLayout;
        this.scrollView = scrollView;
        this.innerLayout = innerLayout;
        this.captionsLayout = captionsLayout;
        imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setVisibility(View.GONE);
        innerLayout.addView(imageView, 0);
    }

    /** The picture on top (none: hidden); the links are filled in when there are none yet. */
    public void setImage(Bitmap bitmap) {
        if (imageView == null) return;
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
        update(false);
    }

    /** Drops the links and the picture. */
    public void clear() {
        if (captionsLayout != null) captionsLayout.removeAllViews();
        if (imageView != null) imageView.setVisibility(View.GONE);
        linkCount = 0;
    }

    /** Fills the links from the user's folders: always when forced, else only while there are none. */
    public void update(boolean force) {
        if (activity == null || (!force && linkCount > 0)) return;
        ArrayList<Folder> folders = AuthManager.getFolders();
        captionsLayout.removeAllViews();
        linkCount = 0;
        if (folders == null) return;
        for (final Folder folder : folders) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = ViewUtils.dpToPx(8, activity);
            row.setPadding(padding, padding, padding, padding);
            TextView title = new TextView(activity);
            title.setText(folder.getTitle());
            title.setTextColor(Color.parseColor("#1565C0"));
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            TextView description = new TextView(activity);
            description.setText(folder.getDescription());
            description.setTextColor(Color.parseColor("#404040"));
            row.addView(title);
            row.addView(description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(folder);
                }
            });
            captionsLayout.addView(row);
            linkCount++;
        }
        scrollView.scrollTo(0, 0);
    }

    private void open(Folder folder) {
        Intent intent = new Intent().setClassName(activity, BaseActivity.class.getPackage().getName() + ".WebAppUrlActivity");
        BundleUtils.putString(intent, "web_app_title_param", folder.getTitle());
        BundleUtils.putString(intent, "web_app_start_url_param", folder.getStartUrl());
        BundleUtils.putString(intent, "web_app_element_ids_param", folder.getOwnerId() + ":" + folder.getElementId());
        BundleUtils.putString(intent, "web_app_element_name_param", folder.getTitle());
        BaseActivity.startTrackedActivity(activity, intent, "links:open " + folder);
    }
}
