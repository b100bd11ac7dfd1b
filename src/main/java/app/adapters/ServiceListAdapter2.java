/*
 * Adapts a caller-supplied list of forum app entries and folders into rows of service_item_layout
 * for an Android list, using a view holder kept in each row's tag. For each row, getView resolves
 * the item's group and item indices, uses them to build a ContactItem, and picks an icon, colors,
 * name, description and alarm state from them. Taps on the row, icon and status image go to
 * listeners given to the constructor, and each of those views carries the item in its tag. The
 * menu button and a long press open a context menu built at tap time, whose move and remove
 * entries call back through ItemMoveListener and ItemRemoveListener.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.animation.ContactNames;
import app.animation.ContextMenus;
import app.animation.ResourceLoader;
import app.animation.TagAnimator;
import app.animation.ViewUtils;
import config.FeatureFlags;
import logging.Logger;
import app.element.tabs.AppSettings;
import app.forums.ForumAccess;
import forum.ForumItems;
import app.forums.UnreadCounter;
import app.contacts.AvatarLoader;
import contacts.ContactItem;
import app.model.ContentIcons;
import elements.ElementFactory;
import app.model.FileAccess;
import app.model.Folder;
import strings.StringUtils;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

/**
 * Keeps the list it is given by reference without copying it, so getCount and getItem always read
 * the caller's current list.
 */
public class ServiceListAdapter2 extends BaseItemAdapter {
    private final BaseActivity activity;
    private List<Object> items;
    /**
     * Passed unchanged as the last argument of every TagAnimator.updateTarget call for the rows'
     * alarm images.
     */
    private Object alarmTarget;
    /**
     * Set on each row's main layout, which is tagged with the row's item, so the listener gets the
     * item from v.getTag().
     */
    View.OnClickListener itemClickListener;
    /**
     * Set on the icon and status images, which are tagged with the row's item in the same way.
     */
    View.OnClickListener iconClickListener;
    /**
     * Besides receiving move actions, decides whether the menu button is shown: a null listener
     * makes it GONE.
     */
    private ItemMoveListener moveListener;
    /**
     * When null, the context menu has no remove entry.
     */
    private ItemRemoveListener removeListener;

    public interface ItemMoveListener {
        void onItemAction(ForumItems.AppEntry entry, int action); // 0 - move up, 1 - move down
    }
    public interface ItemRemoveListener {
        void onItemAction(ForumItems.AppEntry entry, int action); // 0 - remove
    }

