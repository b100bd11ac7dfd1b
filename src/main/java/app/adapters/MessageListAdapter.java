/*
 * Binds chat message items to recycled list rows. Each row gets a bubble, an optional quote block,
 * a forwarded-author header, file attachment rows, favorite, flag and reminder marks, and a date
 * and status postfix. getView parses a message's markup and stores the resulting spannables, quote
 * metadata, image URLs and attachments on the MessageItem, so later binds reuse them. A message is
 * parsed again only while the parser still reports pending items. State shared across rows
 * includes the per-message image tag strings, a single link selection in SelectionHolder,
 * background highlight spans removed by clearHighlights, and a counter for nested update blocks.
 * The widths getView writes to each message are read again by the attachment panel's measure
 * callback after binding.
 */
package app.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.animation.DrawableHelper;
import app.animation.EventBus;
import app.animation.JsonUtils;
import app.animation.LinkOpener;
import app.animation.LinkResolver;
import app.animation.LinkTouchMethod;
import app.animation.Log;
import app.animation.ResourceUtils;
import app.animation.SearchTitles;
import app.animation.ServerConfig;
import app.animation.TagAnimator;
import app.animation.ViewUtils;
import app.contacts.AvatarLoader;
import app.contacts.BlacklistUserItem;
import contacts.ContactItem;
import elements.ElementFactory;
import logging.Logger;
import logging.Logger.ElementPosition;
import logging.Logger.ElementTag;
import app.core.Session;
import app.element.tabs.AppSettings;
import app.favorites.FavoriteChecker;
import app.favorites.Favorites;
import app.links.UrlWrapper;
import app.text.SearchState;
import strings.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000005793.utils.FlowLayout;
import ru.talvovan.app_288000005793.utils.TextViewWithPostfix;

/**
 * Row ids are built from each message's forumId and topicId pair and are declared stable. The list
 * can therefore keep per-row state, such as the link selection and expand state, across data
 * changes.
 */
public class MessageListAdapter extends BaseItemAdapter {

    /**
     * Shared by every adapter instance. It holds the expand arrow's measured height and is
     * measured once, on the first long message bound. A value of -1 means it has not been measured
     * yet. It is used as a negative top margin and is added into the size reserved for the button
     * inside the text view.
     */
    public static int measuredRowHeight = -1;
    /**
     * One-shot callback. The next notifyDataSetChanged runs it with a null view and clears it;
     * setDataChangeAction registers it.
     */
    public View.OnClickListener pendingChangeAction = null;

    private int lastWidth = -1;
    private float lastScale = -1.0f;
    /**
     * Both status icon dimensions stay at -1 until the first row that needs a status icon. They
     * are then computed once from ResourceUtils.getScaled and reused for every later row,
     * including the attachment status image.
     */
    private int statusIconWidth = -1;
    private int statusIconHeight = -1;
    /**
     * Full row width in pixels that the owner supplies. getView subtracts widthReserve from it to
     * get the widest a bubble may grow, so it has to be set before rows are bound.
     */
    public int viewportWidth = 0;
    /**
     * Maps a message's forum/topic position to the tag string built by storeImageTags.
     * getImageTags reads it back.
     */
    private HashMap<ElementPosition, String> imageTags = new HashMap<ElementPosition, String>(); // usr/msg/imgs tags
    /**
     * Side padding placed opposite the bubble. Own messages get it on the left and other messages
     * get it on the right. It is 50dp and is shared with narrowMargin.
     */
    public int wideMargin = 0;
    public int narrowMargin = 0;
    public int lastItemBottomGap = 0;
    /**
     * Horizontal space held back from viewportWidth for every bubble: the wide margin plus 15dp.
     */
    public int widthReserve = 0;
    public float lineSpacingPx = 0.0f;
    public int accountId = 0;
    /**
     * Records spannables together with the background span applied to each. clearHighlights
     * removes every recorded span and then empties the map.
     */
    private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap<Spannable, BackgroundColorSpan>();
    /**
     * Nesting counter changed by beginUpdate and endUpdate; isUpdating reports it as positive.
     */
    private int updateDepth = 0;

    private final BaseActivity context;
    private List<MessageItem> messages;
    /**
     * Messages whose bubbles use the search variants of the background; isMessageSelected queries
     * it.
     */
    private ElementPosition.HighlightSet selectedMessages;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener menuOnClick;
    private ChangeListener changeListener;
    private ListView listView;
    private View.OnClickListener quoteOnClick;
    private View.OnClickListener markFlagOnClick;
    private View.OnClickListener reminderOnClick;
    private View.OnClickListener favoriteOnClick;

    /**
     * One holder shared by every row's link callback, so at most one link selection is remembered
     * at a time and any row can clear it.
     */
    private SelectionHolder selectionHolder = null;

    /**
     * Receives a notice whenever checkAndNotify finds that a message has consumed a pending
     * change.
     */
    public interface ChangeListener {
        public void onChanged();
    }

    /**
     * All margins are converted from dp to pixels once, here. For example, at a density of 2,
     * wideMargin is 100px, lastItemBottomGap is 10px and widthReserve is 100 + 30 = 130px. The
     * line spacing is read once from the settings, so later changes to the setting do not reach an
     * existing adapter.
     */
    public MessageListAdapter(
        BaseActivity context, ListView listView, List<MessageItem> objects,
        ElementPosition.HighlightSet selectedMessages, View.OnLongClickListener longClickListener, View.OnClickListener menuOnClick, ChangeListener changedListener,
        int accountId, View.OnClickListener quoteOnClick,
        View.OnClickListener favoriteOnClick, View.OnClickListener markFlagOnClick, View.OnClickListener reminderOnClick) {
        super(context, R.layout.one_message_layout);
        this.context = context;
        this.messages = objects;
        this.selectedMessages = selectedMessages;
        this.longClickListener = longClickListener;
        this.menuOnClick = menuOnClick;
        this.changeListener = changedListener;
        this.accountId = accountId;
        this.listView = listView;
        this.quoteOnClick = quoteOnClick;
        this.markFlagOnClick = markFlagOnClick;
        this.reminderOnClick = reminderOnClick;
        this.favoriteOnClick = favoriteOnClick;

        this.wideMargin = ViewUtils.dpToPx(50.0f, context);
        this.narrowMargin = this.wideMargin;
        this.lastItemBottomGap = ViewUtils.dpToPx(5.0f, context);
        this.widthReserve = this.wideMargin + ViewUtils.dpToPx(15.0f, context);
        this.lineSpacingPx = ViewUtils.spToPx(AppSettings.lineSpacing(), context);

        selectionHolder = new SelectionHolder();
    }

    /**
     * Caches every child view lookup for one inflated row, so recycled rows skip findViewById. It
     * is stored as the row's tag.
     */
    public static final class ViewHolder {
        TextView dateText;
        TextViewWithPostfix messageText;
        LinearLayout mainLayout;
        public RelativeLayout totalLayout;
        LinearLayout contentMainLayout;
        RelativeLayout attachmentsLayout;
        FixedLineNumberLayout attachmentsPanel;
        LinearLayout dateLayout;
        LinearLayout textLayout;
        LinearLayout moreImgLayout;
        LinearLayout infoBgLayout;
        ImageView moreImg;
        ImageView dummyMenuImg;
        LinearLayout contextMenuImgLayout;
        ImageView contextMenuImg;
        LinearLayout attachmentsTimeStatusLayout;
        TextView attachmentsTimeText;
        ImageView attachmentsStatusImg;
        LinearLayout originalAuthorLayout;
        ImageView originalAuthorImg;
        TextView originalAuthorName;
        TextView originalSendDate;
        LinearLayout quoteView;
        LinearLayout quoteTopLine;
        TextView quoteSenderName;
        TextView quoteTimeValue;
        TextView quoteTextValue;

        LinearLayout favoriteLeftLayout;
        ImageView favoriteLeftImg;
        LinearLayout markFlagLeftLayout;
        ImageView markFlagLeftImg;

        LinearLayout reminderLeftLayout;
        ImageView reminderLeftImg;
        LinearLayout favoriteRightLayout;
        ImageView favoriteRightImg;
        LinearLayout markFlagRightLayout;
        ImageView markFlagRightImg;
        LinearLayout reminderRightLayout;
        ImageView reminderRightImg;

        int lastWidth = -1;
        int lastHeight = -1;
        FlowLayout marksLeftLayout;
        RelativeLayout msgTotalLayout;
        FlowLayout marksRightLayout;
        LinearLayout marksLeftTotalLayout;
        LinearLayout marksRightTotalLayout;
    }

    /**
     * Returning false makes ListView ask isEnabled for each position instead of treating every row
     * as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int index) {
        return this.messages.get(index);
    }

    /**
     * Combines forumId and topicId through Logger.itemId, so two messages with the same pair get
     * the same id. Non-message items map to 0.
     */
    @Override
    public long getItemId(int index) {
        Object item = getItem(index);
        if ( item != null && item instanceof MessageItem ) {
            MessageItem msg = (MessageItem)item;
            return Logger.itemId(msg.forumId, msg.topicId);
        } else {
            return 0L;
        }
    }

    /**
     * Declaring stable ids depends on getItemId producing a distinct value for each forumId and
     * topicId pair.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returns a dp value, not pixels: 11 for tail bubbles and 2 otherwise. getView converts it
     * before using it as top padding on the mark columns, so the marks line up with the bubble's
     * shape.
     */
    private int statusTopPadding(MessageItem msg) {
        if ( msg != null ) {
            int pad = msg.tail ? 11 : 2;
            return pad;
        } else {
            return 0;
        }
    }

