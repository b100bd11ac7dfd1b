/*
 * Shows a list of services, built either from folders or from app entries depending on
 * Logger.isFolderMode. loadServices gathers the items and sorts app entries with
 * ServiceComparator. It then copies them into the services list, switches between the list and the
 * empty-state panel, and notifies the adapter. setupViews runs once per inflated view and wires
 * four adapter callbacks: open an entry as a web app, move an entry up or down and save the new
 * order, confirm and delete an entry, and open an entry's profile. onResume and several message
 * codes in handleMessage reload or refresh the list, and tabName travels through the arguments and
 * saved state under "tab_name".
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.ServiceListAdapter2;

import app.animation.AuthManager;
import app.animation.BundleUtils;
import app.animation.ListViewStyler;
import app.animation.Log;
import app.animation.ServiceRequests;
import app.animation.ViewUtils;

import app.element.tabs.AppSettings;

import app.marks.BaseMarksFragment;

import contacts.ContactItem;
import elements.ElementFactory;
import app.model.Folder;

import logging.Logger;
import core.MessageCodes;

import forum.ForumItems;

import strings.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Passes itself as a View.OnClickListener as the last adapter argument; its own onClick body is
 * empty.
 */
public class ServicesFragment extends BaseMarksFragment implements View.OnClickListener
{
    /**
     * Shown only when services has no items; updateEmptyState sets this and servicesList together,
     * so when both are bound one is VISIBLE and the other GONE.
     */
    private RelativeLayout emptyStateLayout;
    private ListView servicesList;
    /**
     * Backing list given to the adapter's constructor; it is never reassigned, only cleared,
     * refilled or trimmed in place, and each change is followed by notifyDataSetChanged. It holds
     * Folder objects in folder mode and AppEntry objects otherwise.
     */
    private List<Object> services = new ArrayList<>();
    private ServiceListAdapter2 adapter;
    /**
     * Sent with each onTabEvent call; read from the "tab_name" argument (empty string when absent)
     * or from restored state.
     */
    private String tabName;
    /**
     * Stops setupViews from building listeners and the adapter twice for the same view;
     * onCreateView resets it before inflating a new view.
     */
    private boolean viewInitialized = false;
    /**
     * Orders app entries by priority descending, then order ascending, then name ignoring case,
     * and puts nulls after non-null items. Example: priorities 5 and 3 give a difference of 2,
     * returned as -2, so the priority-5 entry comes first. With equal priority, orders 1 and 4
     * give -3, so order 1 comes first.
     */
    public static final class ServiceComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object t1, Object t2)
        {
            if (t1 == null && t2 == null)
            {
                return 0;
            }
            // A null t2 with a non-null t1 returns -1, which pushes nulls to the end.
            if (t2 == null)
            {
                return -1;
            }
            if (t1 == null)
            {
                return 1;
            }

            if (t1 instanceof ForumItems.AppEntry && t2 instanceof ForumItems.AppEntry)
            {
                final ForumItems.AppEntry _t1 = (ForumItems.AppEntry)t1;
                final ForumItems.AppEntry _t2 = (ForumItems.AppEntry)t2;

                int _diff = _t1.priority - _t2.priority;
                if (_diff != 0)
                {
                    // Negated so that a higher priority sorts earlier.
                    return -_diff;
                }
                _diff = _t1.order - _t2.order;
                if (_diff != 0)
                {
                    return _diff;
                }
                else
                {
                    // Last tie-breaker; entries equal on all three keys compare as 0 and keep
                    // their relative order, because Collections.sort is stable.
                    return _t1.getName().compareToIgnoreCase(_t2.getName());
                }
            }
            // Any pair that is not two AppEntry objects is treated as equal.
            return 0;
        }
    }
    /**
     * Casts the host activity to ContactsMainMenuActivity, so hosting this fragment anywhere else
     * throws ClassCastException here.
     */
    private void openServiceCreation()
    {
        ((ContactsMainMenuActivity)getActivity()).showAddService();
    }
    /**
     * Rebuilds services from the current source and updates the empty state, with the work handed
     * to BaseActivity.runOnUi as a Runnable. refreshAdapter is false only from setupViews, where
     * the adapter has not been created yet.
     */
    private void loadServices(final boolean refreshAdapter)
    {
        BaseActivity.runOnUi(this, new Runnable(){
            @Override
            public void run()
            {
                // Collected into a local list first, so services is cleared and refilled in a
                // single step at the end.
                final ArrayList<Object> _services = new ArrayList<Object>();

                // Folder mode takes the folders as they come, without sorting; a null result
                // leaves the list empty.
                if (Logger.isFolderMode() == true)
                {
                    ArrayList<Folder> _folders = AuthManager.getFolders();
                    if (_folders != null)
                    {
                        _services.addAll(_folders);
                    }
                }
                else
                {
                    // Only AppEntry items from the set are kept, and nulls and other types are
                    // skipped. An entry with a missing or empty title is still added; only a
                    // warning is logged.
                    final HashSet<Object> _items = ForumItems.getApps();
                    if (_items != null && _items.size() > 0)
                    {
                        for (final Object _item : _items)
                        {
                            if (_item != null)
                            {
                                if (_item instanceof ForumItems.AppEntry)
                                {
                                    final ForumItems.AppEntry _entry = (ForumItems.AppEntry)_item;
                                    if (_entry.title == null || _entry.title.length() == 0)
                                    {
                                        Log.warn("Services", String.format("no name of app for %d:%d", _entry.ownerId, _entry.elementId));
                                    }
                                    _services.add(_entry);
                                    Log.debug("Services","added app -> " + _entry.toString());
                                }
                            }
                        }
                    }
                    // Runs on the collected list before sorting, so the comparator sees whatever
                    // prepareApps leaves in it.
                    ForumItems.prepareApps(_services);

                    Collections.sort(_services, new ServiceComparator());
                }

                services.clear();
                services.addAll(_services);
                updateEmptyState();

                // Skipped during setupViews; after that, the adapter must be notified because its
                // backing list has changed.
                if (refreshAdapter == true && adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Fixed tag that getScreenName also returns, so the static and instance lookups give the same
     * value.
     */
    public static String getScreenTag()
    {
        return "main:services";
    }
    @Override
    public String getScreenName()
    {
        return getScreenTag();
    }
    /**
     * A null or empty services list counts as no content, which shows the empty-state layout and
     * hides the list. Each view is skipped if not yet bound, so a call before setupViews changes
     * no views.
     */
    private void updateEmptyState()
    {
        final boolean _hasContent = services != null && services.size() > 0;
        if (emptyStateLayout != null)
        {
            emptyStateLayout.setVisibility(_hasContent ? View.GONE : View.VISIBLE);
        }
        if (servicesList != null)
        {
            servicesList.setVisibility(_hasContent ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Stores tabName under "tab_name" in the arguments, where setupViews reads it back.
     */
    public static ServicesFragment newInstance(String tabName)
    {
        final Bundle bundle = new Bundle();
        bundle.putString("tab_name", tabName);

        final ServicesFragment _fragment = new ServicesFragment();
        _fragment.setArguments(bundle);

        return _fragment;
    }
    /**
     * Builds the list, the empty-state panel and every adapter callback. Returns at once if this
     * already ran for the current view or if valueView is null.
     */
    public void setupViews(View valueView,Bundle instanceState)
    {
        if (viewInitialized == true)
        {
            return;
        }

        if (valueView == null)
        {
            return;
        }

        // getArgsOrDefault chooses which bundle to read; a missing "tab_name" gives an empty
        // string.
        final Bundle _bundle = getArgsOrDefault(instanceState);
        if (_bundle != null)
        {
            // tab name
            tabName = BundleUtils.getString(_bundle, "tab_name", "");
        }

        servicesList = (ListView) valueView.findViewById(R.id.servicesView);
        servicesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        servicesList.setBackgroundColor(Color.parseColor("#F3F4F7"));

        ListViewStyler.apply(servicesList, getMainActivity(), true);

        emptyStateLayout = (RelativeLayout) valueView.findViewById(R.id.noServicesLayout);
        final LinearLayout _emptyStateCaptionLayout = (LinearLayout)valueView.findViewById(R.id.servicesNoServicesCaptionViewLayout);
        final TextView _emptyStateCaptionTextView = (TextView)valueView.findViewById(R.id.servicesNoServicesCaptionView);
        ViewUtils.applyFont(_emptyStateCaptionTextView, getMainActivity());
        float _screenDefaultTextSize = AppSettings.getTextSize();
        ViewUtils.setTextSize(_emptyStateCaptionTextView, _screenDefaultTextSize);
        _emptyStateCaptionTextView.setIncludeFontPadding(false);
        ViewUtils.applyTextColor(_emptyStateCaptionTextView, getMainActivity());
        // The caption padding equals its text size in pixels on all four sides; for example, a
        // 42px text size gives 42px of padding.
        int _padding = (int)_emptyStateCaptionTextView.getTextSize();
        _emptyStateCaptionLayout.setPadding(_padding, _padding, _padding, _padding);
        _emptyStateCaptionLayout.setBackground(null);

        final LinearLayout _emptyStateAddServiceLayout = (LinearLayout)valueView.findViewById(R.id.servicesNoServicesAddServiceLayout);
        final TextView _emptyStateAddServiceTextView = (TextView)valueView.findViewById(R.id.servicesNoServicesAddServiceText);
        ViewUtils.applyFont(_emptyStateAddServiceTextView, getMainActivity());
        ViewUtils.setTextSize(_emptyStateAddServiceTextView, _screenDefaultTextSize);
        _emptyStateAddServiceTextView.setIncludeFontPadding(false);
        // Half the text size, doubled on the sides: 42px text gives 42px padding left and right
        // and 21px top and bottom.
        _padding = (int)(_emptyStateAddServiceTextView.getTextSize() * 0.5F);
        _emptyStateAddServiceLayout.setPadding(2 * _padding, _padding, 2 * _padding, _padding);

        // Both the layout and its text view open the add-service screen, so a tap anywhere on that
        // area works.
        View.OnClickListener _goListener = new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                openServiceCreation();
            }
        };
        _emptyStateAddServiceLayout.setOnClickListener(_goListener);
        _emptyStateAddServiceTextView.setOnClickListener(_goListener);

        // Hidden at first; the updateEmptyState call inside loadServices below decides the real
        // visibility.
        emptyStateLayout.setVisibility(View.GONE);

        // Loaded before the adapter exists, hence false; the adapter is then built over the same
        // services list.
        loadServices(false);

        // The listeners passed below, in order: item tap (open the service), move, remove, profile
        // tap, and this fragment as a further click listener.
        adapter = new ServiceListAdapter2(getMainActivity(), services,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Each row's tag holds its AppEntry or Folder; a view with no tag is
                        // ignored.
                        final Object _item = v.getTag();
                        if (_item == null)
                        {
                            return;
                        }

                        Intent _webAppIntent;

                        if (_item instanceof ForumItems.AppEntry)
                        {
                            final ForumItems.AppEntry _appEntry = (ForumItems.AppEntry)_item;

                            // An entry with its own action runs that action and skips the URL path
                            // entirely.
                            if (_appEntry.action != null)
                            {
                                _appEntry.action.run(getMainActivity());
                                return;
                            }

                            final String _title = _appEntry.title;
                            final String _startUrl = _appEntry.startUrl;
                            final String _ownUrls = _appEntry.ownUrls;
                            // Ids are formatted as "owner:element"; for example, ownerId 7 and
                            // elementId 12 give "7:12".
                            final String _elementIds = String.format("%d:%d", _appEntry.ownerId, _appEntry.elementId);

                            // Only a non-empty startUrl opens WebAppUrlActivity. Title, own URLs
                            // and ids are passed as strings, with null replaced by an empty string
                            // through orDefault.
                            if (_startUrl != null && _startUrl.length() > 0)
                            {
                                _webAppIntent = new Intent(getMainActivity(), WebAppUrlActivity.class);

                                BundleUtils.putString(_webAppIntent, "web_app_title_param", StringUtils.orDefault(_title, ""));
                                BundleUtils.putString(_webAppIntent, "web_app_start_url_param", StringUtils.orDefault(_startUrl, ""));
                                BundleUtils.putString(_webAppIntent, "web_app_own_urls_param", StringUtils.orDefault(_ownUrls, ""));
                                BundleUtils.putString(_webAppIntent,"web_app_element_ids_param",StringUtils.orDefault(_elementIds, ""));

                                BaseActivity.startTrackedActivity(ServicesFragment.this, _webAppIntent, "sf:start_app");
                                return;
                            }
                            else
                            {
                                // Without a start URL, nothing opens: the user sees a long toast
                                // showing the owner:element ids, and a warning is logged.
                                Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", _appEntry.ownerId, _appEntry.elementId), Toast.LENGTH_LONG).show();
                                Log.warn("Services","! no startUrl for " + _appEntry.toString());
                                return;
                            }
                        }

                        // Folders follow the same path as app entries but have no action check and
                        // no own URLs, so that parameter is always sent empty.
                        if (_item instanceof Folder)
                        {
                            final Folder _appEntry = (Folder)_item;

                            final String _title = _appEntry.getTitle();
                            final String _startUrl = _appEntry.getStartUrl();
                            final String _elementIds = String.format("%d:%d", _appEntry.getOwnerId(), _appEntry.getElementId());

                            if (_startUrl != null && _startUrl.length() > 0)
                            {
                                _webAppIntent = new Intent(getMainActivity(), WebAppUrlActivity.class);

                                BundleUtils.putString(_webAppIntent, "web_app_title_param", StringUtils.orDefault(_title, ""));
                                BundleUtils.putString(_webAppIntent, "web_app_start_url_param", StringUtils.orDefault(_startUrl, ""));
                                BundleUtils.putString(_webAppIntent, "web_app_own_urls_param", StringUtils.orDefault("", ""));
                                BundleUtils.putString(_webAppIntent,"web_app_element_ids_param",StringUtils.orDefault(_elementIds, ""));

                                BaseActivity.startTrackedActivity(ServicesFragment.this, _webAppIntent, "sf:start_app");
                                return;
                            }
                            else
                            {
                                Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", _appEntry.getOwnerId(), _appEntry.getElementId()), Toast.LENGTH_LONG).show();
                                Log.warn("Services","! no startUrl for " + _appEntry.toString());
                                return;
                            }
                        }
                    }
                },new ServiceListAdapter2.ItemMoveListener()
                {
                    @Override
                    public void onItemAction(ForumItems.AppEntry item, int actionType)
                    {
                        // Reordering applies only to app entries; in folder mode every move is
                        // ignored.
                        if (Logger.isFolderMode() == true)
                        {
                            return;
                        }

                        if (services == null || item == null)
                        {
                            return;
                        }

                        // actionType 0 moves the item one step toward the top and any other value
                        // moves it one step down. An item not found stays at -1 and is rejected
                        // below.
                        final int _oldPosition = services.indexOf(item);
                        int _newPosition = _oldPosition;
                        if (_newPosition >= 0)
                        {
                            if (actionType == 0)
                            {
                                _newPosition--;
                            }
                            else
                            {
                                _newPosition++;
                            }
                        }

                        // Works on a copy, so services is only replaced after the order has been
                        // saved, inside the posted runnable.
                        final ArrayList<Object> _reordered = new ArrayList<Object>();
                        _reordered.addAll(services);

                        // Moving the first item up or the last item down lands outside the list,
                        // and the move is dropped.
                        if (_newPosition < 0 || _newPosition >= _reordered.size())
                        {
                            return;
                        }

                        // Computed before the removal. With [A,B,C,D], moving B down gives
                        // position 2; removing B leaves [A,C,D], and inserting at 2 gives
                        // [A,C,B,D]. Moving C down gives 3, the last index, so C is appended,
                        // giving [A,B,D,C].
                        final boolean _last = _newPosition == _reordered.size() - 1;

                        _reordered.remove(item);
                        if (_last == true)
                        {
                            _reordered.add(item);
                        }
                        else
                        {
                            _reordered.add(_newPosition, item);
                        }

                        // The new order is saved before the on-screen list changes, and it is
                        // saved even when the list or adapter is unbound.
                        ForumItems.saveOrder(_reordered);

                        if (servicesList != null && adapter != null)
                        {
                            // The list refill and the notify run together inside one posted
                            // runnable.
                            servicesList.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    services.clear();
                                    services.addAll(_reordered);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                },new ServiceListAdapter2.ItemRemoveListener()
                {
                    @Override
                    public void onItemAction(final ForumItems.AppEntry item, int actionType)
                    {
                        // Removal, like moving, is disabled in folder mode.
                        if (Logger.isFolderMode() == true)
                        {
                            return;
                        }

                        if (item == null)
                        {
                            return;
                        }

                        // Only actionType 0 starts a removal, and other values do nothing. Both
                        // branches ask for confirmation and act only when the dialog returns
                        // button code 2.
                        if (actionType == 0)
                        {
                            // Entries with ownerId -3 are removed through ForumItems.removeApp
                            // alone, without the ServiceRequests.removeElement call made in the
                            // other branch.
                            if(item.ownerId == -3)
                            {
                                DialogActivity.showDialog(
                                        getMainActivity(),
                                        new ru.talvovan.app_288000005793.utils.ConfirmDialog("Сервисы", "Удалить сервис?", 2, -1),
                                        new ru.talvovan.app_288000005793.utils.ConfirmDialog.ConfirmListener()
                                        {
                                            @Override
                                            public void onResult(ru.talvovan.app_288000005793.utils.ConfirmDialog dialog, int button)
                                            {
                                                if (button == 2)
                                                {
                                                    if (servicesList != null && adapter != null)
                                                    {
                                                        servicesList.post(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                // removeApp runs inside the posted runnable, so when
                                                                // the list or adapter is unbound the entry is not
                                                                // removed at all.
                                                                ForumItems.removeApp(item);
                                                                services.remove(item);
                                                                adapter.notifyDataSetChanged();
                                                                updateEmptyState();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        },
                                        false
                                );
                            }
                            else
                            {
                                DialogActivity.showDialog(
                                        getMainActivity(),
                                        new ru.talvovan.app_288000005793.utils.ConfirmDialog("Сервисы", "Удалить сервис?", 2, -1),
                                        new ru.talvovan.app_288000005793.utils.ConfirmDialog.ConfirmListener()
                                        {
                                            @Override
                                            public void onResult(ru.talvovan.app_288000005793.utils.ConfirmDialog dialog, int button)
                                            {
                                                if (button == 2)
                                                {
                                                    // The element is built from the entry's ids for the
                                                    // removeElement call below.
                                                    final ContactItem _element = ElementFactory.create(item.elementId, item.ownerId);

                                                    if (servicesList != null && adapter != null)
                                                    {
                                                        servicesList.post(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                services.remove(item);
                                                                adapter.notifyDataSetChanged();
                                                                updateEmptyState();

                                                            }
                                                        });
                                                    }

                                                    // Runs whether or not the local list could be
                                                    // updated; the local removal is posted only when the
                                                    // list and adapter are bound.
                                                    ServiceRequests.removeElement(_element, getMainActivity(), false, "Сервисы", true);
                                                }
                                            }
                                        },
                                        false
                                );
                            }
                        }
                    }
                },new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens the profile of the tapped entry only when both ids are
                        // non-negative. A tag of any other type leaves both at -1 and opens
                        // nothing.
                        if (v == null)
                        {
                            return;
                        }

                        final Object _item = v.getTag();
                        if (_item == null)
                        {
                            return;
                        }

                        int _elementId = -1;
                        int _ownerId;
                        if (_item instanceof ForumItems.AppEntry)
                        {
                            final ForumItems.AppEntry _appEntry = (ForumItems.AppEntry)_item;
                            _elementId = _appEntry.elementId;
                            _ownerId = _appEntry.ownerId;
                        }
                        else if (_item instanceof Folder)
                        {
                            final Folder _folder = (Folder)_item;
                            _elementId = _folder.getElementId();
                            _ownerId = _folder.getOwnerId();
                        }
                        else
                        {
                            _ownerId = -1;
                        }

                        if (_elementId >= 0 && _ownerId >= 0)
                        {
                            BaseActivity.openItemProfile(getMainActivity(), _ownerId, _elementId);
                        }
                    }
                },this);

        servicesList.setDivider(null);
        servicesList.setAdapter(adapter);

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName,"services_create");

        // Set last, so if anything above throws, the next call runs setup again.
        viewInitialized = true;
    }
    /**
     * Only re-notifies the adapter without reloading services; handleMessage uses it for the codes
     * that need no reload.
     */
    public void refreshAdapter()
    {
        BaseActivity.runOnUi(getMainActivity(), new Runnable(){
            @Override
            public void run()
            {
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Every resume sends a tab event and reloads with an adapter notify; in folder mode it
        // also calls AuthManager.requestUpdate(true).
        super.onResume();

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName,"services_resume");
        loadServices(true);

        if (Logger.isFolderMode() == true)
        {
            AuthManager.requestUpdate(true);
        }
    }
    @Override
    public void onStart()
    {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName,"services_start");
    }
		
    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates and sets up only when no view is cached; viewInitialized is reset first so that
        // setupViews runs for the new view.
        if (getCachedView() == null)
        {
            View valueView = (View) inflater.inflate(R.layout.fragment_services_list, container, false);
            viewInitialized = false;
            setCachedView(valueView);
            setupViews(valueView, savedInstanceState);
        }
        else
        {
            // When a view is already cached, removeCachedView is called before getCachedView's
            // result is returned.
            removeCachedView();
        }

        return getCachedView();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The value from the first trace call is passed to the second one.
        long _endTime = Logger.trace("SF.onActivityCreated>",0);
        Logger.trace("SF.onActivityCreated<",_endTime);
    }
    @Override
    public void saveState(Bundle outState)
    {
        // A null bundle is ignored, and any exception thrown while writing the tab name is caught
        // and dropped.
        if (outState == null)
        {
            return;
        }

        try
        {
            // tab name
            BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(tabName, ""));
        }
        catch (Exception ignored) {}
    }
    @Override
    protected void restoreStateFrom(Bundle savedState)
    {
        // The superclass restores first. tabName is overwritten only when the bundle actually held
        // "tab_name"; otherwise the current value stays.
        super.restoreStateFrom(savedState);

        if (savedState == null)
        {
            return;
        }

        // tab name
        BundleUtils.BundleValue _tabNameValue = BundleUtils.readString(savedState, "tab_name", tabName);
        if (_tabNameValue != null && _tabNameValue.found == true)
        {
            tabName = _tabNameValue.value;
        }
    }
    @Override
    public String describe()
    {
        return "ServicesFragment";
    }

    /**
     * Empty: clicks routed to the fragment itself, as the adapter's last listener, have no effect
     * here.
     */
    @Override
    public void onClick(View view)
    {
    }
    @Override
    public boolean handleMessage(Message m)
    {
        // Messages the base class handled return true here; every other message returns false,
        // even when one of the cases below handled it.
        if (super.handleMessage(m) == true)
        {
            return true;
        }

        switch (m.what)
        {
            // These codes only refresh the adapter over the existing list.
            case 65:
            case 64:
            case 67:
            case 86:
            case 192:
            {
                refreshAdapter();
                break;
            }
            // In folder mode this code falls through to case 3 and reloads; otherwise it is
            // ignored.
            case 185:
            {
                if (Logger.isFolderMode() == false)
                {
                    break;
                }
                // falls through to reload
            }
            case 3:
            {
                loadServices(true);
                break;
            }
            case 66:
            {
                // Reloads only when arg1 is MessageCodes.SERVICES or 333; any other arg1 leaves
                // the list as it is.
                if (m.arg1 == MessageCodes.SERVICES || m.arg1 == 333)
                {
                    loadServices(true);
                }
                break;
            }
        }

        return false;
    }
}
