/*
 * Shows a WebDAV file browser for the files of one element: a user, a shared folder of two users,
 * an organization, or a department group. newInstance packs the element key, folder mode and URLs
 * into arguments. initViews reads them back, or reads saved state, resolves which element's
 * folders to show, and derives breadcrumb URLs and a caption. It then creates a WebDavController
 * and hands it every view. After that the fragment mostly forwards lifecycle, back presses,
 * messages and configuration changes to that controller. onSaveInstanceState writes the
 * controller's URLs, history, mode and folder element back under the same keys that initViews
 * reads, so a recreated fragment resumes at the same page.
 */
package app.marks;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapters.ElementArgsHolder;
import app.animation.BundleUtils;
import app.animation.UrlBuilder;
import app.animation.WebDavHelper;
import app.core.Session;
import logging.Logger;
import contacts.ContactItem;
import elements.ElementFactory;
import app.model.FileAccess;
import app.element.tabs.ElementTabsController;
import controllers.WebDavController;
import config.AppMode;
import strings.StringUtils;

import java.util.ArrayList;
import java.util.Stack;

import ru.talvovan.app_288000005793.R;

public class OtherUserPublicFilesFragment extends BaseMarksFragment implements View.OnClickListener
{
    /**
     * Created anew by initViews; every hook below checks it for null because it does not exist
     * until a view has been bound.
     */
    public WebDavController presenter;

    /**
     * Parsed from bundle_param_element in initViews and set to -1 before parsing;
     * onSaveInstanceState and describe build the element key from these two fields.
     */
    private int elementType;
    private int elementId;

    private ViewGroup container = null;
    private boolean viewsBound = false;

    /**
     * A null entry yields an empty bundle, leaving initViews with mode 0 and element -1/-1;
     * element info is written only when the entry carries one, which lets initViews show that
     * element's folders instead.
     */
    public static OtherUserPublicFilesFragment newInstance(ElementArgsHolder.ElementArgs entry, int userFoldersMode) {
        Bundle args = new Bundle();

        if (entry != null) {
            args.putString("bundle_param_element", entry.elementKey);
            args.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userFoldersMode));

            args.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", entry.startUrl);
            args.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", entry.currentUrl);
            args.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", entry.topParentUrl);

