/*
 * Hosts the notifications screen as a ViewPager2 with a TabLayout, both driven by a
 * TalvovanNotificationsRepresentationController. onCreate reads the notification type and pager
 * history from the restored bundle. It then builds the controller with callbacks for opening a
 * tapped contact, supplying the support fragment manager and giving the content container id,
 * binds the two views and initializes it. New intents, messages, back presses, configuration
 * changes and state saving are passed to the controller, with logging or a fallback when it is
 * null. refreshView makes the current page redraw by moving the pager away and back.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.animation.BundleUtils;
import contacts.ContactItem;
import listeners.ElementClickListener;
import logging.Logger;
import strings.StringUtils;
import app.element.tabs.TalvovanNotificationsRepresentationController;

import ru.talvovan.app_288000005793.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity implements View.OnClickListener
    {
    public TalvovanNotificationsRepresentationController representationController;

    FragmentManager fragmentManager = null;

    /**
     * Both fields default to empty and are reset in onCreate before the bundle is read, so a
     * missing bundle or key leaves them empty instead of keeping values from an earlier onCreate
     * call.
     */
    private String notificationType = "";
    private String pagerHistory = "";

    private ViewPager2 viewPager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = getInflater(this).inflate(R.layout.activity_talvovan_notifications_pager, null);

        notificationType = "";
        pagerHistory = "";
        // The two keys differ in case. The type key is the lowercase one that saveState also
        // writes in its fallback, while the history key is uppercase.
        Bundle bundle = restoreBundle(savedInstanceState);
        if (bundle != null) {
            notificationType = BundleUtils.getString(bundle, "talvovan_notification_type", "");
            pagerHistory = BundleUtils.getString(bundle, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
            }

        viewPager = null;
        viewPager = rootView.findViewById(R.id.talvovanNotificationsViewPager);
        VerticalViewPager.configure(viewPager);

        TabLayout tabLayout = rootView.findViewById(R.id.talvovanNotificationsTabLayout);

        representationController = new TalvovanNotificationsRepresentationController(this,
                                                                                 notificationType,
                                                                                 pagerHistory,
                                                                                 R.id.talvovanNotificationsContent,
                                                                                 new ElementClickListener() {
                                                                                     @Override
                                                                                     public void onElementClick(ContactItem contactItem, int selectedElementType) {
                                                                                         openElement(contactItem, selectedElementType);
                                                                                     }
                                                                                 },
                                                                                 new TalvovanNotificationsRepresentationController.FragmentManagerProvider() {
                                                                                     @Override
                                                                                     public FragmentManager getFragmentManager() {
                                                                                         // The support fragment manager is fetched lazily on
                                                                                         // the controller's first request and cached in the
                                                                                         // field, so later calls return the same instance.
                                                                                         if (fragmentManager == null) {
                                                                                             fragmentManager = getSupportFragmentManager();
                                                                                             }
                                                                                         return fragmentManager;
                                                                                         }
                                                                                 },
                                                                                 new TalvovanNotificationsRepresentationController.ContainerIdProvider() {
                                                                                     @Override
                                                                                     public int getContainerId() {
                                                                                         // The same container id is also passed directly as
                                                                                         // the fourth constructor argument.
                                                                                         return R.id.talvovanNotificationsContent;
                                                                                         }
                                                                                 });

        // Only the last two view slots are filled, with the pager and the tab layout, and the rest
        // are null. Binding comes before initialize, and setContentView comes after both, so the
        // controller is set up before the views are attached to the window.
        representationController.bindViews(null, null, null, null, null, viewPager, tabLayout);
        representationController.initialize();

        setContentView(rootView);
        }

    @Override
    public void onStart() {
        super.onStart();
        }

    @Override
    public void onResume() {
        super.onResume();
        }

    @Override
    public boolean processCommand(int requestCode) {
        switch (requestCode) {
            case 5:
                return super.processCommand(requestCode);
            default:
                return super.processCommand(requestCode);
            }
        }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        if(representationController != null) {
            // Only the controller sees the new intent. The notificationType and pagerHistory
            // fields read in onCreate are not updated here.
            representationController.onNewIntent(intent);
            } else {
            Logger.logNullReference("talvovanNotificationsRepresentationController", "onNewIntent");
                }

        }

    @Override
    public void saveState(Bundle memory) {
        // A null bundle is ignored. With a controller, saving is left to it. Otherwise only the
        // notification type is written, under the key onCreate reads, with null stored as an empty
        // string.
        if(memory == null) return;
        try {
            if(representationController != null) {
                representationController.saveState(memory);
                } else {
                BundleUtils.putString(memory, "talvovan_notification_type", StringUtils.orDefault(notificationType, ""));
                }
            } catch (Exception e) {
            }
        }

    @Override
    public boolean handleMessage(android.os.Message message) {
        // The base class sees the message first, and the controller only gets messages the base
        // class did not consume.
        if(super.handleMessage(message)) {
            return true;
            }

        if(representationController != null) {
            return representationController.handleMessage(message);
            } else {
            Logger.logNullReference("talvovanNotificationsRepresentationController", "handleMessage");
            }

        return false;
        }

    /**
     * Redraws the current pager page by briefly switching to the previous one and back
     */
    @Override
    public void refreshView() {
        if(viewPager != null) {
            // Example: on page 3 the pager jumps to 2 and back to 3 without animation, and the
            // controller is told of the refresh. On page 0 both jumps target 0, so deltaIndex
            // equals index and the controller is not notified.
            int index = viewPager.getCurrentItem();
            int deltaIndex = index - 1;
            if(deltaIndex < 0) {
                deltaIndex = 0;
                }

            viewPager.setCurrentItem(deltaIndex, false);
            viewPager.setCurrentItem(index, false);

            if(representationController != null && deltaIndex != index) {
                representationController.onPageRefresh();
                }
            }
        }

    @Override
    public void onBackPressed() {
        // A null controller counts as not handling the key, so the default back behaviour runs.
        boolean superBackPressed = (representationController != null) ? !representationController.onBackPressed() : true;

        if (superBackPressed) { // "Back" key was pressed but not processed by representation controller
            super.onBackPressed();
            }
        }

    @Override
    public void onClick(View view) {
        }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_talvovan_notifications_name));
        updateActionBar();
        }

    @Override
    public String getScreenDescription() {
        // Yields for example "TalvovanNotificationsActivity>no_info" without a controller, or
        // "TalvovanNotificationsActivity>(null)" when the controller's description is null.
        String caption = (representationController != null) ? representationController.getDescription() : "no_info";
        String fullCaption = "TalvovanNotificationsActivity";
        fullCaption = String.format("%s>%s", fullCaption, StringUtils.orDefault(caption, "(null)"));
        return fullCaption;
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(representationController != null) {
            // Unlike onStart and onResume, which only call the base class, this lifecycle event is
            // forwarded to the controller.
            representationController.onConfigurationChanged();
            } else {
                Logger.logNullReference("talvovanNotificationsRepresentationController", "onConfigurationChanged");
            }
        }

    }
