/*
 * Binds a list of contact items to rows of a blocked-users list, showing an avatar, a display name
 * and a menu button in each row. Each clickable view is tagged with the row's item and given one
 * of three listeners passed in at construction, so a listener can read the item from the clicked
 * view's tag. Inflated rows are reused through a ViewHolder kept in the row's tag. Spacing values
 * are converted from dp to pixels on first use and cached. A divider under every row but the last
 * is indented past the avatar.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.Log;
import app.animation.ContactNames;
import app.animation.ViewUtils;
import app.element.tabs.AppSettings;
import app.contacts.AvatarLoader;
import app.contacts.BlacklistUserItem;
import contacts.ContactItem;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

public class BlacklistUserAdapter extends ArrayAdapter {

    /**
     * getCount and getItem read this list directly; a null list is treated as empty.
     */
    private List<ContactItem> items;
    private LayoutInflater inflater;
    private BaseActivity activity;
    /**
     * These three listeners are shared by every row, so they must tell rows apart by the clicked
     * view's tag, which getView sets to that row's item on each bind.
     */
    private View.OnClickListener avatarClickListener;
    private View.OnClickListener nameClickListener;
    private View.OnClickListener menuClickListener;
    private static float BASE_SPACING = 10;
    private int cachedOffsetA = -1;
    private int cachedOffsetB = -1;
    /**
     * A value of -1 marks "not yet computed"; the getters convert on first call and return the
     * cached pixel value afterwards.
     */
    private int cachedHalfSpacing = -1;
    private int cachedSpacing = -1;

    public BlacklistUserAdapter(BaseActivity activity, List<ContactItem> items, View.OnClickListener avatarClickListener, View.OnClickListener nameClickListener, View.OnClickListener menuClickListener) {
        super(activity, R.layout.blacklist_user_layout);

        this.items = items;
        inflater = BaseActivity.getInflater(activity);
        this.activity = activity;

        this.avatarClickListener = avatarClickListener;
        this.nameClickListener = nameClickListener;
        this.menuClickListener = menuClickListener;
    }

    /**
     * The divider's left margin is this 20dp value plus the avatar's measured width.
     */
    public int getDividerOffset () {
        if (cachedSpacing < 0) cachedSpacing = ViewUtils.dpToPx(20.0f, activity);
        return cachedSpacing;
    }

    /**
     * Half of BASE_SPACING, so 5dp, applied as both top and bottom row padding.
     */
    public int getRowPadding () {
        if (cachedHalfSpacing < 0) cachedHalfSpacing = ViewUtils.dpToPx((BASE_SPACING * 0.5f), activity);
        return cachedHalfSpacing;
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Only BlacklistUserItem entries report their own id; any other entry, or a null list,
        // gives 0.
        Object item = getItem(position);

        if (item != null && item instanceof BlacklistUserItem) {
            return ((ContactItem) item).getId();
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        ContactItem item = (ContactItem) getItem(position);

        // For an entry that is not a BlacklistUserItem nothing is bound, and convertView is
        // returned as received, which is null when no recycled view was offered.
        if (item != null && item instanceof BlacklistUserItem) {
            if (convertView == null) {
                // Passing the parent with attachToRoot false lets the layout params be built for
                // the list while leaving attachment to the list itself.
                convertView = BaseActivity.getInflater(activity).inflate(R.layout.blacklist_user_layout, parent, false);

                LinearLayout container = (LinearLayout) convertView.findViewById(R.id.blacklistUserTotalLayout);
                ImageView avatar = (ImageView) convertView.findViewById(R.id.blacklistUserAvatar);
                LinearLayout nameLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserNameTextLayout);
                TextView nameText = (TextView) convertView.findViewById(R.id.blacklistUserNameText);
                RelativeLayout menuLayout = (RelativeLayout) convertView.findViewById(R.id.blacklistUserMenuImgBtnLayout);
                ImageView menuImageBtn = (ImageView) convertView.findViewById(R.id.blacklistUserMenuImgBtn);
                LinearLayout dividerLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserDividerLayout);

                holder = new ViewHolder();
                holder.container = container;
                holder.avatar = avatar;
                holder.nameLayout = nameLayout;
                holder.nameText = nameText;
                holder.menuLayout = menuLayout;
                holder.menuButton = menuImageBtn;
                holder.dividerLayout = dividerLayout;

                // Storing the holder lets recycled rows skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder.avatar != null) {
                Drawable avatarImg = AvatarLoader.getAvatar((BlacklistUserItem) item, true);

                holder.avatar.setImageDrawable(avatarImg);

                // Tags and listeners are set again on every bind because a recycled view may still
                // carry the previous item.
                holder.avatar.setTag(item);
                holder.avatar.setOnClickListener(avatarClickListener);
            }

            if (holder.nameText != null) {
                ViewUtils.applyTextStyle(holder.nameText, activity, AppSettings.getTextSize());
                holder.nameText.setText(ContactNames.getDisplayName(item));
                // The colour is set on each bind, so it always overrides any colour applied by
                // applyTextStyle.
                holder.nameText.setTextColor(Color.parseColor("#000000"));

                holder.nameText.setTag(item);
                holder.nameText.setOnClickListener(nameClickListener);
            }

            if (holder.nameLayout != null) {
                holder.nameLayout.setTag(item);
                holder.nameLayout.setOnClickListener(nameClickListener);
            }

            if (holder.menuLayout != null) {
                holder.menuLayout.setTag(item);
                holder.menuLayout.setOnClickListener(menuClickListener);
            }

            if (holder.menuButton != null) {
                holder.menuButton.setTag(item);
                holder.menuButton.setOnClickListener(menuClickListener);
            }

            if (holder.container != null) {
                // Padding is reapplied on every bind so that recycled rows keep the same spacing.
                holder.container.setPadding(0, getRowPadding(), 0, getRowPadding());
            }

            int count = getCount();
            boolean showDivider = false;

            // Every row except the last shows a divider. With 3 items, positions 0 and 1 show it
            // and position 2 hides it; a one-item list shows none.
            if (count > 1 && position != (count - 1)) {
                showDivider = true;
            } else {
                showDivider = false;
            }

            try {
                if (holder.dividerLayout != null) {
                    holder.dividerLayout.setVisibility(showDivider ? View.VISIBLE : View.GONE);

                    if (showDivider) {
                        {
                            // The divider starts after the avatar
                            int dividerOffset = getDividerOffset();

                            if (holder.avatar != null) {
                                // Measuring with UNSPECIFIED yields the avatar's natural width
                                // even before the row has been laid out. That width is added to
                                // the 20dp offset, so the divider starts after the avatar.
                                holder.avatar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                                dividerOffset += holder.avatar.getMeasuredWidth();
                            }

                            // The cast assumes the divider's parent is a RelativeLayout; a
                            // ClassCastException or other failure is caught below and logged, and
                            // the row is still returned.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dividerLayout.getLayoutParams();

                            params.setMargins(dividerOffset, 0, 0, 0);
                            holder.dividerLayout.setLayoutParams(params);
                        }
                    }
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Fields are filled once at inflation; any can be null if the layout lacks that id, which is
     * why getView checks each one before use.
     */
    public static final class ViewHolder {
        LinearLayout container;
        ImageView avatar;
        LinearLayout nameLayout;
        TextView nameText;
        RelativeLayout menuLayout;
        ImageView menuButton;
        LinearLayout dividerLayout;
    }

}
