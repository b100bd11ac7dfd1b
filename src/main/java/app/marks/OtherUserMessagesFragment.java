/*
 * Shows one contact's attention-on mark and reminder, and a history list of past changes to both.
 * The contact comes from the fragment arguments. setupViews runs once per inflated view. It loads
 * the two MarkStorage entries, binds the views, creates the two controllers, then calls
 * updateAttentionOn, updateReminder and loadHistory in that order. onResume and handleMessage
 * repeat those refreshes. Button clicks go to the controllers' save and remove methods, while
 * caption taps open separate activities for editing. objectId stays -1 unless the arguments parse
 * to an element of kind 2, and saveState writes it back under the same bundle key.
 */
package app.marks;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.HistoryAdapter;
import app.adapters.HistoryItem;

import app.animation.AttentionOnController;
import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import app.animation.ListViewStyler;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.TagAnimator;
import app.animation.ViewUtils;

import logging.Logger;
import core.MessageCodes;

import db.MessageDatabase;
import db.QueryBuilder;

import app.contacts.BlacklistUserItem;
import contacts.ContactItem;
import elements.ElementFactory;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.OneAttOnActivity;
import ru.talvovan.app_288000005793.OneReminderActivity;
import ru.talvovan.app_288000005793.R;

import storage.MarkStorage;

import strings.StringUtils;

public class OtherUserMessagesFragment extends BaseMarksFragment implements View.OnClickListener {

    /**
     * Both entries are keyed by the decimal object id and loaded in setupViews, with codes (3,37)
     * for attention-on and (3,36) for reminders; the reminder entry also holds the text under
     * "xmsg" plus the id.
     */
    private MarkStorage.Entry attentionOnMarks;
    private MarkStorage.Entry reminderMarks;
    /**
     * Stays -1 when no arguments exist or the parsed element is not of kind 2; every mark lookup,
     * database query and saved key then uses -1.
     */
    private int objectId = -1;
    /**
     * Created by ElementFactory from objectId in setupViews; updateReminder reads its count 3 to
     * choose the alarm image animation.
     */
    private BlacklistUserItem currentElement = null;

    private LinearLayout marksLayout;
    private LinearLayout attentionOnCaptionLayout;
    private LinearLayout reminderCaptionLayout;
    private TextView attentionOnText;
    private ImageView attentionOnDropdown;
    private ImageView reminderDropdown;
    private ImageView reminderCancelBtn;
    private ImageView attentionOnImage;
    private ImageView reminderImage;
    private TextView reminderTimeText;
    private TextView realReminderText;
    private TextView defaultReminderText;
    private LinearLayout realReminderLayout;

    private LinearLayout historyLayout;
    private ListView historyListView;
    /**
     * The same list instance is handed to historyAdapter, so loadHistory refills it in place
     * rather than replacing it.
     */
    private List<HistoryItem> historyItems;
    private HistoryAdapter historyAdapter;

    private AttentionOnController attentionOnController;
    private ReminderController reminderController;

    /**
     * Makes setupViews run only once per inflated view; onCreateView clears it whenever it
     * inflates a new layout.
     */
    private boolean viewsInitialized = false;

    // init_ui
    private void initAttentionOnController() {
        // Created lazily, so a second setupViews on a new view reuses the existing controller
        // instead of building another.
        if (attentionOnController == null) {
            attentionOnController = new AttentionOnController((BaseActivity) getMainActivity());
            attentionOnController.bindViews(null, null, null, null, null, null, null);
        }
    }
    private void initReminderController() {
        if (reminderController == null) {
            reminderController = new ReminderController((BaseActivity) getMainActivity());
            reminderController.bindViews(null, null, null, null, null, null, null, null);
            // Needs objectId to be parsed already; setupViews sets objectId before calling this.
            reminderController.setElement(objectId, 2);
        }
    }

