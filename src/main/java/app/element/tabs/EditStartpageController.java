/*
 * bindViews keeps the views, wires their listeners and starts a GET of the page. When the answer
 * arrives on the main thread, show fills every view and snapshots collect() as savedState.
 * Background and font colour have no editable view, so they live in fields that setBackground and
 * setFontColor keep in step with their buttons. Back compares a fresh collect() with the snapshot.
 * Saving POSTs collect() and finishes the activity only after the service answers with success.
 * Both requests run on their own threads through requestInBackground.
 */
package app.element.tabs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.animation.ConnectionConfigurer;
import app.animation.Log;
import app.animation.ServerConfig;

import controllers.SettingsRepresentationController;
import strings.StringUtils;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;

/**
 * The admin start-page editor: description, page name, platforms, whether the home page is used
 * and its type (standard, a URL or an application), the start tab, a background image, the font
 * colour and the links. The page is read from the service's "startpage" address when bound and
 * sent back there. Back (or the bar's back icon) leaves at once when nothing changed; otherwise
 * it asks whether to save, leave without saving, or stay.
 */
public class EditStartpageController {

    /**
     * The request code for the image picker; onActivityResult accepts only results that carry it.
     */
    private static final int REQUEST_BACKGROUND = 7301;
    /**
     * Passed to ConfirmDialog and compared with its result; any result other than save or discard,
     * stay included, leaves the screen open.
     */
    private static final int BUTTON_SAVE = 2, BUTTON_DISCARD = -3, BUTTON_STAY = -1;
    private static final String[] COLOR_NAMES = {"Чёрный", "Белый", "Синий", "Зелёный", "Красный"};
    /**
     * Parallel to COLOR_NAMES: the dialog's item index picks the colour here, so both arrays must
     * keep the same length and order.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, 0xFF1E4FA0, 0xFF2E7D32, 0xFFC62828};

    private BaseActivity activity;
    private EditText infoEdit, pageNameEdit, urlEdit;
    private CheckBox androidCheckBox, iosCheckBox, useHomePageCheckBox;
    private LinearLayout homepageTypeLayout, urlLayout, applicationLayout, linksLayout;
    private RadioButton standardRadio, urlRadio, applicationRadio;
    private Spinner applicationSpinner, startTabSpinner;
    private TextView backgroundBtnText, fontColorBtnText;
    private LinearLayout backgroundCancelBtnLayout;

    private JSONArray applications = new JSONArray();
    private String background = "";
    private int fontColor = Color.BLACK;
    /** The page as last loaded or saved; back compares the views with it. */
    private String savedState = null;

    public EditStartpageController() {
    }