            ContactItem element = entry.elementInfo;
            if (element != null)
                args.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.toKey(element));
        }

        OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the caption from the element type, the id and the folder mode. Type 2 is handled as a
     * user, groups get an organization or community wording, and other types get a kind looked up
     * by type or group kind.
     */
    public static String buildTitle(int elementId, int elementType, int userFoldersMode)
    {
        String caption;

        boolean isUserElement = (elementType == 2);
        if (isUserElement) {
            // A type-2 id equal to Session.getMyUserType() gets the fixed own-files caption; any
            // other type-2 id gets the plain files caption in mode 3 and the shared-files caption
            // in every other mode.
            if (elementId == Session.getMyUserType()) {
                // - "Мои файлы":
                caption = "Мои файлы";

            } else {
                // - "Файлы "{contact_name}"" или "Общие файлы с "{contact_name}"":
                ContactItem sourceElement = ElementFactory.create(elementId, 2);
                String elementName = ElementTabsController.getElementTitle(sourceElement);
                if (userFoldersMode == 3) {
                    caption = String.format("Файлы \"%s\"", elementName);
                } else {
                    caption = String.format("Общие файлы с \"%s\"", elementName);
                }
            }
        } else {
            // - "Файлы {kind} "{element_name}"":
            ContactItem item = ElementFactory.create(elementId, elementType);
            String elementName = ElementTabsController.getElementTitle(item);

            String commonFilesElementKind;
            // Groups get the community wording in business or community mode and the organization
            // wording otherwise; for non-groups, types 1 and 10 map directly, and any other type
            // gets the department kind only when group_in_org_type equals "отдел"
            // case-insensitively, else no kind.
            boolean isOrgElement = FileAccess.isGroup(item);
            if (isOrgElement) {
                if (AppMode.isBusinessMode() || AppMode.isCommunityMode()) {
                    commonFilesElementKind = "сообщества ";
                } else {
                    commonFilesElementKind = "организации ";
                }
            } else {
                switch (elementType) {
                    case 1:
                        commonFilesElementKind = "организации ";
                        break;
                    case 10:
                        commonFilesElementKind = "отдела ";
                        break;
                    default: {
                        String sGroupInOrgKind = item.getString("group_in_org_type", "");
                        commonFilesElementKind = (sGroupInOrgKind.toLowerCase().equals("отдел") ?
                                "отдела " : "");
                        break;
                    }
                }
            }

            // Each kind ends with a space, so a kind and the quoted name stay apart, while an
            // empty kind leaves just the word Файлы followed by the quoted name.
            caption = String.format("Файлы %s\"%s\"", commonFilesElementKind, elementName);
        }

        return caption;
    }

    /**
     * Returns the cumulative folder URLs from the WebDAV base down to the element's folder, or
     * null when WebDAV is off, there is no session, the element is not viewable, or it has no
     * shared files.
     */
    public static ArrayList<String> buildBreadcrumbs(int elementId, int elementType, int userFoldersMode)
    {
        if (!WebDavHelper.isEnabled())
            return null;

        WebDavHelper.Session session = WebDavHelper.getSession();
        if (session == null)
            return null;

        UrlBuilder.Builder urlBuilder = new UrlBuilder.Builder();

        urlBuilder.setBase(session.getBaseUrl());

        String folderComponent;
        ArrayList<String> points = new ArrayList<>();

        // Type 2 starts under the user folder root; the own id or mode 3 opens that user's folder
        // directly, and any other user opens the folder shared by the two users.
        boolean isMine = (elementType == 2);
        if (isMine) {
            points.add(WebDavHelper.getMyFolderName());

            int myId = Session.getMyUserType();

            // With my id 17 and element 42 in mode 0, points become [my folder, "17c", "42"];
            // swapping the ids gives the same path, since lower and higher are taken by value.
            if ((elementId == myId) || (userFoldersMode == 3)) {
                folderComponent = String.valueOf(elementId);
            } else {
                // Общая папка двух пользователей: "{меньший id}c", затем "{больший id}"
                int higherId = Integer.max(myId, elementId);
                int lowerId = Integer.min(myId, elementId);
                points.add(String.format("%dc", lowerId));
                folderComponent = String.format("%d", higherId);
            }

        } else if (FileAccess.isOrgElement(elementType, elementId)) {
            // Папка своей организации
            folderComponent = WebDavHelper.getOrgFolderName();

        } else {

            // Other elements need view access under FileAccess.getAccess() and, unless the type is
            // 10, a department group kind; failing either check returns null.
            ContactItem item = ElementFactory.create(elementId, elementType);
            boolean hasAccess = item.canView(FileAccess.getAccess(), false);
            if (!hasAccess)
                return null;

            // Кроме типа 10, общие файлы есть только у отделов
            if (elementType != 10) {
                String sGroupInOrgKind = item.getString("group_in_org_type", "");
                boolean isDepartment = sGroupInOrgKind.toLowerCase().equals("отдел");
                if (!isDepartment)
                    return null;
            }

            // The common folder root is added before the element id, so the path reads common
            // folder, then id.
            points.add(WebDavHelper.getCommonFolderName());
            folderComponent = String.valueOf(elementId);
        }

        points.add(folderComponent);

        ArrayList<String> breadcrumbs = new ArrayList<String>();

        // The builder keeps every appended point, so for points [a, b, c] the list holds the URLs
        // for base/a, base/a/b and base/a/b/c in that order, and the last entry is the deepest
        // folder.
        for (int i = 0; i < points.size(); ++i) {
            urlBuilder.append(points.get(i));
            String breadcrumb = urlBuilder.toUrl(urlBuilder);
            breadcrumbs.add(breadcrumb);
        }

        return breadcrumbs;
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (presenter != null)
            presenter.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null)
            presenter.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (presenter != null)
            presenter.onStop();
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        // Without a presenter the URLs default to null, the history to null, the mode to 0 and the
        // folder element to -1/-1, so a save before binding still writes the element key, with the
        // URLs stored as empty strings.
        if (null == outState)
            return;

        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> history = null;
        int userFoldersMode = 0;

        // These hold the presenter's folder element, which can differ from the fragment's own
        // element; initViews later reads them back as the shown element.
        int fakeElementId = -1;
        int fakeElementType = -1;

        if (presenter != null) {
            startUrl = presenter.startUrl;
            currentUrl = presenter.currentUrl;
            topParentUrl = presenter.topParentUrl;
            history = presenter.pagesHistory;
            userFoldersMode = presenter.userFoldersMode;
            fakeElementId = presenter.elementId;
            fakeElementType = presenter.elementType;
        }

        // Any failure while writing state is swallowed, so a partly written bundle is possible and
        // is not reported.
        try {
            BundleUtils.putString(outState, "bundle_param_element", ContactItem.makeKey(elementType, elementId));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", StringUtils.joinHistory(history));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.orDefault(topParentUrl, ""));
            BundleUtils.putInt(outState, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", userFoldersMode);

            // Written only for a positive id and type, matching the check initViews applies when
            // it reads this key back.
            if ((fakeElementId > 0) && (fakeElementType > 0))
                BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.makeKey(fakeElementType, fakeElementId));

        } catch (Exception e) {
            // ошибки сохранения состояния игнорируются
        }
    }

    @Override
    public String describe() {
        // For example, the result is the class name, a '>' and the key made from the fragment's
        // type and id.
        String elementKey = ContactItem.makeKey(elementType, elementId);
        return String.format("OtherUserPublicFilesFragment>%s", elementKey);
    }

    @Override
    public boolean shouldInterceptBack() {
        // The back press goes to the presenter first; without one the fragment reports it as not
        // handled.
        if (presenter != null) {
            boolean handled = presenter.handleBack();
            return handled;
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // Messages the presenter does not consume fall through to the base fragment's handling.
        if (presenter != null) {
            boolean handled = presenter.handleMessage(message);
            if (handled)
                return true;
        }
        return super.handleMessage(message);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (presenter != null)
            presenter.onConfigurationChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        long timing = Logger.trace("OUPFF.onCreateView>", 0);

        View view = getCachedView();

        // Only the fresh-inflate path caches the new view and calls initViews, so the presenter is
        // rebuilt only when a view is inflated here.
        boolean reuseCachedView = (view != null);
        if (!reuseCachedView) {
            view = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);

            this.container = container;
            this.viewsBound = false;
            setCachedView(view);
            initViews(view, savedInstanceState);

        } else {
            removeCachedView();
        }

        Logger.trace("OUMF.onCreateView<", timing);

        return getCachedView();
    }

    public void applyPageState(int restoredElementId, String startUrl, String currentUrl, String topParentUrl, ContactItem element) {
        if (presenter != null) {
            presenter.restorePage(restoredElementId, startUrl, currentUrl, topParentUrl, element);
        }
    }

    public void initViews(View view, Bundle savedInstanceState) {
        if (viewsBound)
            return;

        if (null == view)
            return;

        // Arguments come from getArgsOrDefault with the saved state, so both the newInstance
        // arguments and the keys written by onSaveInstanceState are read here.
        Bundle args = getArgsOrDefault(savedInstanceState);

        boolean isUserType = false;
        elementId = -1;
        elementType = -1;
        int folderElementId = -1, folderElementType = -1;

        int folderMode;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> history = null;
        String startUrl = null;

        if (args != null) {
            Logger.ElementPosition position = ContactItem.parsePosition(BundleUtils.getString(args, "bundle_param_element", ""));
            elementType = position.type;
            isUserType = (elementType == 2);
            elementId = position.id;
            // The element whose folders are shown, when another one was chosen (modes 4-7).
            Logger.ElementPosition shown = ContactItem.parsePosition(BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ""));
            // A shown element with positive type and id replaces the fragment's own element for
            // breadcrumbs, title and the presenter, while elementType and elementId keep the
            // original.
            if (shown.type > 0 && shown.id > 0) { folderElementType = shown.type; folderElementId = shown.id; }

            startUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            topParentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            String joinedHistory = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null);
            history = StringUtils.parseHistory(joinedHistory);

            folderMode = BundleUtils.getInt(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);

        } else {
            folderMode = 0;
        }

        // Without a valid shown element the folder element is the fragment's own, possibly -1/-1
        // when no arguments existed.
        if (folderElementId < 0) { folderElementId = elementId; folderElementType = elementType; }
        // Свой пользователь -- папка "Мои файлы"
        boolean myUserFolder = isUserType && (elementId == Session.getMyUserType());
        // Looking at your own user always forces mode 1, whatever mode was passed in.
        if (myUserFolder) {
            folderMode = 1;
        }

        ArrayList<String> breadcrumbs = buildBreadcrumbs(folderElementId, folderElementType, folderMode);
        // A missing start URL becomes the deepest breadcrumb, and missing current and top-parent
        // URLs then copy it; with no breadcrumbs all three stay null.
        if (startUrl == null) {
            boolean hasBreadcrumbs = (breadcrumbs != null) && (breadcrumbs.size() > 0);
            if (hasBreadcrumbs) {
                startUrl = breadcrumbs.get(breadcrumbs.size() - 1);
            }
        }
        if (currentUrl == null) {
            currentUrl = startUrl;
        }
        if (topParentUrl == null) {
            topParentUrl = startUrl;
        }

        String title = buildTitle(folderElementId, folderElementType, folderMode);

        LinearLayout totalLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout listViewLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout upperButtons = (LinearLayout)view.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout copyMoveButtons = (LinearLayout)view.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView listView = (ListView)view.findViewById(R.id.webdavPublicFilesListView);
        LinearLayout noItemsLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView)view.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView tabColumnCaptionText = (TextView)view.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView menuBtn = (ImageView)view.findViewById(R.id.webdavPublicFilesMenuBtn);
        LinearLayout noFilesLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noFilesCaptionText = (TextView)view.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout uploadFileLayout = (RelativeLayout)view.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadFileImg = (ImageView)view.findViewById(R.id.webdavPublicFilesUploadFileImg);
        LinearLayout preloaderLayout = (LinearLayout)view.findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView preloaderImg = (ImageView)view.findViewById(R.id.webdavPublicFilesPreloaderImageView);

        // The presenter gets the resolved folder element and mode, not the fragment's own element,
        // and owns all the views passed in afterwards.
        presenter = new WebDavController(getMainActivity(), title, startUrl, currentUrl, history, topParentUrl, breadcrumbs, folderElementId, folderElementType, folderMode);
        presenter.setViews(totalLayout, listViewLayout, upperButtons, copyMoveButtons,
                listView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionText,
                tabColumnCaptionText, menuBtn, noFilesLayout, noFilesCaptionLayout,
                noFilesCaptionText, uploadFileLayout, uploadFileImg,
                preloaderLayout, preloaderImg);
    }
}