    // update_from_marks
    private void updateAttentionOn() {
        // Example: a stored value "3;Call%20back" is split at the first ';' into type "3" and rest
        // "Call%20back", giving icon 3 and the decoded, sanitized comment "Call back". A missing
        // entry yields "", so the type falls back to 0 and the mark shows as absent.
        String attentionOnValue = attentionOnMarks.getValue(String.valueOf(objectId), "");
        StringUtils.DelimitedReader reader = new StringUtils.DelimitedReader(attentionOnValue);
        String typeStr = reader.readUntil(';');
        String comment = StringUtils.sanitize(StringUtils.decodeUrl(reader.readRest()));

        int icon = StringUtils.parseInt(typeStr, 0);
        showAttentionOn(icon, comment);

        // After the content changes, the caption is invalidated and its nine-patch background is
        // set again so it redraws at the new size.
        if (attentionOnCaptionLayout != null) {
            attentionOnCaptionLayout.invalidate();
            attentionOnCaptionLayout.forceLayout();
            NinePatchDrawable np = (NinePatchDrawable) ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
            DrawableHelper.setBackground(attentionOnCaptionLayout, np);
        }
    }
    private void updateReminder() {
        // The time is stored under the plain id and the text under "xmsg" plus the id; either one
        // may be missing, and then "" is used.
        String timeMarkStr = reminderMarks.getValue(String.valueOf(objectId), "");
        String text = StringUtils.sanitize(reminderMarks.getValue("xmsg" + String.valueOf(objectId), ""));

        // With an element whose count 3 is positive, the alarm tag is updated with true, and the
        // running animation is stopped when that returns a non-negative result. With no element at
        // all, the tag is updated with false.
        if (currentElement != null) {
            int remCount = currentElement.getCount(3);
            if (remCount > 0) {
                int ret = TagAnimator.updateTarget(111, reminderImage, true, "userReminderAlarm", this);
                if (ret >= 0) {
                    BaseActivity.stopAnimation(reminderImage);
                }
            }
        } else {
            int ret = TagAnimator.updateTarget(111, reminderImage, false, "userReminderAlarm", this);
            if (ret == 0) {
                // A result of 0 resets pivot and rotation so the alarm image is left unrotated.
                reminderImage.setPivotX(0.0f);
                reminderImage.setPivotY(0.0f);
                reminderImage.setRotation(0.0f);
            }
        }

        // A missing or unparseable time becomes 0 before conversion; showReminder treats only a
        // positive result as a set reminder.
        long tlocal = StringUtils.parseLongOr(timeMarkStr, 0L);
        long tm = Logger.toMillis(tlocal);

        showReminder(tm, text);

        if (reminderCaptionLayout != null) {
            reminderCaptionLayout.invalidate();
            reminderCaptionLayout.forceLayout();
            NinePatchDrawable np = (NinePatchDrawable) ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
            DrawableHelper.setBackground(reminderCaptionLayout, np);
        }
    }

