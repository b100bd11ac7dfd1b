/*
 * Provides a screen for trying out system fonts, text sizes and line spacing on an editable
 * preview, plus buttons that open diagnostic screens and clear the database. The chosen font name,
 * size in sp, line spacing and preview text live in fields that loadSettings fills from the
 * preference store and saveSettings writes back on pause and stop. Each change, from the font
 * chooser, the plus and minus buttons or typing in the size and spacing edits, updates those
 * fields, refreshes the labels through updateFontViews and restyles the preview through
 * applyFontToPreview. Font names come from Typeface's private system font map, read by reflection
 * into a static list that is rebuilt on every lookup.
 */
package ru.talvovan.app_288000005793;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import logging.Logger;

import strings.StringUtils;

import app.database.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import app.animation.Log;
import app.animation.PreferenceStore;
import app.animation.ResourceUtils;
import app.animation.StatusCounter;
import app.animation.ViewUtils;

import ru.talvovan.app_288000005793.utils.ConfirmDialog;

public class FontTestActivity extends BaseActivity implements View.OnClickListener {

    private EditText previewText;

    private TextView lineSpacingCaption;
    private EditText lineSpacingEdit;
    private Button incLineSpacingButton;
    private Button decLineSpacingButton;

    private Button decSizeButton;
    private Button incSizeButton;

    private Button setDefFontButton;
    private Button setFontButton;

    private TextView currFontNameView;
    private EditText fontSizeEdit;

    private TextView dpiWidthView;


    private LinearLayout updateLayout;
    private Button updateButton;

    /**
     * Shared by all instances of the screen; cleared and refilled from the font map by every call
     * to loadSystemFontNames, so its order follows the map's iteration order and the chooser's
     * adapter sees each refill.
     */
    private static List<String> systemFontNames = new ArrayList();

    /**
     * Null, or a name missing from the font list, means the name is taken from the label's
     * typeface on the next updateFontViews.
     */
    private String fontName       = null;
    /**
     * Size in sp; zero or below means unknown and is replaced from the label's text size by
     * updateFontViews.
     */
    private float  fontSize       =    0f;
    private float  lineSpacing    =    0f;
    // set before the edits are changed from code, so that their watchers skip the change
    private boolean ignoreSizeChange = false;
    private boolean ignoreSpacingChange = false;
    /**
     * Set when no spacing was stored, so the next updateFontViews takes the spacing from the label
     * instead of keeping the parsed 0.
     */
    private boolean resetSpacingPending = false;


    @Override
    public String getStateDescription() {
        return "FontTestActivity";
    }


    private boolean containsFont(String fontName) {
        return (indexOfFont(fontName)>=0);
    }

    /**
     * Reloads the font list before searching, so the index matches the list as it is now; a null
     * name gives -1 without touching the list.
     */
    private int indexOfFont(String fontName) {
        if (fontName==null) return -1;
        loadSystemFontNames();
        return systemFontNames.indexOf(fontName);
    }


    // looks the typeface up in the hidden system font map
    private String findFontName(Typeface typeface) {
        // Returned unchanged when the typeface is null, when no map entry equals it, or when
        // reading the map by reflection fails.
        String result = "unknown";
        if (typeface!=null) {
            try {

                Typeface systemDefaultTypeface = Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
                // The private field is opened with setAccessible; a missing field or denied access
                // throws and is only logged.
                Field field = Typeface.class.getDeclaredField("sSystemFontMap");
                field.setAccessible(true);
                Map map = (Map) field.get(systemDefaultTypeface);
                Set<Map.Entry> entrySet = map.entrySet();
                for (Map.Entry mapEntry : entrySet) {
                    // Values are compared with equals, so the first entry in iteration order
                    // holding an equal Typeface supplies the name.
                    if ( ((Typeface)mapEntry.getValue()).equals(typeface) ) {
                        result = (String)mapEntry.getKey();
                        break;
                    }
                }

            } catch (Exception e) {
                Log.exception(e);
            }
        }
        return result;
    }


