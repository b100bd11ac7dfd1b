/*
 * Holds one forum post's data and state, and bind writes it into a ForumMessageAdapter.ViewHolder
 * row. bind shows the original sender for a forwarded post and the sender otherwise, shows the
 * quote block only when hasQuote holds, and builds the body as an optional bold subject line
 * followed by the text. Web links in the body are made clickable and sent to the adapter's link
 * listener. refresh clears unread and fresh once the post is seen, and its result tells the caller
 * whether a redraw is due. The static fields are shared by every post.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

import app.marks.BaseMarksFragment;
import contacts.ContactItem;
import strings.StringUtils;

/**
 * One post of a forum (channel): its sender (or the one it was forwarded from), time (seconds),
 * subject and text, the post it quotes, a repost, and its state (important, unread, fresh,
 * highlighted by a search). bind() fills a row of ForumMessageAdapter with it.
 */
public class ForumMessage {

    /** The colour of secondary texts (quotes, times). */
    public static int lightTextColor = Color.parseColor("#7A84A8");
    /** Room kept left and right of the avatar, in px. */
    public static int avatarPaddingLeft = 0;
    public static int avatarPaddingRight = 0;
    /** Rows show their senders' avatars. */
    public static boolean avatarsEnabled = true;

    /** The person who reposted the post. */
    public static class Repost {
        private final ContactItem contact;
        public byte gender;
        public String avatarKey;
        public String avatarUrl;

        public Repost(ContactItem contact, byte gender, String avatarKey, String avatarUrl) {
            this.contact = contact;
            this.gender = gender;
            this.avatarKey = avatarKey;
            this.avatarUrl = avatarUrl;
        }

        public ContactItem getContact() {
            return contact;
        }
    }

    public int forumId;
    public int messageId;
    public long date;
    public String subject;
    public String text;
    public boolean important;
    public boolean unread;
    public boolean fresh;
    public boolean showDate;

    private final ContactItem sender;
    public ContactItem forwardedSender;
    public int avatarIndex = -1;
    public String avatarKey;
    public String avatarUrl;
    public Repost repost;

    /**
     * Both quote ids default to -1; hasQuote needs both to be 0 or more.
     */
    public int quoteForumId = -1;
    public int quoteMessageId = -1;
    public ContactItem quoteSender;
    public String quoteText;
    public long quoteDate;

    public boolean quoteHighlighted;
    public boolean highlighted;

    public ForumMessage(int forumId, int messageId, ContactItem sender, long date, String subject, String text) {
        this.forumId = forumId;
        this.messageId = messageId;
        this.sender = sender;
        this.date = date;
        this.subject = subject;
        this.text = text;
    }

    public static boolean isAvatarsEnabled() {
        return avatarsEnabled;
    }

    public ContactItem getSender() {
        return sender;
    }

    public boolean isForwarded() {
        return forwardedSender != null;
    }

    public ContactItem getForwardedSender() {
        return forwardedSender;
    }

    /**
     * Gives the avatar URL; avatarKey is not used here.
     */
    public String getAvatarPath() {
        return avatarUrl;
    }

    public boolean hasRepost() {
        return repost != null;
    }

