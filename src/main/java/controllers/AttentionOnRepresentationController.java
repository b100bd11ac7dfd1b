/*
 * Builds one list of marks from two settings entries. Each key of the marks entry is an element id
 * and its value is "type;comment". The reminders entry holds a number under the same key, above 0
 * when a reminder is set. load() rebuilds the shown rows and the adapter's labels in step under
 * the two spinners' filters, then calls search(), so the indexes in found always point into the
 * current shown list. step() and showFound() walk those matches and scroll the list to each one. A
 * reload happens on bind, on resume, on an activity result, on a spinner selection and on message
 * 66 for code 36 or 37.
 */
package controllers;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.animation.ViewUtils;
import attention.AttentionSettings;
import contacts.ContactItem;
import core.MessageCodes;
import listeners.ElementClickListener;

import ru.talvovan.app_288000005793.BaseActivity;
import strings.StringUtils;

/**
 * All attention marks of all elements ("type;comment" in MessageCodes.code(3, 37), with the
 * reminders of code(3, 36)) as one list, with a type filter, a reminder filter and a text search
 * whose matches are stepped through with the arrows. A row opens its element.
 */
public class AttentionOnRepresentationController {

    /**
     * The position doubles as the mark type: 0 lets every type through, and 1 to 3 keep only marks
     * of that type, since load() compares typeFilter with row.type directly.
     */
    private static final String[] TYPE_FILTERS = {"Все пометки", "Простые", "Важные", "Не забыть"};
    /**
     * load() reads the position as 0 for all rows, 1 for rows whose reminder is above 0 and 2 for
     * rows whose reminder is 0 or less.
     */
    private static final String[] REMINDER_FILTERS = {"Все", "С напоминанием", "Без напоминания"};
    /**
     * Indexed directly by row.type, so entry 0 is blank and a parsed type must lie in 0..3.
     */
    private static final String[] TYPE_NAMES = {"", "Простая", "Важная", "Не забыть"};

    /**
     * One parsed mark: the element id from the key, the type before the first ';', the decoded
     * comment after it and the reminder value, which is 0 when none is stored.
     */
    private static class Row {
        int objectId;
        int type;
        String comment;
        long reminder;
    }

    private final BaseActivity activity;
    private final ElementClickListener elementClickListener;
    /**
     * true starts the reminder spinner at position 1 ("with reminder"); onNewIntent sets it again.
     */
    private boolean fromReminder;

    /**
     * Rows that pass the filters, in the same order as the adapter's labels, so a list position is
     * also an index here.
     */
    private final List<Row> shown = new ArrayList<Row>();
    /**
     * Indexes into shown of the rows whose comment holds the search text; foundIndex selects the
     * current one.
     */
    private final List<Integer> found = new ArrayList<Integer>();
    private int foundIndex;

    private LinearLayout listLayout;
    private ListView listView;
    private ScrollView noMarksScrollView;
    private LinearLayout filterLayout;
    private LinearLayout searchLayout;
    private EditText searchQueryEdit;
    private TextView searchPositionText;
    private Spinner typeSpinner;
    private Spinner reminderSpinner;
    private LinearLayout preloaderLayout;
    private ArrayAdapter<String> adapter;

    public AttentionOnRepresentationController(BaseActivity activity, ElementClickListener elementClickListener, boolean fromReminder) {
        this.activity = activity;
        this.elementClickListener = elementClickListener;
        this.fromReminder = fromReminder;
    }