    // reads the names of the hidden system font map
    private void loadSystemFontNames() {
        // Cleared first, so a failed reflective read leaves the list empty rather than stale, and
        // indexOfFont then returns -1 for every name.
        systemFontNames.clear();
        try {

            Typeface systemDefaultTypeface = Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            Map map = (Map) field.get(systemDefaultTypeface);
            Set<Map.Entry> entrySet = map.entrySet();
            for (Map.Entry mapEntry : entrySet) {
                systemFontNames.add((String)mapEntry.getKey());
            }

        } catch (Exception e) {
            Log.exception(e);
        }
    }


    private void updateDpiInfo() {
        if (dpiWidthView!=null) {
            // Builds a line such as "DPI=480, SD=411, w=1080 px, h=2340 px" from the density, the
            // smallest width in dp and the screen size in pixels.
            String dpi = String.format("DPI=%s", String.valueOf(ViewUtils.getDensityDpi()));
            String sd  = String.format(", SD=%s", String.valueOf(ViewUtils.getSmallestWidthDp()));
            Point size = getScreenSize();
            String wh = String.format(", w=%d px, h=%d px", size.x, size.y);
            dpiWidthView.setText(dpi + sd +wh);
        }
    }


    /**
     * Fills in missing values from the label view and shows them; the flag says whether both edits
     * are rewritten, which loadSettings and the size clamp need but the chooser and normal typing
     * do not.
     */
    private void updateFontViews(boolean updateFontSizeEdit) {
        if (currFontNameView!=null) {
            // Covers null, "unknown" and names no longer present in the system map.
            if (!containsFont(fontName)) {
                fontName = findFontName(currFontNameView.getTypeface());
            }
            if (fontSize <=0) {
                fontSize = ResourceUtils.pxToSp(currFontNameView.getTextSize(),this);
            }
            if (resetSpacingPending) {
                resetSpacingPending = false;
                // getLineSpacingExtra exists only from API 16, so on older systems the parsed
                // value, 0 when nothing was stored, is kept.
                if (Logger.isApiAtLeast(16)) lineSpacing = currFontNameView.getLineSpacingExtra();
            }
        }
        if (currFontNameView!=null) currFontNameView.setText(fontName);
        if ( (fontSizeEdit!=null) && updateFontSizeEdit ) {
            // The watcher sees the flag, clears it and returns, so the shown value is not parsed
            // back and clamped a second time.
            ignoreSizeChange = true;
            fontSizeEdit.setText( String.valueOf(fontSize) );
        }
        if ( (lineSpacingEdit!=null) && updateFontSizeEdit ) {
            ignoreSpacingChange = true;
            lineSpacingEdit.setText( String.valueOf(lineSpacing) );
        }
    }


    private void loadSettings() {
        ignoreSizeChange = true;
        fontName = PreferenceStore.getString("fonttests", "fonttests_name", "", true);
        // An empty stored name becomes null, so updateFontViews falls back to the label's typeface
        // name.
        if (fontName.length()==0) fontName = null;
        // A missing or unparsable size gives -1, which updateFontViews replaces with the label's
        // text size in sp.
        fontSize = StringUtils.parseFloat(PreferenceStore.getString("fonttests", "fonttests_spsize", "", true), -1);
        String lineSpacingStr = PreferenceStore.getString("fonttests", "fonttests_linespacingsize", "", true);
        // Only a blank stored spacing asks for the label's value; a stored "0.0" stays 0.
        resetSpacingPending = lineSpacingStr.trim().length()==0;
        lineSpacing = StringUtils.parseFloat(lineSpacingStr, 0f);
        updateFontViews(true);
        String previewStr = PreferenceStore.getString("fonttests", "fonttests_text", "Test text", true);
        if (previewText!=null) previewText.setText(previewStr);
    }

