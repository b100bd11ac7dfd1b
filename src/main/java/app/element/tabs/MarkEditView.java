/*
 * Edits one mark attached to an element or message: its text, repeat flag, reminder, attached
 * images and favorite link. Changes are written through FavoriteChecker. The constructor stores
 * ids and the saved baseline values. bindViews hands over every view and then runs initViews,
 * which wires listeners, fills both spinners and loads the text through setEditText. buildState
 * compares the current UI against the baseline fields. Its change type drives the Save button,
 * confirmSave and confirmThen. A second flow handles in-text search through matchPositions, a list
 * shared with the editor. handleMessage re-reads the mark row from Database when it is told the
 * mark changed elsewhere.
 */
package app.element.tabs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.MarkItem;
import app.adapters.PickerAdapter;
import app.adapters.PickerItem;

import app.animation.AttachmentCollector;
import app.animation.BundleUtils;
import app.animation.ContextMenus;
import app.animation.DisplayHelper;
import app.animation.DrawableHelper;
import app.animation.ImageUtils;
import app.animation.IntentParser;
import app.animation.LinkMovementFactory;
import app.animation.LinkOpener;
import app.animation.Log;
import app.animation.ReminderDialogs;
import app.animation.ReminderRules;
import app.animation.ResourceUtils;
import app.animation.TagAnimator;
import app.animation.ViewUtils;

import app.core.ImageEncoder;
import logging.Logger;

import app.db.Database;
import app.db.MarkTable;

import contacts.ContactItem;
import elements.ElementFactory;

import app.favorites.FavoriteChecker;
import app.favorites.FeedMarkChecker;
import app.favorites.UserMarkChecker;

import listeners.PointProvider;

import app.text.ImageKeys;
import strings.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.OneElementActivity;
import ru.talvovan.app_288000005793.OtherUserActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.WebAppUrlActivity;
import ru.talvovan.app_288000005793.utils.CameraUtils;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;
import ru.talvovan.app_288000005793.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000005793.utils.FlowLayout;

/**
 * Single mark editing/viewing view.
 * <p>
 * Owns UI fields, adapters, and most event handlers of the mark screen;
 * dependencies are passed via constructor + listener objects.
 */
public class MarkEditView implements View.OnClickListener {
    /**
     * Host activity, used as the Context for inflation, dialogs, toasts and permission requests.
     * Only applyPaddings checks it for null; the other methods assume it is set.
     */
    private BaseActivity activity;

    private RelativeLayout rootLayout = null;

    /** id пометки или -1, если пометка добавляется */
    private int markId = -1;
    /**
     * Element id pair, used for FavoriteChecker lookups, for reminder-text writes and for the
     * alarm listener callback.
     */
    private int elementSerId = -1;
    private int elementNumId = -1;

    /**
     * Message id pair. The constructor builds element from it only when both values are
     * non-negative. It also keys preview images and attachment file names, and getAttachmentsFor
     * matches requests against it.
     */
    private int msgNumId = -1;
    private int msgSerId = -1;

    /**
     * Key into FavoriteChecker.registry(). A positive value enables action 10022 and attaches the
     * registry info when a new mark is created.
     */
    private int favoriteId = -1;

    /**
     * Stays null unless both message ids are non-negative; it is passed as-is to every
     * FavoriteChecker write.
     */
    private ContactItem element = null;

    /**
     * Saved repeat flag, one side of the buildState comparison. The constructor clamps negative
     * values to 0.
     */
    private int flagIndex = 0;
    /**
     * Saved reminder moment in epoch seconds, with 0 meaning no timed reminder. showSnoozeMenu
     * produces such values by dividing milliseconds by 1000.
     */
    private int reminderTime = 0;
    /**
     * Reminder key used instead of a fixed time. It becomes null when ReminderRules rejects it, so
     * buildState sees an empty key and a missing key the same way.
     */
    private String reminderText = null;

    /**
     * Revision of the stored row this screen last accepted. Case 64 of handleMessage only offers
     * to reload when the database shows a higher number.
     */
    private int oldRevision = 0;
    /**
     * Baseline text, including any leading attachments block. buildState compares
     * getTextWithAttachments(false) with it, and getTextWithAttachments falls back to it when no
     * editor is bound.
     */
    private String originalText = "";
    /**
     * Link-to-favorite state shown by the star. The constructor and buildState derive it from
     * getFavoriteStatus() >= 0, so statuses 0 and 1 both count as linked.
     */
    private boolean favoriteFlag = false;
    private int selectedFlag = -1;
    /**
     * Body text and attachments block split off by setEditText. They are kept apart from
     * originalText, which still holds the combined string.
     */
    private String originalBody = "";
    private String attachmentsBlock = "";

    /**
     * Repeat-flag popup that is currently shown. toggleFlagPopup dismisses it before anything
     * else, so at most one exists at a time.
     */
    private PopupWindow flagPopup = null;

    /**
     * Counts touches on the repeat spinner. Its item listener only persists a choice while this is
     * positive, which filters out selections made by setSelection in code. onResume and onPause
     * reset it.
     */
    private int pendingScrolls = 0;
    /**
     * Created in initViews. When run, it copies the current text, with local images kept as URI
     * strings, into originalText so the text no longer counts as changed.
     */
    private Runnable textSyncTask = null;

    /**
     * Once true, scrollOnFocus and onPause stop forcing the editor back to the top. openSearch
     * sets it so a jump to a match is not undone.
     */
    private boolean scrolledToTop = false;
    /**
     * Maps each local image Uri added by addAttachmentPreview to its MIME type, in insertion
     * order. It also serves as the duplicate guard, and getAttachmentsString(true) skips any Uri
     * row without an entry here.
     */
    private LinkedHashMap<Object, String> attachedUris = new LinkedHashMap<>();
    private HashSet<String> urlSet = new HashSet<>();
    /**
     * URLs of the remote previews that loadPreviews built successfully. Case 86 of handleMessage
     * refreshes only these.
     */
    private HashSet<String> imageUrls = new HashSet<>();
    private int unusedIndexA = -1;
    private int unusedIndexB = -1;
    private int unusedIndexC = -1;
    private float[] paddingCache = new float[]{-1f, -1f, 0f, 0f};
    private PopupWindow remindPopup = null;
    /**
     * Cleared by setEditText each time new content is loaded.
     */
    private String pendingText = "";
    /**
     * Read by isSearchVisible, which in turn decides what handleBackKey does.
     */
    private boolean searchVisible = false;
    /**
     * Gate for updateTitleViews, set through setLinksVisible.
     */
    private boolean linksVisible = false;
    private boolean dirtyFlag = false;
    /**
     * Start offsets of search matches in the editor text, in ascending order. initViews hands this
     * same list to textEdit.setSearchPositions, so it is always cleared and refilled in place and
     * never reassigned; a new list would not reach the editor.
     */
    private ArrayList<Integer> matchPositions = new ArrayList<>();
    /**
     * Query of the last search. setSearchMode empties it, and the editor's text watcher only
     * re-searches while it is non-empty.
     */
    private String searchQuery = "";
    /**
     * Whether search mode is on. updateSearchNavigation does nothing while it is false.
     */
    private boolean searchActive = false;
    private boolean pendingRefresh = false;
    /**
     * Index into matchPositions of the current match, or -1 when no match could be picked.
     */
    private int searchPosition;
    /**
     * Paddings read from the mark_bg nine-patch. They stay -1 until applyPaddings has read them,
     * and any negative value makes it read them again.
     */
    private int paddingTop = -1;
    private int paddingLeft = -1;
    private int paddingRight = -1;
    private int paddingBottom = -1;
    // === Views ===
    private LinearLayout extraLayout;
    private ImageView filterAnchor;
    private TextView filterLabel;
    private ImageView filterArrow;
    private LinearLayout reminderLayout;
    private ImageView reminderIcon;
    private TextView reminderLabel;
    private ImageView reminderArrow;
    /**
     * Main text editor. It receives matchPositions and the search string for highlighting, and
     * reports pixel positions of character offsets.
     */
    private EditTextWithKeyPrelistener textEdit;
    private ScrollView contentScroll;
    private Button saveButton;
    private Button cancelButton;
    private Button deleteButton;
    private LinearLayout alarmLayout;
    private ImageView alarmIcon;
    private TextView createdText;
    /**
     * Anchor view for the snooze popup menu; its clicks are routed to onClick.
     */
    private TextView menuAnchor;
    private TextView secondaryLabel;
    private ScrollView previewScroll;
    /**
     * Holds one row container per attached image. A row's tag is the remote URL String or the
     * local Uri, and getAttachmentsString, buildImageXml and updatePreviewImages all rely on that
     * tag.
     */
    private FlowLayout previewFlow;
    private LinearLayout previewContainer;
    private Spinner alarmSpinner;
    private Spinner repeatSpinner;
    private EditText searchInput;
    private LinearLayout searchBar;
    private ImageView searchCloseIcon;
    private LinearLayout matchCounterLayout;
    private ImageView prevMatchButton;
    private ImageView nextMatchButton;
    private TextView matchCounterText;
    private LinearLayout clearLayout;
    private ImageView clearIcon;
    private LinearLayout searchButtonLayout;
    private ImageView attachIcon;
    private ImageView sendIcon;
    private TextView attachLabel;
    private LinearLayout linkLayout;
    private LinearLayout favoriteLayout;
    private ImageView favoriteIcon;
    private LinearLayout sourceLayout;
    private TextView sourceText;

    private TextView titleView;
    private TextView titleTextView;

    // === Adapters ===
    private PickerAdapter repeatAdapter;
    /**
     * alarmAdapter shows alarmItems. setReminder clears that list and refills it with one item,
     * then notifies this adapter.
     */
    private PickerAdapter alarmAdapter;
    /**
     * Six entries built in initViews from FavoriteChecker.repeatIndex(0..5); spinner positions map
     * back to flags through the same call.
     */
    private ArrayList<PickerItem> repeatItems;
    private ArrayList<PickerItem> alarmItems;

    // === Callbacks ===
    private FinishListener finishListener;
    private ModifyListener modifyListener;
    private CloseListener closeListener;
    private AlarmListener alarmListener;
    private TextSubmitListener textSubmitListener;

    private PointProvider markStore;

    // === Constructor ===
    public MarkEditView(BaseActivity activity,
                        int markId, int elementSerId, int elementNumId,
                        int msgNumId, int msgSerId,
                        int flagIndex, int reminderTime, String reminderText,
                        int oldRevision, String originalText, int favoriteId,
                        TextSubmitListener textSubmitListener,
                        AlarmListener alarmListener,
                        CloseListener closeListener,
                        FinishListener finishListener,
                        ModifyListener modifyListener,
                        PointProvider markStore) {
        this.activity = activity;
        this.markId = markId;
        this.elementSerId = elementSerId;
        this.elementNumId = elementNumId;
        this.msgNumId = msgNumId;
        this.msgSerId = msgSerId;
        this.favoriteId = favoriteId;
        this.flagIndex = flagIndex;
        this.reminderTime = reminderTime;
        this.reminderText = reminderText;
        this.oldRevision = oldRevision;
        this.originalText = originalText;
        // getFavoriteStatus reads the element and message ids, so this must stay after they are
        // assigned. Only the -1 result, an invalid id combination, counts as not linked.
        this.favoriteFlag = getFavoriteStatus() >= 0;
        this.textSubmitListener = textSubmitListener;
        this.alarmListener = alarmListener;
        this.closeListener = closeListener;
        this.finishListener = finishListener;
        this.modifyListener = modifyListener;
        this.markStore = markStore;
        // When either message id is negative, element stays null and later FavoriteChecker calls
        // receive null.
        if ((msgNumId >= 0) && (msgSerId >= 0)) {
            element = ElementFactory.create(msgNumId, msgSerId);
        }
        // Negative inputs become 0 so buildState and setReminder can treat 0 as none. reminderText
        // is nulled when ReminderRules rejects it.
        if (this.flagIndex < 0) this.flagIndex = 0;
        if (this.reminderTime < 0) this.reminderTime = 0;
        if (!ReminderRules.isNotEmpty(reminderText)) this.reminderText = null;
    }

    // === Private methods ===
    private void applyDefaultLayout(boolean applyPadding) {
    }

    /**
     * Reads the padding of the mark_bg nine-patch and applies its left and right values to
     * contentScroll, with a fixed 1.25dp top and 2.5dp bottom. Once all four cached values are
     * non-negative, the whole block is skipped.
     */
    private void applyPaddings() {
        BaseActivity currActivity = activity;
        if (currActivity == null) return;
        if ((paddingTop < 0) || (paddingLeft < 0) || (paddingRight < 0) || (paddingBottom < 0)) {
            NinePatchDrawable markBgPatch = (NinePatchDrawable) ResourceUtils.getDrawable(
                    currActivity, R.drawable.mark_bg);
            Rect outRect = new Rect();
            if (markBgPatch.getPadding(outRect)) {
                // Math.abs keeps the cached values non-negative, which is also what stops this
                // block from running again.
                paddingTop = Math.abs(outRect.top);
                paddingLeft = Math.abs(outRect.left);
                paddingRight = Math.abs(outRect.right);
                paddingBottom = Math.abs(outRect.bottom);
            }
            if (contentScroll != null) {
                int scrollTopPadding = ViewUtils.dpToPx(1.25f, activity);
                int scrollBottomPadding = ViewUtils.dpToPx(2.5f, activity);
                contentScroll.setPadding(paddingLeft, scrollTopPadding,
                        paddingRight, scrollBottomPadding);
            }
        }
    }