    public void bind(LinearLayout mainLayout, LinearLayout listLayout, ListView listView, ScrollView noMarksScrollView,
                     final LinearLayout marksReminderLayout, TextView marksReminderMessage, TextView marksReminderButtonHide,
                     TextView noMarksCaption, TextView noMarksCaptionInvisible, LinearLayout noMarksAddMarkLayout,
                     LinearLayout noMarksTotalLayout, LinearLayout noMarksDummyBottomLayout, LinearLayout filterLayout,
                     ImageView addMarkImageView, View unused, LinearLayout sendCopyLayout, LinearLayout searchLayout,
                     LinearLayout searchPrevNextLayout, LinearLayout searchCloseLayout, ImageView searchCloseImage,
                     LinearLayout searchEditLayout, EditText searchQueryEdit, ImageView searchButtonImage,
                     ImageView searchProgressImage, ImageView searchMenuButtonImage, ImageView arrowLeftImageView,
                     ImageView arrowRightImageView, TextView searchPositionText, LinearLayout spinnerLayout, Spinner spinner,
                     ImageView spinnerImage, LinearLayout foundLayout, ImageView foundImageView,
                     LinearLayout spinnerReminderLayout, Spinner spinnerReminder, ImageView spinnerReminderImage,
                     LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.listLayout = listLayout;
        this.listView = listView;
        this.noMarksScrollView = noMarksScrollView;
        this.filterLayout = filterLayout;
        this.searchLayout = searchLayout;
        this.searchQueryEdit = searchQueryEdit;
        this.searchPositionText = searchPositionText;
        this.typeSpinner = spinner;
        this.reminderSpinner = spinnerReminder;
        this.preloaderLayout = preloaderLayout;

        marksReminderMessage.setText("Пометки ставятся на странице пользователя");
        marksReminderButtonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marksReminderLayout.setVisibility(View.GONE);
            }
        });
        noMarksCaption.setText("Пометок нет");
        // Hides what this screen does not use (adding marks, sending copies, search progress, the
        // found panel); the search bar stays hidden until the menu button is tapped.
        noMarksAddMarkLayout.setVisibility(View.GONE);
        addMarkImageView.setVisibility(View.GONE);
        sendCopyLayout.setVisibility(View.GONE);
        searchProgressImage.setVisibility(View.GONE);
        foundLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);

        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches shown because load() fills both together; the element is
                // passed on with only its id known, labelled "#" plus the id.
                Row row = shown.get(position);
                elementClickListener.onElementClick(new ContactItem(row.objectId, 2, "#" + row.objectId), position);
            }
        });

        // One listener serves both spinners, so any change of filter rebuilds the list with the
        // new positions.
        AdapterView.OnItemSelectedListener reload = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                load();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, TYPE_FILTERS));
        spinner.setOnItemSelectedListener(reload);
        spinnerReminder.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, REMINDER_FILTERS));
        // Set before the listener is attached; load() reads this position.
        spinnerReminder.setSelection(fromReminder ? 1 : 0);
        spinnerReminder.setOnItemSelectedListener(reload);

        searchMenuButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search bar takes the filter bar's place.
                AttentionOnRepresentationController.this.filterLayout.setVisibility(View.GONE);
                AttentionOnRepresentationController.this.searchLayout.setVisibility(View.VISIBLE);
            }
        });
        searchCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is emptied so no search text stays in force while the filter bar is
                // shown.
                AttentionOnRepresentationController.this.searchQueryEdit.setText("");
                AttentionOnRepresentationController.this.searchLayout.setVisibility(View.GONE);
                AttentionOnRepresentationController.this.filterLayout.setVisibility(View.VISIBLE);
            }
        });
        // Each text change reruns search() over the rows shown now, without reloading.
        ViewUtils.onTextChanged(searchQueryEdit, this::search);
        arrowLeftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        arrowRightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });
        // Runs after both spinners have adapters and positions, because load() reads their
        // selected positions.
        load();
    }

    public void onStart() {
    }

    public void onResume() {
        // Picks up marks changed while the screen was not in front.
        load();
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        load();
    }

    public void onNewIntent(Intent intent) {
        fromReminder = intent.getBooleanExtra("marks_try_open_reminder", false);
        // A changed position reruns load() through the spinner's listener.
        reminderSpinner.setSelection(fromReminder ? 1 : 0);
    }

    public void onToggleChanged(boolean isStandard) {
    }

    /** Message 66 for reminders (36) or attention marks (37) reloads the list. Never consumes it. */
    public boolean handleMessage(Message msg) {
        // arg1 matches the second argument of the two codes read in load().
        if (msg.what == 66 && (msg.arg1 == 36 || msg.arg1 == 37)) {
            load();
        }
        // Returning false leaves the message to the other handlers as well.
        return false;
    }

    private void load() {
        AttentionSettings.Entry marks = AttentionSettings.forType(MessageCodes.code(3, 37));
        AttentionSettings.Entry reminders = AttentionSettings.forType(MessageCodes.code(3, 36));
        int typeFilter = typeSpinner.getSelectedItemPosition();
        int reminderFilter = reminderSpinner.getSelectedItemPosition();
        List<String> keys = marks.keys();
        // Keys sort as strings, so "10" comes before "9".
        Collections.sort(keys);
        shown.clear();
        List<String> labels = new ArrayList<String>();
        for (String key : keys) {
            String value = marks.getValue(key, "");
            // Only the first ';' splits the value, so a comment may hold ';' itself: "2;a;b" gives
            // type 2 and the comment "a;b" before decoding.
            int separator = value.indexOf(';');
            Row row = new Row();
            row.objectId = Integer.parseInt(key);
            row.type = Integer.parseInt(value.substring(0, separator));
            row.comment = StringUtils.decodeUrl(value.substring(separator + 1));
            // A mark with no reminder stored reads as "0", which counts as none.
            row.reminder = Long.parseLong(reminders.getValue(key, "0"));
            // Example: with the type filter at 2 and the reminder filter at 1, a type 2 mark with
            // reminder 0 is skipped, and so is any mark of type 1 or 3.
            if ((typeFilter > 0 && row.type != typeFilter) || (reminderFilter == 1 && row.reminder <= 0)
                    || (reminderFilter == 2 && row.reminder > 0)) {
                continue;
            }
            shown.add(row);
            // Example: type 2, comment "x", id 15 and a reminder set give "Важная: x (#15),
            // напоминание".
            labels.add(TYPE_NAMES[row.type] + ": " + row.comment + " (#" + row.objectId + ")" + (row.reminder > 0 ? ", напоминание" : ""));
        }
        // The labels are replaced as a whole so the adapter stays aligned with shown.
        adapter.clear();
        adapter.addAll(labels);
        // When the filters leave nothing, the no-marks panel takes the list's place.
        listLayout.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
        noMarksScrollView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        preloaderLayout.setVisibility(View.GONE);
        // The old matches indexed the previous rows, so they are computed again.
        search();
    }

    /** Finds the rows whose comment holds the search text and goes to the first one. */
    private void search() {
        found.clear();
        // Both the query and the comments are lowercased with the default locale, which makes the
        // match a case-insensitive substring test.
        String query = searchQueryEdit.getText().toString().toLowerCase(Locale.getDefault());
        if (query.length() > 0) {
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).comment.toLowerCase(Locale.getDefault()).contains(query)) {
                    found.add(i);
                }
            }
        }
        // Each new search starts at its first match.
        foundIndex = 0;
        showFound();
    }

    private void step(int delta) {
        if (!found.isEmpty()) {
            // Wraps at both ends: with 3 matches, index 0 and step(-1) give (0 - 1 + 3) % 3 = 2,
            // and index 2 and step(1) give 0.
            foundIndex = (foundIndex + delta + found.size()) % found.size();
            showFound();
        }
    }

    private void showFound() {
        if (found.isEmpty()) {
            // An empty query leaves the position text blank; a query with no match shows "Не
            // найдено".
            searchPositionText.setText(searchQueryEdit.getText().length() > 0 ? "Не найдено" : "");
            return;
        }
        // One-based for display: the second of five matches reads "2 из 5".
        searchPositionText.setText((foundIndex + 1) + " из " + found.size());
        listView.setSelection(found.get(foundIndex));
    }
}