    private void showAttentionOn(int attentionOn, String comment) {
        AttentionOnController ctrl = attentionOnController;
        int objId = objectId;

        // A positive type shows the icon at 0.75 scale with its comment. Zero or a negative type
        // passes type 0 and an empty comment to the controller, shows the placeholder caption and
        // hides the icon, so the controller holds the same values the views show.
        if (attentionOn > 0) {
            ctrl.submit(37, objId, attentionOn, comment, false);

            showView(attentionOnImage);
            ctrl.setIcon(attentionOnImage, AttentionOnController.iconFor(attentionOn), 0.75f);
            attentionOnText.setText(comment);
        } else {
            ctrl.submit(37, objId, 0, "", false);

            attentionOnText.setText("Создать пометку");
            attentionOnImage.setVisibility(View.GONE);
        }
    }
    /**
     * The controller gets the time and text before any view changes, for both the set and the
     * cleared case.
     */
    private void showReminder(long utcMillis, String text) {
        reminderController.setReminder(utcMillis, text);

        // Only a positive time counts as set. The cleared branch also hides the cancel button,
        // which no branch here makes visible.
        if (utcMillis > 0L) {
            defaultReminderText.setVisibility(View.GONE);

            showView(realReminderLayout);
            showView(reminderImage);

            reminderTimeText.setText(StringUtils.formatTime(utcMillis));

            showView(realReminderText);
            realReminderText.setText(text);
        } else {
            reminderImage.setVisibility(View.GONE);
            realReminderText.setVisibility(View.GONE);
            realReminderLayout.setVisibility(View.GONE);
            reminderCancelBtn.setVisibility(View.GONE);
            defaultReminderText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns without action for a null view and skips setVisibility when the view is already
     * visible.
     */
    private void showView(View v) {
        if (v == null) return;
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void openAttentionOnActivity() {
        Intent i = new Intent(getMainActivity(), OneAttOnActivity.class);
        // The subtype 37 matches the attention-on code used for attentionOnMarks; the receiving
        // activity also gets objectID.
        BundleUtils.putIntExtra(i, "oosubtype", 37);
        BundleUtils.putIntExtra(i, "objectID", objectId);
        BaseActivity.startTrackedActivity(this, i, "ouraf:showAttOnActivity");
    }
    private void openReminderActivity() {
        Intent i = new Intent(getMainActivity(), OneReminderActivity.class);
        // The reminder activity is given category 2, the same element kind that setupViews
        // accepts.
        BundleUtils.putIntExtra(i, "objectCatID", 2);
        BundleUtils.putIntExtra(i, "objectID", objectId);
        BaseActivity.startTrackedActivity(this, i, "ouraf:showReminderActivity");
    }

    /**
     * Builds one history row per database record for this objectId that matches either code. In
     * each record, column 1 is the action id, column 2 the time, column 3 a values string and
     * column 4 a list of ids.
     */
    private void loadHistory() {
        final ArrayList<HistoryItem> out = new ArrayList<HistoryItem>();

        final int reminderCode = MessageCodes.code(3, 36);
        final int attentionOnCode = MessageCodes.code(3, 37);

        Cursor rs = null;
        try {
            rs = MessageDatabase.query(QueryBuilder.MarkQuery.build(objectId, reminderCode, attentionOnCode));

            if (rs != null && rs.getCount() > 0 && rs.moveToFirst()) {
                do {
                    int actionId = rs.getInt(1);
                    // Any action id other than reminderCode is shown as an attention-on row (kind
                    // 1).
                    int kind = (actionId == reminderCode) ? 0 : 1;

                    long ts = Logger.toMillis(rs.getLong(2));
                    String dateStr = StringUtils.formatTime(ts);

                    // A record with no token matching objectId keeps these defaults and an empty
                    // primary text, and is still added as a row.
                    int flag = -1;
                    boolean valueCleared = false;

                    // The values string is loaded into a scratch entry, which getValue below
                    // queries by the id text.
                    MarkStorage.Entry container = new MarkStorage.Entry(0, 0);
                    container.putValue(rs.getString(3), null);

                    String id = rs.getString(4);
                    StringUtils.DelimitedReader idsReader = new StringUtils.DelimitedReader(id);
                    String primary = "";

                    // tokens are separated by '>', the object id follows the '<' inside each token
                    while (!idsReader.atEnd()) {
                        String token = idsReader.readUntil(">");
                        if (token.length() > 0) {
                            int lt = token.indexOf("<");
                            if (lt >= 0) {
                                String num = token.substring(lt + 1);
                                int len = num.length();
                                if (len > 0) {
                                    int id3 = StringUtils.parseInt(num, -1);
                                    if (id3 == objectId) {
                                        String tick = container.getValue(num, "");
                                        // An empty value for this id counts as removed, whatever
                                        // the record kind.
                                        if (tick.length() == 0) {
                                            valueCleared = true;
                                        } else {
                                            valueCleared = false;
                                        }

                                        if (!valueCleared) {
                                            if (kind == 0) {
                                                // For a reminder, the value is a stored time: "0" or
                                                // unparseable text counts as removed, otherwise it
                                                // is converted and formatted like the reminder time.
                                                int tmp = StringUtils.parseInt(tick, 0);
                                                if (tmp == 0) {
                                                    valueCleared = true;
                                                } else {
                                                    valueCleared = false;
                                                }
                                                if (!valueCleared) {
                                                    primary = "Установлено напоминание на " + StringUtils.formatTime(Logger.toMillis(Long.valueOf(tick)));
                                                }
                                            } else {
                                                StringUtils.DelimitedReader r2 = new StringUtils.DelimitedReader(tick);
                                                // A ';' at position 0, meaning an empty type before
                                                // the separator, counts as a cleared flag. Otherwise
                                                // flag takes the type before the separator.
                                                int i2 = r2.indexOfFrom(";", 0);
                                                // Examples: "4;note" has ';' at index 1, so flag
                                                // becomes 4 and the row reads as flag set. ";note"
                                                // has ';' at index 0, so the row is cleared with
                                                // flag -1.
                                                if (i2 != 0) {
                                                    flag = StringUtils.parseInt(new StringUtils.DelimitedReader(tick).readUntil(';'), -1);
                                                    primary = "Установлен флаг";
                                                } else {
                                                    flag = -1;
                                                    valueCleared = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A cleared row replaces any text set above with the removal message for its
                    // kind.
                    if (valueCleared) {
                        if (kind == 0) {
                            primary = "Снято напоминание";
                        } else {
                            primary = "Снят флаг";
                        }
                    }

                    out.add(new HistoryItem(kind, dateStr, primary, flag, valueCleared));
                } while (rs.moveToNext());
            }
        } finally {
            // The cursor is closed even when reading a record throws.
            if (rs != null) rs.close();
        }

        // The shared list is changed and the adapter notified only inside the Runnable given to
        // runOnUi; out is a separate local list, so the query results are not touched while being
        // copied.
        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                historyItems.clear();
                historyItems.addAll(out);
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
            }
        });

        // Visibility is decided from out, which holds the same rows the Runnable copies, so it
        // does not depend on whether that Runnable has run yet.
        if (out.size() == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    private String contactGroupDrawable(boolean open) {
        // Returns an "@drawable;name" reference for ResourceUtils: true selects the "_right"
        // variant and false the "_down" one. setupViews only passes false.
        return String.format("@drawable;vmg_contact_group%s", open ? "_right" : "_down");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner trace call runs first, and its result is passed as the second argument of the
        // outer call.
        Logger.trace("OURAF.onActivityCreated<", Logger.trace("OURAF.onActivityCreated>", 0L));
    }

    @Override
    public void onClick(View view) {
        // setupViews registers this listener on the two caption layouts, which open the editing
        // activities. The other four ids send save, delete, set and remove to the matching
        // controller.
        switch (view.getId()) {
            case R.id.oneReminderBtnSave:
                reminderController.save();
                break;
            case R.id.oneReminderBtnDelete:
                reminderController.delete();
                break;
            case R.id.attentionOnBtnSet:
                attentionOnController.save();
                break;
            case R.id.attentionOnBtnRemove:
                attentionOnController.remove();
                break;
            case R.id.otherUserAttentionOnLayoutCaption:
                openAttentionOnActivity();
                break;
            case R.id.otherUserReminderLayoutCaption:
                openReminderActivity();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated once and cached; clearing viewsInitialized lets setupViews bind
        // the new view.
        if (getCachedView() == null) {
            View v = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);
            viewsInitialized = false;

            setCachedView(v);
            setupViews(v, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }

    public void setupViews(View fragmentView, Bundle savedInstanceState) {
        if (viewsInitialized) return;
        if (fragmentView == null) return;

        // A fresh list is created here before historyAdapter is built, so the adapter and
        // loadHistory share this instance.
        historyItems = new ArrayList<HistoryItem>();
        attentionOnMarks = MarkStorage.load(MessageCodes.code(3, 37));
        reminderMarks = MarkStorage.load(MessageCodes.code(3, 36));

        marksLayout = (LinearLayout) fragmentView.findViewById(R.id.otherUserMarksLayout);
        attentionOnCaptionLayout = (LinearLayout) fragmentView.findViewById(R.id.otherUserAttentionOnLayoutCaption);
        reminderCaptionLayout = (LinearLayout) fragmentView.findViewById(R.id.otherUserReminderLayoutCaption);
        attentionOnDropdown = (ImageView) fragmentView.findViewById(R.id.otherUserRemindersAttentionOnDropdown);
        reminderDropdown = (ImageView) fragmentView.findViewById(R.id.otherUserRemindersReminderDropdown);
        reminderCancelBtn = (ImageView) fragmentView.findViewById(R.id.otherUserRemindersCancelBtn);
        attentionOnImage = (ImageView) fragmentView.findViewById(R.id.otherUserRemindersAttentionOnImg);
        attentionOnText = (TextView) fragmentView.findViewById(R.id.otherUserRemindersAttentionOnText);
        reminderImage = (ImageView) fragmentView.findViewById(R.id.otherUserRemindersReminderImg);
        reminderTimeText = (TextView) fragmentView.findViewById(R.id.otherUserRemindersReminderTimeText);
        realReminderText = (TextView) fragmentView.findViewById(R.id.otherUserReminderLayoutRealReminderText);
        defaultReminderText = (TextView) fragmentView.findViewById(R.id.otherUserReminderLayoutCaptionDefText);
        realReminderLayout = (LinearLayout) fragmentView.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);

        ViewUtils.applyTextStyle(attentionOnText);
        ViewUtils.applyTextStyle(reminderTimeText);
        ViewUtils.applyTextStyle(realReminderText);
        ViewUtils.applyTextStyle(defaultReminderText);

        attentionOnCaptionLayout.setOnClickListener(this);
        reminderCaptionLayout.setOnClickListener(this);

        historyLayout = (LinearLayout) fragmentView.findViewById(R.id.otherUserRemindersHistoryLayout);
        historyListView = (ListView) fragmentView.findViewById(R.id.otherUserRemindersHistoryListView);
        historyListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

        historyAdapter = new HistoryAdapter(getMainActivity(), historyItems);
        historyListView.setAdapter(historyAdapter);
        historyListView.setDivider(null);
        ListViewStyler.apply(historyListView, getMainActivity(), true);

        // Reset before parsing so a missing bundle or an element of another kind leaves -1, not a
        // value from an earlier setup.
        objectId = -1;
        currentElement = null;

        Bundle args = getArgsOrDefault(savedInstanceState);
        if (args != null) {
            String elementStr = BundleUtils.getString(args, "bundle_param_element", "");
            Logger.ElementPosition elPos = ContactItem.parsePosition(elementStr);
            // Example: a position of kind 2 with id 15 gives objectId 15; a position of any other
            // kind gives -1.
            objectId = elPos.kind == 2 ? elPos.id : -1;
        }

        // The cast expects ElementFactory to return a BlacklistUserItem for kind 2.
        currentElement = (BlacklistUserItem) ElementFactory.create(objectId, 2);

        reminderImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
        attentionOnDropdown.setImageDrawable(ResourceUtils.getDrawable(contactGroupDrawable(false)));
        reminderDropdown.setImageDrawable(ResourceUtils.getDrawable(contactGroupDrawable(false)));

        // The controllers must exist before the update calls, because showAttentionOn and
        // showReminder use them without null checks.
        initAttentionOnController();
        initReminderController();

        updateAttentionOn();
        updateReminder();
        loadHistory();

        viewsInitialized = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 66 with arg1 37 or 36 reloads the history and refreshes the matching section;
        // every message returns false.
        if (msg.what == 66) {
            int actionId = msg.arg1;
            if (actionId == 37) {
                loadHistory();
                updateAttentionOn();
            } else if (actionId == 36) {
                loadHistory();
                updateReminder();
            }
        }

        return false;
    }

    @Override
    public void onPause() { super.onPause(); }
    @Override
    public void onResume() {
        super.onResume();

        // Every resume rereads the marks and history, so values changed while the fragment was
        // paused, for example in the activities opened from the captions, are shown.
        updateAttentionOn();
        updateReminder();
        loadHistory();

        invokeStringCallback(getTag());
    }
    @Override
    public void onStart() {
        super.onStart();

        invokeStringCallback(getTag());
    }
    @Override
    public void onStop() { super.onStop(); }

    @Override
    public void saveState(Bundle outstate) {
        // A null bundle is ignored, and any exception while building the key is swallowed so
        // saving the state never throws.
        if (outstate == null) return;
        try {
            // Writes the same key and kind 2 format that setupViews reads back through
            // getArgsOrDefault.
            BundleUtils.putString(outstate, "bundle_param_element", ContactItem.makeKey(2, objectId));
        } catch (Exception ignored) {}
    }

    @Override
    public String describe() {
        // Gives "OtherUserMessagesFragment>" followed by the element key for objectId.
        return String.format("OtherUserMessagesFragment>%s", ContactItem.makeKey(2, objectId));
    }
}
