/*
 * Every setting is kept in PreferenceStore under SECTION, with the keys start_page, use_home_page,
 * silent_mode, silent_start_hour and show_report_dialog. bind sets captions and spinner adapters
 * and adds the three font-size rows. It then calls load before attaching the checkbox and hour
 * listeners, so load refreshes the derived parts itself: whether the start-page row is visible,
 * and the silent-mode end time. onPause writes the view state back through save, and onResume
 * reads it again. getStartTab and getStartTabNames are static and need no instance or bound views.
 */
package controllers;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import app.animation.PreferenceStore;

import ru.talvovan.app_288000005793.ActivityEditAdminStartpage;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;
import ru.talvovan.app_288000005793.FontAdjustmentActivity;
import ru.talvovan.app_288000005793.R;

/**
 * The settings screen's controller. It loads the settings into the views when bound and saves
 * them on pause, in the preference section "app_settings": the start tab of the main screen (or
 * the home page instead), silent mode with its start hour, and whether sent reports are told
 * (LogSender). Its rows open the account, the black list, tech info, About, the special page,
 * the home-page editor and the font-size screens.
 */
public class SettingsRepresentationController {

    /**
     * Callbacks for the About, tech-info and special-page rows; the controller only forwards taps
     * to them.
     */
    public interface OnAboutClickListener { void onClick(); }
    public interface OnTechInfoClickListener { void onClick(); }
    public interface OnSpecialPageClickListener { void onClick(); }

    /**
     * Preference section for every key read or written in this class, including by the static
     * getStartTab.
     */
    public static final String SECTION = "app_settings";

    /** The main screen's tab keys, in the start-page spinner's order. */
    public static final String[] START_TABS = {ContactsMainMenuActivity.TAB_CONTACTS, ContactsMainMenuActivity.TAB_ALL_MARKS,
            ContactsMainMenuActivity.TAB_HOMEPAGE, ContactsMainMenuActivity.TAB_SERVICES};
    /**
     * Caption string ids, index for index with START_TABS; the two arrays must keep the same
     * length and order, because a spinner position indexes both.
     */
    private static final int[] START_TAB_NAMES = {R.string.main_tab_contacts, R.string.main_tab_all_marks,
            R.string.main_tab_brandhomepage, R.string.main_tab_services};

    /** Silent mode lasts this many hours from its start. */
    private static final int SILENT_HOURS = 8;

    private final BaseActivity activity;
    private final OnAboutClickListener aboutListener;
    private final OnTechInfoClickListener techInfoListener;
    private final OnSpecialPageClickListener specialPageListener;

    /**
     * These are set only in bind, and load, save and the update methods read them, so bind must
     * run before onPause or onResume.
     */
    private Spinner startPageSpinner, startTimeSpinner;
    private CheckBox homePageCheckBox, silentModeCheckBox, showReportDialogCheckBox;
    private TextView silentModeStart, silentModeEnd;
    private LinearLayout startPageSpinnerLayout;

    public SettingsRepresentationController(BaseActivity activity, OnAboutClickListener aboutListener,
                                            OnTechInfoClickListener techInfoListener,
                                            OnSpecialPageClickListener specialPageListener) {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techInfoListener = techInfoListener;
        this.specialPageListener = specialPageListener;
    }

    /** The tab the main screen opens on: the home page when chosen, else the start page. */
    public static String getStartTab() {
        // While use_home_page is true, start_page is ignored but stays stored; with neither key
        // set, the result is START_TABS[0], the contacts tab.
        if (PreferenceStore.getBoolean(SECTION, "use_home_page", false, true))
            return ContactsMainMenuActivity.TAB_HOMEPAGE;
        return PreferenceStore.getString(SECTION, "start_page", START_TABS[0], true);
    }

    /** The titles of START_TABS. */
    public static String[] getStartTabNames(android.content.Context context) {
        String[] names = new String[START_TAB_NAMES.length];
        // Each id is resolved through the given context, and the result keeps START_TAB_NAMES'
        // order, which is the start-page spinner's order.
        for (int i = 0; i < names.length; i++) names[i] = context.getString(START_TAB_NAMES[i]);
        return names;
    }