    private void saveSettings() {
        // A null name is stored as an empty string, which loadSettings turns back into null.
        PreferenceStore.putString("fonttests", "fonttests_name", StringUtils.orDefault(fontName,""), true);
        PreferenceStore.putFloat("fonttests", "fonttests_spsize", fontSize, true);
        PreferenceStore.putFloat("fonttests", "fonttests_linespacingsize", lineSpacing, true);
        PreferenceStore.putString("fonttests", "fonttests_text", previewText!=null ? previewText.getText().toString() : "", true);
    }


    private void applyFontToPreview() {
        if (previewText!=null) {
            // Typeface.create with a null family name gives the default family, so an unset font
            // still yields a usable typeface.
            Typeface typeface = Typeface.create(fontName, Typeface.NORMAL);
            previewText.setTypeface(typeface);
            ResourceUtils.setTextSizeSp(previewText,fontSize);
            ResourceUtils.setLineSpacing(previewText,lineSpacing);
        }
    }

    private void showFontChooser(Activity activity) {
        AlertDialog.Builder alertDialogItemsBuilder = new AlertDialog.Builder(activity);
        alertDialogItemsBuilder.setTitle("Выбрать шрифт");
        alertDialogItemsBuilder.setNegativeButton("Отмена", null);
        // Refreshes the list the adapter below wraps; indexOfFont reloads it again to find the
        // entry to check, and -1 leaves nothing checked.
        loadSystemFontNames();
        alertDialogItemsBuilder.setSingleChoiceItems(
                new ArrayAdapter<String>(
                        activity,
                        android.R.layout.select_dialog_singlechoice,
                        systemFontNames
                ), indexOfFont(fontName), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Only the name changes, so the edits are left as they are.
                if (item>=0) {
                    fontName = systemFontNames.get(item);
                    updateFontViews(false);
                    applyFontToPreview();
                }
                // Any error from dismissing is swallowed so the choice already applied stands.
                try {
                    dialog.dismiss();
                } catch (Exception e) {}
            }
        });
        alertDialogItemsBuilder.show();
    }



    @Override
    public void setupActionBar() {
        super.setupActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_font_tests));
        refreshActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_tests);

        currFontNameView = (TextView) findViewById(R.id.activityFontTestCurrFontName);
        dpiWidthView = (TextView) findViewById(R.id.activityFontTestsDPIWidthTextView);
        ResourceUtils.styleControl(currFontNameView);
        ResourceUtils.styleControl(dpiWidthView);

        ResourceUtils.styleControl(findViewById(R.id.activityFontTestFontNameCaption));
        ResourceUtils.styleControl(findViewById(R.id.activityFontTestFontSizeCaption));
        fontSizeEdit = (EditText) findViewById(R.id.activityFontTestFontSizeValue);
        ResourceUtils.styleControl(fontSizeEdit);
        setFontButton = (Button) findViewById(R.id.activityFontTestSetFontBtn);
        ResourceUtils.styleControl(setFontButton);

        setDefFontButton = (Button) findViewById(R.id.activityFontTestSetDefFontBtn);
        ResourceUtils.styleControl(setDefFontButton);

        incSizeButton = (Button) findViewById(R.id.activityFontTestIncSizeBtn);
        ResourceUtils.styleControl(incSizeButton);
        decSizeButton = (Button) findViewById(R.id.activityFontTestDecSizeBtn);
        ResourceUtils.styleControl(decSizeButton);

        lineSpacingCaption = (TextView) findViewById(R.id.activityFontTestLineSpacingCaption);
        ResourceUtils.styleControl(lineSpacingCaption);
        lineSpacingEdit = (EditText) findViewById(R.id.activityFontTestLineSpacingValue);
        ResourceUtils.styleControl(lineSpacingEdit);

        incLineSpacingButton = (Button) findViewById(R.id.activityFontTestIncLineSpacingBtn);
        ResourceUtils.styleControl(incLineSpacingButton);
        decLineSpacingButton = (Button) findViewById(R.id.activityFontTestDecLineSpacingBtn);
        ResourceUtils.styleControl(decLineSpacingButton);

        Button btn = (Button) findViewById(R.id.activityFontTestVMG);
        ResourceUtils.styleControl(btn); btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.activityFontTestINI);
        ResourceUtils.styleControl(btn); btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.activityFontTestShowDB);
        ResourceUtils.styleControl(btn); btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.activityFontTestClearDB);
        ResourceUtils.styleControl(btn); btn.setOnClickListener(this);
        // The clear-database button is shown only in debug builds.
        btn.setVisibility( !Logger.isDebugBuild() ? View.GONE : View.VISIBLE );

        updateLayout = (LinearLayout) findViewById(R.id.activityFontTestUpdateLayout);
        updateButton = (Button) findViewById(R.id.activityFontTestUpdate);
        ResourceUtils.styleControl(updateButton);
        // Hidden until updateUpdateLayout runs in onStart, onResume or on an update status
        // message.
        updateLayout.setVisibility(View.GONE);

        setFontButton    .setOnClickListener(this);
        setDefFontButton .setOnClickListener(this);
        incSizeButton    .setOnClickListener(this);
        decSizeButton    .setOnClickListener(this);
        incLineSpacingButton  .setOnClickListener(this);
        decLineSpacingButton  .setOnClickListener(this);
        updateButton     .setOnClickListener(this);

        previewText = (EditText) findViewById(R.id.activityFontTestText);
        ResourceUtils.styleControl(previewText);
        // The preview gets the incoming message bubble background and scrolls its own text.
        NinePatchDrawable bubble = (NinePatchDrawable)ViewUtils.getDrawable(this, R.drawable.msg_bg_in);
        DrawableHelper.setBackground(previewText, bubble);
        previewText.setMovementMethod(new ScrollingMovementMethod());

        // Typing a size applies it at once; this watcher exists before loadSettings runs at the
        // end of onCreate, so loadSettings relies on the skip flags.
        fontSizeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Consumes the single skip requested by code that rewrote the edit.
                if (ignoreSizeChange) {
                    ignoreSizeChange = false;
                    return;
                }

                // Empty, unparsable, zero or negative text becomes 1 sp and both edits are
                // rewritten, so "0" or "" turns into "1.0"; valid text is left as typed.
                fontSize = StringUtils.parseFloat(s.toString(), -1);
                boolean ctrlSize = (fontSize<=0);
                if (ctrlSize) fontSize = 1f;
                updateFontViews(ctrlSize);
                applyFontToPreview();

            }

        });


        lineSpacingEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Cleared by the next programmatic rewrite of the edit, so that rewrite does not
                // loop back here.
                if (ignoreSpacingChange) {
                    ignoreSpacingChange = false;
                    return;
                }

                // Empty or unparsable text counts as 0, and negative values are accepted.
                lineSpacing = StringUtils.parseFloat(s.toString(), 0f);
                // The edit is not rewritten, so normal typing is not overwritten under the cursor.
                updateFontViews(false);
                applyFontToPreview();

            }

        });


        // Runs after both watchers exist, then applies the loaded values to the preview, which
        // loadSettings itself does not do.
        loadSettings();
        applyFontToPreview();
        updateDpiInfo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDpiInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data==null) return;

        switch (requestCode) {
            case 10: {
                if (resultCode==RESULT_OK) {
                    // The chosen item id has its "base_activity_" prefix removed, so
                    // "base_activity_font_test" gives "font_test", the item for this same screen.
                    String itemId = BundleUtils.getStringExtra(data, "chosen_item_fragment", "");
                    String prefix = "base_activity_";
                    if (itemId.startsWith(prefix)) {
                        String action = itemId.replace(prefix, "");
                        if (action.equals("font_test")) return;
                    }
                }
                break;
            }
        }

    }



    // shows the update panel while the update status is not negative
    public void updateUpdateLayout() {
        boolean needShow = StatusCounter.getUpdateStatus() >= 0;
        if (updateLayout!=null) updateLayout.setVisibility( needShow ? View.VISIBLE : View.GONE );
    }


    @Override
    public boolean handleMessage(Message msg) {

        if (super.handleMessage(msg)) return true;

        switch (msg.what) {
            // Only message kind 3 with argument 7 refreshes the update panel; false is returned
            // afterwards too, so the message is reported as not consumed.
            case 3: {
                switch (msg.arg1) {
                    case 7: {
                        updateUpdateLayout();
                        break;
                    }
                }
            }
        }

        return false;
    }



    @Override
    public void onStart(){
        super.onStart();
        // Restores the values saved by onPause and onStop; loadSettings rewrites the edits with
        // the skip flags set, so the watchers do not re-parse them.
        loadSettings();
        updateUpdateLayout();
    }


    @Override
    public void onResume(){
        super.onResume();
        loadSettings();
        updateUpdateLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveSettings();
    }


    @Override
    public void onClick(View v) {

        final Activity activity = this;

        switch (v.getId()) {

            case R.id.activityFontTestSetFontBtn: {
                showFontChooser(activity);
                return;
            }

            case R.id.activityFontTestINI: {
                startTrackedActivity(this, new Intent(this, IniContentsActivity.class), "fta:ini");
                return;
            }

            case R.id.activityFontTestShowDB: {
                startTrackedActivity(this, new Intent(this, AndroidDatabaseManager.class), "fta:db");
                return;
            }

            case R.id.activityFontTestVMG: {
                startTrackedActivity(this, new Intent(this, VMGDemoActivity.class), "fta:vmg");
                return;
            }

            case R.id.activityFontTestClearDB: {
                String message = "Удалить все данные из базы данных?";
                BaseActivity baseActivity = this;
                // Result id 2 is the confirming choice; only it clears the data through
                // DatabaseHelper.clearAll and then ends the whole process with System.exit(0).
                ConfirmDialog dialog = new ConfirmDialog("База данных", message, 2, -3);
                DialogActivity.showDialog(baseActivity, dialog,
                        new ConfirmDialog.ConfirmListener() {
                            @Override public void onResult(ConfirmDialog confirmDialog, int confirmResultId) {
                                if (confirmResultId==2) {
                                    DatabaseHelper.clearAll();
                                    System.exit(0);
                                }
                            }
                        }, false);
                return;
            }

            case R.id.activityFontTestSetDefFontBtn: {
                // Resets the preview's typeface, then marks the name "unknown" so updateFontViews
                // replaces it with the name matching the label's typeface before the preview is
                // styled again.
                ResourceUtils.resetTypeface(previewText,activity);
                fontName = "unknown";
                updateFontViews(false);
                applyFontToPreview();
                return;
            }

            case R.id.activityFontTestIncSizeBtn: {
                if (fontSizeEdit==null) return;
                // The edit is rewritten without a skip flag, so the size watcher parses the new
                // text and applies it, e.g. 14.0 becomes "15.0".
                fontSize += 1f;
                fontSizeEdit.setText( String.valueOf(fontSize) );
                return;
            }

            case R.id.activityFontTestDecSizeBtn: {
                // Lowers the size only while it is above 1: 1.5 goes to 0.5, while 1.0 stays; the
                // watcher then applies the new text.
                if ( (fontSizeEdit==null) || !(fontSize>1f) )  return;
                fontSize -= 1f;
                fontSizeEdit.setText( String.valueOf(fontSize) );
                return;
            }

            case R.id.activityFontTestIncLineSpacingBtn: {
                if (lineSpacingEdit==null) return;
                // Steps of 0.1; the rewrite is not flagged, so the spacing watcher parses and
                // applies the new value.
                lineSpacing += 0.1f;
                lineSpacingEdit.setText( String.valueOf(lineSpacing) );
                return;
            }

            case R.id.activityFontTestDecLineSpacingBtn: {
                if (lineSpacingEdit==null) return;
                // No lower bound is kept, so spacing can go below zero, e.g. 0.0 becomes -0.1.
                lineSpacing -= 0.1f;
                lineSpacingEdit.setText( String.valueOf(lineSpacing) );
                return;
            }

        }

    }

}
