/*
 * Binds a list of MarkItem rows to recycled row views of one layout, and exposes the binding as a
 * static routine that works on any MarkViewHolder. getView inflates a row or reuses one, caches
 * its child views through createViewHolder, and wraps the two item-action listeners in click
 * handlers that capture the row's item. It then hands everything to fillViewForMark. That routine
 * treats a grouping row (item.visible) as an action strip only. Any other row gets an avatar or
 * folder icon, status icons, a date, text, element text, a reminder and a menu button, and on API
 * 21+ its text lines are shifted to center them vertically. sizeAnimationLayout and alignBelow
 * size and place the avatar container and the alarm clock image.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.TagAnimator;
import app.animation.ViewUtils;
import app.animation.DisplayHelper;
import app.element.tabs.AppSettings;
import app.element.tabs.ElementMarksController;
import app.contacts.AvatarLoader;
import app.contacts.BlacklistUserItem;
import contacts.ContactItem;
import logging.Logger;
import app.favorites.FavoriteChecker;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

/**
 * ArrayAdapter whose count and items come from the marks list kept here. The super constructor
 * gets only the layout id, so the superclass's own item storage stays empty and unused.
 */
public class MarkListAdapter extends ArrayAdapter {
    private final BaseActivity activity;
    /**
     * Passed to fillViewForMark as clickListener0. It is set on the menu button and, when
     * non-null, on its layout, and both views are tagged with the bound item.
     */
    private View.OnClickListener clickListener;
    /**
     * Called with the bound item for taps on most parts of a row: the action strip, the content,
     * the text lines, the date, the reminder and the total layout.
     */
    private OnMarkActionListener actionListener;
    /**
     * Called with the bound item for taps on the avatar image and its container layout.
     */
    private OnMarkActionListener secondaryActionListener;
    /**
     * Attached only when non-null: to the content layout, the avatar views, the text lines and the
     * reminder views.
     */
    private View.OnTouchListener touchListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Attached only to the content layout of non-grouping rows.
     */
    private View.OnDragListener dragListener;
    /**
     * Held by reference, not copied. getCount and getItem read it on every call, so the owner's
     * changes show once the list is redrawn.
     */
    private List<MarkItem> marks;
    /**
     * Passed unchanged to every TagAnimator.updateTarget call for this adapter's alarm icons.
     */
    private Object alarmTag;
    /**
     * Chooses which date view shows the item title: the bottom one when true, the top one when
     * false. The other date view is always hidden.
     */
    private boolean useTopDate = false;
    /** Tapped favourite star (tagged with the position of the mark's favourite message). */
    public View.OnClickListener favoriteClickListener;

    public MarkListAdapter(BaseActivity activity, List<MarkItem> row, View.OnClickListener clickListener, OnMarkActionListener actionListener, OnMarkActionListener secondaryActionListener, View.OnTouchListener touchListener, View.OnLongClickListener longClickListener, View.OnDragListener dragListener, Object alarmListener, boolean useTopDate) {
        super(activity, R.layout.one_mark_row_layout);
        this.activity = activity;
        this.clickListener = clickListener;
        this.actionListener = actionListener;
        this.secondaryActionListener = secondaryActionListener;
        this.touchListener = touchListener;
        this.longClickListener = longClickListener;
        this.dragListener = dragListener;
        this.marks = row;
        this.alarmTag = alarmListener;
        this.useTopDate = useTopDate;
    }

    /**
     * The result is passed to fillViewForMark as isAlmostLollipop. That routine checks the API
     * level again before every call that needs API 21.
     */
    private boolean isAtLeastLollipop() {
        return Logger.isApiAtLeast(21);
    }

    /**
     * Returning false tells ListView that not every row is enabled, so it asks isEnabled for each
     * position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // The count comes from marks. This is why the adapter works even though the superclass was
        // given no items.
        return marks.size();
    }

    @Override
    public Object getItem(int i) {
        return marks.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A null item skips binding and returns the recycled view unchanged.
        final MarkItem item = (MarkItem)getItem(position);
        if (item == null) {
            return convertView;
        }

        final View v;
        MarkViewHolder holder;
        // View-holder pattern. A new row is inflated without attaching it to the parent and gets
        // its holder as a tag. A recycled row reuses the holder from its tag, which requires that
        // every convertView came from this adapter's layout.
        if (convertView == null) {
            v = BaseActivity.getInflater(this.activity).inflate(R.layout.one_mark_row_layout, viewGroup, false);

            holder = createViewHolder(v);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (MarkViewHolder) convertView.getTag();
        }

        // Both listeners are created for each bind and capture the final item. A tap therefore
        // reports the item bound to the row at tap time, not one from an earlier use of the
        // recycled view. The null checks run at tap time.
        View.OnClickListener clickListener1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onAction(item);
                }
            }
        };
        View.OnClickListener clickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondaryActionListener != null) {
                    secondaryActionListener.onAction(item);
                }
            }
        };

        // The total count and the list are passed so the bottom-line logic can inspect the row
        // after this one.
        fillViewForMark(this.activity, item, holder, position,
                this.getCount(), this.marks,
                clickListener1, clickListener2, touchListener, dragListener, longClickListener, clickListener, alarmTag, this.useTopDate, isAtLeastLollipop());
        // Runs after fillViewForMark. The star is tagged with the position of the matching
        // favourite entry, or with null when FavoriteChecker has none for this mark, so the
        // listener can tell the two cases apart.
        if (favoriteClickListener != null) {
            FavoriteChecker.FavoriteEntry favorite = FavoriteChecker.find(new Logger.ElementPosition(item.serId, item.numId));
            holder.favoriteImg.setTag(favorite == null ? null : new Logger.PositionTag(favorite.position.serId, favorite.position.numId));
            holder.favoriteImg.setOnClickListener(favoriteClickListener);
        }

        return v;
    }

    /**
     * Callback that receives the MarkItem bound to the row that was tapped.
     */
    public interface OnMarkActionListener {
        void onAction(MarkItem item);
    }

