/*
 * Binds ContactUser entries to contact list rows. Each entry is a "more" row, a header, or a
 * contact. For contacts, ElementFactory builds a ContactItem, and when that item is a
 * BlacklistUserItem it supplies the blocked state, id, photo source, display name and status
 * color. getView finds the subviews once per inflated view, then rebinds every view on each call.
 * That includes tags and click listeners, so each handler can read the row's ContactUser from the
 * clicked view's tag. Photos come from the shared iconCache, or from ContactItem.loadAvatar on a
 * miss. Regular rows finish with ContactRowLayout.apply, while "more" rows have their margins
 * zeroed through resetMargins.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.ContactNames;
import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import logging.Logger;
import strings.StringUtils;
import app.element.tabs.AppSettings;
import core.AppContract;
import app.contacts.BlacklistUserItem;
import contacts.ContactItem;
import elements.ElementFactory;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

public class ContactListAdapter extends ArrayAdapter
{
	/**
	 * May be null. getCount and getItem then behave as if the list were empty.
	 */
	private List<ContactUser> items;
	/**
	 * Shared photo cache keyed by photoKey. Reads and writes lock on the map.
	 */
	private HashMap<String, Drawable> iconCache;
	private BaseActivity activity;

    /**
     * Handles taps on the row's menu button and its layout. It is cleared on "more" rows.
     */
    private OnClickListener menuListener;
    /**
     * Shared by the photo, name, info and org views and by the blocked status image.
     */
    private OnClickListener itemClickListener;
    /**
     * Handles taps on the in-contacts indicator and its layout.
     */
    private OnClickListener statusClickListener;
    /**
     * Attached only to non-"more" rows.
     */
    private OnLongClickListener itemLongClickListener;

    public ContactListAdapter(BaseActivity activity,
                              List<ContactUser> items,
                              HashMap<String, Drawable> iconCache,
                              OnClickListener menuListener,
                              OnClickListener itemClickListener,
                              OnClickListener statusClickListener,
                              OnLongClickListener itemLongClickListener)
    {
        // Items are not handed to the superclass, which is why the count and item lookups are
        // overridden below.
        super(activity, R.layout.contactlist_user_layout);
        this.items = items;
		this.activity = activity;
        this.iconCache = iconCache;

		this.menuListener = menuListener;
		this.itemClickListener = itemClickListener;
        this.statusClickListener = statusClickListener;
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Static, so one drawable is shared by every instance of this adapter once it has been loaded.
     */
    private static Drawable placeholderDrawable = null;

    /**
     * Loads lazily on first use by a blocked row. If the load returns null, it is tried again on
     * the next blocked row.
     */
    private void loadPlaceholder()
    {
        if (placeholderDrawable == null)
        {
            placeholderDrawable = ResourceUtils.getDrawable(BlacklistUserItem.getPlaceholderName());
        }
    }

    /**
     * Sets all margins of both views back to zero. It does nothing if either view is null, and the
     * casts require LinearLayout parents.
     */
    public void resetMargins(TextView nameView, TextView companyView)
    {
        if (nameView == null || companyView == null) return;

        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams)nameView.getLayoutParams();
        LinearLayout.LayoutParams companyParams = (LinearLayout.LayoutParams)companyView.getLayoutParams();

        //Применяем настройку по умолчанию
        nameParams.setMargins(0, 0, 0, 0);
        nameView.setLayoutParams(nameParams);
        companyParams.setMargins(0, 0, 0, 0);
        companyView.setLayoutParams(companyParams);
    }

     /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
    public int getCount()
    {
        if (this.items == null) return 0;
    	return items.size();
    }
    
     /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        if (this.items == null) return null;
    	return items.get(position);
    }
    
	public static final class ContactViewHolder {
        LinearLayout rootLayout;
		LinearLayout infoLayout;
        LinearLayout divider;
        LinearLayout orgLayout;
		TextView nameView;
		TextView companyView;
		ImageView photoView;
        ImageView statusView;
        ImageView alarmView;
        ImageView typingView;
        RelativeLayout inContactsLayout;
        ImageView inContactsImage;
        TextView unreadText;
        RelativeLayout unreadLayout;
        RelativeLayout menuLayout;
        ImageView menuButton;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ContactUser item = (ContactUser)getItem(position);
        if (item == null) return convertView;
        // Used only to hide the divider under the final row.
        boolean isLast = position == (getCount() - 1);
        final ContactViewHolder holder;
        View view = convertView;
        // Only subviews are cached at inflation. All listeners and tags are applied later, on
        // every bind.
        if (convertView == null)
        {
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);

            holder = new ContactViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.ContactsUserName);
            holder.companyView = (TextView) view.findViewById(R.id.ContactsUserCompany);
            holder.photoView = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
            holder.statusView = (ImageView) view.findViewById(R.id.ContactsUserStatus);
            holder.alarmView = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.typingView = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.inContactsLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.inContactsImage = (ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage);
            holder.unreadText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            holder.rootLayout = (LinearLayout) view.findViewById(R.id.contactListUserLayout);
            holder.infoLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
            holder.divider = (LinearLayout) view.findViewById(R.id.contactListUserInfoDivider);
            holder.orgLayout = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
            holder.menuLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            holder.menuButton = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);

            view.setTag(holder);
        }
        else
        {
            holder = (ContactViewHolder)convertView.getTag();
        }

        boolean isMore = item.isMore;

        // No element is built for "more" or header rows. For other rows the element is built from
        // the entry's id, type and name.
        ContactItem element = (isMore || item.isHeader) ? null :
            ElementFactory.create(item.elementId, item.elementType, item.name);
        // Only a BlacklistUserItem supplies contact details. Any other element type is handled
        // like a missing one.
        BlacklistUserItem contactItem = element instanceof BlacklistUserItem ? (BlacklistUserItem) element : null;

        // A blocked state comes from the contact when one exists, and headers take it from
        // hasStatus. "More" rows and contacts of other element types count as not blocked.
        boolean isBlocked = false;
        if (contactItem != null) isBlocked = contactItem.isBlocked();
        else if (!isMore && item.isHeader)
        {
            isBlocked = item.hasStatus;
        }

        // A blocked row shows the shared placeholder, and tapping it goes to itemClickListener.
        // Otherwise the view is hidden.
        if (holder.statusView != null)
        {
            boolean visible = false;
            if (isBlocked)
            {
                loadPlaceholder();
                holder.statusView.setImageDrawable(placeholderDrawable);
                holder.statusView.setTag(item);
                holder.statusView.setOnClickListener(itemClickListener);
                visible = true;
            }

            holder.statusView.setVisibility(visible ? View.VISIBLE :
                    View.GONE);
        }


        // The alarm, typing and unread views are always hidden here. They are reset on each bind
        // because the view may be recycled.
        if (holder.alarmView != null)
        {
            boolean visible = false;
            holder.alarmView.setVisibility(visible ? View.VISIBLE :
                    View.GONE);
        }

        if (holder.typingView != null)
        {
            boolean visible = false;
            holder.typingView.setVisibility(visible ? View.VISIBLE :
                    View.GONE);
        }

        if (holder.unreadText != null)
        {
            boolean visible = false;
            holder.unreadText.setVisibility(visible ? View.VISIBLE :
                    View.GONE);
        }

        if (holder.unreadLayout != null)
        {
            boolean visible = false;
            holder.unreadLayout.setVisibility(visible ? View.VISIBLE :
                    View.GONE);
        }


        // The id stays -1 for "more" rows. Otherwise it comes from the contact, falling back to
        // the entry's elementId, and the current user's own row is excluded.
        int contactId = -1;
        boolean isContact = false;
        if (!isMore)
        {
            if (contactItem != null)
                contactId = contactItem.getId();
            else
                contactId = item.elementId;

            isContact = contactId != AppContract.currentUserId();
        }

        if (holder.inContactsLayout != null && holder.inContactsImage != null)
        {
            boolean visible = false;
            // The indicator appears only outside debug builds, only for other users, and only when
            // the row is not blocked.
            if (!Logger.isDebugBuild() && isContact)
            {
                visible = !isBlocked;

                if (visible)
                {
                    // The ResourceUtils descriptor picks one of two named drawables, depending on
                    // whether the id is in contacts.
                    String name = String.format(
                            "@drawable;vmg_empty_scale=2f;%s",
                            BlacklistUserItem.isInContacts(contactId) ?
                                    "vmg_check_in_contacts" :
                                    "vmg_check_not_in_contacts");
                    Drawable drawable = ResourceUtils.getDrawable(name);
                    holder.inContactsImage.setImageDrawable(drawable);
                }
            }

            holder.inContactsImage.setVisibility(visible ? View.VISIBLE : View.GONE);
            holder.inContactsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Tags and listeners are set even when the indicator is hidden.
            holder.inContactsImage.setTag(item);
            holder.inContactsLayout.setTag(item);

            holder.inContactsLayout.setOnClickListener(statusClickListener);
            holder.inContactsImage.setOnClickListener(statusClickListener);
        }
             
        if (holder.menuButton != null)
        {
        	holder.menuButton.setTag(item);
            // "More" rows get a null listener as well as being hidden, so a recycled button cannot
            // fire the menu.
            holder.menuButton.setOnClickListener(isMore ? null : menuListener);
            holder.menuButton.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }

        if (holder.menuLayout != null)
        {
        	holder.menuLayout.setTag(item);
            holder.menuLayout.setOnClickListener(isMore ? null : menuListener);
            holder.menuLayout.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }
        
        if (holder.photoView != null)
        {
        	if (isMore) holder.photoView.setVisibility(View.GONE);
        	else
        	{
	        	String iconKey = item.photoKey;
	        	Drawable icon = null;
	        	
	            // The cache is consulted only for a non-empty photoKey.
	            if (iconCache != null && iconKey != null)
	            {
	            	if (iconKey.length() > 0)
	            		synchronized (iconCache)
						{
	            			icon = iconCache.get(iconKey);
						}
	            }
	            
	            if (icon == null)
	            {
                    // The photo name comes only from a contact. The URL comes from the contact
                    // when there is one, otherwise from the entry's photoUrl.
                    String iconName = contactItem != null ? contactItem.getPhotoName() : null;
                    String iconURL = contactItem != null ? contactItem.getPhotoUrl() : item.photoUrl;

                    ContactItem.ImageResult res = ContactItem.loadAvatar(iconKey,
                            true, true, null,
                            iconName, iconURL,
                            new Logger.ElementPosition(item.elementType, item.elementId));
                    icon = res.drawable;
                    // Only cacheable results are stored, so other results are loaded again on each
                    // bind.
                    if (res.cacheable)
                    {
                        if (iconCache != null)
                        {
                            synchronized (iconCache)
                            {
                                iconCache.put(iconKey, icon);
                            }
                        }
                    }
	            }	
	            
	            holder.photoView.setImageDrawable(icon);
	            holder.photoView.setTag(item);
	            
	            holder.photoView.setOnClickListener(itemClickListener);
	            
	            holder.photoView.setVisibility(View.VISIBLE);
        	}
        }
        
        if (holder.orgLayout != null)
        {
            holder.orgLayout.setGravity(isMore? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        	holder.orgLayout.setTag(item);
            holder.orgLayout.setOnClickListener(itemClickListener);
            holder.orgLayout.setOnLongClickListener(isMore ? null : itemLongClickListener);
        }

        // Computed once and used for both the name and the company text. "More" rows get a fixed
        // color, and other rows use the contact's status color.
        String color =
                isMore ? "#FFFFFF" : ContactItem.getStatusColor(contactItem);

        if (holder.nameView != null)
		{
            // Cleared on each bind because a recycled "more" row may still carry the button
            // background set below.
            DrawableHelper.setBackground(holder.nameView, null);
            ViewUtils.applyFont(holder.nameView, activity);
            ViewUtils.setTextSize(holder.nameView, AppSettings.getNameFontSize());

            if (isMore)
            {
                holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
                String text = "\u0415\u0449\u0451";
                holder.nameView.setText(text);

                Drawable drawable = ResourceUtils.getDrawable(activity,
                        R.drawable.create_talvovan_community_btn_more_rounded);

                if (drawable != null)
                    DrawableHelper.setBackground(holder.nameView, drawable);

                // 5dp of vertical padding and 20dp horizontally. For example, at 2 px per dp this
                // is 10 px and 40 px.
                int padding = ViewUtils.dpToPx(5f, activity);
                holder.nameView.setPadding(padding * 4, padding, padding * 4, padding);
            }
            else
            {
                // A contact's display name is preferred, with the entry's raw name as the
                // fallback.
                String text = contactItem != null ?
                        ContactNames.getDisplayName(contactItem) : item.name;
                holder.nameView.setText(text);
                holder.nameView.setPadding(0, 0, 0, 0);
            }

            holder.nameView.setTextColor(Color.parseColor(color));

			holder.nameView.setTag(item);
            holder.nameView.setOnClickListener(itemClickListener);
            holder.nameView.setOnLongClickListener(isMore ? null : itemLongClickListener);
		}
        
        if (holder.companyView != null)
		{
            if (isMore)
            {
                // Text is cleared and the view hidden, so a "more" row shows no company line.
                holder.companyView.setText("");
                holder.companyView.setVisibility(View.GONE);
            }
            else
            {
                ViewUtils.applyFont(holder.companyView, activity);
                ViewUtils.setTextSize(holder.companyView, AppSettings.getCompanyFontSize());

                holder.companyView.setText(item.company);
                holder.companyView.setTextColor(Color.parseColor(color));
                holder.companyView.setVisibility(View.VISIBLE);
            }
		}

        if (holder.divider != null)
        {
            // The divider is hidden on the final row and shown on all others.
            holder.divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }

        if (holder.rootLayout != null)
        {
            holder.rootLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.infoLayout != null)
        {
            // Regular rows get a 10dp left inset, while "more" rows get none so the button
            // centers.
            if (isMore)
            {
                holder.infoLayout.setPadding(0, 0, 0, 0);
            }
            else
            {
                int leftPadding = ViewUtils.dpToPx(10f, activity);
                holder.infoLayout.setPadding(leftPadding, 0, 0, 0);
            }

            holder.infoLayout.setTag(item);
            holder.infoLayout.setOnClickListener(itemClickListener);
            holder.infoLayout.setOnLongClickListener(isMore ? null : itemLongClickListener);
        }

        // Regular rows take their final name and company layout from ContactRowLayout. "More" rows
        // get zero margins instead.
        if (!isMore)
        {
            ContactRowLayout.apply(holder.infoLayout, holder.nameView,
                    holder.companyView);
        }
        else
        {
            resetMargins(holder.nameView, holder.companyView);
        }

        return view;
    }
}