    public void bindViews(BaseActivity activity, ScrollView scrollView, LinearLayout totalLayout, LinearLayout editLayout,
                          ImageView appIconImg, TextView infoCaptionText, LinearLayout infoLayout, EditText infoEdit,
                          LinearLayout pageNameLayout, TextView pageNameCaptionText, LinearLayout pageNameEditLayout,
                          EditText pageNameEdit, LinearLayout availableLayout, CheckBox availableForAndroidCheckBox,
                          CheckBox availableForIOSCheckBox, CheckBox useHomePageCheckBox, LinearLayout homepageType,
                          TextView homepageTypeCaptionText, RadioGroup homepageTypeRadioGroup,
                          RadioButton standardRadioButton, RadioButton urlRadioButton, LinearLayout urlLayout,
                          TextView urlCaption, LinearLayout urlEditLayout, EditText urlEdit,
                          RadioButton applicationRadioButton, LinearLayout applicationLayout, TextView applicationCaption,
                          LinearLayout applicationSpinnerLayout, Spinner applicationSpinner, ImageView applicationSpinnerImg,
                          LinearLayout startTabLayout, TextView startTabCaptionText, LinearLayout startTabSpinnerLayout,
                          Spinner startTabSpinner, ImageView startTabSpinnerImg, LinearLayout backgroundImageLayout,
                          TextView backgroundImageCaptionText, LinearLayout backgroundImageBtnLayout,
                          TextView backgroundImageBtnText, LinearLayout backgroundImageCancelBtnLayout,
                          ImageView backgroundImageCancelBtnImage, LinearLayout fontColorLayout,
                          TextView fontColorCaptionText, LinearLayout fontColorBtnLayout, TextView fontColorBtnText,
                          LinearLayout linksLayout, LinearLayout addLinkLayout, LinearLayout addLinkBtnLayout,
                          TextView addLinkBtnText) {
        this.activity = activity;
        this.infoEdit = infoEdit;
        this.pageNameEdit = pageNameEdit;
        this.urlEdit = urlEdit;
        this.androidCheckBox = availableForAndroidCheckBox;
        this.iosCheckBox = availableForIOSCheckBox;
        this.useHomePageCheckBox = useHomePageCheckBox;
        this.homepageTypeLayout = homepageType;
        this.standardRadio = standardRadioButton;
        this.urlRadio = urlRadioButton;
        this.applicationRadio = applicationRadioButton;
        this.urlLayout = urlLayout;
        this.applicationLayout = applicationLayout;
        this.applicationSpinner = applicationSpinner;
        this.startTabSpinner = startTabSpinner;
        this.backgroundBtnText = backgroundImageBtnText;
        this.backgroundCancelBtnLayout = backgroundImageCancelBtnLayout;
        this.fontColorBtnText = fontColorBtnText;
        this.linksLayout = linksLayout;

        // collect maps the spinner position back through START_TABS, so these names must list the
        // tabs in the same order.
        startTabSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                SettingsRepresentationController.getStartTabNames(activity)));

        useHomePageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The type group is shown only while the home page is used, so both listeners
                // re-run the same visibility rules.
                updateVisibility();
            }
        });
        homepageTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateVisibility();
            }
        });
        backgroundImageBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                // The chosen image comes back through onActivityResult with REQUEST_BACKGROUND and
                // is stored as its URI string.
                BaseActivity.startActivityForResultSafe(EditStartpageController.this.activity, pick, REQUEST_BACKGROUND, "eas:background");
            }
        });
        backgroundImageCancelBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means no background; setBackground then hides this cancel button
                // again.
                setBackground("");
            }
        });
        fontColorBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditStartpageController.this.activity)
                        .setItems(COLOR_NAMES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setFontColor(COLORS[which]);
                            }
                        }).show();
            }
        });
        addLinkBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLinkRow("", "");
            }
        });

        // Runs last, so every view is stored and wired before the answer can fill them.
        load();
    }

    /** Reads the page from the service in the background and shows it. */
    private void load() {
        requestInBackground("GET", null, "Не удалось загрузить страницу", "EditStartpageLoad", new AnswerListener() {
            @Override
            public void onAnswer(String body) {
                try {
                    show(new JSONObject(body));
                } catch (Exception e) {
                    // A malformed body is only logged; savedState stays null and back will not
                    // ask.
                    Log.warnException("EAS", "bad startpage", e);
                }
            }
        });
    }

    private void show(JSONObject page) throws Exception {
        infoEdit.setText(page.optString("info"));
        pageNameEdit.setText(page.optString("name"));
        androidCheckBox.setChecked(page.optBoolean("android"));
        iosCheckBox.setChecked(page.optBoolean("ios"));
        useHomePageCheckBox.setChecked(page.optBoolean("use_home_page"));
        int type = page.optInt("type");
        (type == 1 ? urlRadio : type == 2 ? applicationRadio : standardRadio).setChecked(true);
        urlEdit.setText(page.optString("url"));
        // A missing array becomes empty, so the spinner gets no items.
        applications = page.optJSONArray("applications") != null ? page.getJSONArray("applications") : new JSONArray();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < applications.length(); i++) names.add(applications.getString(i));
        applicationSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names));
        // An unknown name gives indexOf -1, and Math.max turns it into the first item.
        applicationSpinner.setSelection(Math.max(names.indexOf(page.optString("application")), 0));
        int tab = java.util.Arrays.asList(SettingsRepresentationController.START_TABS).indexOf(page.optString("start_tab"));
        // A start tab that is not in START_TABS likewise falls back to the first tab.
        startTabSpinner.setSelection(Math.max(tab, 0));
        setBackground(page.optString("background"));
        setFontColor(page.optInt("font_color", Color.BLACK));
        // Old rows are dropped first so that loading again does not duplicate the links.
        linksLayout.removeAllViews();
        JSONArray links = page.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++)
            addLinkRow(links.getJSONObject(i).optString("title"), links.getJSONObject(i).optString("url"));
        // Called directly because setChecked fires the listeners only when the state actually
        // changes, so an unchanged box or radio would leave the layouts as they were.
        updateVisibility();
        // The snapshot is taken from the views, not from the answer, so changes that show makes on
        // its own (an unknown type saved as 0, a missing application filled with the first name)
        // do not count as edits.
        savedState = collect().toString();
    }

    /** The page as the views show it now. */
    private JSONObject collect() {
        JSONObject page = new JSONObject();
        try {
            page.put("info", infoEdit.getText().toString());
            page.put("name", pageNameEdit.getText().toString());
            page.put("android", androidCheckBox.isChecked());
            page.put("ios", iosCheckBox.isChecked());
            page.put("use_home_page", useHomePageCheckBox.isChecked());
            page.put("type", urlRadio.isChecked() ? 1 : applicationRadio.isChecked() ? 2 : 0);
            page.put("url", urlEdit.getText().toString());
            page.put("application", applicationSpinner.getSelectedItem() != null ? applicationSpinner.getSelectedItem().toString() : "");
            // The spinner's position indexes START_TABS, so this stores the tab's key, not its
            // shown name.
            page.put("start_tab", SettingsRepresentationController.START_TABS[startTabSpinner.getSelectedItemPosition()]);
            page.put("background", background);
            page.put("font_color", fontColor);
            JSONArray links = new JSONArray();
            for (int i = 0; i < linksLayout.getChildCount(); i++) {
                // Every child is a row from addLinkRow: child 0 holds the title and child 1 the
                // URL.
                LinearLayout row = (LinearLayout) linksLayout.getChildAt(i);
                links.put(new JSONObject().put("title", ((EditText) row.getChildAt(0)).getText().toString())
                        .put("url", ((EditText) row.getChildAt(1)).getText().toString()));
            }
            page.put("links", links);
        } catch (Exception e) {
            Log.warnException("EAS", "collect", e);
        }
        return page;
    }

    private void addLinkRow(String title, String url) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        EditText titleEdit = new EditText(activity);
        titleEdit.setHint("Название");
        titleEdit.setText(title);
        EditText urlEditView = new EditText(activity);
        urlEditView.setHint("Адрес");
        urlEditView.setText(url);
        // A zero width with weight 1 makes the title and the address share the row equally; the
        // second field gets a copy of these params.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        row.addView(titleEdit, half);
        row.addView(urlEditView, new LinearLayout.LayoutParams(half));
        linksLayout.addView(row);
    }

    private void setBackground(String uri) {
        background = uri;
        backgroundBtnText.setText(uri.length() == 0 ? "Выбрать" : uri);
        backgroundCancelBtnLayout.setVisibility(uri.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private void setFontColor(int color) {
        fontColor = color;
        fontColorBtnText.setTextColor(color);
        // Light colours get a dark backing and dark ones a light backing, so the sample stays
        // readable: white (luminance 1) is shown on dark grey, black (0) on light grey.
        fontColorBtnText.setBackgroundColor(Color.luminance(color) > 0.5f ? Color.DKGRAY : Color.LTGRAY);
    }

    private void updateVisibility() {
        homepageTypeLayout.setVisibility(useHomePageCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        // The URL and application rows follow their radio buttons alone; their parent type layout
        // hides them when the home page is not used.
        urlLayout.setVisibility(urlRadio.isChecked() ? View.VISIBLE : View.GONE);
        applicationLayout.setVisibility(applicationRadio.isChecked() ? View.VISIBLE : View.GONE);
    }

    /** Sends the page in the background; the screen closes once the service has it. */
    private void saveAndClose() {
        // Captured before the request so that savedState matches exactly what was sent.
        final String page = collect().toString();
        requestInBackground("POST", page, "Не удалось сохранить страницу", "EditStartpageSave", new AnswerListener() {
            @Override
            public void onAnswer(String body) {
                // The snapshot is brought up to date before finishing, so a back pressed in
                // between does not ask again.
                savedState = page;
                activity.finish();
            }
        });
    }

    /** What is done on the main thread with the service's answer. */
    private interface AnswerListener {
        void onAnswer(String body);
    }

    /** Sends the request on a thread of its own; back on the main thread a failure is told (failText), an answer handed on. */
    private void requestInBackground(final String method, final String body, final String failText, String threadName,
                                     final AnswerListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call stays off the main thread; only the answer is handed to the
                // main thread.
                final String answer = request(method, body);
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // A null answer only shows failText: a failed load leaves the fields
                        // empty, and a failed save keeps the screen open.
                        if (answer == null) {
                            Toast.makeText(activity, failText, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        listener.onAnswer(answer);
                    }
                });
            }
        }, threadName).start();
    }

    /** The answer's body, or null when the service could not be reached or refused. */
    private static String request(String method, String body) {
        HttpURLConnection connection = null;
        try {
            // GET and POST use the same startpage address; only the method and the body differ.
            connection = (HttpURLConnection) new URL(ServerConfig.toAbsoluteUrl("startpage")).openConnection();
            ConnectionConfigurer.configure(connection);
            connection.setRequestMethod(method);
            // Only the save sends a body; the load passes null and writes nothing.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Any code other than 200, even another 2xx, is logged and treated as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.logErrorResponse(connection);
                return null;
            }
            return StringUtils.readStream(connection.getInputStream());
        } catch (Exception e) {
            Log.warnException("EAS", method + " startpage", e);
            return null;
        } finally {
            // Runs on every path, success or failure.
            if (connection != null) connection.disconnect();
        }
    }

    /** True when back is taken here: the page changed, so the user is asked first. */
    public boolean handleBackPressed() {
        // Returning false lets the caller handle back as usual, which happens when nothing was
        // loaded yet or nothing changed.
        if (savedState == null || savedState.equals(collect().toString())) return false;
        ConfirmDialog dialog = new ConfirmDialog("Домашняя страница", "Сохранить изменения?", BUTTON_SAVE, BUTTON_DISCARD, BUTTON_STAY);
        DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onResult(ConfirmDialog confirmDialog, int result) {
                // Save closes the screen only after the POST succeeds; any other choice just
                // closes the dialog.
                if (result == BUTTON_SAVE) saveAndClose();
                else if (result == BUTTON_DISCARD) activity.finish();
            }
        }, false);
        return true;
    }

    public void onBackIconClick() {
        // The bar's icon asks the same question as back, and leaves at once when back was not
        // taken.
        if (!handleBackPressed()) activity.finish();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or one without a URI leaves the current background as it is.
        if (requestCode == REQUEST_BACKGROUND && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            setBackground(data.getData().toString());
    }

    public boolean handleMessage(Message msg) {
        // No message is handled here, so false lets others take it.
        return false;
    }

    public void onConfigurationChanged() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onResume() {
    }
}