    public void bind(LinearLayout totalLayout, TextView myInformationCaption, TextView appElementSettingsLinkCaption,
                     Spinner startPageSpinner, TextView startPageCaption, LinearLayout homePageTotalLayout,
                     CheckBox homePageCheckBox, TextView homePageCaption, CheckBox silentModeCheckBox,
                     TextView silentModeCaption, TextView silentModeTextAbout, TextView silentModeTextBefore,
                     TextView silentModeStart, TextView silentModeTextBetween, TextView silentModeEnd,
                     TextView startTimeText, Spinner startTimeSpinner, ImageView startTimeSpinnerImg,
                     LinearLayout accountLayout, LinearLayout techLayout, ImageView accountImg, ImageView techImg,
                     ImageView aboutImg, TextView accountText, TextView techText, TextView aboutText,
                     ImageView startPageSpinnerImg, LinearLayout startPageSpinnerLayout,
                     CheckBox showReportDialogCheckBox, TextView showReportDialogText, ScrollView mainScrollView,
                     Spinner homePageSpinner, ImageView homePageSpinnerImg, LinearLayout homePageSpinnerLayout,
                     LinearLayout blackListLayout, ImageView blackListImg, TextView blackListText) {
        this.startPageSpinner = startPageSpinner;
        this.startTimeSpinner = startTimeSpinner;
        this.homePageCheckBox = homePageCheckBox;
        this.silentModeCheckBox = silentModeCheckBox;
        this.showReportDialogCheckBox = showReportDialogCheckBox;
        this.silentModeStart = silentModeStart;
        this.silentModeEnd = silentModeEnd;
        this.startPageSpinnerLayout = startPageSpinnerLayout;

        myInformationCaption.setText("Мои данные");
        appElementSettingsLinkCaption.setText("Настройки домашней страницы");
        startPageCaption.setText("Начальная страница");
        homePageCaption.setText("Начинать с домашней страницы");
        silentModeCaption.setText("Тихий режим");
        silentModeTextAbout.setText("Без звука уведомлений " + SILENT_HOURS + " часов");
        silentModeTextBefore.setText("с ");
        silentModeTextBetween.setText(" до ");
        startTimeText.setText("Начало: ");
        accountText.setText("Учётная запись");
        blackListText.setText("Чёрный список");
        techText.setText("Техническая информация");
        aboutText.setText("О приложении");
        showReportDialogText.setText("Сообщать об отправке отчётов");
        // the home page has no choices of its own: the checkbox alone picks it
        homePageSpinnerLayout.setVisibility(View.GONE);

        startPageSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, getStartTabNames(activity)));
        // The hour spinner's position equals the hour: position 0 shows 00:00 and position 23
        // shows 23:00, so load and save use the position as the stored hour.
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) hours[i] = formatHour(i);
        startTimeSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, hours));

        // One row per variant of the font-size screen (FontAdjustmentActivity's types 0..2).
        String[] fontRows = {"Шрифт контактов", "Шрифт сообщений", "Шрифт пометок"};
        for (int i = 0; i < fontRows.length; i++) {
            // A final copy of i for the anonymous listener, so each row opens its own type: 0, 1
            // or 2.
            final int type = i;
            TextView row = new TextView(activity);
            row.setText(fontRows[i]);
            row.setTextColor(activity.getResources().getColor(R.color.settings_link_text));
            row.setPadding(12, 12, 12, 12);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    open(new Intent(activity, FontAdjustmentActivity.class).putExtra("font_adjustment_type", type));
                }
            });
            // techLayout's index grows by one after each insert, so the rows land in order just
            // before it: with techLayout at 5, the rows go to 5, 6 and 7 and techLayout ends at 8.
            // If techLayout is not a direct child, indexOfChild gives -1 and addView appends the
            // row at the end.
            totalLayout.addView(row, totalLayout.indexOfChild(techLayout));
        }

        // load runs before the listeners below are attached, so it calls updateVisibility and
        // updateSilentTimes itself rather than relying on them.
        load();

        homePageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVisibility();
            }
        });
        startTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSilentTimes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The my-data caption goes to the special-page listener; tech info and About answer on
        // both their icon and their text, while the account and black-list rows open by class
        // name.
        myInformationCaption.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { specialPageListener.onClick(); }
        });
        appElementSettingsLinkCaption.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { open(new Intent(activity, ActivityEditAdminStartpage.class)); }
        });
        techImg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { techInfoListener.onClick(); }
        });
        techText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { techInfoListener.onClick(); }
        });
        aboutImg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { aboutListener.onClick(); }
        });
        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { aboutListener.onClick(); }
        });
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openByName("RegisterUserActivity"); }
        });
        blackListLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openByName("BlacklistActivity"); }
        });
    }

    private void load() {
        String startTab = PreferenceStore.getString(SECTION, "start_page", START_TABS[0], true);
        // indexOf gives -1 for a stored key that is not in START_TABS, and Math.max turns that
        // into the first tab.
        int index = Arrays.asList(START_TABS).indexOf(startTab);
        startPageSpinner.setSelection(Math.max(index, 0));
        homePageCheckBox.setChecked(PreferenceStore.getBoolean(SECTION, "use_home_page", false, true));
        silentModeCheckBox.setChecked(PreferenceStore.getBoolean(SECTION, "silent_mode", false, true));
        // The hour is stored as text, parsed and used as the spinner position, so it must be a
        // number from 0 to 23; the default 23 shows 23:00 to 07:00.
        startTimeSpinner.setSelection(Integer.parseInt(PreferenceStore.getString(SECTION, "silent_start_hour", "23", true)));
        // Report notices default to on, unlike the home-page and silent-mode checkboxes.
        showReportDialogCheckBox.setChecked(PreferenceStore.getBoolean(SECTION, "show_report_dialog", true, true));
        updateVisibility();
        updateSilentTimes();
    }

    private void save() {
        // start_page is saved even while the home-page checkbox hides it, so unchecking that box
        // later brings back the earlier tab.
        PreferenceStore.putString(SECTION, "start_page", START_TABS[startPageSpinner.getSelectedItemPosition()], true);
        PreferenceStore.putBoolean(SECTION, "use_home_page", homePageCheckBox.isChecked(), true);
        PreferenceStore.putBoolean(SECTION, "silent_mode", silentModeCheckBox.isChecked(), true);
        // The hour goes back as its decimal string, the form load parses.
        PreferenceStore.putString(SECTION, "silent_start_hour", String.valueOf(startTimeSpinner.getSelectedItemPosition()), true);
        PreferenceStore.putBoolean(SECTION, "show_report_dialog", showReportDialogCheckBox.isChecked(), true);
    }

    private void updateVisibility() {
        // The start-page choice is hidden while the home page is chosen, since getStartTab ignores
        // it then.
        startPageSpinnerLayout.setVisibility(homePageCheckBox.isChecked() ? View.GONE : View.VISIBLE);
    }

    private void updateSilentTimes() {
        int start = startTimeSpinner.getSelectedItemPosition();
        silentModeStart.setText(formatHour(start));
        // The end time wraps past midnight: start 20 gives (20 + 8) % 24 = 4, shown as 20:00 to
        // 04:00.
        silentModeEnd.setText(formatHour((start + SILENT_HOURS) % 24));
    }

    private static String formatHour(int hour) {
        // Locale.US keeps ASCII digits whatever the device locale; %02d pads, so 7 becomes 07:00.
        return String.format(Locale.US, "%02d:00", hour);
    }

    private void open(Intent intent) {
        activity.startActivity(intent);
    }

    /** Screens of other parts are opened by name, so this screen does not depend on their code. */
    private void openByName(String simpleName) {
        // setClassName pairs the activity's package with this full class name; an activity of that
        // name must exist for startActivity to find it.
        open(new Intent().setClassName(activity, "ru.talvovan.app_288000005793." + simpleName));
    }

    public boolean handleMessage(Message message) {
        // Returns false for every message, so none is reported as handled.
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent result) {
    }

    public void onPause() {
        // Saving on each pause keeps the choices however the screen is left.
        save();
    }

    public void onResume() {
        // Reloading on resume shows values written by other code while this screen was paused.
        load();
    }
}