    /** The reposter's avatar; without one, the default avatar of the gender ("male", "female", ""). */
    public String getRepostAvatarPath(String gender) {
        // Call only when hasRepost is true, with a non-null gender. With no URL, "female" gives
        // "avatar_default_female" and "" gives "avatar_default".
        if (repost.avatarUrl != null && repost.avatarUrl.length() > 0) return repost.avatarUrl;
        return gender.length() > 0 ? "avatar_default_" + gender : "avatar_default";
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isFresh() {
        return fresh;
    }

    public boolean hasQuote() {
        return quoteForumId >= 0 && quoteMessageId >= 0;
    }

    /** The post has now been seen: unread and fresh are cleared. True when that changed it (or forced). */
    public boolean refresh(boolean forced) {
        // E.g. unread true and fresh false returns true; both false with forced false returns
        // false, so the caller can skip a redraw.
        boolean changed = unread || fresh;
        unread = false;
        fresh = false;
        return changed || forced;
    }

    private static void show(View v, boolean visible) {
        // Views that are null are skipped, so a row layout may lack any of these parts.
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Fills the row: sender, quote, subject and text; the content is width px wide at most. */
    public void bind(ForumMessageAdapter.ViewHolder h, int width, View.OnClickListener quoteClick, View.OnClickListener menuClick,
            View.OnClickListener replyClick, View.OnClickListener topicClick, HashSet<String> tagSet, View.OnClickListener forwardClick,
            View.OnLongClickListener quoteLongClick, MovementMethod movementMethod, ForumMessageAdapter.LinkClickListener linkClick,
            ForumMessageAdapter.ImageListListener imageListener, BaseMarksFragment textFormatter) {
        // A forwarded post names the one it came from instead of its sender.
        ContactItem shownSender = isForwarded() ? forwardedSender : sender;
        if (h.contentSenderName != null) {
            h.contentSenderName.setText(shownSender != null ? shownSender.getDisplayName() : "");
            if (isForwarded()) {
                // The tag lets forwardClick tell which post's original sender was tapped.
                h.contentSenderName.setTag(this);
                h.contentSenderName.setOnClickListener(forwardClick);
            }
        }
        // The pinned icon follows important; the other icons and menu buttons are always hidden
        // here.
        show(h.contentImgPinned, important);
        show(h.contentImgTalvovanLink, false);
        show(h.contentImgFavorite, false);
        show(h.dummyMenu, false);
        show(h.contentMenuBtn, false);
        if (h.contentMenuImg != null) {
            h.contentMenuImg.setTag(this);
            h.contentMenuImg.setOnClickListener(menuClick);
        }
        if (h.contentTopLine != null) {
            h.contentTopLine.setTag(this);
            h.contentTopLine.setOnClickListener(topicClick);
        }

        // This runs before the check below, so a reused row never keeps an earlier post's quote
        // block.
        show(h.contentQuoteView, hasQuote());
        if (hasQuote() && h.contentQuoteView != null) {
            h.contentQuoteView.setTag(this);
            h.contentQuoteView.setOnClickListener(quoteClick);
            h.contentQuoteView.setOnLongClickListener(quoteLongClick);
            // Colour 0 is transparent, which clears a highlight left on a reused row.
            h.contentQuoteView.setBackgroundColor(quoteHighlighted ? Color.parseColor("#FFF3B0") : 0);
            h.contentQuoteSenderName.setText(quoteSender != null ? quoteSender.getDisplayName() : "");
            h.contentQuoteTimeValue.setText(StringUtils.formatQuoteTime(date, (int) quoteDate));
            h.contentQuoteTimeValue.setTextColor(lightTextColor);
            h.contentQuoteTextValue.setText(quoteText != null ? quoteText : "");
            h.contentQuoteTextValue.setTextColor(lightTextColor);
            show(h.contentQuoteAttachments, false);
            show(h.contentQuoteFiles, false);
        }

        // Only the standard text layout is shown; the special, answer, attachment and file parts
        // are all hidden.
        show(h.specialContentLayout, false);
        show(h.contentAnswerView, false);
        show(h.standardContentLayout, true);
        show(h.standardContentClosedMaterialLay, false);
        show(h.standardContentDummyImgView, false);
        show(h.standardContentMoreLay, false);
        show(h.standardContentAttachmentsLayout, false);
        show(h.standardContentFilesLayout, false);
        if (h.standardContentTextView != null) {
            SpannableStringBuilder body = new SpannableStringBuilder();
            if (subject != null && subject.length() > 0) {
                body.append(subject);
                // The span is set before the newline and the text are appended, and
                // EXCLUSIVE_EXCLUSIVE keeps appended text out of it. E.g. subject "News" and text
                // "Hi" give "News\nHi" with only 0..4 bold.
                body.setSpan(new StyleSpan(Typeface.BOLD), 0, body.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                body.append('\n');
            }
            body.append(text != null ? text : "");
            // Clears what the view kept from an earlier post and gives it this row's width before
            // the new text is set.
            h.standardContentTextView.resetPostfix();
            h.standardContentTextView.setMaxAvailableWidth(width);
            h.standardContentTextView.setText(body);
            // Linkify finds web addresses in the text the view now holds and marks them with
            // URLSpans.
            Linkify.addLinks(h.standardContentTextView, Linkify.WEB_URLS);
            if (linkClick != null && h.standardContentTextView.getText() instanceof Spannable) {
                // a tapped link goes to the adapter's link handler
                Spannable shown = (Spannable) h.standardContentTextView.getText();
                // The span array is taken before the loop, so the new spans aren't visited again;
                // each keeps the old span's range and flags, but its tap calls linkClick with the
                // URL.
                for (URLSpan span : shown.getSpans(0, shown.length(), URLSpan.class)) {
                    shown.setSpan(new URLSpan(span.getURL()) {
                        @Override
                        public void onClick(View widget) {
                            linkClick.onLinkClick(getURL());
                        }
                    }, shown.getSpanStart(span), shown.getSpanEnd(span), shown.getSpanFlags(span));
                    shown.removeSpan(span);
                }
            }
            // Without a movement method the spans in the text view don't receive taps.
            if (movementMethod != null) h.standardContentTextView.setMovementMethod(movementMethod);
            h.standardContentTextView.setBackgroundColor(highlighted ? Color.parseColor("#FFF3B0") : 0);
        }
        if (imageListener != null) {
            // An empty image list is reported for this post, matching the attachment parts hidden
            // above.
            imageListener.onImagesLoaded(forumId, messageId, new ArrayList<String>());
        }
    }
}