    public ServiceListAdapter2(BaseActivity activity, List<Object> items, View.OnClickListener itemClickListener, ItemMoveListener moveListener, ItemRemoveListener removeListener, View.OnClickListener iconClickListener, Object alarmTarget) {
        super(activity, R.layout.service_item_layout);
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.iconClickListener = iconClickListener;
        this.items = items;

        this.moveListener = moveListener;
        this.removeListener = removeListener;

        this.alarmTarget = alarmTarget;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    /**
     * Returns null when either index is negative, which is what the menu handlers test through
     * hasItem; callers pass the entry's elementId first and its ownerId second.
     */
    private ContactItem findService(int groupIndex, int itemIndex) {
        return (groupIndex >= 0 && itemIndex >= 0) ? ElementFactory.create(groupIndex, itemIndex) : null;
    }

    /**
     * Maps an AppEntry's ownerId to itemIndex and elementId to groupIndex, and a Folder's getters
     * the same way. For example, an entry with ownerId 5 and elementId 2 gives itemIndex 5 and
     * groupIndex 2. Any other non-null type keeps (-1,-1), and null gives null.
     */
    private Logger.ElementPosition getItemInfo(Object o) {
        if(o==null)
            return null;
        Logger.ElementPosition result = new Logger.ElementPosition(-1,-1);
        if(o instanceof ForumItems.AppEntry) {
            ForumItems.AppEntry e = (ForumItems.AppEntry)o;
            result.itemIndex = e.ownerId;
            result.groupIndex = e.elementId;
        } else if(o instanceof Folder) {
            Folder f = (Folder)o;
            result.itemIndex = f.getOwnerId();
            result.groupIndex = f.getElementId();
        }
        return result;
    }

    /**
     * Returns the entry title or folder title, or null for other types; getView turns null into an
     * empty string.
     */
    private String getItemName(Object o) {
        if(o==null)
            return null;
        if(o instanceof ForumItems.AppEntry) {
            ForumItems.AppEntry e = (ForumItems.AppEntry)o;
            return e.title;
        } else if(o instanceof Folder) {
            Folder f = (Folder)o;
            return f.getTitle();
        }
        return null;
    }

    /**
     * Only AppEntry carries a contact, so folders and other types get null and the icon lookup
     * skips the service step.
     */
    private ContactItem getItemService(Object o) {
        if(o==null)
            return null;
        if(o instanceof ForumItems.AppEntry) {
            ForumItems.AppEntry e = (ForumItems.AppEntry)o;
            return e.contact;
        }
        return null;
    }

    /**
     * For an entry, builds the group element from its (elementId, ownerId) pair and takes the name
     * that ContactNames.findName returns, with the literal as the fallback. For a folder, uses its
     * description or the same literal.
     */
    private String getItemDescription(Object o) {
        if(o==null)
            return null;
        if(o instanceof ForumItems.AppEntry) {
            ForumItems.AppEntry e = (ForumItems.AppEntry)o;
            ContactItem group = ElementFactory.create(e.elementId, e.ownerId);
            Logger.check(group);
            Logger.check(e.contact);
            String mainName = ContactNames.findName(group,e.contact,"Сервис").text;
            return mainName;
        } else if(o instanceof Folder) {
            Folder f = (Folder)o;
            return StringUtils.orDefault(f.getDescription(),"Сервис");
        }
        return null;
    }

    /**
     * Falls back to the fixed hex color whenever the argument is null or not a ContactItem.
     */
    private String getItemColor(Object o) {
        String serviceItemColor = "#4653C8";
        if(o!=null) {
            if(o instanceof ContactItem) {
                serviceItemColor = ContactItem.getColor((ContactItem) o);
            }
        }
        return serviceItemColor;
    }

    /**
     * Replaces all four margins, setting the left one and zeroing the rest. The cast assumes the
     * view sits in a LinearLayout parent.
     */
    private void setLeftMargin(LinearLayout view, int leftMargin) {
        if (view != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
            if (lp != null) {
                lp.setMargins(leftMargin, 0, 0, 0);
            }
        }
    }

    /**
     * Caches the child views found once at inflation so recycled rows skip findViewById; getView
     * null-checks several fields because the layout may lack those ids.
     */
    public static final class ServiceViewHolder {
        ImageView iconImage;
        ImageView statusImage;
        ImageView alarmImage;
        TextView nameText;
        TextView descriptionText;
        LinearLayout mainLayout, totalLayout;
        RelativeLayout menuLayout;
        ImageView menuImage;
        LinearLayout bottomLine;
        LinearLayout clickableLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        // A null item leaves the row unbound and hands back whatever view was passed in, which may
        // be null.
        if(item==null)
            return convertView;

        View result;
        final ServiceViewHolder holder;
        if(convertView == null) {
            // Passing parent gives the row correct layout params, while false leaves attaching it
            // to the ListView.
            result = BaseActivity.getInflater(activity).inflate(R.layout.service_item_layout, parent, false);

            final ImageView iconImage = (ImageView)result.findViewById(R.id.serviceItemIconImage);
            final ImageView statusImage = (ImageView)result.findViewById(R.id.serviceItemStatusImage);
            final ImageView alarmImage = (ImageView)result.findViewById(R.id.serviceItemAlarmAnimationImg);
            final TextView nameText = (TextView)result.findViewById(R.id.serviceItemNameText);
            final TextView descriptionText = (TextView)result.findViewById(R.id.serviceItemDescriptionText);
            final LinearLayout mainLayout = (LinearLayout)result.findViewById(R.id.serviceItemMainLayout);
            final LinearLayout totalLayout = (LinearLayout)result.findViewById(R.id.serviceItemTotalLayout);
            final RelativeLayout menuLayout = (RelativeLayout)result.findViewById(R.id.serviceItemMenuLayout);
            final ImageView menuImage = (ImageView)result.findViewById(R.id.serviceItemMenuImage);
            final LinearLayout bottomLine = (LinearLayout)result.findViewById(R.id.serviceItemBottomLine);
            final LinearLayout clickableLayout = (LinearLayout)result.findViewById(R.id.serviceItemClickableLayout);

            holder = new ServiceViewHolder();
            holder.iconImage = iconImage;
            holder.statusImage = statusImage;
            holder.alarmImage = alarmImage;
            holder.nameText = nameText;
            holder.descriptionText = descriptionText;
            holder.mainLayout = mainLayout;
            holder.totalLayout = totalLayout;
            holder.menuLayout = menuLayout;
            holder.menuImage = menuImage;
            holder.bottomLine = bottomLine;
            holder.clickableLayout = clickableLayout;

            // Stores the holder on the row so the else branch can recover it when the list hands
            // this view back as convertView.
            result.setTag(holder);
        } else {
            holder = (ServiceViewHolder)convertView.getTag();
            result = convertView;
        }

        ContactItem service = getItemService(item);
        Logger.ElementPosition itemInfo = getItemInfo(item);
        // Both indices start at -1, so items that are neither entries nor folders keep negative
        // indices everywhere below.
        int itemIndex = -1, groupIndex = -1;

        if(itemInfo != null) {
            itemIndex = itemInfo.itemIndex;
            groupIndex = itemInfo.groupIndex;
        }

        // update icons:
        Drawable iconDrawable = null;
        ContactItem actual = null;

        if(item instanceof Folder) {
            // Folders take their icon only from AvatarLoader and never reach the element or
            // service lookups.
            iconDrawable = AvatarLoader.getIcon((Folder)item);
        } else {
            // An itemIndex of -3 selects a fixed resource icon instead of an element.
            if(itemIndex==-3) {
                iconDrawable = ResourceLoader.load("$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f");
            } else if(groupIndex>=0 && itemIndex>=0 && item instanceof ForumItems.AppEntry) {
                // The element is built only for entries whose indices are both non-negative;
                // otherwise actual stays null and only the service icon can apply.
                actual = ElementFactory.create(groupIndex, itemIndex);
            }

            // prefer the element's own avatar, then the service icon, then the element icon
            if(iconDrawable==null) {
                if(actual!=null) {
                    // The element's icon wins first only when it has a non-empty avatar URL. For
                    // example, an element with an empty URL and an entry with a contact shows the
                    // contact's icon, and the element's icon is used only if that lookup fails.
                    String bigAvatar = actual.getAvatarUrl();
                    if(bigAvatar!=null && bigAvatar.length()>0) {
                        iconDrawable = ContactItem.getIcon(actual);
                    }
                }
                if(iconDrawable==null && service !=null) {
                    iconDrawable = ContactItem.getIcon(service);
                }
                if(iconDrawable==null && actual !=null) {
                    iconDrawable = ContactItem.getIcon(actual);
                }
            }
        }
        if (iconDrawable != null) {
            holder.iconImage.setImageDrawable(iconDrawable);
            holder.iconImage.setVisibility(View.VISIBLE);

            // The tag lets iconClickListener identify the row's item.
            holder.iconImage.setTag(item);
            holder.iconImage.setOnClickListener(iconClickListener);
        } else {
            holder.iconImage.setImageDrawable(ResourceLoader.load("@drawable;vmg_empty"));
            // INVISIBLE keeps the icon's space in the layout, so text columns line up with rows
            // that have icons.
            holder.iconImage.setVisibility(View.INVISIBLE);
        }

        // Compact mode hides the status image, the alarm image and the menu button.
        if(Logger.isCompact()) {
            holder.statusImage.setVisibility(View.GONE);
        } else {
            Drawable contentDrawable = ContentIcons.getIcon(ElementFactory.create(groupIndex, itemIndex), false);
            holder.statusImage.setImageDrawable(contentDrawable);
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusImage.setTag(item);
            holder.statusImage.setOnClickListener(iconClickListener);
        }

        if(holder.alarmImage!=null) {
            if(Logger.isCompact()) {
                holder.alarmImage.setVisibility(View.GONE);
            } else {
                // The alarm is shown when the element's counter at index 3 is positive.
                boolean hasAlarms = ElementFactory.create(groupIndex, itemIndex).getCounter(3) > 0;
                if (hasAlarms) {
                    // A negative state leaves the image as it is. Zero shows and animates it with
                    // its current drawable. A positive state first rebuilds the drawable; for
                    // example, if dpToPx gives 6 for 3dp, the string becomes
                    // "@drawable;vmg_alarm_scale=3*ALIGN=TL|offsetx=6|offsety=6".
                    int state = TagAnimator.updateTarget(111, holder.alarmImage, true, "serviceInListAlarm", alarmTarget);
                    if (state >= 0) {
                        if (state > 0) {
                            int level = 3;
                            int offsetx = ViewUtils.dpToPx(3.0f, activity);
                            int offsety = offsetx;
                            String flags = String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d",level,offsetx,offsety);
                            holder.alarmImage.setImageDrawable(ResourceLoader.load(flags));
                        }
                        holder.alarmImage.setVisibility(View.VISIBLE);
                        BaseActivity.startAlarmAnimation(holder.alarmImage);
                    }
                } else {
                    int state = TagAnimator.updateTarget(111, holder.alarmImage, false, "serviceInListAlarm", alarmTarget);
                    // Resets the pivot and rotation so a recycled row does not keep the transform
                    // left by a previous animation.
                    if(state==0) {
                        holder.alarmImage.setPivotX(0.0f);
                        holder.alarmImage.setPivotY(0.0f);
                        holder.alarmImage.setRotation(0.0f);
                    }
                    holder.alarmImage.setVisibility(View.GONE);
                }
            }
        }

        // In compact mode the color comes from the raw item, otherwise from the element built
        // above, which is null for folders and for entries with a negative index; both cases get
        // the default color.
        String serviceItemColor = getItemColor(Logger.isCompact() ? item : actual) ;

        if (holder.nameText != null) {
            String name = StringUtils.orDefault(getItemName(item),"");
            ViewUtils.applyFont(holder.nameText, activity);
            ViewUtils.setTextSize(holder.nameText, AppSettings.getTitleSize());
            holder.nameText.setSingleLine(true);
            holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
            // Color.parseColor throws IllegalArgumentException if the color string cannot be
            // parsed.
            holder.nameText.setTextColor(Color.parseColor(serviceItemColor));
            holder.nameText.setText(name);
            // An empty name hides the text but keeps its space, so row height stays the same.
            holder.nameText.setVisibility(name.length()>0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.descriptionText != null) {
            String description =  getItemDescription(item);
            ViewUtils.applyFont(holder.descriptionText, activity);
            ViewUtils.setTextSize(holder.descriptionText, AppSettings.getDescriptionSize());
            holder.descriptionText.setSingleLine(true);
            holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
            holder.descriptionText.setTextColor(Color.parseColor(serviceItemColor));
            holder.descriptionText.setText(description);
            // The description is dereferenced here, so getItemDescription must return non-null for
            // the items in the list.
            holder.descriptionText.setVisibility(description.length()>0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.mainLayout != null) {
            holder.mainLayout.setTag(item);
            holder.mainLayout.setOnClickListener(itemClickListener);
            // The background is set on every bind, so recycled rows never keep another color.
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if(holder.totalLayout!=null) {
            holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if(holder.menuLayout!=null && holder.menuImage!=null) {
            if(Logger.isCompact()) {
                holder.menuLayout.setVisibility(View.GONE);
            } else {
                // The menu button appears only when a move listener was supplied.
                holder.menuLayout.setVisibility(moveListener != null ? View.VISIBLE : View.GONE);
                holder.menuLayout.setTag(item);
                holder.menuImage.setTag(item);
                // Built on every bind and capturing this binding's position and item. The menu is
                // assembled when tapped, so unread counts and permissions are read at that moment.
                final View.OnClickListener menuClicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null)
                            return;
                        Object tag = v.getTag();
                        // Only app entries get a menu; taps on folder rows return here without
                        // showing anything.
                        if (!(tag instanceof ForumItems.AppEntry))
                            return;

                        final ForumItems.AppEntry entry = (ForumItems.AppEntry) tag;
                        final ContactItem contact = findService(entry.elementId, entry.ownerId);
                        final boolean hasItem = contact != null;

                        ArrayList<ContextMenus.ContextMenuItem> items = new ArrayList<ContextMenus.ContextMenuItem>();


                        // Move up is offered except on the first row and move down except on the
                        // last. With 4 rows, position 0 shows only down and position 3 only up; a
                        // single row shows neither.
                        if (position > 0) {
                            ContextMenus.ContextMenuItem moveUpItem = new ContextMenus.ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_application_up), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveListener.onItemAction(entry, 0);
                                }
                            });
                            items.add(moveUpItem);
                        }
                        if (position < getCount()-1) {
                            ContextMenus.ContextMenuItem moveDownItem = new ContextMenus.ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_application_down), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveListener.onItemAction(entry, 1);
                                }
                            });
                            items.add(moveDownItem);
                        }

                        boolean hasUnread = hasItem && (UnreadCounter.getUnread(contact) > 0);
                        if (hasUnread) {
                            ContextMenus.ContextMenuItem markAsReadItem = new ContextMenus.ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_application_mark_forum_as_read), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Re-checked on tap because the unread count can change while
                                    // the menu is open.
                                    if (!hasItem || (UnreadCounter.getUnread(contact) <= 0))
                                        return;
                                    UnreadCounter.markAsRead(contact);
                                }
                            });
                            items.add(markAsReadItem);
                        }

                        // the list entry itself decides whether it can be removed
                        boolean removeItem = (removeListener != null);
                        if (removeItem) {
                            // Uses the captured item, which is the same object as the tag;
                            // non-entries and entries with ownerId -3 cannot be removed.
                            if (!(item instanceof ForumItems.AppEntry) || ((ForumItems.AppEntry) item).ownerId == -3)
                                removeItem = false;
                        }
                        if (removeItem) {
                            ContextMenus.ContextMenuItem removeMenuItem = new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getResString(R.string.action_remove_application), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removeListener.onItemAction(entry, 0);
                                }
                            });
                            items.add(removeMenuItem);
                        }

                        // canOpen is checked again inside the handler, so the choice reflects
                        // state at tap time too.
                        if (ForumAccess.canOpen(contact)) {
                            ContextMenus.ContextMenuItem openItem = new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted", StringUtils.getResString(R.string.action_application_open), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!ForumAccess.canOpen(contact))
                                        return;
                                    BaseActivity.openApp(contact, activity);
                                }
                            });
                            items.add(openItem);
                        }

                        if (hasItem && contact.isForum()) {
                            ContextMenus.ContextMenuItem serviceForumItem = new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", StringUtils.getResString(R.string.action_application_forum), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!hasItem)
                                        return;
                                    BaseActivity.openForum(activity, contact);
                                }
                            });
                            items.add(serviceForumItem);
                        }

                        boolean canShowFiles = hasItem && BaseActivity.canShowFiles(contact.getSubtypeId(), contact.getKind());
                        if (canShowFiles) {
                            // When FileAccess allows access, the first literal is used unless
                            // either the organization or the community feature flag is disabled,
                            // which selects the second; otherwise the third literal applies.
                            String title = FileAccess.canAccess(contact.getKind(), contact.getSubtypeId()) ? (!FeatureFlags.isOrganizationDisabled() && !FeatureFlags.isCommunityDisabled() ? "Файлы организации" : "Файлы сообщества") : "Файлы отдела";
                            ContextMenus.ContextMenuItem serviceFilesItem = new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", title, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!hasItem || !BaseActivity.canShowFiles(contact.getSubtypeId(), contact.getKind()))
                                        return;
                                    BaseActivity.openFiles(activity, contact, 1, null, null);
                                }
                            });
                            items.add(serviceFilesItem);
                        }


                        // The marks and info entries need a resolved contact, so rows whose
                        // indices gave null omit them.
                        if (hasItem) {
                            {
                                ContextMenus.ContextMenuItem marksItem = new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getResString(R.string.action_application_marks), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!hasItem)
                                            return;
                                        BaseActivity.openMarkList(activity, contact, false);
                                    }
                                });
                                items.add(marksItem);
                            }
                            {
                                ContextMenus.ContextMenuItem serviceInfoItem = new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getResString(R.string.action_application_info), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!hasItem)
                                            return;
                                        BaseActivity.openInfo(activity, contact);
                                    }
                                });
                                items.add(serviceInfoItem);
                            }
                        }

                        // The menu is anchored to the tapped view v and given the screen size plus
                        // the top and bottom insets.
                        Point screenSize = activity.getScreenSize();

                        int inset = activity.getTopInset();
                        int bottomInset = activity.getBottomInset();
                        ContextMenus.show(items, activity, v, screenSize.x, screenSize.y, inset, bottomInset, false);
                    }
                };
                holder.menuLayout.setOnClickListener(menuClicker);
                holder.menuImage.setOnClickListener(menuClicker);
            }
        }
        if (holder.mainLayout != null) {
            // Captured so the long press goes through menuImage's own listener, which reads the
            // item from menuImage's tag.
            final ImageView menuImage = holder.menuImage;
            // A long press anywhere on the row opens the same menu as the menu button. Returning
            // true consumes the long press, so no normal click follows on release.
            holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(menuImage!=null)
                        menuImage.performClick();
                    return true;
                }
            });
        }


        // The separator is hidden only on the last row.
        boolean showBottomLine = (position != getCount()-1);
        if (holder.bottomLine != null) {
            int rendererDensity = ResourceLoader.getDisplayInfo().density;
            // The offset adds 1dp, the renderer's density value and 10dp. For example, with dpToPx
            // giving 2 and 20 and a density of 2, the line starts 24 px from the left.
            int lineLeftMargin = ViewUtils.dpToPx(1.0f, activity) + rendererDensity + ViewUtils.dpToPx(10.0f, activity);
            setLeftMargin(holder.bottomLine, lineLeftMargin);
            holder.bottomLine.setVisibility(showBottomLine ? View.VISIBLE: View.GONE);
        }

        return result;
    }
}