    /**
     * Caches one row's child views so they are looked up only once per inflated row. A field is
     * null when the layout has no view with its id. fillViewForMark checks most of these fields
     * before using them.
     */
    public static final class MarkViewHolder {
        LinearLayout actionLayout;
        TextView actionText;

        ImageView imageView;
        ImageView favoriteImg;
        ImageView flagImg;
        ImageView alarmImg;
        ImageView reminderImg;
        ImageView alarmAnimationImg;

        LinearLayout reminderLayout;
        HorizontalScrollView elementScroll;

        TextView dateTopText;
        TextView dateBottomText;
        TextView reminderText;

        TextView textView;
        TextView elementText;

        RelativeLayout menuBtnLayout;
        ImageView menuBtn;

        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageLayout;

        LinearLayout bottomLineLayout;
        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;

        RelativeLayout allTextParentLayout;
    }

    /**
     * Binds item to holder's views. Every section sets visibility in both of its branches, because
     * a recycled holder may last have shown a grouping row, a folder or a plain mark.
     * clickListener1 handles most taps, clickListener2 handles the avatar and clickListener0
     * handles the menu. position, totalCount and list are used only to decide whether the bottom
     * divider is drawn.
     */
    public static void fillViewForMark(Context context, MarkItem item, MarkViewHolder holder, int position,
                                       int totalCount, List<MarkItem> list,
                                       View.OnClickListener clickListener1, View.OnClickListener clickListener2,
                                       View.OnTouchListener onTouchListener, View.OnDragListener onDragListener,
                                       View.OnLongClickListener onLongClickListener,
                                       View.OnClickListener clickListener0, Object alarmTag, boolean useTopDate, boolean isAlmostLollipop) {
        Logger.log("MLAFVFM", "fillViewForMark>");

        // Returns without touching any view, so a recycled row keeps whatever it showed before.
        if (holder == null || item == null) {
            return;
        }

        // The same color is used as the background of the action strip, the content layout and the
        // total layout.
        int color = item.getColor();
        // A grouping row shows only the action strip. Every other part of the row is hidden
        // further down.
        final boolean hasGrouping = item.visible;

        if (holder.actionLayout != null) {
            holder.actionLayout.setVisibility(hasGrouping ? View.VISIBLE : View.GONE);
            if (hasGrouping) {
                holder.actionLayout.setTag(item);
                holder.actionLayout.setOnClickListener(clickListener1);
                holder.actionLayout.setBackgroundColor(color);
            }
        }

        // The action text is styled only for grouping rows, on top of the app typeface and title
        // size.
        if (holder.actionText != null && hasGrouping) {
            ViewUtils.applyTypeface(holder.actionText, context);
            ViewUtils.setTextSize(holder.actionText, AppSettings.getTitleSize());
            {
                // The typeface is read after applyTypeface so that bold is applied to the app's
                // face instead of the default one.
                Typeface tf = holder.actionText.getTypeface();
                holder.actionText.setTypeface(tf, Typeface.BOLD);
            }
            holder.actionText.setText("\u0415\u0449\u0451");
            Drawable drawable = ResourceUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
            if (drawable != null) {
                DrawableHelper.setBackground(holder.actionText, drawable);
            }
            // The padding is 20dp horizontally and 5dp vertically. At a density of 2, v5dp is 10,
            // so the padding is 40, 10, 40, 10 pixels.
            int v5dp = ViewUtils.dpToPx(5.0f, context);
            holder.actionText.setPadding(4*v5dp, v5dp, 4*v5dp, v5dp);
            holder.actionText.setTextColor(Color.parseColor("#FFFFFF"));
            holder.actionText.setTag(item);
            holder.actionText.setOnClickListener(clickListener1);
        }

        // The content layout is hidden for grouping rows. Otherwise it is tagged with the item and
        // gets the primary click, the row color and any non-null touch, drag and long-click
        // listeners.
        if (holder.contentLayout != null) {
            if (hasGrouping) {
                holder.contentLayout.setVisibility(View.GONE);
            } else {
                holder.contentLayout.setTag(item);
                holder.contentLayout.setOnClickListener(clickListener1);
                holder.contentLayout.setBackgroundColor(color);
                if (onTouchListener != null) {
                    holder.contentLayout.setOnTouchListener(onTouchListener);
                }
                if (onDragListener != null) {
                    holder.contentLayout.setOnDragListener(onDragListener);
                }
                if (onLongClickListener != null) {
                    holder.contentLayout.setOnLongClickListener(onLongClickListener);
                }
                holder.contentLayout.setVisibility(View.VISIBLE);
            }
        }

        // Long clicks on child views are forwarded as long clicks on the content layout
        final LinearLayout finalLayout = holder.contentLayout;
        // Copied into finals so the anonymous listener can capture them. The forwarded call always
        // passes the content layout, so the outer handler sees the same view no matter which child
        // was long-pressed.
        final View.OnLongClickListener onLongClickListenerFinal = onLongClickListener;
        View.OnLongClickListener longClickListener;
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onLongClickListenerFinal != null) {
                    return onLongClickListenerFinal.onLongClick(finalLayout);
                }
                return false;
            }
        };

        // hasGroup marks a folder row. Folder rows show a folder background and the item's default
        // icon in place of the contact avatar and status icons.
        final boolean hasGroup = item.folder;
        final int alarmState = item.getAlarmState();

        // Becomes the avatar container's side plus 5dp. It stays 0 for grouping rows and when the
        // image views are missing, and it sets the indent of the bottom divider.
        int aLeftWidth = 0;
        if (holder.imageView != null && holder.imageLayout != null) {
            if (hasGrouping) {
                holder.imageView.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.favoriteImg.setVisibility(View.GONE);
                holder.flagImg.setVisibility(View.GONE);
                holder.alarmImg.setVisibility(View.GONE);
                // When updateTarget returns 0, the pivot and rotation are reset, so a recycled
                // alarm icon is not left at an angle from an earlier animation.
                if (TagAnimator.updateTarget(111, holder.alarmImg, false, "markInListAlarmImg", alarmTag) == 0) {
                    holder.alarmImg.setPivotX(0);
                    holder.alarmImg.setPivotY(0);
                    holder.alarmImg.setRotation(0);
                }
            } else {
                // Folder background spec strings are built from a fixed prefix plus a name.
                // folderUp selects the second name. A non-folder row clears the background so a
                // recycled folder background does not remain.
                if (hasGroup) {
                    Drawable drawable = null;
                    if (item.folderUp) {
                        String imageStr = "$user_image;@drawable;vmg_empty_scale=1.0f;";
                        imageStr += "vmg_mark_folder_up_new";
                        drawable = ResourceUtils.getDrawable(imageStr);
                    } else {
                        String imageStr = "$user_image;@drawable;vmg_empty_scale=1.0f;";
                        imageStr += "vmg_mark_folder_new";
                        drawable = ResourceUtils.getDrawable(imageStr);
                    }
                    DrawableHelper.setBackground(holder.imageLayout, drawable);
                } else {
                    DrawableHelper.setBackground(holder.imageLayout, null);
                }
                holder.imageLayout.setOnClickListener(clickListener2);
                if (!hasGroup) {
                    // Blacklisted contacts get their avatar from AvatarLoader and all other
                    // contacts get ContactItem.getIcon. contact may be null here.
                    ContactItem contact = item.contact;

                    boolean isBlacklist = contact != null && contact instanceof BlacklistUserItem;
                    Drawable drawable = isBlacklist ?
                            AvatarLoader.getAvatar((BlacklistUserItem) contact, true) :
                            ContactItem.getIcon(contact);
                    holder.imageView.setImageDrawable(drawable);

                    // A favourite mark gets the plain star name. Any other mark gets the same name
                    // with the "_standard" suffix.
                    boolean hasFavoriteOrFlag = FavoriteChecker.isFavorite(item.serId, item.numId);

                    // Each icon gets a third of the avatar as its size bound.
                    int screenWidth = ResourceUtils.getAvatarSize().width;
                    int screenHeight = ResourceUtils.getAvatarSize().height;

                    String s1_drawable = String.format("@drawable;vmg_favorites_star%s",
                            hasFavoriteOrFlag ? "" : "_standard");
                    Drawable favoriteDrawable = ResourceUtils.getDrawable(s1_drawable);
                    holder.favoriteImg.setImageDrawable(favoriteDrawable);

                    // The flag icon name comes from ElementMarksController for the item's flag
                    // value and is resolved like the other drawable specs.
                    String elementIconName = ElementMarksController.flagIconName(item.flag, false);
                    String s2_drawable = String.format("@drawable;%s", elementIconName);
                    Drawable flagDrawable = ResourceUtils.getDrawable(s2_drawable);
                    holder.flagImg.setImageDrawable(flagDrawable);

                    // A non-negative alarmState counts as having an alarm and selects the active
                    // icon. Only a positive state starts the animation. For example, state 0 shows
                    // the active icon without animating and resets its rotation, while -1 shows
                    // the inactive icon.
                    boolean hasAlarm = alarmState >= 0;
                    String s3_drawable = String.format("@drawable;vmg_alarm%s", hasAlarm ? "" : "_inactive");
                    if (alarmState > 0) {
                        if (TagAnimator.updateTarget(111, holder.alarmImg, true, "markInListAlarmImg", alarmTag) >= 0) {
                            BaseActivity.startAlarmAnimation(holder.alarmImg);
                        }
                    } else {
                        if (TagAnimator.updateTarget(111, holder.alarmImg, false, "markInListAlarmImg", alarmTag) == 0) {
                            holder.alarmImg.setPivotX(0);
                            holder.alarmImg.setPivotY(0);
                            holder.alarmImg.setRotation(0);
                        }
                    }
                    Drawable alarmDrawable = ResourceUtils.getDrawable(s3_drawable);
                    holder.alarmImg.setImageDrawable(alarmDrawable);

                    // The integer division rounds down. An avatar of 100 by 100 pixels bounds each
                    // icon to 33 by 33.
                    ResourceUtils.setIconSize(holder.favoriteImg, screenWidth / 3, screenHeight / 3);
                    holder.favoriteImg.setVisibility(View.VISIBLE);

                    ResourceUtils.setIconSize(holder.flagImg, screenWidth / 3, screenHeight / 3);
                    holder.flagImg.setVisibility(View.VISIBLE);

                    ResourceUtils.setIconSize(holder.alarmImg, screenWidth / 3, screenHeight / 3);
                    holder.alarmImg.setVisibility(View.VISIBLE);
                } else {
                    // A folder row shows the item's default icon, hides the three status icons and
                    // stops the alarm icon animation as grouping rows do.
                    holder.imageView.setImageDrawable(item.getDefaultIcon());
                    holder.favoriteImg.setVisibility(View.GONE);
                    holder.flagImg.setVisibility(View.GONE);
                    holder.alarmImg.setVisibility(View.GONE);
                    if (TagAnimator.updateTarget(111, holder.alarmImg, false, "markInListAlarmImg", alarmTag) == 0) {
                        holder.alarmImg.setPivotX(0);
                        holder.alarmImg.setPivotY(0);
                        holder.alarmImg.setRotation(0);
                    }
                }

                holder.imageView.setOnClickListener(clickListener2);

                // sizeAnimationLayout resizes the container to a square that fits the image's
                // diagonal and returns its side. Adding 5dp gives the left offset later used for
                // the divider.
                aLeftWidth = sizeAnimationLayout(context, holder.imageLayout, holder.imageView);
                aLeftWidth += ViewUtils.dpToPx(5, context);

                // The forwarding long-click listener is installed only when the caller supplied
                // one. Otherwise the views keep whatever they had.
                if (onLongClickListener != null) {
                    holder.imageLayout.setOnLongClickListener(longClickListener);
                    holder.imageView.setOnLongClickListener(longClickListener);
                }
                if (onTouchListener != null) {
                    holder.imageLayout.setOnTouchListener(onTouchListener);
                    holder.imageView.setOnTouchListener(onTouchListener);
                }

                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.VISIBLE);
            }
        }

        // The animated clock is only ever shown on folder rows that are not grouping rows. All
        // other rows stop its animation and hide it.
        if (holder.alarmAnimationImg != null) {
            if (hasGrouping || !hasGroup) {
                if (TagAnimator.updateTarget(111, holder.alarmAnimationImg, false, "markInListAlarm", alarmTag) == 0) {
                    holder.alarmAnimationImg.setPivotX(0);
                    holder.alarmAnimationImg.setPivotY(0);
                    holder.alarmAnimationImg.setRotation(0);
                }
                holder.alarmAnimationImg.setVisibility(View.GONE);
            } else {
                holder.alarmAnimationImg.setOnClickListener(clickListener1);
                if (alarmState == 1) {
                    // A positive result reloads the clock drawable and realigns it under the
                    // avatar. Zero shows the view with its current drawable. A negative result
                    // leaves its visibility as it was.
                    int animState = TagAnimator.updateTarget(111, holder.alarmAnimationImg, true, "markInListAlarm", alarmTag);
                    if (animState >= 0) {
                        if (animState > 0) {
                            float scale = !hasGroup ? 2.625f : 3;
                            String clockName = String.format("@drawable;vmg_clock_color_scale=%sf", scale);
                            Drawable drawableClock = ResourceUtils.getDrawable(clockName);
                            holder.alarmAnimationImg.setImageDrawable(drawableClock);

                            // Moves the clock so it sits over the bottom of the avatar image,
                            // centered horizontally.
                            alignBelow(holder.alarmAnimationImg, holder.imageView);
                        }
                        holder.alarmAnimationImg.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (TagAnimator.updateTarget(111, holder.alarmAnimationImg, false, "markInListAlarm", alarmTag) == 0) {
                        holder.alarmAnimationImg.setPivotX(0);
                        holder.alarmAnimationImg.setPivotY(0);
                        holder.alarmAnimationImg.setRotation(0);
                    }
                    holder.alarmAnimationImg.setVisibility(View.GONE);
                }

                if (onLongClickListener != null) {
                    holder.alarmAnimationImg.setOnLongClickListener(longClickListener);
                }
                if (onTouchListener != null) {
                    holder.alarmAnimationImg.setOnTouchListener(onTouchListener);
                }
            }
        }

        // The same scale setting is applied to the date views and to the reminder text.
        float scaleValue = AppSettings.getScale();

        // Only one of the two date views can be visible. Folder rows and grouping rows hide both.
        if (useTopDate) {
            if (holder.dateBottomText != null) {
                if (!hasGrouping) {
                    holder.dateBottomText.setOnClickListener(clickListener1);
                    if (!hasGroup) {
                        ViewUtils.applyTextScale(holder.dateBottomText, context, scaleValue);

                        String updateTime = item.getTitle();
                        holder.dateBottomText.setText(updateTime);
                        // setElegantTextHeight exists only from API 21, so both the flag and a
                        // runtime check guard each call.
                        if (isAlmostLollipop && Logger.isApiAtLeast(21)) {
                            holder.dateBottomText.setElegantTextHeight(true);
                        }

                        holder.dateBottomText.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateBottomText.setVisibility(View.GONE);
                    }
                } else {
                    holder.dateBottomText.setVisibility(View.GONE);
                }
            }

            if (holder.dateTopText != null) {
                holder.dateTopText.setVisibility(View.GONE);
            }
        } else {
            if (holder.dateTopText != null) {
                if (!hasGrouping) {
                    holder.dateTopText.setOnClickListener(clickListener1);
                    if (!hasGroup) {
                        ViewUtils.applyTextScale(holder.dateTopText, context, scaleValue);

                        String updateTime = item.getTitle();
                        holder.dateTopText.setText(updateTime);
                        if (isAlmostLollipop && Logger.isApiAtLeast(21)) {
                            holder.dateTopText.setElegantTextHeight(true);
                        }

                        holder.dateTopText.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateTopText.setVisibility(View.GONE);
                    }
                } else {
                    holder.dateTopText.setVisibility(View.GONE);
                }
            }

            if (holder.dateBottomText != null) {
                holder.dateBottomText.setVisibility(View.GONE);
            }
        }

        // textShown, elementShown and reminderShown record which lines were made visible. The
        // centering step at the end uses them.
        boolean textShown = false;
        if (holder.textView != null) {
            if (!hasGrouping) {
                ViewUtils.applyTypeface(holder.textView, context);

                ViewUtils.setTextSize(holder.textView, AppSettings.getMessageTextSize());
                ViewUtils.setLineSpacing(holder.textView, ViewUtils.spToPx(AppSettings.marksLineSpacing(), context), true);

                // folderUp rows use light text. Every other row uses dark text.
                holder.textView.setTextColor(item.folderUp ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"));
                {
                    Typeface tf = holder.textView.getTypeface();
                    holder.textView.setTypeface(tf, Typeface.BOLD);
                }
                // The title is kept to one line and cut with an ellipsis at the end.
                holder.textView.setSingleLine(true);
                holder.textView.setEllipsize(TextUtils.TruncateAt.END);
                // The target size is 1.1 times the message text size in pixels. For 14sp at a
                // scaled density of 2, that is 28 times 1.1, or 30.8 pixels. getFittedText also
                // receives the current size and paint for measuring.
                float fittedSize = ViewUtils.spToPx(AppSettings.getMessageTextSize(), context) * 1.1f;
                holder.textView.setText(item.getFittedText(fittedSize,
                        holder.textView.getTextSize(),
                        holder.textView.getPaint()));
                holder.textView.setOnClickListener(clickListener1);
                if (onLongClickListener != null) {
                    holder.textView.setOnLongClickListener(longClickListener);
                }
                if (onTouchListener != null) {
                    holder.textView.setOnTouchListener(onTouchListener);
                }
                if (isAlmostLollipop && Logger.isApiAtLeast(21)) {
                    holder.textView.setElegantTextHeight(true);
                }

                holder.textView.setVisibility(View.VISIBLE);
                textShown = true;
            } else {
                holder.textView.setVisibility(View.GONE);
            }
        }

        boolean elementShown = false;
        if (holder.elementText != null) {
            if (!hasGrouping) {
                holder.elementText.setOnClickListener(clickListener1);
                ViewUtils.applyTypeface(holder.elementText, context);

                ViewUtils.setTextSize(holder.elementText, AppSettings.getElementSize());
                holder.elementText.setTextColor(item.folderUp ? Color.parseColor("#FFFFFF") : Color.parseColor("#767676"));
                holder.elementText.setEllipsize(TextUtils.TruncateAt.END);
                // The element text is set only when the item has a contact.
                if (item.contact != null) {
                    String elementText = item.getElementText();
                    holder.elementText.setText(elementText);
                }

                holder.elementText.setOnClickListener(clickListener1);
                if (onLongClickListener != null) {
                    holder.elementText.setOnLongClickListener(longClickListener);
                }
                if (onTouchListener != null) {
                    holder.elementText.setOnTouchListener(onTouchListener);
                }
                if (isAlmostLollipop && Logger.isApiAtLeast(21)) {
                    holder.elementText.setElegantTextHeight(true);
                }

                holder.elementText.setVisibility(View.VISIBLE);
                elementShown = true;
            } else {
                holder.elementText.setVisibility(View.GONE);
            }
        }

        boolean reminderShown = false;
        if (holder.reminderLayout != null) {
            if (!hasGrouping) {
                holder.reminderLayout.setOnClickListener(clickListener1);
                if (hasGroup) {
                     holder.reminderLayout.setVisibility(View.GONE);
                } else {
                    // A non-negative alarm state shows the reminder layout with its clock image
                    // and reminder text, and marks the reminder line for centering.
                    boolean hasAlarm = alarmState >= 0;
                    if (hasAlarm) {
                        if (holder.reminderImg != null) {
                            Drawable drawablePadded = ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color");
                            holder.reminderImg.setImageDrawable(drawablePadded);

                            if (onLongClickListener != null) {
                                holder.reminderImg.setOnLongClickListener(longClickListener);
                            }
                            if (onTouchListener != null) {
                                holder.reminderImg.setOnTouchListener(onTouchListener);
                            }
                        }
                        if (holder.reminderText != null) {
                            ViewUtils.applyTextScale(holder.reminderText, context, scaleValue);

                            holder.reminderText.setText(item.getReminderText());
                            if (isAlmostLollipop && Logger.isApiAtLeast(21)) {
                                holder.reminderText.setElegantTextHeight(true);
                            }

                            if (onLongClickListener != null) {
                                holder.reminderText.setOnLongClickListener(longClickListener);
                            }
                            if (onTouchListener != null) {
                                holder.reminderText.setOnTouchListener(onTouchListener);
                            }
                        }
                    }
                    holder.reminderLayout.setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
                    reminderShown = hasAlarm;
                }
                if (onLongClickListener != null) {
                    holder.reminderLayout.setOnLongClickListener(longClickListener);
                }
                if (onTouchListener != null) {
                    holder.reminderLayout.setOnTouchListener(onTouchListener);
                }
            } else {
                holder.reminderLayout.setVisibility(View.GONE);
            }
        }

        // Open folder rows (folder and folderUp) make the button INVISIBLE rather than GONE. It
        // keeps its space, so the text width matches that of other rows.
        if (holder.menuBtn != null) {
            if (hasGrouping) {
                holder.menuBtn.setVisibility(View.GONE);
            } else {
                Drawable menuIcon = ResourceUtils.getDrawable("@drawable;vmg_message_menu");
                holder.menuBtn.setImageDrawable(menuIcon);
                holder.menuBtn.setTag(item);
                holder.menuBtn.setOnClickListener(clickListener0);
                boolean invisibleButon = item.folder && item.folderUp;
                holder.menuBtn.setVisibility(invisibleButon ? View.INVISIBLE : View.VISIBLE);
            }
        }

        // The menu layout is updated only when a menu listener exists. Otherwise its visibility,
        // tag and listener stay as before.
        if (clickListener0 != null) {
            if (holder.menuBtnLayout != null) {
                holder.menuBtnLayout.setVisibility(hasGrouping ? View.GONE : View.VISIBLE);
                holder.menuBtnLayout.setTag(item);
                holder.menuBtnLayout.setOnClickListener(clickListener0);
            }
        }

        // The total layout spans the row, so it gets the typeface, the primary click and the row
        // color on every bind, grouping rows included.
        if (holder.totalLayout != null) {
            ViewUtils.applyTypeface(holder.totalLayout, context);
            holder.totalLayout.setOnClickListener(clickListener1);
            holder.totalLayout.setBackgroundColor(color);
        }

        if (holder.bottomLineLayout != null) {
            if (hasGrouping) {
                holder.bottomLineLayout.setVisibility(View.GONE);
            } else {
                // The divider is hidden under an open folder row and under the last row. For
                // example, with 5 rows, position 4 has none. INVISIBLE keeps the divider's height,
                // so every row keeps the same height.
                boolean hasBottom = !item.folderUp && position != totalCount - 1;
                if (hasGroup) {
                    // a folder row shows its bottom line only when the next row is a folder too
                    if (hasBottom) {
                        if (position < totalCount - 1) {
                            MarkItem next = list.get(position + 1);
                            if (next != null) {
                                hasBottom = next.folder;
                            }
                        }
                    }
                }
                // The divider is indented past the avatar. For a 48 by 48 pixel image at density
                // 2: sizeAnimationLayout returns 68, plus 10 gives 78, and this line's extra 10
                // gives 88 pixels of left padding.
                int x0 = aLeftWidth + ViewUtils.dpToPx(5, context);
                holder.bottomLineLayout.setPadding(x0, 0, 0, 0);
                holder.bottomLineLayout.setVisibility(hasBottom ? View.VISIBLE : View.INVISIBLE);
                if (hasBottom) {
                    if (holder.bottomLineTopColor != null) {
                        // Folder dividers use one color for both strips. Other rows use two
                        // different colors.
                        holder.bottomLineTopColor.setBackgroundColor(Color.parseColor(hasGroup ? "#F3F4F7" : "#DEE5EB"));
                    }
                    if (holder.bottomLineBottomColor != null) {
                        holder.bottomLineBottomColor.setBackgroundColor(Color.parseColor(hasGroup ? "#F3F4F7" : "#D3D7DD"));
                    }
                }
            }
        }
        if (holder.elementScroll != null) {
            holder.elementScroll.setVisibility(hasGrouping ? View.GONE : View.VISIBLE);
            holder.elementScroll.setOnClickListener(clickListener1);
        }

        // Vertically center the shown text lines inside the text parent layout
        if (isAlmostLollipop && Logger.isApiAtLeast(21) && holder.allTextParentLayout != null) {
            // The shown lines are collected in a fixed order: title, element text, reminder. The
            // indices below follow that order.
            ArrayList<TextView> list1 = new ArrayList<>();
            if (textShown) list1.add(holder.textView);
            if (elementShown) list1.add(holder.elementText);
            if (reminderShown) list1.add(holder.reminderText);
            if (list1.size() > 0) {
                int[] shiftY = new int[list1.size()];
                int[] baselineArr = new int[list1.size()];

                // The lines are measured no wider than the screen when the context is an Activity,
                // and with a width limit of 0 otherwise.
                int maxWidth = context instanceof Activity ? DisplayHelper.getScreenSize((Activity) context).x : 0;
                int textHeight = 0;

                for (int i = 0; i < list1.size(); i++) {
                    TextView tv1 = list1.get(i);
                    // shiftY is the part of a line below its baseline, and textHeight adds each
                    // height minus twice that part. For a height of 40 and a baseline of 30,
                    // shiftY is 10 and the line adds 20.
                    tv1.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int height = tv1.getMeasuredHeight();

                    int baseline = tv1.getBaseline();
                    baselineArr[i] = baseline;
                    shiftY[i] = height - baseline;
                    textHeight += height - shiftY[i] * 2;
                }

                holder.allTextParentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // maxHeight is never less than the avatar height. The parent's own measured height
                // matters only when it is taller.
                int maxHeight = Math.max(holder.allTextParentLayout.getMeasuredHeight(), ResourceUtils.getAvatarSize().height);

                float dy = 0;
                if (list1.size() == 1) {
                    // With one line this reduces to half of maxHeight minus the line's height. For
                    // maxHeight 96 and height 40, the line's parent moves down by 28.
                    dy = 0.5f * ((float) (maxHeight - (textHeight + (2 * shiftY[0]))));
                    View v1 = (View) list1.get(0).getParent();
                    v1.setTranslationY(dy);
                } else if (list1.size() == 2) {
                    // With two lines, the second line's grandparent moves up by a quarter of the
                    // summed shifts, but never so far that the gap falls below shiftY[0]. For
                    // shifts 10 and 8, yMiddle is 13 and dy_1 is -5. With heights 40 and 36 (text
                    // 40) and maxHeight 96, the first line moves by 21.5 minus 10, which is 11.5.
                    int yMiddle01 = (shiftY[0] + shiftY[1]);
                    int yMiddle = yMiddle01 * 3 / 4;
                    yMiddle = yMiddle >= shiftY[0] ? yMiddle : shiftY[0];

                    int dy_1 = yMiddle - yMiddle01;
                    View v2 = (View) list1.get(1).getParent().getParent();
                    v2.setTranslationY(dy_1);
                    dy = 0.5f * ((float) (maxHeight - textHeight - yMiddle));
                    dy -= shiftY[0] * 1.0f;
                    View v1 = (View) list1.get(0).getParent();
                    v1.setTranslationY(dy);
                } else if (list1.size() == 3) {
                    // With three lines, the larger adjacent shift sum sets a common gap, and the
                    // second and third lines' grandparents each move by that gap minus their own
                    // pair sum. Translations go to the first line's parent and to the other lines'
                    // grandparents, so the layout's nesting has to match.
                    int yMiddle01 = (shiftY[0] + shiftY[1]);
                    int yMiddle12 = (shiftY[1] + shiftY[2]);
                    int yMiddle = Math.max(yMiddle01, yMiddle12) * 3 / 4;

                    int dy_1 = yMiddle - yMiddle01;
                    View v2 = (View) list1.get(1).getParent().getParent();
                    v2.setTranslationY(dy_1);
                    int dy_2 = yMiddle - yMiddle12;
                    View v3 = (View) list1.get(2).getParent().getParent();
                    v3.setTranslationY(dy_2);

                    dy = 0.5f * ((float) (maxHeight - textHeight - yMiddle * 2));
                    dy -= shiftY[0] * 1.0f;
                    View v1 = (View) list1.get(0).getParent();
                    v1.setTranslationY(dy);
                }

            }
        }
        Logger.log("MLAFVFM", "fillViewForMark<");
    }

    /**
     * Measures both views without limits, then sets view1's top margin to the height difference
     * and its left margin to half the width difference. This puts view1 bottom-aligned and
     * centered over view2 when both start at the parent's top-left. view1 must carry
     * RelativeLayout.LayoutParams.
     */
    public static void alignBelow(ImageView view1, ImageView view2) {
        ImageView theLowerImageView = view2;
        ImageView theHigherImageView = view1;
        if (theLowerImageView == null || theHigherImageView == null) {
            return;
        }
        RelativeLayout.LayoutParams eParams;

        // Step 1. Get size of the LOWER ImageView
        theLowerImageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int thisImageViewHeight = (int)(theLowerImageView.getMeasuredHeight());
        int thisImageViewWidth = (int)(theLowerImageView.getMeasuredWidth());
        // Step 2. Get size of the HIGHER ImageView
        theHigherImageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int higherImageViewHeight = theHigherImageView.getMeasuredHeight();
        int higherImageViewWidth = theHigherImageView.getMeasuredWidth();
        // Step 3. Calculate the distances between the ImageViews
        float verticalDistance = thisImageViewHeight - higherImageViewHeight;
        // The integer division happens before the conversion to float. A view of 80 pixels against
        // one of 30 gives a margin of 25, and a difference of 51 also gives 25.
        float horizontalDistance = (thisImageViewWidth - higherImageViewWidth)/2;
        // Step 4. Offset the higher ImageView by these distances within its parent
        eParams = (RelativeLayout.LayoutParams) theHigherImageView.getLayoutParams();
        eParams.setMargins((int)horizontalDistance, (int)verticalDistance, 0, 0);
        theHigherImageView.setLayoutParams(eParams);
    }

    /**
     * Resizes parentLayout to a square whose side exceeds the image diagonal, and returns that
     * side. It returns 0 when either view is null. For a 48 by 48 pixel image, the diagonal is
     * 67.88, and 2 * (int)(33.94 + 1) gives 68.
     */
    public static int sizeAnimationLayout(Context context, RelativeLayout parentLayout, ImageView view) {
        int diff = 0;
        if (parentLayout == null || view == null) {
            return diff;
        }
        ViewGroup.LayoutParams imageLayoutParams = parentLayout.getLayoutParams();
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        view.measure(width, height);
        int viewHeight = view.getMeasuredHeight();
        int viewWidth = view.getMeasuredWidth();

        diff = ViewUtils.dpToPx(5, context);
        // the layout is sized to the diagonal of the image so it can rotate freely
        double diffLength = Math.sqrt((double)(viewHeight * viewHeight) + (double)(viewWidth * viewWidth));
        // Halving, adding 1, truncating and doubling always yields an even side at least as large
        // as the diagonal.
        diff = (2 * (int)(0.5 * diffLength + 1));

        height = diff;
        width = diff;

        imageLayoutParams.height = height;
        imageLayoutParams.width = width;

        parentLayout.setLayoutParams(imageLayoutParams);

        return diff;
    }

    /**
     * Looks up each child of an inflated row by id. It returns null for a null view, and any field
     * stays null when the layout lacks that id.
     */
    public static MarkViewHolder createViewHolder(View v) {
        if (v == null) {
            return null;
        }
        MarkViewHolder holder = new MarkViewHolder();
        holder.actionLayout = (LinearLayout)v.findViewById(R.id.oneMarkActionTextLayout);
        holder.actionText = (TextView)v.findViewById(R.id.oneMarkActionTextView);

        holder.dateTopText = (TextView)v.findViewById(R.id.oneMarkDateModTextTop);
        holder.dateBottomText = (TextView)v.findViewById(R.id.oneMarkDateModTextBottom);
        holder.reminderText = (TextView)v.findViewById(R.id.oneMarkReminderText);
        holder.imageView = (ImageView)v.findViewById(R.id.oneMarkImageView);
        holder.favoriteImg = (ImageView)v.findViewById(R.id.oneMarkFavoriteImg);
        holder.flagImg = (ImageView)v.findViewById(R.id.oneMarkFlagImg);
        holder.alarmImg = (ImageView)v.findViewById(R.id.oneMarkAlarmImg);

        holder.alarmAnimationImg = (ImageView)v.findViewById(R.id.oneMarkAlarmAnimationImage);
        holder.reminderImg = (ImageView)v.findViewById(R.id.oneMarkReminderImg);
        holder.reminderLayout = (LinearLayout)v.findViewById(R.id.oneMarkReminderLayout);

        holder.textView = (TextView)v.findViewById(R.id.oneMarkTextView);
        holder.elementText = (TextView)v.findViewById(R.id.oneMarkElementTextView);

        holder.menuBtnLayout = (RelativeLayout)v.findViewById(R.id.oneMarkMenuBtnLayout);
        holder.menuBtn = (ImageView)v.findViewById(R.id.oneMarkMenuBtn);

        holder.totalLayout = (LinearLayout)v.findViewById(R.id.oneMarkTotalLayout);
        holder.contentLayout = (LinearLayout)v.findViewById(R.id.oneMarkContentLayout);
        holder.imageLayout = (RelativeLayout)v.findViewById(R.id.oneMarkImageRelativeLay);

        holder.elementScroll = (HorizontalScrollView)v.findViewById(R.id.oneMarkElementScrollView);

        holder.bottomLineLayout = (LinearLayout)v.findViewById(R.id.oneMarkBottomLineLayout);
        holder.bottomLineTopColor = (ImageView)v.findViewById(R.id.oneMarkBottomLineTopColor);
        holder.bottomLineBottomColor = (ImageView)v.findViewById(R.id.oneMarkBottomLineBottomColor);

        holder.allTextParentLayout = (RelativeLayout)v.findViewById(R.id.oneMarkAllTextParentLayout);

        return holder;
    }

    /**
     * Returns an empty string for a null contact. Otherwise it returns the contact's own text.
     */
    public static String getItemText(ContactItem item) {
        if (item == null) {
            return "";
        }
        return item.getText();
    }
}
