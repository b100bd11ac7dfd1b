/*
 * Shows the messages page for a single cell, identified by a group and element pair. `bindViews`
 * recovers that pair from a key string stored in the arguments or saved state, and `saveState`
 * writes it back in the same form. `onCreateView` inflates the layout into a cached view and binds
 * it only once. On resume and on configuration change, `refreshLiveStatus` posts a lazily built
 * runnable that redraws the live status panel through `LiveStatusHelper`. That panel shares the
 * `expanded` flag with its click listener and with `onStop`.
 */
package app.marks;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.LiveStatusHelper;
import app.animation.ViewUtils;
import app.animation.BundleUtils;
import contacts.ContactItem;
import app.element.tabs.AppSettings;
import logging.Logger;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

/**
 * Страница с сообщениями, относящимися к одной-единственной данной ячейке, задаваемой координатами группы и элемента
 */
public class OneElementMessagesFragment extends BaseMarksFragment
        implements View.OnClickListener {

    // Параметры этой страницы
    private int elementGroup = -1;
    /**
     * Both coordinates stay -1 until `bindViews` parses them. They feed the screen name, the
     * description and the saved key.
     */
    private int elementItem = -1;

    // Динамический статус ячейки
    private boolean expanded = false;
    /**
     * Created once by `refreshLiveStatus` and reused afterwards. It reads `expanded` and the view
     * fields each time it runs, so it always uses their current values.
     */
    public Runnable updateRunnable = null;
    /**
     * The live status views are looked up in `bindViews` and may be null. `refreshLiveStatus`
     * posts nothing when the layout is null.
     */
    private LinearLayout liveStatusLayout;
    private ScrollView liveStatusScrollView;
    private TextView liveStatusText;
    private RelativeLayout liveStatusBtnLayout;
    private ImageView liveStatusBtnImage;

    private String getStatusText() {
        return null;
    }

    public static String buildMessagesKey(int elementGroup, int elementItem) {
        // For example, group 3 and item 7 give "3:7=messages".
        return String.format("%d:%d=messages", elementGroup, elementItem);
    }

    @Override
    public String getScreenName() {
        String result;

        // Fragments for the same cell get the same screen name.
        result = buildMessagesKey(elementGroup, elementItem);
        return result;
    }

    /**
     * Описание страницы
     * @return - строка с описанием
     */
    @Override
    public String describe() {
        String result;
        // With group 3 and item 7 this yields "OneElementMessagesFragment>element=3:7".
        String elementDescription = String.format("element=%d:%d", elementGroup, elementItem);
        result = String.format("OneElementMessagesFragment>%s", elementDescription);
        return result;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class handles the message first, and a true result ends processing here.
        if (super.handleMessage(msg) == true) {
            return true;
        }
        int what = msg.what;
        // This page handles no messages of its own, so callers see false and can keep dispatching.
        return false;
    }

    @Override
    public void saveState(Bundle outState) {
        // A null bundle is skipped, so nothing is saved.
        if (outState == null) {
            return;
        }
        try {
            // The key is saved under the same name that `bindViews` reads, so the cell survives
            // recreation. Any exception is swallowed so that saving never throws.
            String elementKey = ContactItem.makeKey(elementGroup, elementItem);
            BundleUtils.putString(outState, "bundle_param_element", elementKey);
        } catch(Exception e) {

        }
    }

    /**
     * Guards `bindViews` against binding the same view twice. `onCreateView` clears it before
     * binding a freshly inflated view.
     */
    private boolean viewBound = false;

    public void bindViews(View view, Bundle savedInstanceState) {
        if (viewBound == true) return;

        if (view == null) {
            return;
        }

        // Извлечь параметры страницы
        elementGroup = -1;
        // Both coordinates are reset first, so they stay -1 when no argument bundle is available.
        elementItem = -1;
        Bundle arguments = this.getArgsOrDefault(savedInstanceState);
        if (arguments != null) {
            // A missing key yields an empty string, which is passed unchanged to `parsePosition`.
            String elementKey = BundleUtils.getString(arguments, "bundle_param_element", "");
            Logger.ElementPosition contactItem = ContactItem.parsePosition(elementKey);
            elementGroup = contactItem.group;
            elementItem = contactItem.element;
        }

        LinearLayout noMessagesLayout = view.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        TextView noMessagesCaption = view.findViewById(R.id.oneElementNoMessagesCaptionView);
        ViewUtils.applyTextColor(noMessagesCaption, getMainActivity());
        ViewUtils.applyTextStyle(noMessagesCaption, AppSettings.getTextSize());
        noMessagesCaption.setIncludeFontPadding(false);
        {
            // The size is applied before it is read back, so the padding below matches it. For
            // example, a 42px text size gives 42px of padding on every side.
            ViewUtils.applyTextSize(noMessagesCaption, getMainActivity());
            // отступы вокруг размером с текст
            int textSize = (int) noMessagesCaption.getTextSize();
            noMessagesLayout.setPadding(textSize,textSize,textSize,textSize);
            noMessagesLayout.setBackground(null);
        }
        noMessagesCaption.setText("Сообщения недоступны");
        // The caption starts hidden.
        noMessagesLayout.setVisibility(View.GONE);

        liveStatusScrollView = (ScrollView) view.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        liveStatusLayout = (LinearLayout) view.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        liveStatusText = (TextView) view.findViewById(R.id.oneElementMessagesLiveStatusText);
        ViewUtils.setupLiveStatusText(liveStatusText);
        liveStatusBtnLayout = (RelativeLayout) view.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        liveStatusBtnImage = (ImageView) view.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
        if (liveStatusLayout != null) {
            // The panel starts hidden and is shown only by the helper call in `refreshLiveStatus`.
            liveStatusLayout.setVisibility(View.GONE);
        }

        viewBound = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //
        // Если кэш view пустой, создадим view, заполним и зажигаем первичную инициализацию
        //

        if (getCachedView() == null) {
            // The view is inflated with attachToRoot set to false, so the container is used only
            // for layout parameters.
            View fragmentView = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);

            // обновление кэша view
            viewBound = false;
            // The flag is cleared before caching, so the following `bindViews` call runs on the
            // new view.
            setCachedView(fragmentView);

            bindViews(fragmentView, savedInstanceState);
        }
        else {
            // When a cached view exists it is removed here, and the method returns whatever
            // `getCachedView` reports after that removal.
            removeCachedView();
        }

        return getCachedView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment tag is reported through `invokeStringCallback` on both resume and pause.
        invokeStringCallback(getTag());

        // The panel is redrawn each time the page becomes visible.
        refreshLiveStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        invokeStringCallback(getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the fragment collapses the panel, so it reopens collapsed.
        this.expanded = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The value returned by the first trace call is passed to the second, which pairs the
        // entry and exit records.
        long t = Logger.trace("OEMF.onActivityCreated>", 0L);
        Logger.trace("OEMF.onActivityCreated<", t);
    }

    private void refreshLiveStatus() {
        if (this.updateRunnable == null) {
            this.updateRunnable = new Runnable() {
                @Override
                public void run() {
                    String statusText = getStatusText();
                    // The text size is fixed at 10dp, converted to pixels for the current screen.
                    int textSize = ViewUtils.dpToPx(10.0F, getActivity());
                    Point screenSize = OneElementMessagesFragment.this.getScreenSize();
                    int availableWidthToShowWithCheckIcon = screenSize.x;
                    // The check-icon width uses the full screen width, and the button width uses
                    // half the screen height. A 1080x1920 screen gives 1080 and 960.
                    int availableWidthToShowWithBtn    = screenSize.y / 2;

                    SpannableStringBuilder txt = null;
                    // When there is no status text, the helper receives null instead of a builder.
                    if ( statusText != null ) {
                        txt = new SpannableStringBuilder(statusText);
                    }

                    LiveStatusHelper.LiveStatusState state = LiveStatusHelper.showLiveStatus(
                            OneElementMessagesFragment.this.liveStatusScrollView,
                            OneElementMessagesFragment.this.liveStatusLayout,
                            OneElementMessagesFragment.this.liveStatusText,
                            OneElementMessagesFragment.this.liveStatusBtnLayout,
                            OneElementMessagesFragment.this.liveStatusBtnImage,
                            txt,
                            true,
                            availableWidthToShowWithCheckIcon,
                            availableWidthToShowWithBtn,
                            textSize,
                            OneElementMessagesFragment.this.expanded,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each click flips the flag and redraws, which runs the same
                                    // shared runnable again.
                                    OneElementMessagesFragment.this.expanded = !OneElementMessagesFragment.this.expanded;
                                    refreshLiveStatus();
                                    return;
                                }
                            }
                    );
                    // The state returned by the helper replaces the local flag, and a forced
                    // collapse overrides it with false.
                    OneElementMessagesFragment.this.expanded = state.expanded;
                    if ( state.forceCollapse ) {
                        OneElementMessagesFragment.this.expanded = false;
                    }
                    return;
                }
            };
        }
        if (this.liveStatusLayout != null) {
            // Posting to the layout defers the redraw until the view's message queue runs it. The
            // redraw is then routed through `BaseActivity.runOnUi` on behalf of this fragment.
            this.liveStatusLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.runOnUi(OneElementMessagesFragment.this, OneElementMessagesFragment.this.updateRunnable);
                    return;
                }
            });
        }
        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size changes on rotation, so the widths passed to the helper are recomputed.
        refreshLiveStatus();
    }

    /**
     * Clicks on the status button go to the anonymous listener in `refreshLiveStatus`, not to this
     * method.
     */
    @Override
    public void onClick(View v) {

    }
}
