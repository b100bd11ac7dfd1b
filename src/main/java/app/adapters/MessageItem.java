package app.adapters;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;

import contacts.ContactItem;
import logging.Logger.ElementPosition;
import strings.StringUtils;

/**
 * One private message of a conversation (forumId, topicId) as its bubble shows it: sender, time
 * (seconds), text (with its quote and files blocks), delivery status, and the state of its row
 * (width limits, collapsed or expanded, cached texts).
 */
public class MessageItem {

    /** Status: being sent. */
    public static final int STATUS_SENDING = -1;
    /** Status: sending failed. */
    public static final int STATUS_FAILED = -2;
    /** Status: sent; delivered; read by the other side. */
    public static final int STATUS_SENT = 0, STATUS_DELIVERED = 1, STATUS_READ = 2;

    /** A file attached to the message. */
    public static class Attachment {
        public String name;
        public String url;
        public String infoUrl;
        public String ext;
        public String deleteUrl;
        public int size;
    }

    public int forumId;
    public int topicId;
    public int senderId;
    public long time;
    public String text;
    public int status = STATUS_SENT;
    public boolean mine;
    public boolean blocked;
    public boolean unread;
    public boolean fresh;
    public boolean marked;
    public boolean changed;

    public ContactItem forwardedFrom;
    public long forwardedTime;

    public ContactItem quoteAuthor;
    public ElementPosition quoteMsgId;
    public int quoteTime;

    public ArrayList<String> imageUrls;
    public ArrayList<Attachment> attachments;
    public SpannableStringBuilder cachedText;
    public SpannableStringBuilder cachedQuote;
    public int pendingCount;
    public boolean onlyFiles;
    public boolean hasImages;

    public int maxWidth;
    public int contentWidth;
    /** -1 until measured. */
    public int lineCount = -1;
    public int singleLineWidth = -1;
    public boolean tail;
    public boolean showDate;
    public boolean isLong;
    public boolean expanded;
    public boolean forceExpanded;

    public MessageItem(int forumId, int topicId, int senderId, long time, String text, boolean mine) {
        this.forumId = forumId;
        this.topicId = topicId;
        this.senderId = senderId;
        this.time = time;
        this.text = text;
        this.mine = mine;
    }

    public boolean isSending() {
        return status == STATUS_SENDING;
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    /** The server has blocked the message. */
    public boolean isBlocked() {
        return blocked;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isNew() {
        return fresh;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isForwarded() {
        return forwardedFrom != null;
    }

    /** True once after the message has changed (then the change counts as seen). */
    public boolean consumeChange() {
        boolean result = changed;
        changed = false;
        return result;
    }

    public void setMaxWidth(int width) {
        maxWidth = width;
    }

    public int attachmentCount() {
        return attachments == null ? 0 : attachments.size();
    }

    /** The time as the bubble shows it (just the time today), or in full (date and time). */
    public String getDateText(boolean full) {
        return full ? StringUtils.formatDate(time, false, true) : StringUtils.formatDate(time, true);
    }

    /** The icon (ResourceUtils spec) of the delivery status. */
    public String statusIconExpr() {
        switch (status) {
            case STATUS_FAILED:
                return "@drawable;vmg_status_message_failed";
            case STATUS_SENDING:
                return "@drawable;vmg_status_message_sending";
            case STATUS_READ:
                return "@drawable;vmg_status_message_read";
            case STATUS_DELIVERED:
                return "@drawable;vmg_status_message_delivered";
            default:
                return "@drawable;vmg_status_message_sent";
        }
    }
}