    /**
     * Shows the go-to-source row, and sets its label, only when FavoriteChecker has an entry for
     * this element and that entry reports itself as favorite.
     */
    private void updateSourceLink() {
        FavoriteChecker.FavoriteEntry favEntry = FavoriteChecker.find(new Logger.ElementPosition(elementSerId, elementNumId));
        boolean isFavorite = favEntry != null && favEntry.isFavorite();
        if (isFavorite && (sourceText != null)) {
            sourceText.setText("Перейти к источнику");
        }
        if (sourceLayout != null) {
            sourceLayout.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns -1 when FavoriteChecker rejects the id combination, and 0 when no entry exists. For
     * an entry of type feed_msgs or msgs_with_user, it returns 1 when the matching checker
     * confirms the link, else 0. Other types give 0. Callers only test >= 0, so 0 and 1 both mean
     * linked.
     */
    private int getFavoriteStatus() {
        if (!FavoriteChecker.favoriteIsValid(elementSerId, elementNumId, msgSerId, msgNumId)) {
            return -1;
        }
        FavoriteChecker.FavoriteEntry favEntry = FavoriteChecker.find(new Logger.ElementPosition(elementSerId, elementNumId));
        if (favEntry == null) return 0;
        switch (favEntry.type) {
            case "feed_msgs":
                if (FeedMarkChecker.check(msgSerId, msgNumId, favEntry.position.serId, favEntry.position.numId)) {
                    return 1;
                } else {
                    return 0;
                }
            case "msgs_with_user":
                // Passes 123 as the first argument; the number comes from the code as-is and is
                // used the same way in the favorite toggle listener.
                if (UserMarkChecker.check(123, favEntry.position.serId, favEntry.position.numId)) {
                    return 1;
                } else {
                    return 0;
                }
        }
        return 0;
    }

    private void takePhoto() {
        CameraUtils.startCamera(activity, "MEAct", "Пометка");
    }

    private void pickFromGallery() {
        // Uses request code 114, which getActivityResultType maps to result type 1 when the
        // activity returns.
        CameraUtils.startGallery(activity, 114, "MEAct");
    }

    /**
     * Works out which match the viewport is on, updates the "n of m" counter and enables or
     * disables the arrows. The current match is kept if it is on screen. Otherwise the first
     * visible match wins, then the last match above the viewport, then the first one below. For
     * matches [10, 200, 900] with visible characters 300..600, offset 200 is the last one above,
     * so index 1 is picked and the counter reads 2 of 3.
     */
    private void updateSearchNavigation() {
        if (!searchActive) return;
        if (textEdit == null) return;
        // With no matches or no query, the counter is hidden and searchPosition keeps its old
        // value.
        if (matchPositions.size() == 0 || searchQuery == null || searchQuery.length() == 0) {
            matchCounterLayout.setVisibility(View.GONE);
            return;
        }
        Layout editLayout = textEdit.getLayout();
        if (editLayout == null) return;
        Rect visibleRect = new Rect();
        textEdit.getLocalVisibleRect(visibleRect);
        // Maps the editor's locally visible rectangle to the first and last text lines it touches.
        int startLine = editLayout.getLineForVertical(visibleRect.top);
        int endLine = editLayout.getLineForVertical(visibleRect.bottom);
        int lineTopCoord = editLayout.getLineTop(startLine);
        // A line whose top lies above the visible rectangle is only partly shown, so the range
        // starts at the next line. The bottom check below trims a partly shown last line the same
        // way.
        if (lineTopCoord < visibleRect.top) {
            startLine++;
        }
        int lineBottomCoord = editLayout.getLineBottom(endLine);
        if (lineBottomCoord > visibleRect.bottom) {
            endLine--;
        }
        // Guards against a negative line index reaching getLineStart or getLineEnd.
        if ((startLine < 0) || (endLine < 0)) return;
        int visibleCharStart = editLayout.getLineStart(startLine);
        int visibleCharEnd = editLayout.getLineEnd(endLine);
        int startMatchIdx = -1;
        // Searches again when the current index is out of range or its match lies outside the
        // visible characters.
        if (searchPosition < 0 || searchPosition >= matchPositions.size() ||
                matchPositions.get(searchPosition) < visibleCharStart || matchPositions.get(searchPosition) > visibleCharEnd) {
            startMatchIdx = -1;
            int firstMatchAbove = -1;
            int firstMatchBelow = -1;
            for (int idx = 0; idx < matchPositions.size(); idx++) {
                int charPos = matchPositions.get(idx);
                if (charPos >= visibleCharStart && charPos <= visibleCharEnd) {
                    startMatchIdx = idx;
                    break;
                }
                // firstMatchAbove is overwritten on every earlier match, so it ends as the nearest
                // one above. firstMatchBelow is only set once, so it holds the nearest one below.
                if (charPos < visibleCharStart) {
                    firstMatchAbove = idx;
                } else if (charPos > visibleCharEnd && firstMatchBelow < 0) {
                    firstMatchBelow = idx;
                }
            }
            if (startMatchIdx < 0) {
                startMatchIdx = (firstMatchAbove >= 0) ? firstMatchAbove : firstMatchBelow;
            }
        } else {
            startMatchIdx = searchPosition;
        }
        searchPosition = startMatchIdx;
        int totalMatches = matchPositions.size();
        // A negative index shows "?" in the counter instead of a number.
        String visibleFromIdx = searchPosition >= 0 ? String.valueOf(searchPosition + 1) : "?";
        matchCounterText.setText(String.format("%s из %s", visibleFromIdx, String.valueOf(totalMatches)));
        ViewUtils.applyTextStyle(matchCounterText);
        matchCounterLayout.setVisibility(View.VISIBLE);
        // Next is enabled while at least one match follows the current one, and previous while the
        // current index is above 0. With matches [5, 40, 90] and index 1, both are enabled.
        boolean isBelow = (searchPosition >= 0) && (totalMatches - searchPosition) > 1;
        boolean isAbove = searchPosition > 0;
        // A single match is always the current one, so its arrows depend instead on whether it
        // sits below or above the visible range. This lets the user scroll back to it.
        if (matchPositions.size() == 1) {
            int matchPos = matchPositions.get(0);
            isBelow = false;
            isAbove = false;
            if (matchPos > visibleCharEnd) {
                isBelow = true;
            } else if (matchPos < visibleCharStart) {
                isAbove = true;
            }
        }
        if (nextMatchButton != null) {
            final String enabledTag = "true";
            final String disabledTag = "false";
            int iconDrawRes = isBelow ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
            Drawable nextDrawable = ResourceUtils.getDrawable(activity, iconDrawRes);
            if (nextDrawable != null) {
                // newDrawable().mutate() gives this button its own drawable instance, so state
                // changes on it do not leak into other views that share the resource.
                nextDrawable = nextDrawable.getConstantState().newDrawable().mutate();
                DrawableHelper.setBackground(nextMatchButton, nextDrawable);
            }
            String tagStr = isBelow ? enabledTag : disabledTag;
            // The "true"/"false" tag is what the arrow click listeners in initViews check before
            // calling navigateMatch.
            nextMatchButton.setTag(tagStr);
        }
        if (prevMatchButton != null) {
            final String enabledTag = "true";
            final String disabledTag = "false";
            int prevDrawableRes = isAbove ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
            Drawable prevDrawable = ResourceUtils.getDrawable(activity, prevDrawableRes);
            if (prevDrawable != null) {
                prevDrawable = prevDrawable.getConstantState().newDrawable().mutate();
                DrawableHelper.setBackground(prevMatchButton, prevDrawable);
            }
            String tagStr = isAbove ? enabledTag : disabledTag;
            prevMatchButton.setTag(tagStr);
        }
    }

    /**
     * Adds one repeat-flag row to the popup. The flag is stored as a string tag on the row
     * container, and a click parses it back with 0 as the fallback, persists it through
     * setFlagIndex(…, true) and closes the popup.
     */
    private void addFilterItem(Context context, LinearLayout parent, int repeatFlag) {
        if ((parent == null) || (context == null)) return;
        if (!BaseActivity.isActivityAlive(activity)) return;
        View filterItemView = BaseActivity.getInflater(activity)
                .inflate(R.layout.mark_filter_item_layout, null, false);
        ImageView filterIcon = filterItemView.findViewById(R.id.markFilterImg);
        ImageView animIcon = filterItemView.findViewById(R.id.markFilterAnimatedImg);
        TextView labelText = filterItemView.findViewById(R.id.markFilterText);
        View containerView = filterItemView.findViewById(R.id.markFilterTotalLayout);
        String iconDrawable = ElementMarksController.getRepeatIcon(repeatFlag, false);
        filterIcon.setImageDrawable(ResourceUtils.getDrawable(iconDrawable));
        animIcon.setVisibility(View.GONE);
        ViewUtils.setTextSize(labelText, context, ViewUtils.density * 1.5f);
        String labelContent = ElementMarksController.getRepeatLabel(repeatFlag);
        labelText.setText(labelContent);
        labelText.setPadding(0, 0, ViewUtils.dpToPx(5.0f, context), 0);
        containerView.setTag(String.valueOf(repeatFlag));
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagValue = (String) v.getTag();
                int flagVal = (tagValue != null) ? StringUtils.parseInt(tagValue, 0) : 0;
                setFlagIndex(flagVal, true);
                toggleFlagPopup(false);
            }
        });
        parent.addView(filterItemView);
    }


    /**
     * Returns true when the caller may finish at once, and false when this method already finished
     * or handed finishing to a dialog. An empty new mark returns true without saving. An empty
     * existing mark asks whether to delete it, and both answers finish the screen. A change type
     * of 0, nothing changed, returns true.
     */
    private boolean confirmSave() {
        boolean isExistingMark = markId >= 0;
        final MarkState currState = buildState();
        if (currState.changeType == -1) {
            if (!isExistingMark) return true;
            ConfirmDialog confirmDialog = new ConfirmDialog("Пометка",
                    "Не задано ни одно из полей, удалить заметку?", 2, -3);
            DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onResult(ConfirmDialog dlg, int resCode) {
                    if (resCode == 2) {
                        // Deletion runs only on result 2; any other answer still reaches
                        // notifyFinish below, so the mark stays as stored.
                        FavoriteChecker.deleteMark(element, markId);
                    }
                    notifyFinish();
                }
            }, false);
            return false;
        }
        if (currState.changeType != 1) return true;
        // An existing mark counts as text-unchanged when the current text, with local images kept
        // as URI strings, equals the baseline. A new mark always goes through the text dialog.
        boolean textUnchanged;
        if (isExistingMark) {
            textUnchanged = originalText.equals(currState.originalTextValue);
        } else {
            textUnchanged = false;
        }
        if (textUnchanged) {
            // The text is unchanged, so the other fields are written without asking, and the
            // method returns false because it has already finished the screen.
            FavoriteChecker.updateMark(element, markId,
                    currState.originalTextValue, currState.flagIndexValue, currState.reminderTimeValue);
            FavoriteChecker.setReminderText(element, elementSerId, elementNumId, currState.reminderTextValue);
            FavoriteChecker.saveFavorite(element, elementSerId, elementNumId, favoriteFlag,
                    null, null, null, null, null);
            notifyModified();
            notifyFinish();
        } else {
            final boolean isNew = !isExistingMark;
            ConfirmDialog confirmDialog = new ConfirmDialog("Пометка",
                    "Сохранить изменения в тексте пометки?", 2, -3, -1);
            DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onResult(ConfirmDialog dlg, int resCode) {
                    // Result -3 finishes without saving, and result 2 saves and then finishes. Any
                    // other result returns before notifyFinish and leaves the screen open.
                    if (resCode != -3) {
                        if (resCode != 2) return;
                        if (isNew) {
                            ContactItem.Info favoriteInfo = (favoriteId > 0) ?
                                    (ContactItem.Info) FavoriteChecker.registry().get(favoriteId) : null;
                            // createMark's return value becomes markId, so the notifyModified call
                            // that follows can pass the positive-id check and report the new mark.
                            markId = FavoriteChecker.createMark(element, getTextWithAttachments(true),
                                    currState.flagIndexValue, currState.reminderTimeValue,
                                    favoriteInfo, "", false, null, null, null);
                        } else {
                            // getTextWithAttachments(true) turns local images into uploaded file
                            // names, unlike the comparison text, which kept them as URIs.
                            FavoriteChecker.updateMark(element, markId, getTextWithAttachments(true),
                                    currState.flagIndexValue, currState.reminderTimeValue);
                            FavoriteChecker.setReminderText(element, elementSerId, elementNumId,
                                    currState.reminderTextValue);
                            FavoriteChecker.saveFavorite(element, elementSerId, elementNumId, favoriteFlag,
                                    null, null, null, null, null);
                        }
                        notifyModified();
                    }
                    notifyFinish();
                }
            }, false);
        }
        return false;
    }

    /**
     * The spinner tag is what getRepeatIndex reads back, so it is set even when the selection does
     * not change. Selecting a position here triggers the spinner's item listener, but
     * pendingScrolls stops that from writing again. The flag alone is persisted, with text and
     * reminder passed as null, and only when setText is true and the value really changed.
     */
    private void setFlagIndex(int newFlagIndex, boolean setText) {
        if (repeatSpinner == null) return;
        if (newFlagIndex < 0) newFlagIndex = 0;
        repeatSpinner.setTag(String.valueOf(newFlagIndex));
        int spinnerPosition = FavoriteChecker.repeatPosition(newFlagIndex);
        repeatSpinner.setSelection(spinnerPosition);
        boolean changedChoice = (flagIndex != newFlagIndex);
        flagIndex = newFlagIndex;
        if (!setText || !changedChoice) return;
        FavoriteChecker.updateMark(element, markId, null, newFlagIndex, null);
        notifyModified();
    }

    /**
     * Picks the filled star resource when linked and the "_standard" variant otherwise, then
     * refreshes the go-to-source row.
     */
    private void setFavorite(boolean isFavorite) {
        favoriteFlag = isFavorite;
        if (favoriteIcon != null) {
            String starInfix = isFavorite ? "" : "_standard";
            String starDrawable = String.format("@drawable;vmg_favorites_star%s", starInfix);
            Drawable starImgDrawable = ResourceUtils.getDrawable(starDrawable);
            favoriteIcon.setImageDrawable(starImgDrawable);
        }
        updateSourceLink();
    }

    /**
     * Shows a single alarm item in one of three states: none, a dated reminder, or a periodic
     * reminder identified by key. The spinner tag gets the seconds as a decimal string when
     * positive, otherwise the key. For example, setReminder(-1, null, true) shows the none item,
     * tags null, hides the alarm row and stores 0. It persists only when refresh is set and the
     * time or key actually changed.
     */
    private void setReminder(int reminderSec, String reminderKey, boolean refresh) {
        if (alarmSpinner == null) return;
        boolean hasReminder = (reminderSec > 0) || (reminderKey != null);
        String reminderRaw = reminderKey;
        // A positive time wins over the key for the tag, but reminderText below still stores the
        // key that was passed in.
        if (reminderSec > 0) reminderRaw = String.valueOf(reminderSec);
        alarmItems.clear();
        String displayText;
        if (!hasReminder) {
            displayText = "Не установлен";
            PickerItem noGoalItem = new PickerItem(displayText,
                    ElementMarksController.getFlagIcon(false, false), false,
                    ElementMarksController.getFlagIcon(false, false), false);
            alarmItems.add(noGoalItem);
        } else if (reminderSec > 0) {
            displayText = MarkItem.formatDate(reminderSec, true);
            PickerItem reminderItem = new PickerItem(displayText,
                    ElementMarksController.getFlagIcon(true, true), false,
                    ElementMarksController.getFlagIcon(true, true), false);
            alarmItems.add(reminderItem);
        } else {
            displayText = "Периодически";
            PickerItem periodicItem = new PickerItem(displayText,
                    ElementMarksController.getFlagIcon(true, true), false,
                    ElementMarksController.getFlagIcon(true, true), false);
            alarmItems.add(periodicItem);
        }
        if (alarmAdapter != null) {
            alarmAdapter.notifyDataSetChanged();
        }
        alarmSpinner.setTag(reminderRaw);
        // The alarm row appears only for a timed reminder whose moment is already in the past.
        boolean isExpired = (reminderSec > 0) && (reminderSec <= (System.currentTimeMillis() / 1000));
        setAlarmVisible(isExpired);
        boolean changed = (reminderTime != reminderSec) || !StringUtils.equalsSafe(reminderText, reminderKey);
        // Negative times, such as the -1 used to clear a reminder, are stored as 0.
        int newReminderSec = (reminderSec > 0) ? reminderSec : 0;
        reminderTime = newReminderSec;
        reminderText = reminderKey;
        if (!refresh || !changed) return;
        FavoriteChecker.updateMark(element, markId, null, null, newReminderSec);
        FavoriteChecker.setReminderText(element, elementSerId, elementNumId, reminderText);
        notifyModified();
    }

    /**
     * Stores every view and then runs initViews. initViews dereferences most of these without null
     * checks, so callers must pass real views for them.
     */
    public void bindViews(LinearLayout extraLayoutParam, ImageView filterAnchorParam,
                          TextView filterLabelParam, ImageView filterArrowParam,
                          LinearLayout reminderLayoutParam, ImageView reminderIconParam,
                          TextView reminderLabelParam, ImageView reminderArrowParam,
                          EditTextWithKeyPrelistener textEditParam, ScrollView contentScrollParam,
                          Button saveButtonParam, Button cancelButtonParam, Button deleteButtonParam,
                          LinearLayout alarmLayoutParam, ImageView alarmIconParam,
                          TextView createdTextParam, TextView menuAnchorParam,
                          TextView secondaryLabelParam, ScrollView previewScrollParam,
                          FlowLayout previewFlowParam, LinearLayout previewContainerParam,
                          Spinner alarmSpinnerParam, Spinner repeatSpinnerParam,
                          RelativeLayout rootLayoutParam, EditText searchInputParam,
                          LinearLayout searchBarParam, ImageView searchCloseIconParam,
                          LinearLayout matchCounterLayoutParam, ImageView prevMatchButtonParam,
                          ImageView nextMatchButtonParam, TextView matchCounterTextParam,
                          LinearLayout clearLayoutParam, ImageView clearIconParam,
                          LinearLayout searchButtonLayoutParam, ImageView attachIconParam,
                          ImageView sendIconParam, TextView attachLabelParam,
                          LinearLayout linkLayoutParam,
                          LinearLayout favoriteLayoutParam, ImageView favoriteIconParam,
                          LinearLayout sourceLayoutParam, TextView sourceTextParam) {
        extraLayout = extraLayoutParam;
        filterAnchor = filterAnchorParam;
        filterLabel = filterLabelParam;
        filterArrow = filterArrowParam;
        reminderLayout = reminderLayoutParam;
        reminderIcon = reminderIconParam;
        reminderLabel = reminderLabelParam;
        reminderArrow = reminderArrowParam;
        textEdit = textEditParam;
        contentScroll = contentScrollParam;
        saveButton = saveButtonParam;
        cancelButton = cancelButtonParam;
        deleteButton = deleteButtonParam;
        alarmLayout = alarmLayoutParam;
        alarmIcon = alarmIconParam;
        createdText = createdTextParam;
        menuAnchor = menuAnchorParam;
        secondaryLabel = secondaryLabelParam;
        previewScroll = previewScrollParam;
        previewFlow = previewFlowParam;
        previewContainer = previewContainerParam;
        alarmSpinner = alarmSpinnerParam;
        repeatSpinner = repeatSpinnerParam;
        rootLayout = rootLayoutParam;
        searchInput = searchInputParam;
        searchBar = searchBarParam;
        searchCloseIcon = searchCloseIconParam;
        matchCounterLayout = matchCounterLayoutParam;
        prevMatchButton = prevMatchButtonParam;
        nextMatchButton = nextMatchButtonParam;
        matchCounterText = matchCounterTextParam;
        clearLayout = clearLayoutParam;
        clearIcon = clearIconParam;
        searchButtonLayout = searchButtonLayoutParam;
        attachIcon = attachIconParam;
        sendIcon = sendIconParam;
        attachLabel = attachLabelParam;
        linkLayout = linkLayoutParam;
        favoriteLayout = favoriteLayoutParam;
        favoriteIcon = favoriteIconParam;
        sourceLayout = sourceLayoutParam;
        sourceText = sourceTextParam;
        initViews();
    }

    // === Public API ===
    public void updateTitleViews() {
        if (!linksVisible) return;
        final View.OnClickListener openMarksListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.openMarkList(activity, element, false);
            }
        };
        if (titleView != null) {
            String markTitle = FavoriteChecker.hasMark(elementSerId, elementNumId) ?
                    String.format("%s >", "Пометка") : "Пометка";
            titleView.setText(markTitle);
            titleView.setVisibility(View.VISIBLE);
            titleView.setOnClickListener(openMarksListener);
            ViewParent titlePlViewParent = titleView.getParent();
            if ((titlePlViewParent != null) && (titlePlViewParent instanceof LinearLayout)) {
                ((LinearLayout) titlePlViewParent).setOnClickListener(openMarksListener);
            }
        }
        if (titleTextView != null) {
            String reminderStr = MarkItem.formatReminder(element, favoriteId);
            titleTextView.setText(reminderStr);
            titleTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            boolean hasText = reminderStr.length() > 0;
            titleTextView.setVisibility(hasText ? View.VISIBLE : View.GONE);
            titleTextView.setOnClickListener(openMarksListener);
        }
    }

    /**
     * Gives previewScroll the flow's maximum available height, or wrap_content when the flow is
     * hidden or reports no positive height. New LayoutParams replace the old ones, so any margins
     * or weight on previewScroll are reset.
     */
    public void updatePreviewHeight() {
        if ((previewFlow == null) || (previewScroll == null)) return;
        int maxHeight = previewFlow.getMaxAvailableHeight();
        if (previewFlow.getVisibility() == View.GONE) {
            maxHeight = 0;
        }
        int scrollHeight = (maxHeight <= 0) ? LinearLayout.LayoutParams.WRAP_CONTENT : maxHeight;
        previewScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight));
    }

    /**
     * Applies the font family and the scaled size from AppSettings. onResume calls it again so
     * changed settings take effect.
     */
    public void applyFontSize() {
        if (textEdit == null) return;
        ViewUtils.applyFont(textEdit, AppSettings.getFontFamily());
        float scaledSize = ViewUtils.scaledFont(AppSettings.getScale(), activity);
        ViewUtils.setTextSize(textEdit, scaledSize);
    }

    /**
     * Reloads the drawable of every preview row whose tag equals the URL, by finding its child
     * ImageView tagged PREVIEW_IMG_TAG. Returns how many images were swapped, which case 86 of
     * handleMessage turns into its return value.
     */
    public int updatePreviewImages(String attachmentStr) {
        if ((previewFlow == null) || (previewFlow.getChildCount() == 0) ||
                (attachmentStr == null) || (attachmentStr.length() == 0)) return 0;
        int totalChildren = previewFlow.getChildCount();
        int updatedCount = 0;
        for (int childIdx = 0; childIdx < totalChildren; childIdx++) {
            View childView = previewFlow.getChildAt(childIdx);
            if (childView == null) continue;
            Object tagData = childView.getTag();
            if (tagData == null || !(tagData instanceof String) ||
                    !((String) tagData).equals(attachmentStr) || !(childView instanceof ViewGroup)) continue;
            ViewGroup containerGroup = (ViewGroup) childView;
            for (int subIdx = 0; subIdx < containerGroup.getChildCount(); subIdx++) {
                View subChild = containerGroup.getChildAt(subIdx);
                if ((subChild == null) || (subChild.getTag() == null) ||
                        !subChild.getTag().equals("PREVIEW_IMG_TAG")) continue;
                ((ImageView) subChild).setImageDrawable(loadPreviewDrawable(attachmentStr));
                updatedCount++;
            }
        }
        return updatedCount;
    }

    public boolean isSearchVisible() {
        return searchVisible;
    }

    public void applyEditStyle(EditText editText, boolean isMultiline) {
    }

    /**
     * Null and empty are treated the same on both sides, so a null stored text compared with "" is
     * not a change.
     */
    public boolean isTextChanged(String newText) {
        return !StringUtils.orDefault(originalText, "").equals(StringUtils.orDefault(newText, ""));
    }

    /**
     * Adds a row for a remote image URL: the scaled preview plus a delete icon. Returns false for
     * an empty URL, a dead activity or an undecodable image, and loadPreviews counts only true
     * results.
     */
    public boolean addImagePreview(final String imageUrl) {
        if ((imageUrl == null) || (imageUrl.length() == 0)) return false;
        final BaseActivity baseActivity = activity;
        if (!BaseActivity.isActivityAlive(baseActivity)) return false;
        Drawable previewDrawable = loadPreviewDrawable(imageUrl);
        if (previewDrawable == null) return false;
        String imgKey = ImageKeys.baseKey(null, msgSerId, msgNumId);
        String indexedKey = ImageKeys.withIndex(imgKey, previewFlow.getChildCount());
        // The row height is the longest screen side plus twice the 10dp padding. On a 1080x2340
        // screen at density 3, that is 2340 + 2x30 = 2400 px.
        int maxDimension = Math.max(ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
        int padding = ViewUtils.dpToPx(10.0f, baseActivity);
        int containerHeight = maxDimension + (padding * 2);
        final LinearLayout rowContainer = new LinearLayout(baseActivity);
        rowContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, containerHeight));
        rowContainer.setTag(imageUrl);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);
        rowContainer.setGravity(Gravity.CENTER_VERTICAL);
        rowContainer.setPadding(padding, padding, padding, padding);
        ImageView previewImage = new ImageView(baseActivity);
        previewImage.setImageDrawable(previewDrawable);
        previewImage.setTag("PREVIEW_IMG_TAG");
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if ((clickedView != null) && (clickedView.getParent() != null) &&
                        (clickedView.getParent() instanceof View)) {
                    ViewParent parentView = clickedView.getParent();
                    // The index is looked up at click time, so the image key still matches the
                    // row's position after earlier rows were deleted.
                    int childIdx = previewFlow.indexOfChild((ViewGroup) parentView);
                    if (childIdx >= 0) {
                        String localImgKey = ImageKeys.baseKey(null, msgSerId, msgNumId);
                        String imageIdKey = ImageKeys.withIndex(localImgKey, childIdx);
                        LinkOpener.open(imageIdKey, baseActivity, null, -1, -1, false);
                    }
                }
            }
        });
        ImageView deleteIcon = new ImageView(baseActivity);
        Drawable deleteDrawable = ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email");
        deleteIcon.setImageDrawable(deleteDrawable);
        deleteIcon.setPadding(padding, 0, 0, 0);
        deleteIcon.setTag(indexedKey);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View deletedView) {
                if (deletedView != null) {
                    ConfirmDialog confirmDialog = new ConfirmDialog("Пометка",
                            "Удалить изображение?", 2, -1);
                    DialogActivity.showDialog(baseActivity, confirmDialog,
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onResult(ConfirmDialog dialog, int resultCode) {
                                    if (resultCode == 2) {
                                        // Removing the row is enough to drop the image from the
                                        // mark, because getAttachmentsString and buildImageXml
                                        // rebuild from the rows that remain.
                                        previewFlow.removeView(rowContainer);
                                        hidePreviewIfEmpty();
                                    }
                                }
                            }, false);
                }
            }
        });
        rowContainer.addView(previewImage);
        rowContainer.addView(deleteIcon);
        if (previewFlow != null) {
            previewFlow.addView(rowContainer);
            previewFlow.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Adds a preview row for a local image Uri returned by a picker. Null arguments, non-Uri
     * objects and Uris already present in attachedUris are ignored. Any failure while reading or
     * decoding is logged, and no row is added.
     */
    public void addAttachmentPreview(Object uriObj, String mimeType) {
        if ((uriObj == null) || (mimeType == null) || attachedUris.containsKey(uriObj) ||
                !(uriObj instanceof Uri)) return;
        final BaseActivity baseActivity = activity;
        if (!BaseActivity.isActivityAlive(baseActivity)) return;
        try {
            InputStream inputStream = baseActivity.getContentResolver().openInputStream((Uri) uriObj);
            Bitmap decodedBitmap;
            try {
                decodedBitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            int maxDimension = Math.max(ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
            int imgHeight = decodedBitmap.getHeight();
            int imgWidth = decodedBitmap.getWidth();
            // Downscales so the longer side fits the longest screen side, keeping the aspect
            // ratio. For 4000x3000 on a 2340 px screen: width 2340, height 2340x3000/4000 = 1755.
            if (Math.max(imgHeight, imgWidth) > maxDimension) {
                int newHeight = maxDimension;
                int newWidth;
                if (imgWidth > imgHeight) {
                    newHeight = (maxDimension * imgHeight) / imgWidth;
                    newWidth = maxDimension;
                } else {
                    newWidth = (maxDimension * imgWidth) / imgHeight;
                }
                decodedBitmap = Bitmap.createScaledBitmap(decodedBitmap, newWidth, newHeight, true);
            }
            if (decodedBitmap != null) {
                BitmapDrawable previewDrawable = new BitmapDrawable(baseActivity.getResources(), decodedBitmap);
                int padding = ViewUtils.dpToPx(10.0f, baseActivity);
                int containerHeight = maxDimension + (padding * 2);
                final LinearLayout rowContainer = new LinearLayout(baseActivity);
                rowContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, containerHeight));
                // The Uri tag tells getAttachmentsString and buildImageXml that this row holds a
                // local image rather than a remote URL.
                rowContainer.setTag(uriObj);
                rowContainer.setOrientation(LinearLayout.HORIZONTAL);
                rowContainer.setGravity(Gravity.CENTER_VERTICAL);
                rowContainer.setPadding(padding, padding, padding, padding);
                ImageView previewImage = new ImageView(baseActivity);
                previewImage.setImageDrawable(previewDrawable);
                previewImage.setTag("PREVIEW_IMG_TAG");
                previewImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        if ((clickedView != null) && (clickedView.getParent() != null) &&
                                (clickedView.getParent() instanceof View)) {
                            ViewParent parentView = clickedView.getParent();
                            int childIdx = previewFlow.indexOfChild((ViewGroup) parentView);
                            if (childIdx >= 0) {
                                String localImgKey = ImageKeys.baseKey(null, msgSerId, msgNumId);
                                String imageIdKey = ImageKeys.withIndex(localImgKey, childIdx);
                                LinkOpener.open(imageIdKey, baseActivity, null, -1, -1, false);
                            }
                        }
                    }
                });
                ImageView deleteIcon = new ImageView(baseActivity);
                Drawable deleteDrawable = ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email");
                deleteIcon.setImageDrawable(deleteDrawable);
                deleteIcon.setPadding(padding, 0, 0, 0);
                deleteIcon.setTag(null);
                deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View deletedView) {
                        if (deletedView != null) {
                            ConfirmDialog confirmDialog = new ConfirmDialog("Пометка",
                                    "Удалить изображение?", 2, -1);
                            DialogActivity.showDialog(baseActivity, confirmDialog,
                                    new ConfirmDialog.ConfirmListener() {
                                        @Override
                                        public void onResult(ConfirmDialog dialog, int resultCode) {
                                            if (resultCode == 2) {
                                                previewFlow.removeView(rowContainer);
                                                hidePreviewIfEmpty();
                                            }
                                        }
                                    }, false);
                        }
                    }
                });
                rowContainer.addView(previewImage);
                rowContainer.addView(deleteIcon);
                if (previewFlow != null) {
                    previewFlow.addView(rowContainer);
                    previewFlow.setVisibility(View.VISIBLE);
                }
                // The Uri is recorded only after its row exists, so a failed decode can be retried
                // with the same Uri.
                attachedUris.put(uriObj, mimeType);
            }
        } catch (Exception e) {
            Log.exception(e);
            Log.warn("OUMARKSF", String.format("error when adding preview for uri=%s type=%s",
                    uriObj.toString(), mimeType));
        }
    }

    /**
     * scrolledToTop is set before searching so the focus and pause handlers do not scroll away
     * from the found match.
     */
    public void openSearch(String query) {
        if ((query != null) && (query.length() > 0)) {
            scrolledToTop = true;
            setSearchMode(true, query);
        }
    }

    /**
     * Rebuilds all previews from a block of [img]...[/img] pairs, reading the text between each
     * pair as an image URL. Only URLs that produced a preview are recorded in imageUrls. When none
     * did, the flow is hidden and the preview height reset.
     */
    public void loadPreviews(String attachmentStr) {
        if (previewFlow == null) return;
        previewFlow.removeAllViews();
        imageUrls.clear();
        int validCount = 0;
        if ((attachmentStr != null) && (attachmentStr.length() > 0)) {
            StringUtils.DelimitedReader delimitedReader = new StringUtils.DelimitedReader(attachmentStr);
            while (!delimitedReader.atEnd()) {
                delimitedReader.readUntil("[img]");
                String imageUrl = delimitedReader.readUntil("[/img]");
                if (addImagePreview(imageUrl)) {
                    imageUrls.add(imageUrl);
                    validCount++;
                }
            }
        }
        if (validCount == 0) {
            previewFlow.setVisibility(View.GONE);
            updatePreviewHeight();
        } else {
            previewFlow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the query from the search field and finds all case-insensitive matches in the editor.
     * It fills the shared list in place, then either shows a not-found toast or highlights the
     * matches and jumps to the first. An empty query does nothing.
     */
    public void runSearch() {
        Editable searchEditable;
        String searchStr = null;
        if ((searchInput != null) && ((searchEditable = searchInput.getEditableText()) != null)) {
            searchStr = searchEditable.toString();
        }
        if ((searchStr == null) || (searchStr.length() == 0)) return;
        textEdit.setShowSelection(false);
        searchQuery = searchStr;
        if (matchPositions != null) {
            // The list is refilled under its own lock because the editor holds the same instance
            // for highlighting.
            synchronized (matchPositions) {
                matchPositions.clear();
                matchPositions.addAll(findMatches(searchQuery, textEdit.getText()));
            }
        }
        if (matchPositions.size() == 0) {
            Toast.makeText(activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
            // With an empty list this only hides the counter.
            updateSearchNavigation();
        } else {
            BaseActivity.hideKeyboard(activity, textEdit);
            textEdit.setSearchStr(searchQuery);
            textEdit.setShowSelection(true);
            selectMatch(0);
        }
    }

    /**
     * Scrolls contentScroll so the match's character offset is at the top. searchPosition moves
     * only when the editor reports a non-negative y for that offset; otherwise the call returns
     * false and leaves the state untouched.
     */
    public boolean selectMatch(int matchIndex) {
        if (matchPositions.size() == 0) return false;
        if ((matchIndex < 0) || (matchIndex >= matchPositions.size())) return false;
        int currentMatchPos = -1;
        try {
            currentMatchPos = matchPositions.get(matchIndex);
        } catch (Exception e) {
            Log.exception(e);
        }
        if (currentMatchPos < 0) return false;
        int scrollYCoord = textEdit.getYForPosition(currentMatchPos);
        if (scrollYCoord >= 0) {
            contentScroll.scrollTo(0, scrollYCoord);
            searchPosition = matchIndex;
            updateSearchNavigation();
            return true;
        }
        return false;
    }

    /**
     * Same decisions as confirmSave, but continues through onContinue instead of finishing the
     * screen. A true return means the caller proceeds at once and onContinue is not called. After
     * a save in the dialog, the baseline fields are updated so a later buildState reports no
     * change.
     */
    public boolean confirmThen(final Runnable onContinue) {
        boolean isExistingMark = markId >= 0;
        final MarkState currState = buildState();
        switch (currState.changeType) {
            case -1:
                if (isExistingMark) {
                    ConfirmDialog confirmDialog = new ConfirmDialog("Пометка",
                            "Не задано ни одно из полей, удалить заметку?", 2, -3);
                    DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onResult(ConfirmDialog dlg, int resCode) {
                            if (resCode == 2) {
                                FavoriteChecker.deleteMark(element, markId);
                            }
                            if (onContinue != null) {
                                onContinue.run();
                            }
                        }
                    }, false);
                    return false;
                } else {
                    return true;
                }
            case 1:
                boolean textUnchanged;
                if (isExistingMark) {
                    textUnchanged = originalText.equals(currState.originalTextValue);
                } else {
                    textUnchanged = false;
                }
                // Text unchanged: the other fields are written directly and true is returned,
                // without updating the baseline fields or calling notifyModified.
                if (textUnchanged) {
                    FavoriteChecker.updateMark(element, markId,
                            currState.originalTextValue, currState.flagIndexValue, currState.reminderTimeValue);
                    FavoriteChecker.setReminderText(element, elementSerId, elementNumId, currState.reminderTextValue);
                    FavoriteChecker.saveFavorite(element, elementSerId, elementNumId, favoriteFlag,
                            null, null, null, null, null);
                    return true;
                }
                String confirmMsg = "Сохранить изменения в тексте пометки?";
                final boolean isNew = !isExistingMark;
                ConfirmDialog confirmDialog = new ConfirmDialog("Пометка", confirmMsg, 2, -3, -1);
                DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onResult(ConfirmDialog dlg, int resCode) {
                        // Result -3 continues without saving; any result other than 2 or -3
                        // neither saves nor continues.
                        if (resCode == -3) {
                            if (onContinue != null) {
                                onContinue.run();
                            }
                            return;
                        }
                        if (resCode != 2) return;
                        String newText;
                        if (isNew) {
                            ContactItem.Info favoriteInfo = (favoriteId > 0) ?
                                    (ContactItem.Info) FavoriteChecker.registry().get(favoriteId) : null;
                            newText = getTextWithAttachments(true);
                            markId = FavoriteChecker.createMark(element, newText,
                                    currState.flagIndexValue, currState.reminderTimeValue,
                                    favoriteInfo, "", false, null, null, null);
                            originalText = newText;
                            flagIndex = currState.flagIndexValue;
                            reminderTime = currState.reminderTimeValue;
                            // A freshly created mark starts with the favorite flag cleared in the
                            // baseline.
                            favoriteFlag = false;
                        } else {
                            newText = getTextWithAttachments(true);
                            FavoriteChecker.updateMark(element, markId,
                                    newText, currState.flagIndexValue, currState.reminderTimeValue);
                            FavoriteChecker.setReminderText(element, elementSerId, elementNumId,
                                    currState.reminderTextValue);
                            FavoriteChecker.saveFavorite(element, elementSerId, elementNumId, favoriteFlag,
                                    null, null, null, null, null);
                            originalText = newText;
                            flagIndex = currState.flagIndexValue;
                            reminderTime = currState.reminderTimeValue;
                        }
                        reminderText = currState.reminderTextValue;
                        if (onContinue != null) {
                            onContinue.run();
                        }
                    }
                }, false);
                return false;
            default:
                return true;
        }
    }

    /**
     * With one match it reselects that match, which scrolls back to it. Otherwise it steps one
     * index forward or back and returns false at either end, without wrapping.
     */
    public boolean navigateMatch(boolean forward) {
        if ((searchPosition < 0) || (matchPositions.size() == 0)) return false;
        int targetIdx = searchPosition;
        if (matchPositions.size() != 1) {
            if (forward) {
                targetIdx++;
            } else {
                targetIdx--;
            }
            if ((targetIdx < 0) || (targetIdx >= matchPositions.size())) return false;
        }
        return selectMatch(targetIdx);
    }

    /**
     * Snapshot of the UI compared with the baseline. The alarm tag is split into seconds when it
     * parses to a positive number, otherwise into a key. A tag of "5000" gives 5000 seconds and no
     * key, while "abc" gives 0 seconds and key "abc". The change type is -1 when everything is
     * empty, 1 when any field differs, else 0.
     */
    public MarkState buildState() {
        int flagIdx = getRepeatIndex();
        String reminderRaw = getAlarmText();
        // Local images are included as URI strings, so attaching a picture alone makes the text
        // non-empty and different from the baseline.
        String textContent = getTextWithAttachments(false);
        // The link state is recomputed from FavoriteChecker and compared with the star flag held
        // in favoriteFlag.
        boolean favStatus = getFavoriteStatus() >= 0;
        int reminderSec = StringUtils.parseInt(reminderRaw, 0);
        String reminderKey = reminderSec > 0 ? null : reminderRaw;
        int changeCode = 0;
        if ((flagIdx == 0) && (reminderSec == 0) && (reminderKey == null) &&
                textContent.equals("") && !favStatus) {
            changeCode = -1;
        } else if ((flagIdx != flagIndex) || (reminderSec != reminderTime) ||
                !StringUtils.equalsSafe(reminderKey, reminderText) ||
                !textContent.equals(originalText) || (favoriteFlag != favStatus)) {
            changeCode = 1;
        }
        return new MarkState(changeCode, flagIdx, reminderSec, reminderKey, textContent);
    }

    public void setLinksVisible(boolean visible) {
        linksVisible = visible;
    }

    public void notifyAlarmChanged() {
        if (alarmListener != null) {
            // Multiplying by 1000L happens in long arithmetic, so large second values do not
            // overflow. The listener therefore receives milliseconds, with 3 passed as the flag
            // argument.
            long alarmMillis = reminderTime * 1000L;
            if (alarmMillis < 0) alarmMillis = 0;
            alarmListener.onAlarmSet(elementSerId, elementNumId, 3, alarmMillis);
        }
    }

    public void submitSearch(boolean override) {
    }

    public void notifyClose() {
        if (closeListener != null) {
            closeListener.onClosed();
        }
    }

    public void notifyFinish() {
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }

    /**
     * Answers only for this screen's own message position; any other position, or null, gives
     * null.
     */
    public String getAttachmentsFor(Logger.ElementPosition pos) {
        if ((pos == null) || (pos.serId != msgSerId) || (pos.numId != msgNumId)) return null;
        return buildImageXml();
    }

    /**
     * Nothing is enabled for an unsaved mark. Action 10022 needs a positive favoriteId and 10023
     * needs an element; 10024 and 10025 are always on. These conditions match handleMenuAction and
     * getActionTitle.
     */
    public boolean isMenuEnabled(int actionId) {
        if (markId < 0) return false;
        boolean enabled = false;
        switch (actionId) {
            case 10022:
                enabled = favoriteId > 0;
                break;
            case 10023:
                enabled = element != null;
                break;
            case 10024:
            case 10025:
                enabled = true;
                break;
        }
        return enabled;
    }

    /**
     * Splits off a leading [attachments]...[/attachments] block, shows the rest as the body and
     * rebuilds previews from the block. For "[attachments][img]u1[/img][/attachments]hi", the
     * block is "[img]u1[/img]" and the body is "hi". Text without that prefix is taken whole as
     * the body.
     */
    public void setEditText(String newContent, boolean updateOriginal) {
        if (textEdit == null) return;
        String beforeFirstTag = newContent;
        String firstImg = "";
        beforeFirstTag = StringUtils.orDefault(beforeFirstTag, "");
        StringUtils.DelimitedReader reader = new StringUtils.DelimitedReader(beforeFirstTag);
        if (beforeFirstTag.startsWith("[attachments]")) {
            reader.readUntil("[attachments]");
            firstImg = reader.readUntil("[/attachments]");
        }
        String bodyText = reader.readRest();
        originalBody = bodyText;
        attachmentsBlock = firstImg;
        pendingText = "";
        textEdit.setText(bodyText);
        loadPreviews(firstImg);
        // Links become clickable, and normalize rewrites the editable after setText so the text
        // watcher and search highlighting see the normalized content.
        textEdit.setMovementMethod(LinkMovementFactory.create(activity));
        textEdit.setLinkTextColor(Color.parseColor("#002880"));
        Editable editable = textEdit.getText();
        StringUtils.normalize(editable, true);
        textEdit.refreshSearch();
        if (previewContainer != null) {
            previewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Menu titles for the same ids isMenuEnabled checks; null for an unsaved mark or an unknown
     * id.
     */
    public String getActionTitle(int actionId) {
        if (markId < 0) return null;
        switch (actionId) {
            case 10022:
                return "В папку пометки";
            case 10023:
                return element != null ? ("Пометки к " + element.getDisplayName()) : "Пометки к элементу";
            case 10024:
                return "Добавить изображение";
            case 10025:
                return "Удалить пометку";
            default:
                return null;
        }
    }

    /**
     * TagAnimator.updateTarget decides how the alarm icon is shown. When showing, a negative state
     * leaves the icon alone, a positive one swaps in the clock drawable, and any non-negative one
     * makes it visible and starts the animation. When hiding, a state of 0 resets pivot and
     * rotation left over from the animation.
     */
    public void setAlarmVisible(boolean visible) {
        if ((alarmLayout == null) && (alarmIcon == null)) return;
        int visState = (visible) ? View.VISIBLE : View.GONE;
        if (visible) {
            int iconState = TagAnimator.updateTarget(111,
                    alarmIcon, true, "oneMarkAlarm", activity);
            if (iconState >= 0) {
                if (iconState > 0) {
                    alarmIcon.setImageDrawable(ResourceUtils.getDrawable(
                            "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                }
                alarmIcon.setVisibility(View.VISIBLE);
                BaseActivity.startAlarmAnimation(alarmIcon);
            }
        } else {
            int clearState = TagAnimator.updateTarget(111,
                    alarmIcon, false, "oneMarkAlarm", activity);
            if (clearState == 0) {
                alarmIcon.setPivotX(0f);
                alarmIcon.setPivotY(0f);
                alarmIcon.setRotation(0f);
            }
            alarmIcon.setVisibility(View.GONE);
        }
        alarmLayout.setVisibility(visState);
    }

    // === Inner listeners ===
    public interface TextSubmitListener {
        void onTextSubmitted(String text);
    }

    public interface AlarmListener {
        /**
         * notifyAlarmChanged passes the reminder time in milliseconds through the last parameter.
         */
        void onAlarmSet(int elementSerId, int elementNumId, int alarmFlag, long timeSec);
    }

    public interface CloseListener {
        void onClosed();
    }

    public interface FinishListener {
        void onFinished();
    }

    public interface ModifyListener {
        /**
         * Called by notifyModified with the current mark id, and only when that id is positive.
         */
        void onModified(int markId);
    }

    // === Activity delegate methods ===
    public void onConfigChanged(Configuration newConfig) {
    }

    /**
     * Request code 19 is the one the gallery menu items use when asking for storage read
     * permission. A grant opens the gallery that was asked for; a denial shows a toast.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.info("MEAct", "onRequestPermissionsResult");
        if (requestCode != 19) return;
        Log.info("OUMF", "onRequestPermissionsResult code is ok");
        if (Logger.isApiAtLeast(16)) {
            boolean hasPermission = ContextCompat.checkSelfPermission(activity,
                    "android.permission.READ_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                pickFromGallery();
            } else {
                Log.debug("OUMF", "onRequestPermissionsResult ! permission denied !");
                Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Redraws the reminder with refresh false, so a reminder whose time passed while paused now
     * shows the alarm row without any database write.
     */
    public void onResume() {
        pendingScrolls = 0;
        applyFontSize();
        setReminder(reminderTime, reminderText, false);
    }

    /**
     * Posts the scroll reset so it runs after pending layout, and skips it once the user or a
     * search has moved the view.
     */
    public void onPause() {
        pendingScrolls = 0;
        if (!scrolledToTop && (contentScroll != null)) {
            contentScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (contentScroll != null) {
                        contentScroll.scrollTo(0, 0);
                    }
                }
            });
        }
    }

    /**
     * On the first focus gain, scrolls the content to the top once. The scroll is posted on the
     * editor so it runs after the layout pass that focusing triggers.
     */
    public void scrollOnFocus(boolean hasFocus) {
        if (!hasFocus || scrolledToTop) return;
        BaseActivity.runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if ((textEdit != null) && (contentScroll != null)) {
                    textEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            if (contentScroll != null) {
                                contentScroll.scrollTo(0, 0);
                                scrolledToTop = true;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles the same ids as isMenuEnabled and returns true when it acted. Action 10024 simulates
     * a tap on the attach icon, which opens the camera/gallery menu. Action 10025 deletes only
     * after confirmation and then closes the screen.
     */
    public boolean handleMenuAction(int actionId) {
        if (markId < 0) return false;
        switch (actionId) {
            case 10022:
                if (favoriteId > 0) {
                    BaseActivity.openFolder(activity, element, favoriteId, false);
                    return true;
                }
                break;
            case 10023:
                if (element != null) {
                    BaseActivity.openMarkList(activity, element, false);
                    return true;
                }
                break;
            case 10024:
                if (attachIcon != null) {
                    attachIcon.performClick();
                    return true;
                }
                break;
            case 10025: {
                ConfirmDialog confirmDialog = new ConfirmDialog("Пометка", "Удалить пометку?", 2, -1);
                DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onResult(ConfirmDialog dlg, int resCode) {
                        if (resCode == 2) {
                            FavoriteChecker.deleteMark(element, markId);
                            notifyClose();
                        }
                    }
                }, false);
                return true;
            }
            default:
                break;
        }
        return false;
    }

    public void onUnusedInt(int arg) {
    }

    public void onUnusedIntTwo(int arg) {
    }

    /**
     * Reacts to change notifications by message code and returns true only when case 86 refreshed
     * at least one preview. Cases 64, 65 and 67 read the mark row by markId and silently swallow
     * database errors.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 64: {
                int repeatFlag = 0;
                String reminderKey = null;
                String newFoundText = "";
                int reminderSec = 0;
                int revisionNum = -1;
                boolean markExists = false;
                boolean isDeleted = false;
                try {
                    // Cursor columns used: 0 and 1 are ids for the reminder key, 8 is the
                    // revision, 10 marks deletion when negative, 11 is the repeat flag, 12 the
                    // reminder time and 13 the text.
                    Cursor cursor = Database.query(MarkTable.Query.select("*", markId));
                    try {
                        if ((cursor != null) && cursor.moveToFirst()) {
                            markExists = true;
                            int serId = cursor.getInt(0);
                            int numId = cursor.getInt(1);
                            reminderKey = FavoriteChecker.elementKey(serId, numId);
                            revisionNum = cursor.getInt(8);
                            repeatFlag = cursor.getInt(11);
                            reminderSec = cursor.getInt(12);
                            newFoundText = cursor.getString(13);
                            isDeleted = cursor.getInt(10) < 0;
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                }
                // A read failure leaves markExists false, so it is reported the same way as a
                // deleted mark: a warning log and a toast, without closing anything here.
                if (!markExists || isDeleted) {
                    Log.warn("OMRC", String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s",
                            markId, String.valueOf(markExists), String.valueOf(isDeleted)));
                    Toast.makeText(activity, "Пометка удалена с другого устройства!", Toast.LENGTH_LONG).show();
                    return false;
                }
                boolean revisionChanged = revisionNum > oldRevision;
                boolean textChanged = isTextChanged(newFoundText);
                // Offers to reload only when the row has a newer revision and also different text;
                // a newer revision with the same text is ignored.
                if (revisionChanged && textChanged) {
                    String revisionMsg = "";
                    String textMsg = "";
                    if (revisionChanged) {
                        revisionMsg = String.format("old=%d -> new=%d", oldRevision, revisionNum);
                    }
                    if (textChanged) {
                        String oldText = StringUtils.orDefault(originalText, "(null)");
                        String newText = StringUtils.orDefault(newFoundText, "(null)");
                        textMsg = String.format("old=\"%s\" -> new=\"%s\"", oldText, newText);
                    }
                    Log.info("OMRC", String.format("mark inc_id=%d changed date=%s text=%s",
                            markId, revisionMsg, textMsg));
                    String confirmMsg = "Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!";
                    ConfirmDialog confirmDialog = new ConfirmDialog("Пометка", confirmMsg, 2, -1);
                    final int savedRepeat = repeatFlag;
                    final int savedReminder = reminderSec;
                    final String savedKey = reminderKey;
                    final String savedResult = newFoundText;
                    final int savedRevision = revisionNum;
                    DialogActivity.showDialog(activity, confirmDialog,
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onResult(ConfirmDialog dlg, int which) {
                                    // Accepting turns search off, applies the stored values
                                    // without persisting them, then moves the baselines so
                                    // buildState sees no pending change.
                                    if (which == 2) {
                                        setSearchMode(false, null);
                                        setFlagIndex(savedRepeat, false);
                                        setReminder(savedReminder, savedKey, false);
                                        setEditText(savedResult, false);
                                        flagIndex = savedRepeat;
                                        reminderTime = savedReminder;
                                        reminderText = savedKey;
                                        oldRevision = savedRevision;
                                        originalText = savedResult;
                                    }
                                }
                            }, false);
                }
                return false;
            }
            case 65:
            case 67: {
                // reload flag, reminder and favorite state of the mark
                try {
                    Cursor cursor = Database.query(MarkTable.Query.select("*", markId));
                    try {
                        if ((cursor != null) && cursor.moveToFirst()) {
                            int repeatFlag = cursor.getInt(11);
                            int alarmMillis = cursor.getInt(12);
                            setFlagIndex(repeatFlag, false);
                            // The reminder key passed here is built from this screen's element
                            // ids, not read from the row.
                            String elemKey = FavoriteChecker.elementKey(elementSerId, elementNumId);
                            setReminder(alarmMillis, elemKey, false);
                            setFavorite(getFavoriteStatus() >= 0);
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                }
                updateTitleViews();
                return false;
            }
            case 86: {
                Object msgObj = msg.obj;
                // msg.obj carries an image URL. Only URLs whose previews loadPreviews built are
                // refreshed.
                if (msgObj instanceof String) {
                    String attachUrl = (String) msgObj;
                    if (imageUrls.contains(attachUrl)) {
                        int updated = updatePreviewImages(attachUrl);
                        return updated > 0;
                    }
                }
                return false;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Gallery and capture results are parsed into a Uri-to-MIME map. A non-empty error text from
     * IntentParser is shown as a toast; otherwise each entry becomes a preview, with
     * addAttachmentPreview dropping duplicates.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int resultAction = getActivityResultType(requestCode, resultCode);
        if (resultAction <= 0) return;
        LinkedHashMap<Object, String> resultMap = new LinkedHashMap<>();
        // Result type 2, from request code 12, is passed to the parser as a capture.
        boolean captured = resultAction == 2;
        String errorMsg = IntentParser.errorText(IntentParser.parse(activity, resultMap, data,
                captured, 12));
        if (errorMsg.length() > 0) {
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
        } else {
            for (Map.Entry<Object, String> entry : resultMap.entrySet()) {
                addAttachmentPreview(entry.getKey(), entry.getValue());
            }
        }
    }

    // === Menu delegate methods ===
    public void saveAndFinish() {
        // When confirmSave returns false it has already finished the screen or left that to its
        // dialog, so finishing here would do it twice.
        if (confirmSave()) notifyFinish();
    }

    /**
     * Resets highlighting and matches in both directions, shows or hides the search bar and fills
     * the input with the query. After 100 ms it either runs the search with the caret at the end
     * of the query, or focuses the field and shows the keyboard. Turning search off hides the
     * keyboard.
     */
    public void setSearchMode(boolean enabled, final String query) {
        searchActive = enabled;
        if (textEdit != null) {
            textEdit.setShowSelection(false);
            textEdit.setSearchStr(null);
        }
        searchQuery = "";
        matchPositions.clear();
        // When turning search off, updateSearchNavigation returns at once because searchActive is
        // already false, so the counter is hidden explicitly below.
        updateSearchNavigation();
        if (matchCounterLayout != null) {
            matchCounterLayout.setVisibility(View.GONE);
        }
        if (searchBar != null) {
            if (searchActive && (searchInput != null)) {
                if ((query == null) || (query.length() == 0)) {
                    searchInput.setText("");
                } else {
                    searchInput.setText(query);
                }
            }
            searchBar.setVisibility(searchActive ? View.VISIBLE : View.GONE);
            searchBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchInput != null) {
                        if (searchActive) {
                            if ((query != null) && (query.length() != 0)) {
                                searchInput.setSelection(query.length());
                                runSearch();
                            } else {
                                searchInput.requestFocus();
                                BaseActivity.showKeyboard(activity, searchInput);
                            }
                        } else {
                            BaseActivity.hideKeyboard(activity, searchInput);
                        }
                    }
                }
            }, 100L);
        }
    }

    public void handleBackKey() {
        if (isSearchVisible()) {
            submitSearch(false);
        } else if (confirmSave()) {
            notifyFinish();
        }
    }

    // === OnClickListener ===
    @Override
    public void onClick(View v) {
        // Central click handler for the views registered in initViews and for the buttons bound to
        // the layout ids below.
        if (v == null) return;
        int lid = v.getId();
        if (lid == R.id.activityMarkEditBtnSave) {
            // Save: an empty mark shows a toast and stays open, and an unchanged mark just closes.
            // A changed mark writes text with uploaded local images, flag, reminder and favorite
            // link. The value updateMark returns replaces markId.
            MarkState currState = buildState();
            if (currState.changeType == -1) {
                Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (currState.changeType != 0) {
                if (currState.changeType != 1) return;
                markId = FavoriteChecker.updateMark(element, markId, getTextWithAttachments(true),
                        currState.flagIndexValue, currState.reminderTimeValue);
                FavoriteChecker.setReminderText(element, elementSerId, elementNumId, currState.reminderTextValue);
                FavoriteChecker.saveFavorite(element, elementSerId, elementNumId, favoriteFlag,
                        null, null, null, null, null);
                notifyModified();
            }
            notifyClose();
            return;
        }
        if (lid == R.id.activityMarkEditMarkAlarmCancelBtn) {
            // Passing -1 clears the timed reminder and key and persists the change.
            setReminder(-1, null, true);
            return;
        }
        switch (lid) {
            case R.id.activityMarkEditBtnCancel:
                notifyClose();
                break;
            case R.id.activityMarkEditBtnDelete: {
                ConfirmDialog confirmDialog = new ConfirmDialog("Пометка", "Удалить пометку?", 2, -1);
                DialogActivity.showDialog(activity, confirmDialog, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onResult(ConfirmDialog dlg, int resCode) {
                        if (resCode == 2) {
                            FavoriteChecker.deleteMark(element, markId);
                            notifyClose();
                        }
                    }
                }, false);
                break;
            }
            case R.id.activityMarkEditMarkAlarmProlongBtn:
                // Without permission to schedule exact alarms, this opens the system settings
                // screen for this package instead of the snooze menu.
                if (!ReminderDialogs.canScheduleExactAlarms(activity)) {
                    BaseActivity.startTrackedActivity(activity,
                            new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                    Uri.parse("package:" + activity.getPackageName())),
                            "activityMarkEditMarkAlarmProlongBtn");
                    return;
                }
                showSnoozeMenu();
                break;
            case R.id.activityMarkEditMarkFlagColor:
            case R.id.activityMarkEditMarkFlagDropdownImg:
            case R.id.activityMarkEditMarkFlagLayout:
            case R.id.activityMarkEditMarkFlagText:
                toggleFlagPopup(true);
                break;
            case R.id.activityMarkEditMarkReminder:
            case R.id.activityMarkEditMarkReminderDropdownImg:
            case R.id.activityMarkEditMarkReminderLayout:
            case R.id.activityMarkEditMarkReminderText: {
                // Splits the current alarm tag into seconds or a key for the dialog. Result 0
                // applies the chosen reminder, 1 clears it, and any other result changes nothing.
                String alarmStr = getAlarmText();
                String reminderKey = null;
                int alarmSec = 0;
                int parsedSec = StringUtils.parseInt(alarmStr, 0);
                if (parsedSec <= 0) {
                    reminderKey = alarmStr;
                } else {
                    alarmSec = parsedSec;
                }
                ReminderDialogs.showReminderDialog(activity, alarmSec, reminderKey, true,
                        new ReminderDialogs.ReminderCallback() {
                            @Override
                            public void onReminderResult(int resultCode, int periodMillis, String reminderStr) {
                                if (resultCode == 0) {
                                    setReminder(periodMillis, reminderStr, true);
                                } else if (resultCode == 1) {
                                    setReminder(-1, null, true);
                                }
                            }
                        });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the repeat flag from the spinner tag that setFlagIndex writes; a missing, unparsable
     * or negative tag gives 0.
     */
    public int getRepeatIndex() {
        if (repeatSpinner == null) return 0;
        String tagStr = (String) repeatSpinner.getTag();
        int repeatIdx = 0;
        if (tagStr != null) {
            repeatIdx = StringUtils.parseInt(tagStr, 0);
        }
        return repeatIdx >= 0 ? repeatIdx : 0;
    }

    /**
     * Returns the raw alarm tag that setReminder writes: decimal seconds, a reminder key or null.
     */
    public String getAlarmText() {
        if (alarmSpinner != null) {
            Object tagObj = alarmSpinner.getTag();
            if ((tagObj != null) && (tagObj instanceof String)) {
                return (String) tagObj;
            }
        }
        return null;
    }

    /**
     * Always dismisses the previous popup first, so toggleFlagPopup(false) simply closes it.
     * Showing builds six rows in the order 0, 1, 5, 2, 3, 4 and anchors the popup below
     * filterAnchor. Touches outside the popup dismiss it.
     */
    private void toggleFlagPopup(boolean show) {
        BaseActivity.dismissPopup(flagPopup);
        flagPopup = null;
        if (!show) return;
        if (filterAnchor == null) return;
        BaseActivity currActivity = activity;
        LinearLayout popupContainer = new LinearLayout(currActivity);
        popupContainer.setOrientation(LinearLayout.VERTICAL);
        popupContainer.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addFilterItem(currActivity, popupContainer, 0);
        addFilterItem(currActivity, popupContainer, 1);
        addFilterItem(currActivity, popupContainer, 5);
        addFilterItem(currActivity, popupContainer, 2);
        addFilterItem(currActivity, popupContainer, 3);
        addFilterItem(currActivity, popupContainer, 4);
        int[] anchorPos = new int[2];
        filterAnchor.getLocationOnScreen(anchorPos);
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        filterAnchor.measure(measureSpec, measureSpec);
        PopupWindow popupWindow = new PopupWindow(currActivity);
        flagPopup = popupWindow;
        popupWindow.setContentView(popupContainer);
        Drawable bgDrawable = ResourceUtils.getDrawable(activity, android.R.color.white);
        flagPopup.setBackgroundDrawable(bgDrawable);
        flagPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        flagPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        flagPopup.setOutsideTouchable(true);
        flagPopup.showAsDropDown(filterAnchor);
    }

    private void toggleFavorite() {
        setFavorite(!favoriteFlag);
    }


    /**
     * A new mark has no positive id until createMark assigns one, so nothing is reported before
     * then.
     */
    private void notifyModified() {
        if (markId > 0) {
            Logger.log("MARKINCRID", "setModifyResult");
            if (modifyListener != null) {
                modifyListener.onModified(markId);
            }
        }
    }

    /**
     * Menu item ids are indexes into atTimeLabels and periodOffsets. In each offset, x is a
     * Calendar field and |y| the amount to add. A negative y also sets the time of day to the
     * default start hour and minute. Seconds and milliseconds are cleared and the result is
     * persisted in epoch seconds.
     */
    private void showSnoozeMenu() {
        PopupMenu snoozePopup = new PopupMenu(activity, menuAnchor, Gravity.END);
        Menu timeMenu = snoozePopup.getMenu();
        for (int periodIdx = 0; periodIdx < ReminderDialogs.atTimeLabels.length; periodIdx++) {
            timeMenu.add(Menu.NONE, periodIdx, Menu.NONE, ReminderDialogs.atTimeLabels[periodIdx]);
        }
        ViewUtils.applyMenuIcons(snoozePopup.getMenu(), activity);
        snoozePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item != null) {
                    int itemId = item.getItemId();
                    Point[] positions = ReminderDialogs.periodOffsets;
                    if (itemId >= 0 && (itemId < positions.length)) {
                        Point pos = positions[itemId];
                        Calendar reminderCal = Calendar.getInstance();
                        reminderCal.setTimeInMillis(System.currentTimeMillis());
                        // For example, an offset of (DAY_OF_MONTH, -1) gives tomorrow at the
                        // default start time, and (HOUR_OF_DAY, 2) gives now plus two hours at a
                        // whole minute.
                        boolean useDefaultTime = pos.y < 0;
                        reminderCal.add(pos.x, Math.abs(pos.y));
                        if (useDefaultTime) {
                            reminderCal.set(Calendar.HOUR_OF_DAY, ReminderDialogs.getDefaultStartHour());
                            reminderCal.set(Calendar.MINUTE, ReminderDialogs.getDefaultStartMinute());
                        }
                        reminderCal.set(Calendar.SECOND, 0);
                        reminderCal.set(Calendar.MILLISECOND, 0);
                        int reminderSec = (int) (reminderCal.getTimeInMillis() / 1000L);
                        setReminder(reminderSec, null, true);
                        return true;
                    }
                }
                return false;
            }
        });
        snoozePopup.show();
    }

    // === Helpers ===
    private boolean isFavoriteChecked() {
        boolean isFav = false;
        FavoriteChecker.FavoriteEntry favEntry = FavoriteChecker.find(new Logger.ElementPosition(elementSerId, elementNumId));
        if (favEntry != null) {
            isFav = favEntry.isFavorite();
        }
        return isFav;
    }

    /**
     * One-time wiring run by bindViews: sizes and styles, editor listeners, search controls,
     * attachment menus, spinners and the favorite toggle. It ends by loading the initial flag,
     * reminder, text and star without persisting anything.
     */
    private void initViews() {
        textSyncTask = new Runnable() {
            @Override
            public void run() {
                String currentText = getTextWithAttachments(false);
                if (!currentText.equals(originalText)) {
                    originalText = currentText;
                }
            }
        };
        applyPaddings();
        ViewUtils.setTextSize(filterLabel, activity, ViewUtils.density * 1.5f);
        filterArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        ViewUtils.setTextSize(reminderLabel, activity, ViewUtils.density * 1.5f);
        reminderArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        applyEditStyle(textEdit, false);
        DrawableHelper.setBackground(textEdit, null);
        ViewUtils.applyEditPadding(searchInput);
        searchInput.setSingleLine(true);
        // Shares the match list with the editor so highlighting reads the same offsets this class
        // updates.
        textEdit.setSearchPositions(matchPositions);
        // Back with the keyboard open refreshes search highlighting. Returning false lets the key
        // continue to normal handling.
        textEdit.setOnKeyPreListener(new EditTextWithKeyPrelistener.OnKeyPreListener() {
            @Override
            public boolean onKeyPre(EditText editText, int keyCode, KeyEvent event) {
                if ((editText != null) && (editText == textEdit) &&
                        (keyCode == KeyEvent.KEYCODE_BACK) &&
                        (activity != null) && activity.keyboardShown) {
                    textEdit.refreshSearch();
                }
                return false;
            }
        });
        textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.debug("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
            }
        });
        // After every edit the text is normalized. While a search has matches, offsets are
        // recomputed on the new text. If none remain, the old offsets stay in the list with
        // highlighting turned off, and the counter is refreshed either way.
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                StringUtils.normalize(editable, true);
                if ((searchQuery != null) && (searchQuery.length() != 0) &&
                        (matchPositions != null) && (matchPositions.size() != 0) &&
                        (textEdit != null) && (editable != null)) {
                    ArrayList<Integer> foundMatches = findMatches(searchQuery, editable);
                    textEdit.setShowSelection(false);
                    if (foundMatches.size() > 0) {
                        textEdit.setSearchStr(searchQuery);
                        if (matchPositions != null) {
                            synchronized (matchPositions) {
                                matchPositions.clear();
                                matchPositions.addAll(foundMatches);
                            }
                        }
                        textEdit.setShowSelection(true);
                    }
                    updateSearchNavigation();
                }
            }
        });
        applyFontSize();
        searchButtonLayout.setVisibility(View.VISIBLE);
        final View.OnClickListener settingsToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(!searchActive, null);
            }
        };
        // Opens a menu with camera and gallery items. On API 16 and above the gallery item checks
        // storage read permission and requests it with code 19, and onPermissionResult then opens
        // the gallery on a grant.
        final View.OnClickListener addMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ArrayList<ContextMenus.ContextMenuItem> menuItems = new ArrayList<>();
                String cameraIcon = "@drawable;vmg_empty;vmg_context_menu_take_photo";
                String cameraTitle = StringUtils.getResString(R.string.action_camera_attach);
                View.OnClickListener cameraClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                    }
                };
                menuItems.add(new ContextMenus.ContextMenuItem(cameraIcon, cameraTitle, cameraClick));
                String galleryIcon = "@drawable;vmg_empty;vmg_context_menu_take_picture";
                String galleryTitle = StringUtils.getResString(R.string.action_gallery_attach);
                View.OnClickListener galleryClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Logger.isApiAtLeast(16)) {
                            boolean hasReadPerm = true;
                            if (ContextCompat.checkSelfPermission(activity,
                                    "android.permission.READ_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                hasReadPerm = false;
                            }
                            if (hasReadPerm) {
                                pickFromGallery();
                            } else {
                                Log.info("OMRC", "need get permissions");
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 19);
                            }
                        }
                    }
                };
                menuItems.add(new ContextMenus.ContextMenuItem(galleryIcon, galleryTitle, galleryClick));
                Point windowSize = activity.getScreenSize();
                int width = windowSize.x;
                int height = windowSize.y;
                ContextMenus.show(menuItems, activity, clickedView, width, height,
                        activity.getMenuWidth(), activity.getMenuHeight(), false);
            }
        };
        // The search button layout opens this attach menu, and so does the attach icon.
        searchButtonLayout.setOnClickListener(addMenuListener);
        attachIcon.setOnClickListener(addMenuListener);
        final View.OnClickListener closeSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false, null);
            }
        };
        clearIcon.setOnClickListener(closeSearchListener);
        clearLayout.setOnClickListener(closeSearchListener);
        // The arrows act only when updateSearchNavigation has tagged them "true".
        prevMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagStr = (String) v.getTag();
                if ((tagStr != null) && tagStr.equals("true")) {
                    navigateMatch(false);
                }
            }
        });
        nextMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagStr = (String) v.getTag();
                if ((tagStr != null) && tagStr.equals("true")) {
                    navigateMatch(true);
                }
            }
        });
        searchBar.setVisibility(View.GONE);
        // Sends the current search input text to the submit listener.
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textSubmitListener != null) {
                    String searchText = searchInput.getText().toString();
                    textSubmitListener.onTextSubmitted(searchText);
                }
            }
        });
        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch();
            }
        });
        contentScroll.setSmoothScrollingEnabled(true);
        contentScroll.setScrollbarFadingEnabled(false);
        // Recomputes the counter on every scroll so the current match follows what is on screen.
        contentScroll.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        updateSearchNavigation();
                    }
                });
        extraLayout.setVisibility(View.GONE);
        reminderLayout.setVisibility(View.GONE);
        previewScroll.setSmoothScrollingEnabled(true);
        previewScroll.setScrollbarFadingEnabled(false);
        // Recomputes the preview scroll height whenever the flow finishes measuring, because its
        // available height is known only then.
        previewFlow.setMeasuredListener(new FlowLayout.OnMeasuredListener() {
            @Override
            public void onMeasured(View measuredView) {
                if ((measuredView != null) && (measuredView == previewFlow)) {
                    updatePreviewHeight();
                }
            }
        });
        previewFlow.setVisibility(View.GONE);
        previewContainer.setVisibility(View.GONE);
        ViewUtils.setTextSize(attachLabel, activity, ViewUtils.baseScale);
        attachLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ArrayList<ContextMenus.ContextMenuItem> menuItems = new ArrayList<>();
                String cameraIcon = "@drawable;vmg_empty;vmg_context_menu_take_photo";
                String cameraTitle = StringUtils.getResString(R.string.action_camera_attach);
                View.OnClickListener cameraClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                    }
                };
                menuItems.add(new ContextMenus.ContextMenuItem(cameraIcon, cameraTitle, cameraClick));
                String galleryIcon = "@drawable;vmg_empty;vmg_context_menu_take_picture";
                String galleryTitle = StringUtils.getResString(R.string.action_gallery_attach);
                View.OnClickListener galleryClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Logger.isApiAtLeast(16)) {
                            boolean hasReadPerm = true;
                            if (ContextCompat.checkSelfPermission(activity,
                                    "android.permission.READ_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                hasReadPerm = false;
                            }
                            if (hasReadPerm) {
                                pickFromGallery();
                            } else {
                                Log.info("OMRC", "need get permissions");
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 19);
                            }
                        }
                    }
                };
                menuItems.add(new ContextMenus.ContextMenuItem(galleryIcon, galleryTitle, galleryClick));
                Point windowSize = activity.getScreenSize();
                int width = windowSize.x;
                int height = windowSize.y;
                ContextMenus.show(menuItems, activity, clickedView, width, height,
                        activity.getMenuWidth(), activity.getMenuHeight(), false);
            }
        });
        createdText.setIncludeFontPadding(false);
        ViewUtils.applyTextStyle(createdText);
        menuAnchor.setIncludeFontPadding(false);
        ViewUtils.applyTextStyle(menuAnchor);
        secondaryLabel.setIncludeFontPadding(false);
        ViewUtils.applyTextStyle(secondaryLabel);
        alarmLayout.setVisibility(View.GONE);
        menuAnchor.setOnClickListener(this);
        secondaryLabel.setOnClickListener(this);
        linkLayout.setVisibility(View.GONE);
        updateSourceLink();
        if (sourceText != null) {
            sourceText.setIncludeFontPadding(false);
            ViewUtils.applyTextStyle(sourceText);
            // Opens the message the mark's favorite entry points to, or shows a toast when there
            // is no favorite entry. For feed_msgs, message id type 2 opens the user screen and
            // other types open the element screen, with type 10 mapped to contact type 4. The
            // extras ask the target to scroll to the entry's message.
            sourceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteChecker.FavoriteEntry entry = FavoriteChecker.find(new Logger.ElementPosition(elementSerId, elementNumId));
                    if ((entry == null) || !entry.isFavorite()) {
                        Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
                        return;
                    }
                    switch (entry.type) {
                        case "feed_msgs": {
                            int serId = msgSerId;
                            int numId = msgNumId;
                            boolean isUser = (serId == 2);
                            Class<?> targetClass = isUser ? OtherUserActivity.class : OneElementActivity.class;
                            int contactType = (serId == 10) ? 4 : serId;
                            Intent intent = new Intent(activity, targetClass);
                            BundleUtils.putString(intent, "bundle_param_element",
                                    ContactItem.makeKey(contactType, numId));
                            BundleUtils.putBoolean(intent, "from_default", true);
                            BaseActivity act = activity;
                            if (isUser) {
                                BundleUtils.putString(intent, "user_activity",
                                        StringUtils.getString(act, R.string.action_forum_with_user));
                            } else {
                                BundleUtils.putString(intent, "one_element_start_fragment",
                                        StringUtils.getString(act, R.string.action_element_forums));
                            }
                            BundleUtils.putIntExtra(intent, "forum_msg_ser_id", entry.position.serId);
                            BundleUtils.putIntExtra(intent, "forum_msg_num_id", entry.position.numId);
                            BundleUtils.putBoolean(intent, "scroll_to_msg_from_corresponding_mark", true);
                            String tag = String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s",
                                    msgSerId, msgNumId, entry.position.toString());
                            BaseActivity.startTrackedActivity(activity, intent, tag);
                            break;
                        }
                        case "msgs_with_user": {
                            // For user conversations the user id is taken from msgNumId and the
                            // key is built with contact type 2.
                            int userId = msgNumId;
                            Intent intent = new Intent(activity, OtherUserActivity.class);
                            BundleUtils.putString(intent, "bundle_param_element",
                                    ContactItem.makeKey(2, userId));
                            BundleUtils.putBoolean(intent, "from_default", true);
                            BundleUtils.putString(intent, "user_activity",
                                    StringUtils.getString(activity, R.string.action_messages_with_user));
                            BundleUtils.putString(intent, "msg_to_scroll_to_on_start",
                                    entry.position.toString());
                            BundleUtils.putBoolean(intent, "scroll_to_msg_from_mark", true);
                            String tag = String.format("favorite_mark:user_msgs > u=%d msg=%s",
                                    userId, entry.position.toString());
                            BaseActivity.startTrackedActivity(activity, intent, tag);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
        extraLayout.setOnClickListener(this);
        filterAnchor.setOnClickListener(this);
        filterLabel.setOnClickListener(this);
        filterArrow.setOnClickListener(this);
        reminderLayout.setOnClickListener(this);
        reminderIcon.setOnClickListener(this);
        reminderLabel.setOnClickListener(this);
        reminderArrow.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        applyDefaultLayout(false);
        // Picker items come from the six flags FavoriteChecker.repeatIndex maps positions 0..5 to,
        // and the item listener maps positions back the same way.
        repeatItems = new ArrayList<>();
        for (int repeatIdx = 0; repeatIdx < 6; repeatIdx++) {
            int repeatFlag = FavoriteChecker.repeatIndex(repeatIdx);
            String iconName = ElementMarksController.getRepeatIcon(repeatFlag, false);
            String repeatItemLabel = ElementMarksController.getRepeatLabel(repeatFlag);
            PickerItem repeatItem = new PickerItem(repeatItemLabel, iconName, false, iconName, false);
            repeatItems.add(repeatItem);
        }
        repeatAdapter = new PickerAdapter(activity, repeatItems, activity);
        repeatSpinner.setAdapter(repeatAdapter);
        // Each touch marks the next selection as user-made; returning false keeps normal spinner
        // handling.
        repeatSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pendingScrolls++;
                return false;
            }
        });
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (pendingScrolls <= 0) return;
                pendingScrolls = 0;
                int repeatFlag = FavoriteChecker.repeatIndex(position);
                setFlagIndex(repeatFlag, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        repeatSpinner.setVisibility(View.VISIBLE);
        // Three placeholder alarm items are used for measuring; setReminder replaces them with the
        // single current item.
        alarmItems = new ArrayList<>();
        alarmItems.add(new PickerItem("Не установлен",
                ElementMarksController.getFlagIcon(false, true), false,
                ElementMarksController.getFlagIcon(false, true), false));
        alarmItems.add(new PickerItem("Установлен",
                ElementMarksController.getFlagIcon(true, true), false,
                ElementMarksController.getFlagIcon(true, true), false));
        alarmItems.add(new PickerItem("Активен",
                ElementMarksController.getFlagIcon(true, true), true,
                ElementMarksController.getFlagIcon(true, true), true));
        alarmAdapter = new PickerAdapter(activity, alarmItems, activity);
        alarmSpinner.setAdapter(alarmAdapter);
        alarmSpinner.setVisibility(View.VISIBLE);
        alarmSpinner.setClickable(false);
        // The touch is always consumed, so the dropdown never opens; the reminder dialog opens on
        // finger-up instead.
        alarmSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    String alarmStr = getAlarmText();
                    int alarmSec = 0;
                    int parsedSec = StringUtils.parseInt(alarmStr, 0);
                    if (parsedSec > 0) {
                        alarmSec = parsedSec;
                        alarmStr = null;
                    }
                    ReminderDialogs.showReminderDialog(activity, alarmSec, alarmStr, true,
                            new ReminderDialogs.ReminderCallback() {
                                @Override
                                public void onReminderResult(int resultCode, int periodMillis, String reminderStr) {
                                    if (resultCode == 0) {
                                        setReminder(periodMillis, reminderStr, true);
                                    } else if (resultCode == 1) {
                                        setReminder(-1, null, true);
                                    }
                                }
                            });
                }
                return true;
            }
        });
        // Both spinners get the taller of the two measured heights and equal weight. The cast
        // requires a LinearLayout parent for each spinner.
        Point repeatSize = PickerAdapter.measureAll(repeatItems, activity, true, activity);
        Point alarmSize = PickerAdapter.measureAll(alarmItems, activity, true, activity);
        int maxSpinnerHeight = Math.max(repeatSize.y, alarmSize.y);
        LinearLayout.LayoutParams repeatParams = (LinearLayout.LayoutParams)
                repeatSpinner.getLayoutParams();
        repeatParams.height = maxSpinnerHeight;
        repeatParams.weight = 1f;
        repeatSpinner.setLayoutParams(repeatParams);
        LinearLayout.LayoutParams alarmParams = (LinearLayout.LayoutParams)
                alarmSpinner.getLayoutParams();
        alarmParams.height = maxSpinnerHeight;
        alarmParams.weight = 1f;
        alarmSpinner.setLayoutParams(alarmParams);
        // The initial values are applied with persisting off, so opening the screen writes
        // nothing.
        setFlagIndex(flagIndex, false);
        setReminder(reminderTime, reminderText, false);
        if (textEdit != null) {
            setEditText(originalText, true);
            // The IME Done action goes to submitSearch; returning false lets the default handling
            // run too.
            textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitSearch(false);
                    }
                    return false;
                }
            });
        }
        textEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.debug("MARKTEST", String.format(
                        "l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d",
                        left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            }
        });
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        setFavorite(favoriteFlag);
        // When the element is linked, the feed and user-conversation types decide whether the link
        // is active. Active offers removal; otherwise, or for other types, it offers restoring.
        // Other entry types first open the entry's URL in the web screen, or show a toast when it
        // has none. When not linked and the star is off, it only explains that there was never a
        // link.
        final View.OnClickListener toggleFavListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFavoriteChecked()) {
                    boolean showConfirm = false;
                    final FavoriteChecker.FavoriteEntry entry = FavoriteChecker.find(new Logger.ElementPosition(elementSerId, elementNumId));
                    if ((entry != null) && entry.isFavorite()) {
                        switch (entry.type) {
                            case "feed_msgs":
                                showConfirm = FeedMarkChecker.check(msgSerId, msgNumId, entry.position.serId, entry.position.numId);
                                break;
                            case "msgs_with_user":
                                showConfirm = UserMarkChecker.check(123, entry.position.serId, entry.position.numId);
                                break;
                            default:
                                String url = entry.url;
                                if (StringUtils.isEmpty(url)) {
                                    Toast.makeText(activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
                                } else {
                                    Intent intent = new Intent(activity, WebAppUrlActivity.class);
                                    BundleUtils.putString(intent, "web_app_title_param", "Ссылка к пометке");
                                    BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(url, ""));
                                    BundleUtils.putString(intent, "web_app_own_urls_param", "");
                                    BundleUtils.putString(intent, "web_app_element_ids_param", "");
                                    BaseActivity.startTrackedActivity(activity, intent, "mark:goToUrl");
                                }
                                break;
                        }
                    }
                    ConfirmDialog dialog = showConfirm
                            ? new ConfirmDialog("Пометка",
                            "Убрать привязанное сообщение из избранных?", 2, -3)
                            : new ConfirmDialog("Пометка",
                            "Восстановить привязку к избранному?", 2, -3);
                    ConfirmDialog.ConfirmListener confirmListener = showConfirm
                            ? new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onResult(ConfirmDialog dlg, int resCode) {
                            boolean removeFav = false;
                            if (resCode == 2) {
                                if ((entry != null) && entry.isFavorite()) {
                                    removeFav = true;
                                    // Removal stores false together with the entry's position and
                                    // type, then flips the star.
                                    FavoriteChecker.saveFavorite(element, elementSerId, elementNumId,
                                            false, entry.position, null, entry.type, null, null);
                                }
                            }
                            if (removeFav) {
                                toggleFavorite();
                            }
                        }
                    }
                            : new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onResult(ConfirmDialog dlg, int resCode) {
                            if (resCode == 2) {
                                if ((entry != null) && entry.isFavorite()) {
                                    FavoriteChecker.saveFavorite(element, elementSerId, elementNumId,
                                            true, entry.position, null, entry.type, null, null);
                                    setFavorite(true);
                                }
                            }
                        }
                    };
                    DialogActivity.showDialog(activity, dialog, confirmListener, false);
                } else if (!favoriteFlag) {
                    ConfirmDialog notifyDialog = new ConfirmDialog("Пометка",
                            "Нельзя восстановить привязку к избранному, ранее привязки не было.", 0);
                    DialogActivity.showDialog(activity, notifyDialog,
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onResult(ConfirmDialog dlg, int resCode) {
                                }
                            }, false);
                }
            }
        };
        if (favoriteLayout != null) {
            favoriteLayout.setOnClickListener(toggleFavListener);
        }
        if (favoriteIcon != null) {
            favoriteIcon.setOnClickListener(toggleFavListener);
        }
    }

    /**
     * Builds the attachment block from the preview rows in display order. Remote URL rows are
     * added as-is. Local Uri rows become URI strings when ownMessage is false. When it is true
     * they are compressed, encoded and turned into file names, and rows lacking a MIME entry are
     * skipped. Returns "" when nothing was collected.
     */
    public String getAttachmentsString(boolean ownMessage) {
        if ((previewFlow == null) || (previewFlow.getChildCount() == 0)) return "";
        int totalChildren = previewFlow.getChildCount();
        int currentMarkId = markId;
        ContentResolver contentResolver = null;
        AttachmentCollector collector = AttachmentCollector.create();
        int fileIdx = 0;
        for (int childIdx = 0; childIdx < totalChildren; childIdx++) {
            View childView = previewFlow.getChildAt(childIdx);
            if (childView == null) continue;
            Object tagData = childView.getTag();
            if (tagData == null) continue;
            if (tagData instanceof String) {
                String strItem = (String) tagData;
                collector.add(strItem, strItem);
            } else if (tagData instanceof Uri) {
                if (ownMessage) {
                    String mimeType = attachedUris.get(tagData);
                    if (mimeType == null) continue;
                    if (contentResolver == null) {
                        contentResolver = activity.getContentResolver();
                    }
                    Uri imageUri = (Uri) tagData;
                    try {
                        InputStream imgStream = contentResolver.openInputStream(imageUri);
                        // The MIME subtype picks the format: "image/png" gives PNG, while an empty
                        // subtype falls back to "jpg" and therefore JPEG.
                        String format = mimeType.replace("image/", "");
                        if (format.length() == 0) {
                            format = "jpg";
                        }
                        Bitmap.CompressFormat compressType = Bitmap.CompressFormat.JPEG;
                        if (format.toLowerCase().contains("png")) {
                            compressType = Bitmap.CompressFormat.PNG;
                        }
                        InputStream compressedStream = DisplayHelper.compress(imgStream, 1600, compressType);
                        ImageEncoder encoder = new ImageEncoder();
                        try {
                            encoder.setInput(compressedStream);
                            encoder.setQuality(0);
                            String fileName = ImageUtils.buildFileName("MARKS", msgSerId,
                                    msgNumId, currentMarkId, fileIdx,
                                    mimeType, encoder.getOutput());
                            // The file index advances only after a name was built, so failed
                            // images leave no gap in the numbering.
                            fileIdx++;
                            collector.add(fileName, fileName);
                        } catch (Exception e) {
                            Log.exception(e);
                            Log.warn("MEA", String.format(
                                    "getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                    imageUri.getPath(), format, StringUtils.orDefault(mimeType, "(null)")));
                        }
                    } catch (Exception e) {
                        Log.exception(e);
                        Log.warn("MEA", String.format(
                                "getattachments except processing image obj=%s content=%s",
                                tagData.toString(), StringUtils.orDefault(mimeType, "(null)")));
                    }
                } else {
                    String uriStr = ((Uri) tagData).toString();
                    collector.add(uriStr, uriStr);
                }
            }
        }
        return collector.hasItems() ? collector.build() : "";
    }

    /**
     * Writes each preview row as numbered img_url_N and img_url_type_N elements, with "url" for
     * remote rows and "uri" for local ones, then an img_count element. A flow with no rows returns
     * "" and carries no count element.
     */
    public String buildImageXml() {
        if ((previewFlow == null) || (previewFlow.getChildCount() == 0)) return "";
        StringBuilder xmlBuilder = new StringBuilder();
        int imageCount = 0;
        for (int childIdx = 0; childIdx < previewFlow.getChildCount(); childIdx++) {
            View childView = previewFlow.getChildAt(childIdx);
            String urlValue = null;
            String typeName = null;
            if (childView != null) {
                Object tagData = childView.getTag();
                if (tagData instanceof String) {
                    urlValue = (String) tagData;
                    typeName = "url";
                } else if (tagData instanceof Uri) {
                    Uri uriObj = (Uri) tagData;
                    urlValue = uriObj.toString();
                    typeName = "uri";
                }
            }
            if ((urlValue == null) || (typeName == null)) continue;
            String urlTag = String.format("img_url_%d", imageCount);
            xmlBuilder.append(String.format("<%s>%s</%s>", urlTag, urlValue, urlTag));
            String typeTag = String.format("img_url_type_%d", imageCount);
            xmlBuilder.append(String.format("<%s>%s</%s>", typeTag, typeName, typeTag));
            imageCount++;
        }
        xmlBuilder.append(String.format("<%s>%d</%s>", "img_count", imageCount, "img_count"));
        return xmlBuilder.toString();
    }

    /**
     * Attachment block followed by the editor body; with no editor bound it returns the baseline
     * text unchanged.
     */
    public String getTextWithAttachments(boolean ownMessage) {
        String resultText = originalText;
        if (textEdit != null) {
            String textStr = getAttachmentsString(ownMessage);
            String bodyText = textEdit.getText().toString();
            bodyText = StringUtils.orDefault(bodyText, "");
            resultText = textStr + bodyText;
        }
        return resultText;
    }

    /**
     * Decodes the image for a URL, falling back to a loading placeholder when decoding gives
     * nothing. The result is downscaled so its longer side fits the longest screen side. The
     * placeholder can later be swapped by updatePreviewImages when case 86 of handleMessage
     * arrives.
     */
    public Drawable loadPreviewDrawable(String url) {
        if ((url == null) || (url.length() == 0)) return null;
        int maxDimension = Math.max(ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
        Bitmap previewBitmap = ImageUtils.decodeBitmap(null, url);
        if (previewBitmap == null) {
            Drawable loadingDrawable = ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_ic_img_loading");
            previewBitmap = ResourceUtils.toBitmap(loadingDrawable, "vmg_ic_img_loading", true);
        }
        int imgHeight = previewBitmap.getHeight();
        int imgWidth = previewBitmap.getWidth();
        if (Math.max(imgHeight, imgWidth) > maxDimension) {
            int newWidth;
            int newHeight;
            if (imgWidth > imgHeight) {
                newWidth = maxDimension;
                newHeight = (maxDimension * imgHeight) / imgWidth;
            } else {
                newWidth = (maxDimension * imgWidth) / imgHeight;
                newHeight = maxDimension;
            }
            previewBitmap = Bitmap.createScaledBitmap(previewBitmap, newWidth, newHeight, true);
        }
        if (previewBitmap != null) {
            return new BitmapDrawable(activity.getResources(), previewBitmap);
        }
        return null;
    }

    /**
     * Case-insensitive search on lower-cased copies. Each next search starts after the previous
     * match, so matches never overlap: "aa" in "aaaa" gives offsets 0 and 2. Empty or null input
     * gives an empty list.
     */
    public ArrayList<Integer> findMatches(String query, Editable editable) {
        ArrayList<Integer> resultMatches = new ArrayList<>();
        if ((query == null) || (query.length() == 0) || (editable == null)) {
            return resultMatches;
        }
        String queryLower = query.toLowerCase();
        String textStr = null;
        try {
            textStr = editable.toString().toLowerCase();
        } catch (Exception e) {
        }
        if (textStr == null) return resultMatches;
        int currIdx = textStr.indexOf(queryLower);
        int queryLen = queryLower.length();
        while (currIdx >= 0) {
            resultMatches.add(currIdx);
            currIdx = textStr.indexOf(queryLower, currIdx + queryLen);
        }
        return resultMatches;
    }

    /**
     * Maps request codes to result types, 114 for the gallery as 1 and 12 as 2. A cancelled result
     * or an unknown code gives -1, which onActivityResult ignores.
     */
    public int getActivityResultType(int requestCode, int resultCode) {
        boolean resultOk = resultCode == Activity.RESULT_OK;
        if (!resultOk) return -1;
        if (requestCode == 114) return 1;
        if (requestCode == 12) return 2;
        return -1;
    }

    /**
     * Called after a preview row is deleted, so an empty flow collapses and the scroll height
     * resets.
     */
    public void hidePreviewIfEmpty() {
        if ((previewFlow != null) && (previewFlow.getChildCount() == 0)) {
            previewFlow.setVisibility(View.GONE);
            updatePreviewHeight();
        }
    }

    /**
     * updateTitleViews has nothing to update until this has been called.
     */
    public void setTitleViews(TextView titleView, TextView titleTextView) {
        this.titleView = titleView;
        this.titleTextView = titleTextView;
    }

    /**
     * Snapshot returned by buildState. changeType is -1 when every field is empty, 1 when
     * something differs from the baseline and 0 otherwise. The text field holds the text with
     * local images as URI strings.
     */
    public static class MarkState {
        int changeType;
        int flagIndexValue;
        int reminderTimeValue;
        String reminderTextValue;
        String originalTextValue;

        public MarkState(int changeType, int flagIndexValue, int reminderTimeValue, String reminderTextValue, String originalTextValue) {
            this.changeType = changeType;
            this.flagIndexValue = flagIndexValue;
            this.reminderTimeValue = reminderTimeValue;
            this.reminderTextValue = reminderTextValue;
            this.originalTextValue = originalTextValue;
        }
    }
}