    /**
     * Picks one of eight backgrounds from three flags: mine or not, tail or not, selected or not.
     * For example, an incoming message with a tail that is selected by search gets
     * search_incoming1. getView casts the result to a nine-patch, so each of these resources has
     * to decode as one.
     */
    private int bubbleBackgroundRes(MessageItem msg, boolean selected) {
        if ( msg != null ) {
            boolean drawTail = msg.tail;

            if ( msg.mine ) {
                int back = drawTail ?
                    (selected ? R.drawable.search_outcoming1 : R.mipmap.outcoming) :
                    (selected ? R.drawable.search_outcoming2 : R.mipmap.outcoming2);
                return back;
            } else {
                int back = drawTail ?
                    (selected ? R.drawable.search_incoming1 : R.mipmap.incoming) :
                    (selected ? R.drawable.search_incoming2 : R.mipmap.incoming2);
                return back;
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds one attachment row: an icon chosen from the file name, the name, and a bracketed
     * size. Tapping the row or the name opens the file. Long presses on the icon, name, size or
     * whole row all go to the given listener. A null attachment yields null, and callers skip such
     * rows.
     */
    public static View createAttachmentView(
        final BaseActivity context, final MessageItem.Attachment attachment, View.OnLongClickListener onLongClickListener, boolean sameAsPrev) {

        if ( attachment == null ) {
            return null;
        }

        LayoutInflater inflater = BaseActivity.getInflater(context);
        View resView = inflater.inflate(R.layout.file_attachment_in_list_layout, null);

        ImageView iconImg = (ImageView)resView.findViewById(R.id.fileAttachmentInListExtensionImg);
        TextView name = (TextView)resView.findViewById(R.id.fileAttachmentInListFileNameText);
        TextView size = (TextView)resView.findViewById(R.id.fileAttachmentInListFileSizeText);

        // configure icon view
        String iconKey = FileIcons.iconFor(attachment.name);
        // The icon key from FileIcons is appended to a fixed drawable expression, which
        // ResourceUtils resolves into the icon drawable.
        String drawExpr = String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", iconKey);
        iconImg.setImageDrawable(ResourceUtils.getDrawable(drawExpr));

        // configure size view
        int sizeWidth;
        // The size label is filled in only for a positive size and is then measured. Its width
        // becomes the name's right padding, so a long name wraps before it reaches the size. For
        // example, a size label that measures 60px reserves 60px at the end of the name. A size of
        // zero or less leaves the label empty and reserves nothing.
        if ( attachment.size > 0 ) {

            ViewUtils.applyFileFont(size, context);
            float tx = AppSettings.dateTextSize();
            ViewUtils.setTextSizePx(size, tx);

            String txSize = StringUtils.formatSize(attachment.size);
            txSize = String.format("(%s)", txSize);
            size.setText(txSize);

            size.setTextColor(Color.parseColor("#000000"));
            int nw = ViewGroup.LayoutParams.WRAP_CONTENT;
            int nh = ViewGroup.LayoutParams.WRAP_CONTENT;
            size.measure(nw, nh);
            sizeWidth = size.getMeasuredWidth();
        } else {
            size.setText("");
            sizeWidth = 0;
        }

        // configure name view
        name.setPadding(0, 0, sizeWidth, 0);

        ViewUtils.applyFileFont(name, context);
        float tx = AppSettings.textSize();
        ViewUtils.setTextSizePx(name, tx);

        name.setTextColor(Color.parseColor("#000000"));
        name.setText(attachment.name);

        View.OnClickListener viewListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // infoUrl takes precedence: when it is non-empty it is resolved and opened inside
                // the app. The raw url is used only when infoUrl is empty. When both are empty,
                // the tap does nothing.
                if ( attachment.infoUrl != null && attachment.infoUrl.length() > 0 ) {
                    String ll = LinkResolver.resolve(attachment.infoUrl);
                    LinkOpener.open(ll, context, null, -1, -1, false);
                } else if ( attachment.url != null && attachment.url.length() > 0 ) {
                    // A relative file url is first made absolute from the server configuration. It
                    // then goes through Logger.prepareUrl before an ACTION_VIEW intent hands it to
                    // whatever app handles the URI.
                    String prefix = ServerConfig.toAbsoluteUrl(attachment.url);
                    String s = Logger.prepareUrl(prefix);

                    // open
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(s));
                    BaseActivity.startTrackedActivity(context, viewIntent, "msglist:file_click");
                }
            }
        };

        name.setOnClickListener(viewListener);
        resView.setOnClickListener(viewListener);
        iconImg.setOnLongClickListener(onLongClickListener);
        name.setOnLongClickListener(onLongClickListener);
        resView.setOnLongClickListener(onLongClickListener);
        size.setOnLongClickListener(onLongClickListener);
        return resView;
    }

    /**
     * The panel gets wantedW as its width only when wantedW is positive and below maxW; otherwise
     * the width wraps its content. For example, with maxW 886, a wanted width of 400 gives 400 and
     * a wanted width of 900 gives WRAP_CONTENT. Nothing changes when either view is null. The
     * parameters are LinearLayout ones, so the panel's parent has to be a LinearLayout.
     */
    private void applyPanelWidth(RelativeLayout panel, FixedLineNumberLayout plainPanel, int maxW, int wantedW) {
        if ( plainPanel != null && panel != null ) {

            int hh = plainPanel.getVisibility() == View.GONE ? 0 : -1;
            int ww = wantedW <= 0 || wantedW >= maxW ? ViewGroup.LayoutParams.WRAP_CONTENT : wantedW;
            hh = hh > 0 ? hh : ViewGroup.LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(ww, hh);
            panel.setLayoutParams(panelParams);
        }
    }

