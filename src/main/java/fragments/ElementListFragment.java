package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.animation.BundleUtils;
import app.animation.Log;
import app.animation.ViewUtils;
import app.marks.BaseMarksFragment;
import contacts.ContactItem;
import elements.ElementFactory;
import logging.Logger;

/**
 * A page of an element listing what the server gives for it (posts of its feed, messages with a
 * user), newest last, filtered by a search string. A tapped entry is opened above the list;
 * dismiss closes it again.
 */
public abstract class ElementListFragment extends BaseMarksFragment {

    protected ContactItem element;
    protected String search = "";
    /** The opened entry's ids, -1 when none is open. */
    protected int openSerId = -1;
    protected int openNumId = -1;

    private final ArrayList<JSONObject> entries = new ArrayList<>();
    private final ArrayList<JSONObject> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView openText;
    private TextView stateText;
    protected ListView listView;
    /** The page's own adapter of its rows, or null: a line of text each. */
    private BaseAdapter rows;

    /** The request of the list ("element/feed"...) and the reply's array name. */
    protected abstract String path();

    protected abstract String listName();

    /** The entry's line in the list. */
    protected abstract String describeEntry(JSONObject entry);

    /** The search string key in the page's arguments. */
    protected abstract String searchKey();

    /** Reads more of the list's reply. */
    protected void onEntries(JSONObject reply) {
    }

    /** The page's own adapter of its rows (made from the shown entries by showRows), or null. */
    protected BaseAdapter createRows() {
        return null;
    }

    /** Makes the rows of the page's own adapter from the shown entries. */
    protected void showRows(List<JSONObject> shown) {
    }

    /** Reads the page's own arguments (after the element and the search). */
    protected void readArgs(Bundle args) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArgsOrDefault(savedInstanceState);
        Logger.ElementPosition position = ContactItem.parsePosition(BundleUtils.getString(args, "bundle_param_element", ""));
        element = ElementFactory.create(position.second, position.first);
        search = BundleUtils.getString(args, searchKey(), "");
        readArgs(args);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = ViewUtils.dpToPx(8, getActivity());
        stateText = new TextView(getActivity());
        stateText.setPadding(pad, pad, pad, pad);
        openText = new TextView(getActivity());
        openText.setPadding(pad, pad, pad, pad);
        openText.setVisibility(View.GONE);
        listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        rows = createRows();
        listView.setAdapter(rows != null ? rows : adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                JSONObject entry = shown.get(index);
                openSerId = entry.optInt("ser", -1);
                openNumId = entry.optInt("num", -1);
                showOpen();
            }
        });
        layout.addView(stateText);
        layout.addView(openText);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        load();
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (element != null) {
            BundleUtils.putString(outState, "bundle_param_element", ContactItem.toKey(element));
            BundleUtils.putString(outState, searchKey(), search);
        }
    }

    @Override
    public void onRefreshRequested(boolean thenSave) {
        load();
    }

    private void load() {
        new ElementPageLoader(path(), element) {
            @Override
            void onLoaded(JSONObject reply, String error) {
                if (reply == null) {
                    stateText.setText("Не удалось загрузить: " + error);
                    stateText.setVisibility(View.VISIBLE);
                    return;
                }
                entries.clear();
                JSONArray list = reply.optJSONArray(listName());
                for (int i = 0; list != null && i < list.length(); i++) {
                    entries.add(list.optJSONObject(i));
                }
                onEntries(reply);
                refilter();
                showOpen();
            }
        }.execute();
    }

    /** Shows the entries whose text holds the search string. */
    protected void refilter() {
        shown.clear();
        adapter.clear();
        String needle = search.toLowerCase();
        for (JSONObject entry : entries) {
            String line = describeEntry(entry);
            if (line.toLowerCase().contains(needle)) {
                shown.add(entry);
                adapter.add(line);
            }
        }
        adapter.notifyDataSetChanged();
        showRows(shown);
        if (rows != null) rows.notifyDataSetChanged();
        stateText.setText(shown.isEmpty() ? "Нет сообщений" : (search.length() > 0 ? "Поиск: " + search : ""));
        stateText.setVisibility(stateText.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showOpen() {
        JSONObject open = null;
        for (JSONObject entry : entries) {
            if (entry.optInt("ser", -1) == openSerId && entry.optInt("num", -1) == openNumId) open = entry;
        }
        if (openText == null) {
            return;
        }
        openText.setVisibility(open == null ? View.GONE : View.VISIBLE);
        openText.setText(open == null ? "" : describeEntry(open));
        if (open != null) {
            int index = shown.indexOf(open);
            if (index >= 0) listView.setSelection(index);
        }
    }

    public ContactItem getElement() {
        return element;
    }

    /** Drops the search; all entries are shown again. */
    public void clearSearch() {
        search = "";
        refilter();
    }

    /** Closes the opened entry. */
    public void dismiss() {
        openSerId = -1;
        openNumId = -1;
        showOpen();
    }

    public void notifyUserInteraction(String source) {
        Log.debug("ELEMENT_PAGE", describe() + " " + source);
    }

    /** The link of the entry at this position (ser, num) of the element's page. */
    public String describeElement(Logger.ElementPosition position) {
        return String.format("%s/%s/%d:%d", path(), ContactItem.toKey(element), position.serId, position.numId);
    }

    protected int countShown() {
        return shown.size();
    }
}
