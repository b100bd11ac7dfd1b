package app.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import contacts.ContactItem;
import elements.ElementFactory;
import forum.ForumItems;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

/**
 * The rows of the add-a-service lists (ServiceItem): the service's icon, name and what it belongs
 * to; a "more" row shows only its caption. A row click goes to itemClick with the ServiceItem as
 * tag, an icon click to tileClick with the service's AppEntry as tag. Icons are kept in iconCache
 * by their logo key; iconOwners tells which element an icon was loaded for.
 */
public class ServiceListAdapter extends BaseItemAdapter {

    private final BaseActivity activity;
    private final List<ServiceItem> items;
    private final View.OnClickListener itemClick;
    private final HashMap<String, Drawable> iconCache;
    private final HashMap<ContactItem, String> iconOwners;
    private final View.OnClickListener tileClick;

    public ServiceListAdapter(BaseActivity activity, List<ServiceItem> items, View.OnClickListener itemClick,
                              HashMap<String, Drawable> iconCache, HashMap<ContactItem, String> iconOwners,
                              View.OnClickListener tileClick) {
        super(activity, R.layout.one_application_item_layout);
        this.activity = activity;
        this.items = items;
        this.itemClick = itemClick;
        this.iconCache = iconCache;
        this.iconOwners = iconOwners;
        this.tileClick = tileClick;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.one_application_item_layout, parent, false);
        ServiceItem item = items.get(position);
        ForumItems.AppEntry entry = item.getEntry();

        LinearLayout moreLayout = (LinearLayout) view.findViewById(R.id.applicationItemMoreLayout);
        LinearLayout clickLayout = (LinearLayout) view.findViewById(R.id.applicationItemClickLayout);
        TextView moreText = (TextView) view.findViewById(R.id.applicationItemMoreText);
        TextView name = (TextView) view.findViewById(R.id.applicationItemName);
        TextView parentName = (TextView) view.findViewById(R.id.applicationItemParentName);
        ImageView image = (ImageView) view.findViewById(R.id.applicationItemImage);

        moreLayout.setVisibility(item.isMore ? View.VISIBLE : View.GONE);
        clickLayout.setVisibility(item.isMore ? View.GONE : View.VISIBLE);
        moreLayout.setTag(item);
        moreLayout.setOnClickListener(itemClick);
        moreText.setText("Ещё...");
        if (item.isMore || entry == null) return view;

        name.setText(entry.getName());
        ViewUtils.applyFont(name, activity);
        String owner = item.parentName != null && item.parentName.length() > 0 ? item.parentName : entry.description;
        parentName.setText(owner);
        parentName.setVisibility(owner == null || owner.length() == 0 ? View.GONE : View.VISIBLE);

        image.setImageDrawable(loadIcon(item, entry));
        image.setTag(entry);
        image.setOnClickListener(tileClick);
        clickLayout.setTag(item);
        clickLayout.setOnClickListener(itemClick);
        return view;
    }

    private Drawable loadIcon(ServiceItem item, ForumItems.AppEntry entry) {
        String key = item.logo != null ? item.logo : "";
        Drawable icon = null;
        if (key.length() > 0) {
            synchronized (iconCache) {
                icon = iconCache.get(key);
            }
        }
        if (icon == null) {
            ContactItem contact = entry.contact != null ? entry.contact
                    : ElementFactory.create(entry.elementId, entry.ownerId, entry.getName());
            ContactItem.ImageResult result = contact.loadImage(key);
            icon = result.drawable;
            if (result.cacheable && key.length() > 0) {
                synchronized (iconCache) {
                    iconCache.put(key, icon);
                }
                synchronized (iconOwners) {
                    iconOwners.put(contact, key);
                }
            }
        }
        return icon != null ? icon : ResourceUtils.getDrawable("@drawable;vmg_main_menu_item_apps");
    }
}
