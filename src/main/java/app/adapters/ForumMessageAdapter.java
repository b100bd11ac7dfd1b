/*
 * Binds a list of ForumMessage objects to recycled list rows for a ListView. getView inflates the
 * row layout once per new view and keeps its child views in a ViewHolder stored as the view's tag.
 * For each row it then sets the avatar, repost images, date header, bubble background and
 * available text width, and passes the holder, that width and the constructor's listeners to
 * ForumMessage.bind. Highlight state comes from a highlight set and a per-message highlight map,
 * and nine-patch paddings and the quote-image height are cached so later rows skip those
 * measurements. Tag lines left by bind are gathered into tagSet, and image URL lists reported back
 * through a listener are stored per message as tagged strings.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.animation.DrawableHelper;
import app.animation.LinkOpener;
import app.animation.Log;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import contacts.ContactItem;
import app.element.tabs.AppSettings;
import logging.Logger;
import app.marks.BaseMarksFragment;
import strings.StringUtils;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000005793.utils.FlowLayout;
import ru.talvovan.app_288000005793.utils.TextViewWithPostfix;

public class ForumMessageAdapter extends BaseItemAdapter {
    /**
     * The formatter, movement method and the listeners below are stored as given and forwarded to
     * ForumMessage.bind or attached to row views on every getView call.
     */
    private BaseMarksFragment textFormatter;
    private MovementMethod linkMovementMethod;
    private View.OnLongClickListener quoteLongClickListener;
    private View.OnClickListener forwardClickListener;
    private int selectedPosition = -1;
    /**
     * Set of highlighted (forum, message) pairs read by isHighlighted to choose the
     * search-highlight bubble background. It is dereferenced without a null check, so it must be
     * non-null whenever a row is bound.
     */
    private Logger.ElementPosition.HighlightSet highlightSet;
    /**
     * Maps a (forum, message) position to its own highlight set; hasHighlight counts a position as
     * highlighted only when its set exists and is non-empty.
     */
    private HashMap<Logger.ElementPosition, Logger.ElementPosition.HighlightSet> highlightMap;
    private final BaseActivity activity;
    private View.OnClickListener avatarClickListener;
    private View.OnClickListener quoteClickListener;
    private View.OnClickListener menuClickListener;
    private View.OnClickListener replyClickListener;
    private View.OnClickListener postClickListener;
    private View.OnClickListener userClickListener;
    private View.OnClickListener topicClickListener;
    private View.OnLongClickListener itemLongClickListener;
    /**
     * Backing list held by reference, so getCount and getItem always reflect its current contents.
     */
    private ArrayList<ForumMessage> messages;
    private LayoutInflater inflater;
    public ListView listView = null;
    /**
     * Row width in pixels that the caller sets; getView starts the content width from it and
     * subtracts contentInset, the avatar width and the bubble paddings.
     */
    public int viewWidth = 0;
    /**
     * Static inset subtracted from viewWidth: 25dp minus the avatar's left and right padding. For
     * example, with 25dp = 50px and paddings 4 and 6 the inset is 40px.
     */
    private static int contentInset = ViewUtils.dpToPx(25.0F, null) - ForumMessage.avatarPaddingLeft - ForumMessage.avatarPaddingRight;
    /**
     * Ten dp in pixels (5dp twice), added below the avatar and quote-image height when setting
     * each row's minimum height.
     */
    public static int itemBottomPadding = ViewUtils.dpToPx(5.0F, null) * 2;
    /**
     * Static caches keyed by background drawable resource id, shared by every adapter instance:
     * total horizontal nine-patch padding, and half of the left padding.
     */
    public static HashMap<Integer, Integer> paddingWidthCache = new HashMap();
    public static HashMap<Integer, Integer> paddingLeftCache = new HashMap();
    /**
     * Measured height of the quote image; -1 means not yet measured, and the first row that shows
     * the image fills it in.
     */
    private int cachedImageHeight = -1;
    /**
     * Accumulates the tag lines that bind leaves on each row's content view; getView only adds to
     * it, so lines from all bound rows pile up here.
     */
    public HashSet<String> tagSet = new HashSet<>();
    private ScrollStateListener scrollListener;
    /**
     * Adds each piece returned by StringUtils.DelimitedReader to the set until the first piece
     * that is blank after trimming. A null set, null data or blank data leaves the set unchanged,
     * and duplicates collapse because the target is a set.
     */
    public static void addLinesToSet(HashSet<String> set, String data)
    {
        if (set == null|| data == null || data.trim().length() <= 0) {
            return;
        }
        StringUtils.DelimitedReader reader = new StringUtils.DelimitedReader(data);
        while (true) {
            String line = reader.next();
            if (line.trim().length() <= 0) {
                return;
            } else {
                set.add(line);
            }
        }
    }

    /**
     * Pre-increments bindCounter before logging, so the first call after resetBindLog logs 1 and
     * isBinding becomes true.
     */
    public void logBind(String message){
        Logger.debug("fadapter", String.format("bu->%d > %s", ++bindCounter, StringUtils.orDefault(message, "(null)")));
    }

    /**
     * Sets bindCounter back to 0, which makes isBinding false until logBind runs again.
     */
    public void resetBindLog(String message){
        bindCounter = 0;
        Logger.debug("fadapter", String.format("du->0 > %s", StringUtils.orDefault(message, "(null)")));
    }

    /**
     * Forwards a state flag to the scroll listener if one was given; refreshMessage passes the
     * message's importance here.
     */
    private void notifyScrollListener(boolean state){
        if(scrollListener != null) {
            scrollListener.onStateChanged(state);
        }
    }

    /**
     * A null or empty map means no highlight. Otherwise the lookup uses a freshly built
     * ElementPosition key, so a match depends on that type's equals and hashCode, and a stored but
     * empty set still counts as not highlighted.
     */
    private boolean hasHighlight(int forumId, int msgId){
        if(highlightMap == null || highlightMap.size() == 0) {
            return false;
        }
        Logger.ElementPosition.HighlightSet set = highlightMap.get(new Logger.ElementPosition(forumId, msgId));
        return set != null && set.size() != 0;
    }


    /**
     * Image tag strings built by imageListHandler, keyed by (forum, message) position; getImageTag
     * reads from this map.
     */
    private HashMap<Logger.ElementPosition, String> imageTagsByKey = new HashMap<>();

    /**
     * Returns null for a null position or for a message with no stored image list.
     */
    public String getImageTag(Logger.ElementPosition imagePosition){
        return imagePosition != null ? imageTagsByKey.get(imagePosition) : null;
    }
    public interface LinkClickListener {
        void onLinkClick(String path);
    }
    /**
     * Built lazily in getView on first use and then reused for every row.
     */
    private LinkClickListener linkClickHandler = null;
    public interface ImageListListener {
        void onImagesLoaded(int forumId, int msgId, ArrayList<String> images);
    }
    /**
     * Built lazily in getView; its callback writes to or removes from imageTagsByKey.
     */
    private ImageListListener imageListHandler = null;

    /**
     * Returns false for a null message or an empty highlightSet; otherwise it checks the message's
     * own forum and message ids against the set.
     */
    public boolean isHighlighted(ForumMessage msg) {
        if (msg == null) {
            return false;
        } else if (this.highlightSet.size() == 0) {
            return false;
        } else {
            return this.highlightSet.contains(msg.forumId, msg.messageId);
        }
    }


    /**
     * Appends each element followed by CR LF, in the HashSet's iteration order, which is not
     * insertion order. A null or empty set gives an empty string.
     */
    public static String joinLines(HashSet<String> set){
        StringBuilder builder = new StringBuilder();
        if (set != null && set.size() > 0) {
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                builder.append(String.format("%s\r\n", iterator.next()));
            }
        }
        return builder.toString();
    }

    /**
     * Called from refreshMessage with the refreshed message's importance flag.
     */
    public interface ScrollStateListener {
        void onStateChanged(boolean state);
    }

    /**
     * Caches every child view of one_forum_msg_layout so a recycled row needs no findViewById
     * calls; ForumMessage.bind receives it and fills the quote, standard, special and answer
     * sections.
     */
    public static final class ViewHolder {
        ImageView userImage;
        RelativeLayout reposterLayout;
        ImageView reposterImage;
        ImageView repostIconImage;
        LinearLayout dateLayout;
        LinearLayout mainLayout;
        public LinearLayout actualLayout;
        LinearLayout lastLineLayout;
        ImageView quoteImg;
        TextView date;
        LinearLayout contentTotalView;
        LinearLayout contentTopLine;
        TextView contentSenderName;
        ImageView contentImgTalvovanLink;
        ImageView contentImgPinned;
        ImageView contentImgFavorite;
        ImageView contentMenuImg;
        ImageView dummyMenu;
        ImageButton contentMenuBtn;
        LinearLayout contentQuoteView;
        ImageView contentQuoteLineImg;
        LinearLayout contentQuoteContent;
        LinearLayout contentQuoteContentTopLine;
        TextView contentQuoteSenderName;
        TextView contentQuoteTimeValue;
        TextView contentQuoteTextValue;
        FlowLayout contentQuoteAttachments;
        FixedLineNumberLayout contentQuoteFiles;
        LinearLayout standardContentLayout;
        TextViewWithPostfix standardContentTextView;
        LinearLayout standardContentClosedMaterialLay;
        TextView standardContentClosedMaterialText;
        TextView standardContentClosedMaterialLink;
        ImageView standardContentDummyImgView;
        LinearLayout standardContentMoreLay;
        ImageView standardContentMsgMoreImg;
        FlowLayout standardContentAttachmentsLayout;
        FixedLineNumberLayout standardContentFilesLayout;
        LinearLayout specialContentLayout;
        ImageView specialContentTypeDateIcon;
        LinearLayout specialContentTypeDateLayout;
        TextView specialContentTypeText;
        TextView specialContentDateText;
        ImageView specialContentTitleImage;
        TextView specialContentTitleText;
        TextViewWithPostfix specialContentTextView;
        LinearLayout specialContentClosedMaterialLay;
        TextView specialContentClosedMaterialText;
        TextView specialContentClosedMaterialLink;
        ImageView specialContentDummyImgView;
        RelativeLayout specialContentMoreLay;
        ImageView specialContentMsgMoreImg;
        LinearLayout specialContentCommentLay;
        TextView specialContentCommentText;
        LinearLayout contentAnswerView;
        ImageView contentAnswerLineImg;
        LinearLayout contentAnswerContent;
        TextView contentAnswerTextValue;
    }

    /**
     * Stores the listeners, highlight structures and formatter for use by every later getView
     * call, and gets the inflater from the activity.
     */
    public ForumMessageAdapter(BaseActivity activity, ArrayList<ForumMessage> objects, View.OnClickListener avatarClickListener, View.OnClickListener quoteClickListener, View.OnClickListener menuClickListener, View.OnClickListener replyClickListener, View.OnClickListener postClickListener, View.OnClickListener userClickListener, View.OnClickListener topicClickListener, View.OnLongClickListener itemLongClickListener, Logger.ElementPosition.HighlightSet highlightSet, HashMap<Logger.ElementPosition, Logger.ElementPosition.HighlightSet> highlightMap, ScrollStateListener scrollStateListener, View.OnClickListener forwardClickListener, View.OnLongClickListener quoteLongClickListener, MovementMethod linkMovementMethod, final BaseMarksFragment textFormatter) {
        super(activity, R.layout.one_forum_msg_layout);
        this.tagSet.clear();
        this.activity = activity;
        this.avatarClickListener = avatarClickListener;
        this.quoteClickListener = quoteClickListener;
        this.menuClickListener = menuClickListener;
        this.replyClickListener = replyClickListener;
        this.postClickListener = postClickListener;
        this.userClickListener = userClickListener;
        this.topicClickListener = topicClickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.messages = objects;
        this.highlightSet = highlightSet;
        this.highlightMap = highlightMap;
        this.scrollListener = scrollStateListener;

        this.forwardClickListener = forwardClickListener;
        this.quoteLongClickListener = quoteLongClickListener;
        this.linkMovementMethod = linkMovementMethod;
        this.textFormatter = textFormatter;
        // Inflater used in getView only when the list supplies no view to recycle.
        this.inflater = BaseActivity.getInflater(activity);
    }

    /**
     * Returning false makes the ListView treat rows as possibly disabled and ask about each
     * position separately.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    /**
     * An out-of-range index logs a warning and returns null instead of throwing; getView relies on
     * this null.
     */
    @Override
    public Object getItem(int i) {
        if (i < 0 || i >= this.messages.size()) {
            Log.warn("OFMA", String.format("getItem !!! pos=%d size=%d", new Object[]{Integer.valueOf(i), Integer.valueOf(this.messages.size())}));
            return null;
        }
        return this.messages.get(i);
    }

    /**
     * Order matters here: the holder is obtained first, then the avatar section reduces the
     * content width and adds to the vertical size, then the bubble paddings adjust the width
     * before bind, and finally the quote image adds to the height that sets the row's minimum
     * height.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        ForumMessage forumMsg = (ForumMessage) getItem(position);
        // With no message at this position the recycled view is returned untouched, and the
        // warning is logged again only when the index is out of range.
        if (forumMsg == null) {
            if (position < 0 || position >= this.messages.size()) {
                Log.warn("OFMA", String.format("getItem=null !!! pos=%d size=%d", new Object[]{Integer.valueOf(position), Integer.valueOf(this.messages.size())}));
            }
            return convertView;
        }
        // A new row is inflated and every child view is looked up once into a fresh holder stored
        // as the view's tag. A recycled row takes its holder back from the tag, so any view passed
        // in must have been created by this branch.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.one_forum_msg_layout, parent, false);
            ImageView ofmUserImage = (ImageView) convertView.findViewById(R.id.oneForumMsgUserImage);
            RelativeLayout ofmReposterLayout = (RelativeLayout) convertView.findViewById(R.id.oneForumMsgReposterLayout);
            ImageView ofmReposterImage = (ImageView) convertView.findViewById(R.id.oneForumMsgReposterImage);
            ImageView ofmRepostIconImage = (ImageView) convertView.findViewById(R.id.oneForumMsgRepostIconImage);
            LinearLayout ofmDateLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgDateLayout);
            LinearLayout ofmMainLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgMainLayout);
            LinearLayout ofmActualLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgActualLayout);
            LinearLayout ofmLastLineLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgLastLineLayout);
            ImageView ofmQuoteImg = (ImageView) convertView.findViewById(R.id.oneForumMsgQuoteImg);
            TextView ofmDate = (TextView) convertView.findViewById(R.id.oneForumMsgDate);
            LinearLayout ofmContentTotalView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentTotalView);
            LinearLayout ofmContentTopLine = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentTopLine);
            TextView ofmContentSenderName = (TextView) convertView.findViewById(R.id.oneForumMsgContentSenderName);
            ImageView ofmContentImgTalvovanLink = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
            ImageView ofmContentImgPinned = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgPinned);
            ImageView ofmContentImgFavorite = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgFavorite);
            ImageView ofmContentMenuImg = (ImageView) convertView.findViewById(R.id.oneForumMsgContentMenuImg);
            ImageView ofmDummyMenu = (ImageView) convertView.findViewById(R.id.oneForumMsgDummyMenu);
            ImageButton ofmContentMenuBtn = (ImageButton) convertView.findViewById(R.id.oneForumMsgContentMenuBtn);

            LinearLayout ofmContentQuoteView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteView);
            ImageView ofmContentQuoteLineImg = (ImageView) convertView.findViewById(R.id.oneForumMsgContentQuoteLineImg);
            LinearLayout ofmContentQuoteContent = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteContent);
            LinearLayout ofmContentQuoteContentTopLine = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
            TextView ofmContentQuoteSenderName = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteSenderName);
            TextView ofmContentQuoteTimeValue = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
            TextView ofmContentQuoteTextValue = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteTextValue);
            FlowLayout ofmContentQuoteAttachments = (FlowLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteAttachments);
            FixedLineNumberLayout ofmContentQuoteFiles = (FixedLineNumberLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteFiles);

            LinearLayout ofmStandardContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentLayout);
            TextViewWithPostfix ofmStandardContentTextView = (TextViewWithPostfix) convertView.findViewById(R.id.oneForumMsgStandardContentTextView);

            LinearLayout ofmStandardContentClosedMaterialLay = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
            TextView ofmStandardContentClosedMaterialText = (TextView) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
            TextView ofmStandardContentClosedMaterialLink = (TextView) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);

            ImageView ofmStandardContentDummyImgView = (ImageView) convertView.findViewById(R.id.oneForumMsgStandardContentDummyImgView);

            LinearLayout ofmStandardContentMoreLay = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentMoreLay);
            ImageView ofmStandardContentMsgMoreImg = (ImageView) convertView.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);

            FlowLayout ofmStandardContentAttachmentsLayout = (FlowLayout) convertView.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
            FixedLineNumberLayout ofmStandardContentFilesLayout = (FixedLineNumberLayout) convertView.findViewById(R.id.oneForumMsgStandardContentFilesLayout);

            LinearLayout ofmSpecialContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentLayout);

            LinearLayout ofmSpecialContentTypeDateLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
            ImageView ofmSpecialContentTypeDateIcon = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
            TextView ofmSpecialContentTypeText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeText);
            TextView ofmSpecialContentDateText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentDateText);
            ImageView ofmSpecialContentTitleImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
            TextView ofmSpecialContentTitleText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentTitleText);

            TextViewWithPostfix ofmSpecialContentTextView = (TextViewWithPostfix) convertView.findViewById(R.id.oneForumMsgSpecialContentTextView);

            LinearLayout ofmSpecialContentClosedMaterialLay = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
            TextView ofmSpecialContentClosedMaterialText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
            TextView ofmSpecialContentClosedMaterialLink = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);

            ImageView ofmSpecialContentDummyImgView = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);

            RelativeLayout ofmSpecialContentMoreLay = (RelativeLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
            ImageView ofmSpecialContentMsgMoreImg = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);

            LinearLayout ofmSpecialContentCommentLay = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
            TextView ofmSpecialContentCommentText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentCommentText);

            LinearLayout ofmContentAnswerView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentAnswerView);
            ImageView ofmContentAnswerLineImg = (ImageView) convertView.findViewById(R.id.oneForumMsgContentAnswerLineImg);
            LinearLayout ofmContentAnswerContent = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentAnswerContent);
            TextView ofmContentAnswerTextValue = (TextView) convertView.findViewById(R.id.oneForumMsgContentAnswerTextValue);

            ViewHolder holder2 = new ViewHolder();

            holder2.userImage = ofmUserImage;
            holder2.reposterLayout = ofmReposterLayout;
            holder2.reposterImage = ofmReposterImage;
            holder2.repostIconImage = ofmRepostIconImage;
            holder2.dateLayout = ofmDateLayout;
            holder2.mainLayout = ofmMainLayout;
            holder2.actualLayout = ofmActualLayout;
            holder2.lastLineLayout = ofmLastLineLayout;
            holder2.quoteImg = ofmQuoteImg;
            holder2.date = ofmDate;
            holder2.contentTotalView = ofmContentTotalView;
            holder2.contentTopLine = ofmContentTopLine;
            holder2.contentSenderName = ofmContentSenderName;
            holder2.contentImgTalvovanLink = ofmContentImgTalvovanLink;
            holder2.contentImgPinned = ofmContentImgPinned;
            holder2.contentImgFavorite = ofmContentImgFavorite;
            holder2.contentMenuImg = ofmContentMenuImg;
            holder2.dummyMenu = ofmDummyMenu;
            holder2.contentMenuBtn = ofmContentMenuBtn;
            holder2.contentQuoteView = ofmContentQuoteView;
            holder2.contentQuoteLineImg = ofmContentQuoteLineImg;
            holder2.contentQuoteContent = ofmContentQuoteContent;
            holder2.contentQuoteContentTopLine = ofmContentQuoteContentTopLine;
            holder2.contentQuoteSenderName = ofmContentQuoteSenderName;
            holder2.contentQuoteTimeValue = ofmContentQuoteTimeValue;
            holder2.contentQuoteTextValue = ofmContentQuoteTextValue;
            holder2.contentQuoteAttachments = ofmContentQuoteAttachments;
            holder2.contentQuoteFiles = ofmContentQuoteFiles;
            holder2.standardContentLayout = ofmStandardContentLayout;
            holder2.standardContentTextView = ofmStandardContentTextView;
            holder2.standardContentClosedMaterialLay = ofmStandardContentClosedMaterialLay;
            holder2.standardContentClosedMaterialText = ofmStandardContentClosedMaterialText;
            holder2.standardContentClosedMaterialLink = ofmStandardContentClosedMaterialLink;
            holder2.standardContentDummyImgView = ofmStandardContentDummyImgView;
            holder2.standardContentMoreLay = ofmStandardContentMoreLay;
            holder2.standardContentMsgMoreImg = ofmStandardContentMsgMoreImg;
            holder2.standardContentAttachmentsLayout = ofmStandardContentAttachmentsLayout;
            holder2.standardContentFilesLayout = ofmStandardContentFilesLayout;
            holder2.specialContentLayout = ofmSpecialContentLayout;
            holder2.specialContentTypeDateIcon = ofmSpecialContentTypeDateIcon;
            holder2.specialContentTypeDateLayout = ofmSpecialContentTypeDateLayout;
            holder2.specialContentTypeText = ofmSpecialContentTypeText;
            holder2.specialContentDateText = ofmSpecialContentDateText;
            holder2.specialContentTitleImage = ofmSpecialContentTitleImage;
            holder2.specialContentTitleText = ofmSpecialContentTitleText;
            holder2.specialContentTextView = ofmSpecialContentTextView;
            holder2.specialContentClosedMaterialLay = ofmSpecialContentClosedMaterialLay;
            holder2.specialContentClosedMaterialText = ofmSpecialContentClosedMaterialText;
            holder2.specialContentClosedMaterialLink = ofmSpecialContentClosedMaterialLink;
            holder2.specialContentDummyImgView = ofmSpecialContentDummyImgView;
            holder2.specialContentMoreLay = ofmSpecialContentMoreLay;
            holder2.specialContentMsgMoreImg = ofmSpecialContentMsgMoreImg;
            holder2.specialContentCommentLay = ofmSpecialContentCommentLay;
            holder2.specialContentCommentText = ofmSpecialContentCommentText;
            holder2.contentAnswerView = ofmContentAnswerView;
            holder2.contentAnswerLineImg = ofmContentAnswerLineImg;
            holder2.contentAnswerContent = ofmContentAnswerContent;
            holder2.contentAnswerTextValue = ofmContentAnswerTextValue;
            convertView.setTag(holder2);
            holder = holder2;
            view = convertView;
        } else {
            ViewHolder holder3 = (ViewHolder) convertView.getTag();
            view = convertView;
            holder = holder3;
        }
        // Width left for message content. For example, viewWidth 1000 minus an inset of 40 gives
        // 960, and the avatar branch below subtracts its width from this value.
        int contentWidth2 = this.viewWidth - contentInset;
        // Both highlight flags are recomputed from highlightMap on every bind, one for the quoted
        // message and one for this message, and stored on the message before bind runs.
        boolean hilight2 = hasHighlight(forumMsg.quoteForumId, forumMsg.quoteMessageId);
        boolean hilightRight2 = hasHighlight(forumMsg.forumId, forumMsg.messageId);
        forumMsg.quoteHighlighted = hilight2;
        forumMsg.highlighted = hilightRight2;
        ImageView avatar2 = holder.userImage;
        View senderName2 = holder.contentSenderName;
        View reposterLayout = holder.reposterLayout;
        ImageView reposterImage = holder.reposterImage;
        ImageView repostIcon = holder.repostIconImage;
        // Running height that the row must reach: avatar height, plus the scaled reposter height,
        // plus the quote-image height.
        int verticalSize = 0;
        // With avatars disabled the avatar and all three repost views become GONE (8); the content
        // width keeps the avatar space and verticalSize stays 0.
        if (!ForumMessage.isAvatarsEnabled()) {
            if (avatar2 != null) {
                avatar2.setVisibility(8);
            }
            if (!(reposterLayout == null || reposterImage == null || repostIcon == null)) {
                reposterLayout.setVisibility(8);
                reposterImage.setVisibility(8);
                repostIcon.setVisibility(8);
            }
        } else {
            ContactItem sender;
            // Forwarded messages show the forwarded sender. A non-negative avatarIndex with a
            // known sender loads the avatar by its key and path; otherwise the contact's icon is
            // used.
            if (forumMsg.isForwarded()) {
                sender = forumMsg.getForwardedSender();
                Drawable drawImage;
                if (forumMsg.avatarIndex >= 0 && sender != null) {
                    String query = forumMsg.getAvatarPath();
                    String avatarKey = forumMsg.avatarKey;
                    ContactItem.ImageResult result = ContactItem.loadAvatar(avatarKey, true, true, null, avatarKey, query, new Logger.ElementPosition(sender.getKind(), sender.getId()));
                    drawImage = result != null ? result.drawable : null;
                } else {
                    Logger.trace(sender);
                    drawImage = ContactItem.getIcon(sender);
                }
                // The view tag carries the contact for the shared click listener. A null sender
                // gets the "empty_source" drawable, and the avatar width and height are subtracted
                // from content width and set as the vertical size.
                if (avatar2 != null) {
                    Drawable emptySource = ResourceUtils.getDrawable("empty_source");
                    avatar2.setTag(sender);
                    if (sender == null) {
                        drawImage = emptySource;
                    }
                    contentWidth2 -= ResourceUtils.getAvatarSize().width;
                    verticalSize = ResourceUtils.getAvatarSize().height + 0;
                    avatar2.setImageDrawable(drawImage);
                    if (this.userClickListener != null) {
                        avatar2.setOnClickListener(this.userClickListener);
                    }
                }
                // The reposter block runs only when the message has a repost and all three repost
                // views exist. Each of the three views gets the same long-click and click
                // listeners and the repost object as its tag.
                if (forumMsg.hasRepost() && reposterLayout != null && reposterImage != null && repostIcon != null) {
                    if (this.itemLongClickListener != null) {
                        reposterLayout.setOnLongClickListener(this.itemLongClickListener);
                        reposterImage.setOnLongClickListener(this.itemLongClickListener);
                        repostIcon.setOnLongClickListener(this.itemLongClickListener);
                    }
                    if (this.userClickListener != null) {
                        reposterLayout.setOnClickListener(this.userClickListener);
                        reposterImage.setOnClickListener(this.userClickListener);
                        repostIcon.setOnClickListener(this.userClickListener);
                    }
                    ContactItem repoPerson = forumMsg.repost.getContact();
                    Drawable repostImage;
                    if (forumMsg.avatarIndex >= 0 && repoPerson != null) {
                        byte gender = forumMsg.repost.gender;
                        // Gender 2 selects the "female" path variant, 1 selects "male", and any
                        // other value passes an empty string.
                        String query2 = forumMsg.getRepostAvatarPath(gender == 2 ? "female" : gender == 1 ? "male" : "");
                        String repostKey = forumMsg.repost.avatarKey;
                        ContactItem.ImageResult repostResult = ContactItem.loadAvatar(repostKey, true, true, null, repostKey, query2, new Logger.ElementPosition(repoPerson.getKind(), repoPerson.getId()));
                        repostImage = repostResult != null ? repostResult.drawable : null;
                    } else {
                        Logger.trace(repoPerson);
                        repostImage = ContactItem.getIcon(repoPerson);
                    }
                    // A missing repost contact falls back to the "empty_source" drawable, whatever
                    // the load above returned.
                    Drawable emptySource2 = ResourceUtils.getDrawable("empty_source");
                    if (repoPerson == null) {
                        repostImage = emptySource2;
                    }
                    reposterLayout.setTag(forumMsg.repost);
                    reposterImage.setTag(forumMsg.repost);
                    repostIcon.setTag(forumMsg.repost);
                    int actualWidth = ResourceUtils.getAvatarSize().width;
                    int actualHeight = ResourceUtils.getAvatarSize().height;
                    // the reposter avatar is drawn at three quarters of the normal size
                    int actualWidth2 = (int) (((float) actualWidth) * 0.75f);
                    int actualHeight2 = (int) (((float) actualHeight) * 0.75f);
                    ResourceUtils.resize(reposterImage, actualWidth2, actualHeight2);
                    reposterImage.setImageDrawable(repostImage);
                    // The repost icon is half the scaled avatar and sits at its lower edge. With a
                    // 100x100 avatar the image is 75x75 and the icon 37x37, with left margin
                    // (100-75-18)/2 = 3 and top margin 75-37 = 38.
                    int reposIconWidth = actualWidth2 / 2;
                    int reposIconHeight = actualHeight2 / 2;
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(-2, -2);
                    rlp.height = reposIconHeight;
                    rlp.width = reposIconWidth;
                    rlp.setMargins((actualWidth - actualWidth2 - reposIconWidth / 2) / 2, actualHeight2 - reposIconHeight, 0, 0);
                    repostIcon.setLayoutParams(rlp);
                    // Adds the scaled reposter height, 75 in the example above, to the row's
                    // minimum height on top of the avatar height.
                    verticalSize += actualHeight2;
                }
            } else {
                // For non-forwarded messages the avatar comes from the message's own sender,
                // loaded the same way as in the forwarded branch.
                sender = forumMsg.getSender();
                Drawable drawImage;
                if (forumMsg.avatarIndex >= 0 && sender != null) {
                    String query3 = forumMsg.getAvatarPath();
                    String avatarKey2 = forumMsg.avatarKey;
                    ContactItem.ImageResult result2 = ContactItem.loadAvatar(avatarKey2, true, true, null, avatarKey2, query3, new Logger.ElementPosition(sender.getKind(), sender.getId()));
                    drawImage = result2 != null ? result2.drawable : null;
                } else {
                    Logger.trace(sender);
                    drawImage = ContactItem.getIcon(sender);
                }
                if (avatar2 != null) {
                    Drawable emptySource3 = ResourceUtils.getDrawable("empty_source");
                    if (sender != null) {
                        avatar2.setTag(sender);
                    } else {
                        drawImage = emptySource3;
                    }
                    contentWidth2 -= ResourceUtils.getAvatarSize().width;
                    verticalSize = 0 + ResourceUtils.getAvatarSize().height;
                    avatar2.setImageDrawable(drawImage);
                    if (this.userClickListener != null) {
                        avatar2.setOnClickListener(this.userClickListener);
                    }
                }
            }
            // The sender name gets the same contact tag and user click listener as the avatar.
            if (senderName2 != null) {
                senderName2.setTag(sender);
                senderName2.setOnClickListener(this.userClickListener);
            }
            // The reposter layout is VISIBLE (0) only for messages with a repost and GONE (8)
            // otherwise, so recycled rows do not keep a previous row's repost.
            if (reposterLayout != null) {
                reposterLayout.setVisibility(forumMsg.hasRepost() ? 0 : 8);
            }
        }
        View dateLayout2 = holder.dateLayout;
        TextView dateValue = holder.date;
        if (!(dateLayout2 == null || dateValue == null)) {
            // When showDate is set, the date text is restyled from scratch (cleared style, date
            // font, white text, formatted date, typeface) because the view may carry styling from
            // an earlier row.
            if (forumMsg.showDate) {
                ViewUtils.clearStyle(dateValue, null);
                ViewUtils.applyFont(dateValue, AppSettings.getDateFont());
                dateValue.setTextColor(Color.parseColor("#FFFFFF"));
                dateValue.setText(StringUtils.formatDate(forumMsg.date, true));
                ViewUtils.applyTypeface(dateValue, null);
                dateValue.setVisibility(0);
            }
            // The date layout's visibility follows showDate on every bind, hiding it for rows
            // without a date.
            dateLayout2.setVisibility(forumMsg.showDate ? 0 : 8);
        }
        View actualLayout2 = holder.actualLayout;
        if (actualLayout2 != null) {
            DrawableHelper.setBackground(actualLayout2, null);
            // Picks one of four backgrounds: highlighted or plain, each in a normal or an
            // important-message variant. The resource must be a nine-patch because it is cast to
            // NinePatchDrawable.
            boolean highlight = isHighlighted(forumMsg);
            int background = highlight ? R.drawable.search_incoming1 : R.mipmap.incoming;
            if (forumMsg.isImportant()) {
                background = highlight ? R.drawable.search_incoming_forum_important : R.mipmap.incoming_forum_important;
            }
            NinePatchDrawable nPD = (NinePatchDrawable) ResourceUtils.getDrawable(this.activity, background);
            DrawableHelper.setBackground(actualLayout2, nPD);
            // nine-patch paddings are cached per background resource
            Integer imgPaddingWidth = paddingWidthCache.get(background);
            // Padding is read from the nine-patch only on a cache miss. If getPadding returns
            // false nothing is cached, so the width correction is 0, no margin shift is applied,
            // and the read is tried again on the next bind.
            if (imgPaddingWidth == null) {
                Rect paddings = new Rect();
                if (nPD.getPadding(paddings)) {
                    imgPaddingWidth = Integer.valueOf(Math.abs(paddings.left) + Math.abs(paddings.right));
                    paddingWidthCache.put(background, imgPaddingWidth);
                    paddingLeftCache.put(background, Integer.valueOf(Math.abs(paddings.left) / 2));
                }
            }
            boolean imgPaddingWidth2 = imgPaddingWidth != null;
            Integer imgPaddingLeft = paddingLeftCache.get(background);
            boolean imgPaddingLeft2 = imgPaddingLeft != null;
            // A negative left margin equal to the cached half left padding shifts the bubble left.
            // For example, with a left padding of 20 the margin becomes -10.
            if (imgPaddingLeft2) {
                // pull the bubble left by half of its left padding
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actualLayout2.getLayoutParams();
                params.setMargins(-imgPaddingLeft.intValue(), params.topMargin, params.rightMargin, params.bottomMargin);
                actualLayout2.setLayoutParams(params);
            }
            int paddings2 = 0;
            if (imgPaddingWidth2) {
                paddings2 = imgPaddingWidth.intValue();
            }
            // Subtracts the full horizontal padding and adds back the left shift. For example, 860
            // - (20+10) + 10 = 840 after the avatar took 100 of 960.
            int contentWidth3 = (contentWidth2 - paddings2) + (imgPaddingLeft2 ? imgPaddingLeft.intValue() : 0);
            Logger.debug("TEST_MARGIN", String.format("aw=%d", new Object[]{Integer.valueOf(contentWidth3)}));
            // Created on first bind and reused; opens tapped links through LinkOpener in this
            // adapter's activity.
            if (this.linkClickHandler == null) {
                this.linkClickHandler = new LinkClickListener() {
                    @Override
                    public void onLinkClick(String path) {
                        LinkOpener.open(path, ForumMessageAdapter.this.activity, null, -1, -1, false);
                    }
                };
            }
            if (this.imageListHandler == null) {
                this.imageListHandler = new ImageListListener() {
                    @Override
                    public void onImagesLoaded(int forumId, int msgId, ArrayList<String> imgUrls) {
                        // Negative ids are ignored. A null or empty URL list removes the stored
                        // entry, so getImageTag then returns null for that message.
                        if (forumId >= 0 && msgId >= 0) {
                            Logger.ElementPosition pos = new Logger.ElementPosition(forumId, msgId);
                            if (imgUrls == null || imgUrls.size() == 0) {
                                imageTagsByKey.remove(pos);
                            } else {
                                // Builds one tagged element per URL followed by a count. For two
                                // URLs a and b the result is
                                // <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>.
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < imgUrls.size(); i++) {
                                    builder.append(String.format("<%s>%s</%s>", new Object[]{String.format("img_url_%d", new Object[]{Integer.valueOf(i)}), imgUrls.get(i), String.format("img_url_%d", new Object[]{Integer.valueOf(i)})}));
                                }
                                imageTagsByKey.put(pos, builder.append(String.format("<%s>%d</%s>", new Object[]{"img_count", Integer.valueOf(imgUrls.size()), "img_count"})).toString());
                            }
                        }
                    }
                };
            }
            // ForumMessage.bind fills the holder's content sections using the computed width and
            // the shared listeners. It also receives tagSet and the two lazily built handlers.
            forumMsg.bind(holder, contentWidth3, this.quoteClickListener, this.menuClickListener, this.replyClickListener, this.topicClickListener, this.tagSet, this.forwardClickListener, this.quoteLongClickListener, this.linkMovementMethod, this.linkClickHandler, this.imageListHandler, this.textFormatter);
            View totalTemp = holder.contentTotalView;
            if (totalTemp != null) {
                // A String tag left on the content view is merged into tagSet and then cleared, so
                // a later pass over the same view does not read it again.
                Object tagObject = totalTemp.getTag();
                if (tagObject != null && (tagObject instanceof String)) {
                    addLinesToSet(this.tagSet, (String) tagObject);
                    totalTemp.setTag((Object) null);
                }
            }
        }
        View ofmMainLayout2 = holder.mainLayout;
        if (ofmMainLayout2 != null) {
            // Rows get a transparent background (0) in simple mode or when the message is neither
            // unread nor fresh; otherwise they get a fixed tint.
            if (Logger.isSimpleMode() || !forumMsg.isUnread() && !forumMsg.isFresh()) {
                ofmMainLayout2.setBackgroundColor(0);
            } else {
                ofmMainLayout2.setBackgroundColor(Color.parseColor("#E9FCEB"));
            }
        }
        ImageView quoteImg = holder.quoteImg;
        if (quoteImg != null) {
            quoteImg.setTag(forumMsg);
            quoteImg.setOnClickListener(this.menuClickListener);
            // The quote image shows only for quoted messages that are not forwarded. Its tag is
            // the message, and it uses the menu click listener.
            boolean showImage = forumMsg.hasQuote() && !forumMsg.isForwarded();
            quoteImg.setVisibility(showImage ? 0 : 8);
            if (showImage) {
                // The image is measured once with UNSPECIFIED specs on the first row that shows
                // it, and that height is reused for every later row.
                if (this.cachedImageHeight < 0) {
                    quoteImg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    this.cachedImageHeight = quoteImg.getMeasuredHeight();
                }
                verticalSize += this.cachedImageHeight;
            }
        }
        if (ofmMainLayout2 != null) {
            // Minimum row height. For example, a 100px avatar plus a 40px quote image plus 20px
            // padding gives 160.
            ofmMainLayout2.setMinimumHeight(verticalSize + itemBottomPadding);
        }
        return view;
    }

    /**
     * Counter of logBind calls since the last resetBindLog; isBinding reports whether it is above
     * zero.
     */
    private int bindCounter = 0;
    public boolean isBinding() {
        return bindCounter > 0;
    }

    /**
     * One-shot listener run by the next notifyDataSetChanged with a null view.
     */
    private View.OnClickListener pendingClickListener = null;

    public void setPendingClickListener(View.OnClickListener listener) {
        pendingClickListener = listener;
    }

    /**
     * Does nothing in simple mode or for a null message. Otherwise, when the message reports a
     * change from refresh, the scroll listener is told whether that message is important.
     */
    public void refreshMessage(ForumMessage forumMessage, boolean forcedUpdate) {
        if(Logger.isSimpleMode()) {
            return;
        }
        if (forumMessage == null) {
            return;
        }
        if(forumMessage.refresh(forcedUpdate)) {
            notifyScrollListener(forumMessage.isImportant());
        }
    }

    /**
     * The base notification goes out first so the list is refreshed before the pending listener
     * runs.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if(pendingClickListener != null) {
            // The field is cleared before the call, so the listener runs at most once even if
            // onClick triggers another notifyDataSetChanged or sets a new pending listener.
            View.OnClickListener tempListener = pendingClickListener;
            pendingClickListener = null;
            tempListener.onClick(null);
        }
    }
}
