/*
 * Turns a list of ApplicationItem entries into list rows. getView inflates a row or reuses a
 * recycled one, keeps its subviews in an AppViewHolder stored as the view tag, and then calls
 * bindItem to fill them. Each item is drawn either as a regular row (icon, name, parent name,
 * bottom line) or, when isMore is set, as a centered bold caption styled as a button. Icons come
 * from the item's own contact when it has one. Otherwise they come from the shared iconCache by
 * key, or are loaded through a ContactItem built by ElementFactory. Cacheable results are written
 * to iconCache and sourceCache, each under a lock on its own map.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.element.tabs.AppSettings;
import contacts.ContactItem;
import elements.ElementFactory;
import strings.StringUtils;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

public class AppListAdapter extends BaseItemAdapter
{
     /**
      * Used to inflate rows, apply fonts, convert dp to pixels and load drawables.
      */
     private final Activity activity;
     /**
      * Shared map from icon key to drawable, and it may be null. Every read and write here locks
      * on the map itself, so other code sharing it should lock the same object.
      */
     private HashMap<String, Drawable> iconCache;
     /**
      * Records which ContactItem produced each cached icon key. It is written only when a load
      * result is cacheable, and it may be null.
      */
     private HashMap<ContactItem, String> sourceCache;
     /**
      * Read directly by getCount and getItem. The adapter keeps the caller's list rather than a
      * copy, so changes to that list show up here.
      */
     private List<ApplicationItem> applications;

     /**
      * Attached to clickLayout only when a row is first inflated. The handler finds the row's item
      * through the tag that bindItem sets on each bind.
      */
     View.OnClickListener itemClickListener;
     View.OnClickListener iconClickListener;

    public AppListAdapter(Activity activity, List<ApplicationItem> objects,
                          View.OnClickListener itemClickListener,
                          View.OnClickListener iconClickListener,
                          HashMap<String, Drawable> cache,
                          HashMap<ContactItem, String> sourceCache)
    {
    	// The layout id is passed to the superclass, but getView inflates the row itself.
    	super(activity, R.layout.one_application_item_layout);
    	this.activity = activity;
        this.applications = objects;
        this.itemClickListener = itemClickListener;
        this.iconClickListener = iconClickListener;
        this.iconCache = cache;
        this.sourceCache = sourceCache;
    }
    
    /**
     * Fills a recycled or new holder for one item. Every subview is null-checked, so the layout
     * may leave any of them out. Every visibility is set explicitly in both branches, so a reused
     * row never keeps the state of the item it showed before.
     */
    private void bindItem(AppViewHolder holder, ApplicationItem item)
    {
    	boolean isMore = item.isMore;

        // Stays 0 for "more" rows and when there is no icon view, so the bottom line's left margin
        // then counts only the dp offsets.
        int iconWidth = 0;
        if (holder.iconView != null)
        {
            if (!isMore)
            {
                iconWidth = ResourceUtils.getIconSize().width;
                ViewUtils.setSize(holder.iconView, iconWidth,
                        ResourceUtils.getIconSize().height);
                holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                Drawable draw = null;
                // Items with a contact take its image directly and bypass both caches.
                if (item.getContact() != null)
                {

                    draw = item.getContact().loadImage(null).drawable;
                }
                else
                {
                    String iconKey = item.getIconKey();
                    if (iconCache != null && iconKey != null)
                    {
                        // An empty key skips the cache lookup, so draw stays null and the image is
                        // loaded below.
                        if (iconKey.length() > 0)
                            synchronized (iconCache)
                            {
                                draw = iconCache.get(iconKey);
                            }
                    }

                    if (draw == null)
                    {
                        // A ContactItem is built from the item's ids and name only to load its
                        // image by iconKey.
                        ContactItem contact = ElementFactory.create(item.getUserId(),
                                item.getParentId(), item.getName());

                        ContactItem.ImageResult res = contact.loadImage(iconKey);
                        draw = res.drawable;

                        // Only cacheable results are stored. Any other result is loaded again on
                        // every bind of that row.
                        if (res.cacheable)
                        {
                            if (iconCache != null)
                            {
                                synchronized (iconCache)
                                {
                                    // The two maps are locked one after the other, not together,
                                    // so another thread can see one entry without the other.
                                    iconCache.put(iconKey, draw);
                                }
                            }

                            if (sourceCache != null)
                            {
                                synchronized (sourceCache)
                                {
                                    sourceCache.put(contact, iconKey);
                                }
                            }
                        }
                    }
                }

                holder.iconView.setImageDrawable(draw);
                // The tag lets iconClickListener recover the item from the clicked view.
                holder.iconView.setTag(item);
                holder.iconView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.iconView.setVisibility(View.GONE);
            }
        }

        if (holder.mainLayout != null)
        {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.clickLayout != null)
        {
            // "More" rows center their content, while regular rows center it only vertically.
            holder.clickLayout.setGravity(isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);

            holder.clickLayout.setTag(item);
        }

        if (holder.moreLayout != null)
        {
            holder.moreLayout.setGravity(Gravity.CENTER);
            holder.moreLayout.setVisibility(isMore ? View.VISIBLE : View.GONE);
        }

        if (holder.moreText != null && isMore)
        {
            ViewUtils.applyFont(holder.moreText, activity);
            ViewUtils.setTextSize(holder.moreText, AppSettings.getNameFontSize());

            holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
            // Fixed caption shown on every "more" row.
            String text = "\u0415\u0449\u0451";
            holder.moreText.setText(text);

            Drawable drawable = ResourceUtils.getDrawable(activity,
                    R.drawable.create_talvovan_community_btn_more_rounded);

            if (drawable != null)
                DrawableHelper.setBackground(holder.moreText, drawable);

            // 5dp of vertical padding and four times that horizontally. For example, at 2 px per
            // dp this gives 10 px top and bottom and 40 px left and right.
            int padding = ViewUtils.dpToPx(5f, activity);
            holder.moreText.setPadding(padding * 4, padding, padding * 4, padding);
            holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
        }

        if (holder.textLayout != null)
        {
            holder.textLayout.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }

        if (holder.nameView != null)
        {
            if (!isMore)
            {
                // Removes any background so the name draws directly on the row color.
                DrawableHelper.setBackground(holder.nameView, null);
                ViewUtils.applyFont(holder.nameView, activity);
                ViewUtils.setTextSize(holder.nameView, AppSettings.getNameFontSize());

                String color = !isMore ? "#000000" : "#FFFFFF";
                String text = item.getName();
                holder.nameView.setText(text);
                holder.nameView.setPadding(0, 0, 0, 0);
                holder.nameView.setTextColor(Color.parseColor(color));
            }

            holder.nameView.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }

        if (holder.parentNameView != null)
        {
            if (isMore)
            {
                holder.parentNameView.setVisibility(View.GONE);
            }
            else
            {
                ViewUtils.applyFontLight(holder.parentNameView, activity);
                ViewUtils.setTextSize(holder.parentNameView, AppSettings.getCompanyFontSize());

                String text = item.getParentName();

                // A null parent name is shown as empty text, and the view is hidden when the name
                // is null or empty.
                holder.parentNameView.setText(StringUtils.orDefault(text, ""));

                holder.parentNameView.setVisibility(
                        text != null && text.length() > 0 ?
                        View.VISIBLE : View.GONE);
            }
        }

        if (holder.bottomLine != null)
        {
            // The line starts past the icon plus 1dp and 10dp. For example, with a 48 px icon at 2
            // px per dp the margin is 48 + 2 + 20 = 70 px.
            int marginLeft = iconWidth +
                    ViewUtils.dpToPx(1f, activity) +
                    ViewUtils.dpToPx(10f, activity);
            setLeftMargin(holder.bottomLine, marginLeft);
            holder.bottomLine.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets the left margin and zeroes the other three by changing the existing params object in
     * place. It does nothing when the view or its params are missing, and the cast requires a
     * LinearLayout parent.
     */
    private void setLeftMargin(LinearLayout view, int leftMargin)
    {
        if (view == null) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (params == null) return;

        params.setMargins(leftMargin, 0, 0, 0);
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled()
    {
    	// Every row is reported as enabled, so the list treats all positions as clickable.
    	return true;
    }
    
     /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
    public int getCount()
    {
    	// There is no null check here, so applications must be non-null.
    	return applications.size();
    }
    
     /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
    	// The position must lie in the range 0 to getCount() - 1.
    	return applications.get(position);
    }
    
    /**
     * Subviews are looked up once per inflated row. A field stays null when the layout lacks that
     * id.
     */
    public static final class AppViewHolder {
		ImageView iconView;
		LinearLayout moreLayout;
        TextView moreText;
        LinearLayout textLayout;
		TextView nameView;
		TextView parentNameView;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ApplicationItem item = (ApplicationItem)getItem(position);
        // A null item returns convertView unchanged, and that view may itself be null.
        if (item == null) return convertView;
         
        AppViewHolder holder;
        View view = convertView;
        if (convertView == null)
        {
            // Inflating with the parent but without attaching lets the row's layout params come
            // from the XML, while the list view still does the adding.
            view = BaseActivity.getInflater(activity).inflate(R.layout.one_application_item_layout, parent, false);
            
            holder = new AppViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.applicationItemImage);
            holder.moreLayout = (LinearLayout) view.findViewById(R.id.applicationItemMoreLayout);
            holder.moreText = (TextView) view.findViewById(R.id.applicationItemMoreText);
            holder.textLayout = (LinearLayout) view.findViewById(R.id.applicationItemTextLayout);
            holder.nameView = (TextView) view.findViewById(R.id.applicationItemName);
            holder.parentNameView = (TextView) view.findViewById(R.id.applicationItemParentName);
            holder.mainLayout = (LinearLayout) view.findViewById(R.id.applicationItemMainLayout);
            holder.clickLayout = (LinearLayout) view.findViewById(R.id.applicationItemClickLayout);
            holder.bottomLine = (LinearLayout) view.findViewById(R.id.applicationItemBottomLine);
            // Listeners are set only on first inflation. Later binds update just the tags the
            // listeners read.
            if (itemClickListener != null && holder.clickLayout != null)
            {
                holder.clickLayout.setOnClickListener(itemClickListener);
            }

            if (iconClickListener != null && holder.iconView != null)
            {
                holder.iconView.setOnClickListener(iconClickListener);
            }

            view.setTag(holder);
        }
        else
        {
            // The tag must hold an AppViewHolder, so recycled views must come from this same
            // adapter.
            holder = (AppViewHolder)view.getTag();
        }
        
        bindItem(holder, item);
        
        return view;
    }

}