    /**
     * Applies the same width rule as applyPanelWidth to a LinearLayout and returns the width that
     * was applied. For example, maxW 886 with a wanted width of 300 returns 300. A wanted width of
     * 1000, or of zero, leaves WRAP_CONTENT and returns 886 unchanged. A null panel simply returns
     * maxW.
     */
    private int applyLinearWidth(LinearLayout panel, int maxW, int wantedW) {
        if ( panel != null ) {

            int hh = panel.getVisibility() == View.GONE ? 0 : -1;
            int ww;
            if ( wantedW > 0 && wantedW < maxW ) {
                maxW = wantedW;
                ww = wantedW;
            } else {
                ww = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            hh = hh > 0 ? hh : ViewGroup.LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(ww, hh);
            panel.setLayoutParams(panelParams);
        }
        return maxW;
    }

    /**
     * Sending and failed messages always get a status icon. Any other message gets one only when
     * it is the user's own and its senderId differs from Session.getMyUserType(). Other people's
     * delivered messages get none, and neither does null.
     */
    public static boolean needsStatusIcon(MessageItem msg) {
        if ( msg == null ) {
            return false;
        } if ( msg.isSending() ) {
            return true;
        } else if ( msg.isFailed() ) {
            return true;
        } else {
            boolean sentByMeExceptClon = msg.mine && msg.senderId != Session.getMyUserType();
            return sentByMeExceptClon;
        }
    }

    private void notifyChangeListener() {
        if ( this.changeListener != null ) {
            this.changeListener.onChanged();
        }
    }

    /**
     * Serializes a message's image URLs as numbered element tags followed by a count. For example,
     * two URLs a and b give
     * <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>. A null or empty
     * list removes the message's entry, so getImageTags then returns null for it.
     */
    private void storeImageTags(MessageItem msg, ArrayList<String> images) {
        if ( msg == null ) {
            return;
        }

        ElementPosition key = new ElementPosition(msg.forumId, msg.topicId);

        boolean noImages = images == null || images.size() == 0;
        if ( noImages ) {
            this.imageTags.remove(key);
            return;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < images.size(); i++) {

            String paramName = String.format("img_url_%d", i);
            String url = images.get(i);

            String paramTag = String.format("<%s>%s</%s>", paramName, url, paramName);
            builder.append(paramTag);
        }

        String imgCount = String.format("<%s>%d</%s>", "img_count", images.size(), "img_count");
        builder.append(imgCount);

        this.imageTags.put(key, builder.toString());
    }

    /**
     * Empties and hides the attachment panel. Passing -1 for both widths resets the outer layout's
     * width to WRAP_CONTENT, so a recycled row does not keep the previous message's file width.
     */
    private void clearAttachments(RelativeLayout panel, FixedLineNumberLayout plainPanel) {
        if ( plainPanel != null ) {
            plainPanel.removeAllViews();
            plainPanel.setVisibility(View.GONE);
            applyPanelWidth(panel, plainPanel, -1, -1);
        }
    }

    /**
     * Returns the string built by storeImageTags for the same forum/topic pair. It returns null
     * when the message had no images or the key is null.
     */
    public String getImageTags(ElementPosition key) {
        if ( key == null ) {
            return null;
        }

        return this.imageTags.get(key);
    }

    /**
     * beginUpdate and endUpdate have to be called in pairs; isUpdating stays true until every
     * begin has been matched. resetUpdateDepth forces the counter back to zero.
     */
    public void beginUpdate() {
        this.updateDepth++;
    }

    public void endUpdate() {
        this.updateDepth--;
    }

    public void resetUpdateDepth() {
        this.updateDepth = 0;
    }

    /**
     * The pending action is cleared before it runs. If the action calls notifyDataSetChanged
     * again, or registers a new action, the same callback is not run twice.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if ( this.pendingChangeAction != null ) {
            View.OnClickListener actAndReset = this.pendingChangeAction;
            this.pendingChangeAction = null;
            actAndReset.onClick(null);
        }
    }

    /**
     * Messages count as selected only through selectedMessages. The size check skips the lookup
     * when nothing is selected.
     */
    public boolean isMessageSelected(MessageItem msg) {
        if ( msg == null ) {
            return false;
        }

        if ( this.selectedMessages.size() == 0 ) {
            return false;
        }

        return this.selectedMessages.contains(msg.forumId, msg.topicId);
    }

    public boolean isUpdating() {
        return this.updateDepth > 0;
    }

    public void setDataChangeAction(View.OnClickListener action) {
        this.pendingChangeAction = action;
    }

    /**
     * Returns true only when msg.consumeChange() reports a change. In that case the change
     * listener, if there is one, is notified before the return.
     */
    public boolean checkAndNotify(MessageItem msg) {
        if ( msg == null ) {
            return false;
        }

        if ( msg.consumeChange() ) {
            notifyChangeListener();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called whenever a bubble is touched and at the end of each getView. Entries with a null key
     * or a null span are skipped, but the whole map is still emptied afterwards.
     */
    public void clearHighlights() {
        if ( this.highlightSpans != null ) {
            for (Map.Entry<Spannable, BackgroundColorSpan> entry : this.highlightSpans.entrySet()) {
                if ( entry.getKey() == null ) {
                    continue;
                }
                if ( entry.getValue() == null ) {
                    continue;
                }

                Spannable sp = entry.getKey();
                BackgroundColorSpan span = entry.getValue();
                sp.removeSpan(span);
            }
            this.highlightSpans.clear();
        }
    }

    /**
     * Collapses the remembered link selection to an empty range at the start of its text and
     * forgets the spannable. Calling it with nothing selected does nothing.
     */
    public void clearSelection() {
        if ( selectionHolder != null && selectionHolder.spannable != null ) {
            Selection.setSelection(selectionHolder.spannable, 0, 0);
            selectionHolder.spannable = null;
        }
    }

    /**
     * Binds one message to a new or recycled row. The steps are: layout side and margins, menu
     * icon, bubble background and width budget, favorite marks, markup parsing (cached on the
     * message), quote block, text and date postfix, collapse state, link touch handling, the
     * forwarded header, and file rows with their time panel. Every property is set again on each
     * call, because a recycled row still carries the previous message's state.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final MessageItem msg = (MessageItem)this.getItem(position);
        if ( msg == null ) {
            return view;
        }

        // Only the final row gets lastItemBottomGap as bottom padding, leaving space below the
        // newest message.
        boolean lastMessage = position == getCount() - 1;

        int scrollDim = viewportWidth;

        ViewHolder holder;
        View resView;

        // A new row is inflated and every child view is looked up once into the holder. A recycled
        // row recovers its holder from the view tag.
        if (view == null) {
            resView = BaseActivity.getInflater(this.context).inflate(R.layout.one_message_layout, null);
            holder = new ViewHolder();

            holder.messageText = (TextViewWithPostfix) resView.findViewById(R.id.msgText);
            holder.dateText = (TextView) resView.findViewById(R.id.msgDate);

            holder.mainLayout = (LinearLayout) resView.findViewById(R.id.messageMainLayout);
            holder.textLayout = (LinearLayout)resView.findViewById(R.id.messageTextLayout);
            holder.dateLayout = (LinearLayout)resView.findViewById(R.id.messageDateLayout);
            holder.totalLayout = (RelativeLayout)resView.findViewById(R.id.messageTotalLayout);
            holder.contentMainLayout = (LinearLayout)resView.findViewById(R.id.messageContentMainLayout);

            holder.attachmentsLayout = (RelativeLayout)resView.findViewById(R.id.messageFileAttachmentsRelativeLayout);
            holder.attachmentsPanel = (FixedLineNumberLayout)resView.findViewById(R.id.messageFileAttachmentsPanel);
            holder.infoBgLayout = (LinearLayout)resView.findViewById(R.id.messageInfoBgLayout);
            holder.moreImgLayout = (LinearLayout)resView.findViewById(R.id.messageMoreImgLayout);
            holder.moreImg = (ImageView)resView.findViewById(R.id.messageMoreImg);
            holder.dummyMenuImg = (ImageView)resView.findViewById(R.id.msgDummyMenuImg);
            holder.contextMenuImgLayout = (LinearLayout)resView.findViewById(R.id.msgContextMenuImgLayout);
            holder.contextMenuImg = (ImageView)resView.findViewById(R.id.msgContextMenuImg);
            holder.attachmentsTimeStatusLayout = (LinearLayout) resView.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
            holder.attachmentsTimeText = (TextView)resView.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
            holder.attachmentsStatusImg = (ImageView) resView.findViewById(R.id.messageFileAttachmentsMsgStatusImg);

            holder.originalAuthorLayout = (LinearLayout) resView.findViewById(R.id.messageOriginalAuthorLayout);
            holder.originalAuthorImg = (ImageView)resView.findViewById(R.id.messageOriginalAuthorImg);
            holder.originalAuthorName = (TextView)resView.findViewById(R.id.messageOriginalAuthorName);
            holder.originalSendDate = (TextView)resView.findViewById(R.id.messageOriginalSendDate);

            holder.quoteView = (LinearLayout) resView.findViewById(R.id.messageContentQuoteView);
            holder.quoteTopLine = (LinearLayout)resView.findViewById(R.id.messageContentQuoteContentTopLine);
            holder.quoteSenderName = (TextView)resView.findViewById(R.id.messageContentQuoteSenderName);
            holder.quoteTimeValue = (TextView)resView.findViewById(R.id.messageContentQuoteTimeValue);
            holder.quoteTextValue = (TextView)resView.findViewById(R.id.messageContentQuoteTextValue);

            holder.favoriteLeftLayout = (LinearLayout) resView.findViewById(R.id.msgFavoriteImgLeftLayout);
            holder.favoriteLeftImg = (ImageView)resView.findViewById(R.id.msgFavoriteImgLeft);
            holder.markFlagLeftLayout = (LinearLayout) resView.findViewById(R.id.msgMarkFlagImgLeftLayout);
            holder.markFlagLeftImg = (ImageView)resView.findViewById(R.id.msgMarkFlagImgLeft);
            holder.reminderLeftLayout = (LinearLayout) resView.findViewById(R.id.msgMarkReminderImgLeftLayout);
            holder.reminderLeftImg = (ImageView)resView.findViewById(R.id.msgMarkReminderImgLeft);

            holder.favoriteRightLayout = (LinearLayout) resView.findViewById(R.id.msgFavoriteImgRightLayout);
            holder.favoriteRightImg = (ImageView)resView.findViewById(R.id.msgFavoriteImgRight);
            holder.markFlagRightLayout = (LinearLayout) resView.findViewById(R.id.msgMarkFlagImgRightLayout);
            holder.markFlagRightImg = (ImageView)resView.findViewById(R.id.msgMarkFlagImgRight);
            holder.reminderRightLayout = (LinearLayout) resView.findViewById(R.id.msgMarkReminderImgRightLayout);
            holder.reminderRightImg = (ImageView)resView.findViewById(R.id.msgMarkReminderImgRight);

            holder.marksLeftLayout = (FlowLayout)resView.findViewById(R.id.messageMsgDummyLeftLayout);
            holder.msgTotalLayout = (RelativeLayout)resView.findViewById(R.id.messageMsgTotalLayout);
            holder.marksRightLayout = (FlowLayout)resView.findViewById(R.id.messageMsgDummyRightLayout);

            holder.marksLeftTotalLayout = (LinearLayout) resView.findViewById(R.id.messageMsgDummyLeftTotalLayout);
            holder.marksRightTotalLayout = (LinearLayout) resView.findViewById(R.id.messageMsgDummyRightTotalLayout);

            holder.lastWidth = -1;
            holder.lastHeight = -1;

            resView.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
            resView = view;
        }

        int bottomGap = lastMessage ? this.lastItemBottomGap : 0;
        int leftPad = 0;
        int rightPad = 0;

        // Own messages are right-aligned, with the wide margin on their left. Other messages are
        // left-aligned, with the narrow margin on their right.
        if (msg.mine) {
            leftPad = wideMargin;
            holder.mainLayout.setGravity(Gravity.RIGHT);
            holder.infoBgLayout.setGravity(Gravity.RIGHT);
        } else {
            rightPad = narrowMargin;
            holder.mainLayout.setGravity(Gravity.LEFT);
            holder.infoBgLayout.setGravity(Gravity.LEFT);
        }

        // Only one mark column can appear: the left one for own messages and the right one for
        // others, placed beside the bubble on the side facing the margin.
        holder.marksLeftTotalLayout.setVisibility(msg.mine ? View.VISIBLE : View.GONE);
        holder.marksLeftTotalLayout.setPadding(0, ViewUtils.dpToPx(statusTopPadding(msg), this.context), 0, 0);

        holder.marksRightTotalLayout.setVisibility(msg.mine ? View.GONE : View.VISIBLE);
        holder.marksRightTotalLayout.setPadding(0, ViewUtils.dpToPx(statusTopPadding(msg), this.context), 0, 0);

        holder.marksLeftLayout.setOneLineMode(true);
        holder.marksRightLayout.setOneLineMode(true);

        holder.totalLayout.setPadding(leftPad, 0, rightPad, bottomGap);

        // Starting width budget for the bubble. For example, a 1080px viewport with a 130px
        // reserve gives 950px before the background padding is subtracted.
        int maxMsgWidth = scrollDim - this.widthReserve;

        // compute text size

        holder.messageText.setTextColor(Color.parseColor("#000000"));
        ViewUtils.applyFont(holder.messageText, this.context);
        float tx = AppSettings.textSize();
        ViewUtils.setTextSizePx(holder.messageText, tx);

        ViewUtils.setLineSpacing(holder.messageText, this.lineSpacingPx, true);

        if ( holder.contextMenuImg != null && holder.contextMenuImgLayout != null ) {

            // The menu icon and its layout are tagged with the message, so the shared menuOnClick
            // can tell which message was tapped.
            holder.contextMenuImg.setTag(msg);
            holder.contextMenuImg.setBackground(null);
            String pp = "@drawable;vmg_message_menu";
            holder.contextMenuImg.setImageDrawable(ResourceUtils.getDrawable(pp));

            holder.contextMenuImgLayout.setTag(msg);

            if ( this.menuOnClick != null ) {

                holder.contextMenuImg.setOnClickListener(this.menuOnClick);
                holder.contextMenuImgLayout.setOnClickListener(this.menuOnClick);

                RelativeLayout.LayoutParams mp = (RelativeLayout.LayoutParams)holder.contextMenuImgLayout.getLayoutParams();
                if ( mp == null ) {
                    Log.warn("MENUPARAMS", "params null!");
                } else {
                    // Positions the menu icon inside the bubble: q dp from the top and cm px from
                    // the right. Own messages use 3.5dp from the right, and a top offset of 8.75dp
                    // when the bubble has a tail. Other messages sit at narrowMargin minus 6dp and
                    // use an 11dp top offset with a tail; without a tail they move 1dp further in
                    // and use a 1dp top offset.
                    float q = 1.0f;
                    int cm;
                    if ( msg.mine ) {
                        cm = ViewUtils.dpToPx(3.5f, this.context);
                        if ( msg.tail ) {
                            q = 8.75f;
                        }
                    } else {
                        cm = this.narrowMargin - ViewUtils.dpToPx(6.0f, this.context);
                        if ( msg.tail ) {
                            q = 11.0f;
                        } else {
                            cm += ViewUtils.dpToPx(1.0f, this.context);
                        }
                    }

                    mp.setMargins(0, ViewUtils.dpToPx(q, this.context), cm, 0);
                    holder.contextMenuImgLayout.setLayoutParams(mp);
                }
            }
        }

        if ( holder.dummyMenuImg != null ) {
            holder.dummyMenuImg.setTag(msg);
        }

        // a long click on the bubble acts like a long click on the menu icon
        final ImageView menuImg = holder.contextMenuImg;
        // The menu image carries the message as its tag, so passing that image to the shared
        // long-click listener lets it identify the message no matter which view was pressed.
        View.OnLongClickListener totalLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ( menuImg != null && MessageListAdapter.this.longClickListener != null ) {
                    return MessageListAdapter.this.longClickListener.onLongClick(menuImg);
                } else {
                    return false;
                }
            }
        };

        holder.textLayout.setOnLongClickListener(totalLongClick);

        // Touching the bubble removes search highlights. Returning false leaves the event to other
        // handlers, so the long click still fires.
        holder.textLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                MessageListAdapter.this.clearHighlights();

                return false; // notify further
            }
        });

        // The background depends on the search selection, and its nine-patch padding shrinks the
        // width budget.
        int backRes = bubbleBackgroundRes(msg, isMessageSelected(msg));
        NinePatchDrawable back = (NinePatchDrawable) ResourceUtils.getDrawable(this.context, backRes);

        // apply bg
        DrawableHelper.setBackground(holder.textLayout, back);
        Rect padding = new Rect();

        int bgExtraSpace = ViewUtils.dpToPx(7.0f, this.context);
        int quoteBaseWidth;
        // When the nine-patch defines padding, both sides are subtracted. For example, 950 with
        // padding 30 and 20 leaves 900. With a 14px bgExtraSpace (7dp at density 2), textWidth is
        // 886, quoteBaseWidth is 886 and emojiLimit is 872. Without padding, the results are 950,
        // 936 and 936.
        if ( back.getPadding(padding) ) {
            maxMsgWidth = maxMsgWidth - Math.abs(padding.left) - Math.abs(padding.right);
            quoteBaseWidth = maxMsgWidth - bgExtraSpace;
        } else {
            quoteBaseWidth = maxMsgWidth;
        }

        int textWidth = maxMsgWidth - bgExtraSpace;
        int emojiLimit = quoteBaseWidth - bgExtraSpace;

        // The text width is stored on the message for later use by the attachment measure callback
        // and the forwarded header.
        msg.setMaxWidth(textWidth);

        // favorite status in the date section

        boolean hasMark = FavoriteChecker.isMarked(123, msg.forumId, msg.topicId);

        int markKind = 0;
        boolean showFlag = false;
        boolean showReminder = false;
        int reminderState = -1;
        // Any exception during the favorite lookup is logged and leaves the defaults: no flag, no
        // reminder, kind 0, state -1. The row still binds with just the favorite icon.
        try {
            Favorites.FavoriteInfo favInfo = null;
            if ( hasMark ) {
                favInfo = Favorites.findInfo(
                    new Favorites.Key(msg.forumId, msg.topicId, "msgs_with_user"));
            }

            // The flag and the reminder are shown only for a favorite entry that exists, is active
            // and has a position; both are then always shown together.
            if ( favInfo != null && favInfo.exists && favInfo.active && favInfo.position != null ) {
                showFlag = true;
                showReminder = true;

                // A position with no recorded kind falls back to 0, which later selects the gray
                // flag.
                Integer kind = ContactItem.markKinds.get(favInfo.position);
                markKind = kind != null ? kind : 0;

                // reminder: -1 none, 0 pending, 1 due
                Integer rmd = ContactItem.reminderTimes.get(favInfo.position);
                // The reminder time is compared in seconds with the current Unix time. For
                // example, a time of 1000 with a current time of 2000 gives state 1; a future time
                // gives 0; a missing or non-positive time gives -1. Favorites.reminderState can
                // then only raise the state, because the larger value is kept.
                if ( rmd != null && rmd > 0 ) {
                    reminderState = rmd <= System.currentTimeMillis() / 1000L ? 1 : 0;
                } else {
                    reminderState = -1;
                }

                ElementPosition pos = favInfo.position;
                reminderState = Math.max(reminderState, Favorites.reminderState(pos.first, pos.second));
            }
        } catch (Exception ex) {
            Log.exception(ex);
            Log.warn("MLA", "markFavoriteInfo");
        }

        FlowLayout targetDummy = null;
        View flagLayout = null;
        ImageView flagImg = null;
        View reminderLayout = null;
        ImageView reminderImg = null;
        View favoriteLayout = null;
        ImageView favoriteImg = null;

        // Own messages use the left-hand set of mark views and other messages use the right-hand
        // set. The favorite icon appears for every marked message, while the flag and reminder
        // appear only when the lookup succeeded. The mark column may wrap to at most three lines.
        if ( hasMark ) {
            if ( msg.mine ) {
                targetDummy = holder.marksLeftLayout;
                if ( showFlag ) {
                    flagImg = holder.markFlagLeftImg;
                    flagLayout = holder.markFlagLeftLayout;
                }
                if ( showReminder ) {
                    reminderImg = holder.reminderLeftImg;
                    reminderLayout = holder.reminderLeftLayout;
                }
                favoriteImg = holder.favoriteLeftImg;
                favoriteLayout = holder.favoriteLeftLayout;
            } else {
                targetDummy = holder.marksRightLayout;
                if ( showFlag ) {
                    flagImg = holder.markFlagRightImg;
                    flagLayout = holder.markFlagRightLayout;
                }
                if ( showReminder ) {
                    reminderImg = holder.reminderRightImg;
                    reminderLayout = holder.reminderRightLayout;
                }
                favoriteImg = holder.favoriteRightImg;
                favoriteLayout = holder.favoriteRightLayout;
            }

            if ( targetDummy != null ) {
                targetDummy.setMaxLinesCount(3);
            }
        }

        // Recycled rows keep the previous binding. The unused column and the unused flag and
        // reminder icons are hidden, and any reminder animation on the unused icons is stopped
        // and its rotation reset.
        if ( !holder.marksLeftLayout.equals(targetDummy) ) {
            holder.marksLeftLayout.setVisibility(View.GONE);
        }

        if ( !holder.marksRightLayout.equals(targetDummy) ) {
            holder.marksRightLayout.setVisibility(View.GONE);
        }

        if ( !holder.markFlagLeftLayout.equals(flagLayout) ) {
            holder.markFlagLeftLayout.setVisibility(View.GONE);
        }

        if ( !holder.markFlagRightLayout.equals(flagLayout) ) {
            holder.markFlagRightLayout.setVisibility(View.GONE);
        }

        // Views are compared by identity. The reminder image and its layout are always chosen
        // together, so comparing the image decides whether the whole left or right reminder is
        // unused.
        if ( !holder.reminderLeftImg.equals(reminderImg) ) {
            holder.reminderLeftLayout.setVisibility(View.GONE);
            TagAnimator.setAnimated(111, holder.reminderLeftImg, false, "user_msgs_fav_reminder", this.context);
            holder.reminderLeftImg.setPivotX(0.0f);
            holder.reminderLeftImg.setPivotY(0.0f);
            holder.reminderLeftImg.setRotation(0.0f);
        }

        if ( !holder.reminderRightImg.equals(reminderImg) ) {
            holder.reminderRightLayout.setVisibility(View.GONE);
            TagAnimator.setAnimated(111, holder.reminderRightImg, false, "user_msgs_fav_reminder", this.context);
            holder.reminderRightImg.setPivotX(0.0f);
            holder.reminderRightImg.setPivotY(0.0f);
            holder.reminderRightImg.setRotation(0.0f);
        }

        // The chosen mark column is made visible and gets its own nine-patch background, which is
        // set again on every bind.
        if ( targetDummy != null ) {
            targetDummy.setVisibility(View.VISIBLE);
            NinePatchDrawable markBack = (NinePatchDrawable) ResourceUtils.getDrawable(this.context, R.mipmap.bg_mark_params);
            DrawableHelper.setBackground(targetDummy, markBack);
        }

        ViewUtils.dpToPx(5.0f, this.context);

        if ( flagLayout != null && flagImg != null ) {
            String expr;
            // Mark kinds 1 to 5 each select a colored flag; 0, unknown values and any failed
            // lookup show the gray one.
            switch (markKind) {
                case 1:
                    expr = "vmg_atton_blue";
                    break;
                case 2:
                    expr = "vmg_atton_black";
                    break;
                case 3:
                    expr = "vmg_atton_yellow";
                    break;
                case 4:
                    expr = "vmg_atton_red";
                    break;
                case 5:
                    expr = "vmg_atton_green";
                    break;
                default:
                    expr = "vmg_atton_gray";
                    break;
            }

            String drawExpr = String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", expr);
            // Copying the drawable from its constant state and mutating it gives this row its own
            // instance, so changes made to it do not reach other views that share the cached
            // resource.
            flagImg.setImageDrawable(ResourceUtils.getDrawable(drawExpr).getConstantState().newDrawable().mutate());

            DrawableHelper.setBackground(flagImg, null);
            flagImg.setVisibility(View.VISIBLE);
            flagImg.setTag(msg);
            flagImg.setOnClickListener(this.markFlagOnClick);

            flagLayout.setVisibility(View.VISIBLE);
            flagLayout.setTag(msg);
            flagLayout.setOnClickListener(this.markFlagOnClick);
        }

        // alarm image
        if ( reminderLayout != null && reminderImg != null ) {
            reminderLayout.setTag(msg);
            reminderImg.setTag(msg);

            // Only a due reminder (state 1) animates. A pending reminder (0) shows the active icon
            // without moving, and state -1 shows the inactive icon. The pivot and rotation are
            // reset whenever the animation is off, because a stopped animation can leave the image
            // turned.
            boolean withAlarm = reminderState > 0;

            String png = reminderState >= 0 ? "vmg_alarm" : "vmg_alarm_inactive";
            String drawExpr = String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", png);
            reminderImg.setImageDrawable(ResourceUtils.getDrawable(drawExpr).getConstantState().newDrawable().mutate());

            DrawableHelper.setBackground(reminderImg, null);

            if ( withAlarm ) {
                TagAnimator.setAnimated(111, reminderImg, true, "user_msgs_fav_reminder", this.context);
            } else {
                TagAnimator.setAnimated(111, reminderImg, false, "user_msgs_fav_reminder", this.context);

                reminderImg.setPivotX(0.0f);
                reminderImg.setPivotY(0.0f);
                reminderImg.setRotation(0.0f);
            }

            reminderImg.setVisibility(View.VISIBLE);
            reminderImg.setOnClickListener(this.reminderOnClick);

            reminderLayout.setVisibility(View.VISIBLE);
            reminderLayout.setOnClickListener(this.reminderOnClick);
        }

        // The favorite icon and its layout are both tagged with the message, so favoriteOnClick
        // can act on the right item.
        if ( favoriteLayout != null && favoriteImg != null ) {
            favoriteImg.setVisibility(View.VISIBLE);
            favoriteLayout.setVisibility(View.VISIBLE);

            DrawableHelper.setBackground(favoriteImg, null);

            favoriteImg.setTag(msg);
            favoriteImg.setOnClickListener(this.favoriteOnClick);

            favoriteLayout.setTag(msg);
            favoriteLayout.setOnClickListener(this.favoriteOnClick);
        }

        holder.attachmentsPanel.setPAD_V(
            ViewUtils.dpToPx(2.0f, this.context));

        final RelativeLayout filesLayout = holder.attachmentsLayout;
        if ( filesLayout != null ) {
            final FixedLineNumberLayout filesPanel = holder.attachmentsPanel;
            if ( filesPanel != null ) {
                final MessageItem measuredMsg = msg;

                // The listener is replaced on every bind, so it always captures the message
                // currently shown. When the panel finishes measuring, the outer layout's width is
                // applied again from the message's maxWidth and contentWidth. contentWidth is
                // assigned further down in this method, so a measure that happens after getView
                // returns sees the final value.
                filesPanel.setMeasuredListener(new FixedLineNumberLayout.OnMeasuredListener() {
                    @Override
                    public void onMeasured(View v) {

                        if ( v != null && v == filesPanel ) {
                            MessageListAdapter.this.applyPanelWidth(filesLayout, filesPanel, measuredMsg.maxWidth, measuredMsg.contentWidth);
                        }
                    }
                });
            }
        }

        SpannableStringBuilder rest = msg.cachedText;
        SpannableStringBuilder resQuote = msg.cachedQuote;
        ContactItem originalAuthor = msg.quoteAuthor;
        ElementPosition originalId = msg.quoteMsgId;
        int originalTime = msg.quoteTime;

        // Parsing happens only when the message has no cached text. That is on the first bind, or
        // again after a parse that reported pending items.
        if ( rest == null ) {

            String resString = msg.text;

            HashSet<String> mentions = new HashSet<String>();

            ArrayList<String> imageUrls = new ArrayList<String>();

            // Blocked messages get a fixed banner in front of the text: italic, underlined, 70%
            // size, dark red, and followed by a line break. It is added before quote and file
            // extraction, so it always stays at the top of the message body.
            if (msg.isBlocked()) {
                String banString = "[i][u][size=70%][color=#a00000]" + "Заблокировано сервером" + "[/color][/size][/u][/i]\r\n";
                resString = banString + resString;
            }

            // Only the first quote block is extracted, and only when no quote is cached. For
            // example, the text A[quote M]Q[/quote]B yields quote text Q, meta text M and body AB.
            // A block that is missing its end marker or its closing bracket is left in the body
            // unchanged.
            if ( resQuote == null ) {

                int startInd = resString.indexOf("[quote ");
                if ( startInd >= 0 ) {

                    int endInd = resString.indexOf("[/quote]", startInd);
                    if ( endInd > 0 ) {

                        int contentOffset = resString.indexOf("]", startInd);
                        // The first ] after the opening tag ends the meta section. It has to come
                        // before the end marker for the quote to count.
                        if ( contentOffset < endInd ) {

                            String quoteText = resString.substring(contentOffset + 1, endInd);

                            String metaText = resString.substring(startInd + "[quote ".length(), contentOffset);

                            String prestring = resString.substring(0, startInd);
                            String poststring = resString.substring(endInd + "[/quote]".length());
                            resString = prestring + poststring;

                            // decode meta

                            metaText = StringUtils.decodeUrl(metaText);

                            StringUtils.DelimitedReader splitter = new StringUtils.DelimitedReader(metaText);
                            while ( !splitter.atEnd() ) {

                                String item = splitter.readUntil(";");
                                if ( item.length() == 0 ) {
                                    continue;
                                }

                                if ( item.startsWith("msgid=") ) {
                                    String key = item.replace("msgid=", "");

                                    ElementPosition pos = StringUtils.parsePosition(key);
                                    if ( pos.first >= 0 && pos.second >= 0 ) {
                                        originalId = pos;
                                    }
                                } else if ( item.startsWith("sender=") ) {
                                    String key = item.replace("sender=", "");

                                    ElementPosition pos = StringUtils.parsePosition(key);
                                    if ( pos.first > 0 && pos.second >= 0 ) {
                                        originalAuthor = ElementFactory.create(pos.first, pos.second);
                                    }
                                } else if ( item.startsWith("date=") ) {
                                    String key = item.replace("date=", "");
                                    originalTime = StringUtils.parseInt(key, -1);
                                }
                            }

                            // A quoted message that ends in a files block has that block replaced
                            // by one of two italic labels, one used for a single file and one for
                            // several. The text before the block is kept. If the JSON does not
                            // parse or lists no files, only that text remains.
                            if ( quoteText.endsWith("[/files_json]") ) {
                                int jsonDecodePos = quoteText.lastIndexOf("[files_json]");
                                if ( jsonDecodePos >= 0 ) {
                                    String encodedString = quoteText;
                                    String filterPrestring = encodedString.substring(0, jsonDecodePos);

                                    // A line break separates the label from the quoted text only
                                    // when text precedes the block. A quote that holds only files
                                    // starts directly with the label.
                                    if ( jsonDecodePos > 0 ) {
                                        filterPrestring = filterPrestring + "\r\n";
                                    }

                                    String attachmentTitle = "";

                                    int offset = jsonDecodePos + 12; // [files_json] length
                                    String jsonString = encodedString.substring(offset, encodedString.length() - 13); // 13: [/files_json] length
                                    jsonString = jsonString.trim();
                                    JSONObject textAndFiles = JsonUtils.parseObject(jsonString);

                                    if ( textAndFiles != null ) {
                                        JSONArray files = JsonUtils.getArray(textAndFiles, "files", null);
                                        if ( files != null ) {
                                            if ( files.length() > 0 ) {
                                                attachmentTitle =
                                                    files.length() == 1 ? "[i]Файл[/i]" : "[i]Файлы[/i]";
                                            }
                                        }
                                    }

                                    quoteText = filterPrestring + attachmentTitle;
                                }
                            }

                            // Emoji are drawn at half of emojiLimit, for example 872 / 2 = 436px
                            // square. The quote is parsed without image collection or search
                            // highlight.
                            float fontSize = holder.quoteTextValue.getTextSize();
                            int emojiHeight = emojiLimit / 2;
                            CharSequence parsedQuote = StringUtils.parseMarkup(quoteText, fontSize, mentions, emojiHeight, emojiHeight, null, null, -1, holder.quoteTextValue.getPaint(), true);

                            if ( parsedQuote instanceof SpannableStringBuilder ) {
                                resQuote = (SpannableStringBuilder)parsedQuote;
                            } else {
                                resQuote = new SpannableStringBuilder(parsedQuote);
                            }

                            // If parsing reported pending items, the quote and its metadata are
                            // not cached, so the next bind parses them again. Otherwise the quote,
                            // time, author and id are stored on the message for reuse.
                            if ( mentions.size() > 0 ) {
                                msg.cachedQuote = null;
                                msg.quoteTime = -1;
                                msg.quoteAuthor = null;
                                msg.quoteMsgId = null;
                            } else {
                                msg.cachedQuote = resQuote;
                                msg.quoteTime = originalTime;
                                msg.quoteAuthor = originalAuthor;
                                msg.quoteMsgId = originalId;
                            }
                        }
                    }
                }
            }

            // File attachments come from a files block at the end of the body. Each entry needs a
            // name and either a url or an info url. Missing fields default to empty strings or a
            // size of 0. An exception while reading an entry stops the loop, but the entries
            // already collected are kept.
            ArrayList<MessageItem.Attachment> attachments = null;
            if ( resString.endsWith("[/files_json]") ) {
                int jsonDecodePos = resString.lastIndexOf("[files_json]");
                if ( jsonDecodePos >= 0 ) {
                    int start = jsonDecodePos + 12; // [files_json] length
                    String jsonString = resString.substring(start, resString.length() - 13); // 13: [/files_json] length

                    jsonString = jsonString.trim();
                    JSONObject textAndFiles = JsonUtils.parseObject(jsonString);

                    if ( textAndFiles != null ) {
                        JSONArray files = JsonUtils.getArray(textAndFiles, "files", null);
                        if ( files != null ) {
                            for (int i = 0; i < files.length(); i++) {
                                try {
                                    JSONObject file = files.getJSONObject(i);

                                    if ( file != null ) {
                                        String ext = JsonUtils.getString(file, "file_ext", "");
                                        int size = JsonUtils.getInt(file, "file_size", 0);
                                        String url = JsonUtils.getString(file, "file_url", "");
                                        String infoUrl = JsonUtils.getString(file, "file_info_url", "");
                                        String name = JsonUtils.getString(file, "file_name", "");
                                        String deleteUrl = JsonUtils.getString(file, "file_delete", "");

                                        if ( url.length() > 0 || infoUrl.length() > 0 ) {
                                            if ( name.length() > 0 ) {
                                                MessageItem.Attachment fileItem = new MessageItem.Attachment();
                                                fileItem.name = name;
                                                fileItem.url = url;
                                                fileItem.infoUrl = infoUrl;
                                                fileItem.size = size;
                                                fileItem.ext = ext;
                                                fileItem.deleteUrl = deleteUrl;

                                                if ( attachments == null ) {
                                                    attachments = new ArrayList<MessageItem.Attachment>();
                                                }
                                                attachments.add(fileItem);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    break;
                                }
                            }
                        }
                    }

                    // A block that starts the text marks the message as files-only and leaves no
                    // body text. A block after some text cuts the body down to the text before it.
                    // The block is removed whether or not its JSON parsed.
                    if ( jsonDecodePos == 0 ) {
                        msg.onlyFiles = true;
                        resString = "";
                    } else if ( jsonDecodePos > 0 ) {
                        msg.onlyFiles = false;
                        resString = String.format("%s", resString.substring(0, jsonDecodePos));
                    }
                }
            }

            // Search highlight text for this message is passed to the parser, so matches are
            // styled during the same parse.
            String highlight = SearchState.highlightFor(null, msg.forumId, msg.topicId);

            float fontSize = holder.messageText.getTextSize();
            int emojiHeight = emojiLimit / 2;

            CharSequence parsed = StringUtils.parseMarkup(resString, fontSize, mentions, emojiHeight, emojiHeight, imageUrls, highlight, -1, holder.messageText.getPaint(), true);
            if ( parsed instanceof SpannableStringBuilder ) {
                rest = (SpannableStringBuilder)parsed;
            } else {
                rest = new SpannableStringBuilder(parsed);
            }
            // The message's image URL list is replaced only when this parse found URLs. The list
            // is copied so that later changes to the local list do not reach the message.
            msg.hasImages = imageUrls.size() > 0;
            if ( imageUrls.size() > 0 ) {
                msg.imageUrls = new ArrayList<String>();
                msg.imageUrls.addAll(imageUrls);
            }

            if ( attachments != null && attachments.size() > 0 ) {
                msg.attachments = new ArrayList<MessageItem.Attachment>();
                msg.attachments.addAll(attachments);
            }

            // build images raw

            storeImageTags(msg, imageUrls);

            // The count of pending items is stored on the message, and the parsed text is cached
            // only when there are none. Every pending name is added to the shared loadingImages
            // set.
            msg.pendingCount = mentions.size();
            if ( mentions.size() > 0 ) {
                msg.cachedText = null;
            } else {
                msg.cachedText = rest;
            }

            this.loadingImages.addAll(mentions);
        }

        // build message views

        boolean isQuote = resQuote != null && resQuote.length() > 0;

        Drawable statusReplacementIcon = null;

        if ( holder.quoteView != null ) {

            if ( isQuote ) {

                // The quote text and its time are drawn at 90% of the configured message and date
                // sizes, in the shared light text color.
                float quoteFontSize = AppSettings.textSize() * 0.9f;
                float dateFontSize = AppSettings.dateTextSize() * 0.9f;

                int lightColor = ForumMessage.lightTextColor;

                if ( holder.quoteTextValue != null ) {
                    ViewUtils.applyFont(holder.quoteTextValue, null);
                    ViewUtils.setTextSizePx(holder.quoteTextValue, quoteFontSize);
                    holder.quoteTextValue.setLinkTextColor(Color.parseColor("#002880"));
                    holder.quoteTextValue.setTextColor(lightColor);
                    holder.quoteTextValue.setText(resQuote);
                }

                if ( holder.quoteSenderName != null && originalAuthor != null ) {
                    ViewUtils.applyFont(holder.quoteSenderName, null);
                    holder.quoteSenderName.setTypeface(holder.quoteSenderName.getTypeface(), Typeface.BOLD);
                    ViewUtils.setTextSizePx(holder.quoteSenderName, quoteFontSize);
                    Logger.check(originalAuthor);
                    holder.quoteSenderName.setText(originalAuthor.getDisplayName());
                    holder.quoteSenderName.setTextColor(lightColor);

                    // The quote's top line and sender name are tagged with the original message's
                    // id and time, so quoteOnClick can jump to it. Without a click handler or an
                    // id, both tags and listeners are cleared, so a recycled row does not keep the
                    // previous message's target.
                    if ( this.quoteOnClick != null && originalId != null ) {
                        if ( holder.quoteTopLine != null ) {
                            holder.quoteTopLine.setTag(new ElementTag(originalId.first, originalId.second, originalTime));
                            holder.quoteTopLine.setOnClickListener(this.quoteOnClick);
                        }

                        holder.quoteSenderName.setTag(new ElementTag(originalId.first, originalId.second, originalTime));
                        holder.quoteSenderName.setOnClickListener(this.quoteOnClick);
                    } else {
                        if ( holder.quoteTopLine != null ) {
                            holder.quoteTopLine.setTag(null);
                            holder.quoteTopLine.setOnClickListener(null);
                        }

                        holder.quoteSenderName.setTag(null);
                        holder.quoteSenderName.setOnClickListener(null);
                    }
                } else if ( holder.quoteSenderName != null ) {
                    if ( holder.quoteTopLine != null ) {
                        holder.quoteTopLine.setTag(null);
                        holder.quoteTopLine.setOnClickListener(null);
                    }

                    holder.quoteSenderName.setText("");
                    holder.quoteSenderName.setTag(null);
                    holder.quoteSenderName.setOnClickListener(null);
                }

                // The quote time is shown only for a positive original time, formatted relative to
                // this message's own time. It becomes clickable only when both the author and the
                // id are known.
                if ( holder.quoteTimeValue != null && originalTime > 0 ) {
                    ViewUtils.applyFont(holder.quoteTimeValue, null);
                    ViewUtils.setTextSizePx(holder.quoteTimeValue, dateFontSize);
                    holder.quoteTimeValue.setTextColor(lightColor);

                    final String text = StringUtils.formatQuoteTime(msg.time, originalTime);
                    holder.quoteTimeValue.setText(text);

                    if ( originalAuthor != null && originalId != null ) {
                        holder.quoteTimeValue.setTag(new ElementTag(originalId.first, originalId.second, originalTime));
                    } else {
                        holder.quoteTimeValue.setTag(null);
                    }

                    holder.quoteTimeValue.setOnClickListener(originalAuthor != null && originalId != null ? this.quoteOnClick : null);
                } else if ( holder.quoteTimeValue != null ) {
                    holder.quoteTimeValue.setText("");
                    holder.quoteTimeValue.setTag(null);
                    holder.quoteTimeValue.setOnClickListener(null);
                }
            }

            // The whole quote view and its text carry the same original-message tag and share one
            // listener. When there is no quote, or no id, both tags and listeners are cleared.
            if ( isQuote && originalId != null ) {
                holder.quoteView.setTag(new ElementTag(originalId.first, originalId.second, originalTime));

                if ( holder.quoteTextValue != null ) {
                    ElementTag origTag = new ElementTag(originalId.first, originalId.second, originalTime);
                    holder.quoteTextValue.setTag(origTag);
                }
            } else {

                if ( holder.quoteTextValue != null ) {
                    holder.quoteTextValue.setTag(null);
                }

                holder.quoteView.setTag(null);
            }

            View.OnClickListener listener = isQuote && originalId != null ? this.quoteOnClick : null;

            holder.quoteView.setOnClickListener(listener);

            if ( holder.quoteTextValue != null ) {
                holder.quoteTextValue.setOnClickListener(listener);
            }

            holder.quoteView.setVisibility(isQuote ? View.VISIBLE : View.GONE);
        }

        holder.messageText.setText(rest);
        ViewUtils.refreshText(holder.messageText);

        // The postfix is two spaces plus the date, with a trailing space when a status icon will
        // follow. For example, 12:30 becomes "  12:30 " for an own delivered message.
        String dateString = msg.getDateText(false);

        String leadingString = "  ";
        String stringWithStatus = leadingString + dateString;
        boolean hasStatus = needsStatusIcon(msg);
        if ( hasStatus ) {
            stringWithStatus += " ";
        }

        SpannableStringBuilder spannedDateString = new SpannableStringBuilder(stringWithStatus);

        // One absolute size span at the date text size covers the whole postfix. The INCLUSIVE end
        // lets text appended later take the same size.
        int dim = (int)AppSettings.dateTextSize();
        spannedDateString.setSpan(new AbsoluteSizeSpan(dim), 0, stringWithStatus.length(),
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        Drawable statusIcon = null;
        boolean isReplacement = false;
        if ( hasStatus ) {

            if ( statusIconWidth < 0 ) {
                this.statusIconWidth = (int)ResourceUtils.getScaled(0.2f, true);
            }

            if ( statusIconHeight < 0 ) {
                this.statusIconHeight = (int)ResourceUtils.getScaled(0.2f, false);
            }

            // The normal status icon is copied and mutated, then bounded to the shared icon size,
            // so setting bounds does not change the cached drawable.
            String statusUrl = msg.statusIconExpr();
            statusIcon = ResourceUtils.getDrawable(statusUrl);

            if ( statusIcon != null ) {
                statusIcon = statusIcon.getConstantState().newDrawable().mutate();
                statusIcon.setBounds(0, 0, this.statusIconWidth, this.statusIconHeight);
            }

            // Failed messages never get the sending icon. Other messages get it while they are
            // sending, or when their status is negative and they are not blocked. For example, a
            // message with status -1 that is neither sending nor blocked shows the sending icon,
            // and isReplacement becomes true.
            if ( !msg.isFailed() ) {
                isReplacement = msg.isSending();
                if ( isReplacement || msg.status < 0 && !msg.isBlocked() ) {
                    statusReplacementIcon = ResourceUtils.getDrawable("@drawable;vmg_status_message_sending");

                    if ( statusReplacementIcon != null ) {
                        statusReplacementIcon = statusReplacementIcon.getConstantState().newDrawable().mutate();
                        statusReplacementIcon.setBounds(0, 0, this.statusIconWidth, this.statusIconHeight);
                    }

                    isReplacement = true;
                }
            }
        }

        // The line count is computed once, at the text width, and stored on the message; a
        // negative value means it has not been counted yet. The width of a single line is kept
        // only for text-only messages, because images or files make the bubble wider anyway.
        boolean isExpanded = msg.expanded;
        int lineCount = msg.lineCount;

        boolean hasImages = msg.imageUrls != null && msg.imageUrls.size() > 0;
        boolean hasFiles = msg.onlyFiles || msg.attachments != null && msg.attachments.size() > 0;
        boolean compact;

        if ( isExpanded ) {
            compact = false;
        } else {
            if ( lineCount < 0 ) {
                lineCount =
                    ViewUtils.countLines(rest,
                        holder.messageText.getPaint(), textWidth);
                msg.lineCount = lineCount;

                if ( lineCount == 1 ) {
                    if ( !hasImages && !hasFiles ) {
                        msg.singleLineWidth =
                            ViewUtils.measureWidth(rest, holder.messageText.getPaint());
                    } else {
                        msg.singleLineWidth = -1;
                    }
                }
            }

            // Fifteen or more lines mark the message as long and collapse it. isLong is not
            // cleared here, so the expand button stays once a message has been found to be long.
            if ( lineCount >= 15 ) {
                msg.isLong = true;
                compact = true;
            } else {
                compact = false;
            }
        }

        // A one-line message gets an extra 5dp of right padding only when its text plus that gap
        // still fits. For example, with textWidth 886 and a line of 300, 300 + 10 fits, so
        // bgExtraSpace grows from 14 to 24.
        if ( lineCount == 1 && msg.singleLineWidth > 0 ) {
            int gapWidth = ViewUtils.dpToPx(5.0f, this.context);

            if ( msg.singleLineWidth + gapWidth <= textWidth ) {
                bgExtraSpace = bgExtraSpace + gapWidth;
            }
        }

        View content = holder.contentMainLayout;
        if ( content != null ) {
            content.setPadding(0, 0, bgExtraSpace, 0);
        }

        // forceExpanded overrides collapsing: a collapsed message shows at least 1 and at most 10
        // lines, and an expanded one has no limit.
        boolean dense = msg.forceExpanded ? false : compact;

        holder.messageText.setMinLines(dense ? 1 : 0);
        holder.messageText.setMaxLines(dense ? 10 : Integer.MAX_VALUE);

        int moreBtnSize = 0;

        View btnView = holder.moreImgLayout;
        if ( btnView != null ) {
            boolean bigText = msg.isLong;
            int show = bigText ? View.VISIBLE : View.GONE;
            btnView.setVisibility(show);

            ImageView btnImg = holder.moreImg;
            if ( btnImg != null && bigText ) {
                int marginPx = ViewUtils.dpToPx(2.0f, this.context);

                // The arrow is measured once, with unspecified specs. Its negative top margin
                // pulls the button up over the last text line, and its height plus the 2dp padding
                // is given to the text view as space to keep free. The arrow points down when
                // collapsed and up (180°) when expanded.
                if ( measuredRowHeight < 0 ) {
                    btnImg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    measuredRowHeight = btnImg.getMeasuredHeight();
                }

                ViewGroup.MarginLayoutParams mparams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mparams.setMargins(0, -measuredRowHeight, 0, 0);
                holder.moreImgLayout.setLayoutParams(mparams);

                holder.moreImgLayout.setPadding(holder.moreImgLayout.getPaddingLeft(), marginPx, holder.moreImgLayout.getPaddingRight(), holder.moreImgLayout.getPaddingBottom());
                moreBtnSize = measuredRowHeight + marginPx;
                btnImg.setRotation(dense ? 0.0f : 180.0f);
            }

            final TextViewWithPostfix textView = holder.messageText;
            final ImageView arrowImg = holder.moreImg;
            final MessageItem toggledMsg = msg;

            // The toggle applies the new line limits to the text view directly, flips expanded,
            // clears forceExpanded and turns the arrow. It then posts an event carrying the
            // account id and the message. Taps on messages that are not long are ignored.
            holder.moreImgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( v == null ) {
                        return;
                    }

                    if ( !toggledMsg.isLong ) {
                        return;
                    }

                    boolean wasExpanded = toggledMsg.expanded;

                    if ( textView != null ) {
                        if ( wasExpanded ) {
                            textView.setMinLines(1);
                            textView.setMaxLines(10);
                        } else {
                            textView.setMinLines(0);
                            textView.setMaxLines(Integer.MAX_VALUE);
                        }
                    }

                    boolean nowExpanded = toggledMsg.expanded = !wasExpanded;
                    toggledMsg.forceExpanded = false;

                    if ( arrowImg != null ) {
                        arrowImg.setRotation(nowExpanded ? 180.0f : 0.0f);
                    }

                    EventBus.post(142, 2, MessageListAdapter.this.accountId, toggledMsg);
                }
            });
        }

        // Any message with files, or one marked files-only, moves its date and status from the
        // text postfix to the separate attachment time panel below the files.
        boolean hasText = !hasFiles;

        holder.messageText.setSelected(false);
        int textVisibility = msg.onlyFiles ? View.GONE : View.VISIBLE;
        holder.messageText.setVisibility(textVisibility);

        // The postfix is reset first, then configured and finally applied with updatePostfix, so a
        // recycled text view does not keep the previous message's date or icons.
        holder.messageText.resetPostfix();

        holder.messageText.setMaxAvailableWidth(textWidth);
        holder.messageText.setCorrespondingMsgItem(msg);
        holder.messageText.setMoreBtnSize(moreBtnSize);

        if ( hasText ) {
            holder.messageText.setPostfixTextSize(dim);
            holder.messageText.setPostfixTextColor("#ACB5DD");
            holder.messageText.setPostfixText(spannedDateString);
            holder.messageText.setStatusIcons(statusIcon, statusIconWidth, statusIconHeight, statusReplacementIcon, isReplacement);
        } else {
            holder.messageText.clearPostfix();
        }

        holder.messageText.updatePostfix();

        if ( holder.messageText.getLayout() != null ) {
            Log.warn("FIRSTLINE", "lay not null");
        }

        holder.messageText.setLinksClickable(true);

        // Any link selection left from another row is dropped before this row's touch handler is
        // installed.
        clearSelection();
        final View.OnLongClickListener textLongClick = totalLongClick;
        // The touch callback finds the character under the finger and looks for link spans at that
        // offset. A tap opens the link. A long press selects it and shows a link menu.
        holder.messageText.setMovementMethod(LinkTouchMethod.create(this.context, new LinkTouchMethod.Callback() {

            @Override
            public void onTouch(LinkTouchMethod.TouchData data, boolean fromLongClick) {

                if ( data == null ) {
                    return;
                }

                final float startX = data.screenX;
                final float startY = data.screenY;
                Rect rect = new Rect();
                data.view.getGlobalVisibleRect(rect);

                final int xx = (int)startX;
                final int yy = (int)startY;

                float touchX = data.x;
                int touchY = (int)data.y;

                // Touch coordinates are turned into text layout coordinates by subtracting the
                // view's total padding and adding its scroll, so the offset lookup matches what is
                // drawn.
                final int xxInLayout = (int)touchX - data.view.getTotalPaddingLeft() + data.view.getScrollX();
                final int yyInLayout = touchY - data.view.getTotalPaddingTop() + data.view.getScrollY();
                float finalX = touchX - data.view.getTotalPaddingLeft() * 1.0f + data.view.getScrollX() * 1.0f;

                Layout l = data.view.getLayout();
                final int pos = l.getOffsetForHorizontal(l.getLineForVertical(yyInLayout), finalX);
                URLSpan[] spans = data.text.getSpans(pos, pos, URLSpan.class);

                // Touching outside any link clears the selection. A long press there is passed on
                // to the bubble's long-click listener, which opens the message menu through the
                // menu image.
                if ( spans.length == 0 ) {

                    if ( selectionHolder != null && selectionHolder.spannable != null ) {
                        Selection.setSelection(selectionHolder.spannable, 0, 0);
                        selectionHolder.spannable = null;
                    }

                    if ( fromLongClick ) {
                        if ( textLongClick != null ) {
                            textLongClick.onLongClick(null);
                        }
                    }

                    return;
                }

                // When several links overlap the offset, the first one whose horizontal extent
                // contains the touch is chosen. For example, a span from x=100 to 300 matches a
                // touch at 150 but not one at 350. If a span wraps, so its end x is not greater
                // than its start, any touch at or right of its start matches. If no span matches,
                // the url stays null.
                boolean altSpans = spans.length > 1;

                URLSpan span = null;
                for (int i = 0; i < spans.length; i++) {
                    span = spans[i];
                    boolean wellOrdered = true;

                    int spanStart = data.text.getSpanStart(span);

                    if ( spanStart > pos ) {
                        wellOrdered = false;
                    } else {
                        int spanEnd = data.text.getSpanEnd(span);
                        if ( spanEnd < pos ) {
                            wellOrdered = false;
                        } else if ( altSpans ) {
                            double cs = l.getPrimaryHorizontal(spanStart);
                            double ce = l.getPrimaryHorizontal(spanEnd);
                            boolean xswap = ce <= 0 || ce < cs;

                            if ( !xswap ) {
                                wellOrdered =
                                    (double)xxInLayout >= cs && (double)xxInLayout < ce;
                            } else {
                                wellOrdered = (double)xxInLayout < cs ? false : true;
                            }
                        }
                    }

                    if ( wellOrdered ) {
                        break;
                    }

                    span = null;
                }

                String url = null;
                if ( span != null ) {
                    url = span.getURL();
                    // Links are passed through UrlWrapper unless they start with the app's own
                    // prefix or appear in SearchTitles.
                    if ( url != null && !url.startsWith("TalvovanAppUrlPrefix") && !SearchTitles.contains(url) ) {
                        url = UrlWrapper.wrap(url);
                    }
                }

                if ( selectionHolder != null && selectionHolder.spannable != null ) {
                    Selection.setSelection(selectionHolder.spannable, 0, 0);
                    selectionHolder.spannable = null;
                }

                // A tap opens the chosen url. A long press selects the range of the last span
                // found at the offset, remembers the text in selectionHolder so it can be cleared
                // later, and opens the link menu at the screen point.
                if ( !fromLongClick ) {

                    LinkOpener.open(
                        url, MessageListAdapter.this.context, data.view, xx, yy, false);
                } else {
                    int selStart = data.text.getSpanStart(spans[spans.length - 1]);
                    int selEnd = data.text.getSpanEnd(spans[spans.length - 1]);

                    Selection.setSelection(data.text, selStart, selEnd);
                    selectionHolder.spannable = data.text;

                    LinkOpener.showMenu(url, MessageListAdapter.this.context, data.view, xx, yy);
                }
            }
        }));

        holder.messageText.setFocusable(true);

        holder.messageText.setLinkTextColor(Color.parseColor("#002880"));

        // The date header above the bubble is filled in only for messages flagged to show it. Its
        // layout is hidden otherwise.
        if ( msg.showDate ) {
            ViewUtils.applyFont(holder.dateText, this.context);
            float dateSize = AppSettings.textSize();
            ViewUtils.setTextSizePx(holder.dateText, dateSize);
            holder.dateText.setText(msg.getDateText(true));
            ViewUtils.applyDateStyle(holder.dateText, this.context);
            holder.dateText.setVisibility(View.VISIBLE);
        }

        int visibility = msg.showDate ? View.VISIBLE : View.GONE;
        holder.dateLayout.setVisibility(visibility);

        // select colors
        if ( !msg.isFailed() && (msg.isUnread() || msg.isNew() || msg.isMarked()) ) {
            int rgb1 = Color.parseColor("#E9FCEB");
            holder.mainLayout.setBackgroundColor(rgb1);
        } else {
            holder.mainLayout.setBackgroundColor(0);
        }

        if (holder.infoBgLayout != null) {
            holder.infoBgLayout.setBackgroundColor(0);
        }

        int quoteWidth = 0;
        // The forwarded header is measured without constraints and capped at the message's max
        // width. For example, with a max width of 886, a measured width of 300 is applied and
        // returned, while 1000 falls back to wrapping and returns 886. The returned width becomes
        // the minimum width for the file panel.
        if ( holder.originalAuthorLayout != null && holder.originalAuthorImg != null && holder.originalAuthorName != null && holder.originalSendDate != null ) {

            boolean okFwd = msg.isForwarded();
            int imgVis = okFwd ? View.VISIBLE : View.GONE;
            holder.originalAuthorLayout.setVisibility(imgVis);

            if ( okFwd ) {
                Logger.check(msg.forwardedFrom);
                Drawable avatar = AvatarLoader.getAvatar((BlacklistUserItem) msg.forwardedFrom, true);
                holder.originalAuthorImg.setImageDrawable(avatar);
                final MessageItem forwardedMsg = msg;
                holder.originalAuthorImg.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BaseActivity.openInfo(MessageListAdapter.this.context, forwardedMsg.forwardedFrom);
                        }
                    }
                );

                ViewUtils.applyFont(holder.originalAuthorName, this.context);
                float nameSize = AppSettings.authorTextSize();
                ViewUtils.setTextSizePx(holder.originalAuthorName, nameSize);
                holder.originalAuthorName.setText(msg.forwardedFrom.getDisplayName());

                ViewUtils.applyFont(holder.originalSendDate, this.context);
                float fwdDateSize = AppSettings.dateTextSize();
                ViewUtils.setTextSizePx(holder.originalSendDate, fwdDateSize);
                String fwdDateText = StringUtils.formatDate(msg.forwardedTime, false, false);
                holder.originalSendDate.setText(fwdDateText);

                holder.originalAuthorLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int measuredWidth = holder.originalAuthorLayout.getMeasuredWidth();
                quoteWidth = applyLinearWidth(holder.originalAuthorLayout, msg.maxWidth, measuredWidth);
            }
        }

        int filesPreferedWidth = quoteWidth;

        // SET ATTACHMENTS

        clearAttachments(holder.attachmentsLayout, holder.attachmentsPanel);
        int widestRow;
        int rowWidth;
        if ( msg.attachments != null && msg.attachments.size() > 0 ) {

            widestRow = -1;
            int filesCount = 0;
            rowWidth = 0;

            for (int i = 0; i < msg.attachments.size(); i++) {
                MessageItem.Attachment attachment = msg.attachments.get(i);
                if ( attachment == null ) {
                    continue;
                }

                // A long press on any attachment row clicks the menu icon, which opens the same
                // menu as the bubble.
                View.OnLongClickListener localLong = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if ( menuImg != null ) {
                            menuImg.performClick();
                            return true;
                        }

                        return false;
                    }
                };

                // Each file row is measured as it is added. widestRow keeps the maximum width, and
                // rowWidth ends as the width of the last row added. For example, rows of 400 and
                // 600 give widestRow 600 and rowWidth 600, while rows of 600 and 400 give 600 and
                // 400.
                View attachView = createAttachmentView(this.context, attachment, localLong, filesCount > 0);
                if ( attachView != null ) {

                    attachView.measure(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    rowWidth = attachView.getMeasuredWidth();
                    if ( rowWidth > widestRow ) {
                        widestRow = rowWidth;
                    }

                    holder.attachmentsPanel.addView(attachView);
                    filesCount++;
                }
            }

            if ( widestRow > filesPreferedWidth ) {
                filesPreferedWidth = widestRow;
            }

            // The panel is shown and sized only when at least one row was created. Its preferred
            // width is the wider of the forwarded header and the widest file row, capped at
            // textWidth.
            if ( filesCount > 0 ) {
                holder.attachmentsPanel.setVisibility(View.VISIBLE);
                applyPanelWidth(holder.attachmentsLayout, holder.attachmentsPanel, textWidth, filesPreferedWidth);
            }
        } else {
            widestRow = -1;
            rowWidth = 0;
        }

        // contentWidth is read back by the panel's measure callback. It may grow below when the
        // time panel shares the single file row.
        msg.contentWidth = filesPreferedWidth;

        // SET STATUS

        holder.attachmentsTimeStatusLayout.setVisibility(hasText ? View.GONE : View.VISIBLE);

        if ( !hasText ) {
            // set time/status panel

            holder.attachmentsTimeText.setTypeface(holder.messageText.getTypeface());
            holder.attachmentsTimeText.setText(spannedDateString);
            holder.attachmentsTimeText.setTextColor(Color.parseColor("#ACB5DD"));

            // The status image is hidden when there is neither a normal icon nor an active sending
            // icon. A sending icon animates. A normal icon is shown still, with its rotation
            // reset.
            if ( statusIcon == null && (statusReplacementIcon == null || !isReplacement) ) {
                holder.attachmentsStatusImg.setVisibility(View.GONE);
            } else {

                ResourceUtils.resize(holder.attachmentsStatusImg, statusIconWidth, statusIconHeight);

                if ( isReplacement ) {

                    holder.attachmentsStatusImg.setImageDrawable(statusReplacementIcon);
                    TagAnimator.setAnimated(555, holder.attachmentsStatusImg, true, "msg.getstatus", this.context);
                } else {
                    TagAnimator.setAnimated(555, holder.attachmentsStatusImg, false, "msg.getstatus", this.context);

                    holder.attachmentsStatusImg.setPivotX(0.0f);
                    holder.attachmentsStatusImg.setPivotY(0.0f);
                    holder.attachmentsStatusImg.setRotation(0.0f);
                    holder.attachmentsStatusImg.setImageDrawable(statusIcon);
                }

                holder.attachmentsStatusImg.setVisibility(View.VISIBLE);
            }

            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            holder.attachmentsTimeStatusLayout.measure(unspecified, unspecified);

            int realWidth = holder.attachmentsTimeStatusLayout.getMeasuredWidth();
            int realHeight = holder.attachmentsTimeStatusLayout.getMeasuredHeight();
            int topMargin;

            // pull the time/status panel up onto the last file row when it fits there
            if ( widestRow >= textWidth ) {
                topMargin = rowWidth + realWidth > textWidth ? 0 : -realHeight;
                realWidth = 0;
            } else if ( msg.attachmentCount() == 1 ) {
                int rowEnd = rowWidth + realWidth;
                if ( rowEnd < textWidth ) {
                    topMargin = -realHeight;
                    if ( rowEnd > msg.contentWidth ) {
                        msg.contentWidth = rowEnd;
                    }
                } else {
                    topMargin = 0;
                    realWidth = 0;
                }
            } else {
                topMargin = Math.min(textWidth, widestRow) - rowWidth < realWidth ? 0 : -realHeight;
                realWidth = 0;
            }

            // Only the single-file case keeps realWidth positive after fitting. The panel is then
            // re-sized so the enlarged contentWidth has room for the time beside the file row.
            if ( realWidth > 0 ) {
                applyPanelWidth(holder.attachmentsLayout, holder.attachmentsPanel, textWidth, msg.contentWidth);
            }

            RelativeLayout.LayoutParams dParams =
                (RelativeLayout.LayoutParams)holder.attachmentsTimeStatusLayout.getLayoutParams();
            if ( dParams != null ) {
                dParams.setMargins(0, topMargin, 0, 0);
                holder.attachmentsTimeStatusLayout.setLayoutParams(dParams);
            }
        }

        // A new layout pass is requested after every margin, padding and width change on the row,
        // so the row is measured again with the new values.
        holder.totalLayout.requestLayout();

        clearHighlights();

        return resView;
    }

    /**
     * A mutable holder for the one spannable that currently has a link selection; it is null when
     * nothing is selected.
     */
    public static final class SelectionHolder {
        Spannable spannable = null;
    }
}
