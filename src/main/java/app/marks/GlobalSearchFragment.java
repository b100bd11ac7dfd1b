/*
 * Runs a search tab in one of several modes chosen by searchType. People, messages and forum posts
 * are fetched from the server by background tasks, and marks are searched in the local database by
 * a MarkSearchLoader. initViews builds the history list, the results list and, for mode 0, three
 * filter checkboxes. runSearch turns the typed text into request parameters with buildSearchParams
 * and starts either a SearchTask or the mark loader. Server results come back as a SearchPayload
 * under code 173 and mark pages under codes 15221 or 15222; handleMessage routes both into
 * updateLists, which swaps the visible list and refreshes the adapters.
 */
package app.marks;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.ContactListAdapter;
import app.adapters.ContactUser;
import app.adapters.MarkItem;
import app.adapters.MarkListAdapter;

import app.animation.BackgroundTask;
import app.animation.BundleUtils;
import app.animation.ConnectionConfigurer;
import app.animation.ContextMenus;
import app.animation.CursorMapper;
import app.animation.DrawableHelper;
import app.animation.EventBus;
import app.animation.JsonUtils;
import app.animation.ListViewStyler;
import app.animation.Log;
import app.animation.MarkSearchLoader;
import app.animation.ServerConfig;
import app.animation.ThreadTagger;
import app.animation.ViewUtils;

import logging.Logger;

import app.element.tabs.ElementMarksController;
import app.element.tabs.GlobalSearchController;

import contacts.ContactItem;
import elements.ElementFactory;
import app.model.FileAccess;

import app.favorites.FavoriteChecker;

import app.db.Queries;
import config.FeatureFlags;
import app.storage.SearchHistory;

import strings.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.MarkEditActivity;
import ru.talvovan.app_288000005793.OtherUserActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;

// Фрагмент глобального поиска.
public class GlobalSearchFragment extends BaseMarksFragment implements View.OnClickListener {
    private ViewGroup container = null; //Контейнер нашей вьюшки
    private ListView lastQueriesList = null; //Список для вывода последних поисковых запросов
    private ListView currentResultsList = null; //Список для вывода результатов текущего запроса
    private LinearLayout nothingFoundLayout = null; //Лэйаут сообщения об отсутствии совпадений
    private TextView nothingFoundCaption = null; //Сообщение об отсутствии совпадений
    private ImageView clearButton = null;
    private EditText searchText = null;

    private ArrayList<ContactUser> lastQueries = new ArrayList<ContactUser>(); //Последние поисковые запросы
    private ArrayList<ContactUser> currentResults = new ArrayList<ContactUser>(); //Текущие результаты поиска с последним запросом

    private ContactListAdapter lastQueriesAdapter = null; //Адаптер для списка последних запросов
    private ContactListAdapter currentResultsAdapter = null; //Адаптер для списка текущих результатов

    private HorizontalScrollView checkBoxScroll = null; //Для прокрутки/скрытия "Сотрудники, бывшие,..."
    private CheckBox firstCheckBox = null; //CheckBox "Сотрудники"
    private CheckBox secondCheckBox = null; //CheckBox "Бывшие"
    private CheckBox thirdCheckBox = null; //CheckBox "Группы"

    /**
     * Marks shown in mode 3. The mark adapter reads this same list object, so it is never
     * reassigned: every update clears and refills it in place under its own lock.
     */
    private ArrayList<MarkItem> markResults = new ArrayList<MarkItem>();
    /**
     * Adapter over markResults. It is created only in mode 3 and stays null in the other modes,
     * which is why every use checks it first.
     */
    private MarkListAdapter markAdapter = null;
    /**
     * Request id of the mark loader's current query. handleMessage drops any mark page whose arg1
     * differs, so pages from a canceled or replaced query never reach the list; -1 means no
     * request is current.
     */
    private int markLoaderId = -1;
    private int lastMarkLoaderId = -1;
    /**
     * Reused across searches: runSearch creates it once and afterwards only calls updateQuery on
     * it. A "load next page" action on a mark item cancels it and replaces it with a new loader
     * that starts at that item's offset.
     */
    private MarkSearchLoader markLoader = null;
    /**
     * Text of the current mark search. It is volatile because the cursor mappers read it while
     * mapping rows and stamp it onto each MarkItem they build.
     */
    private volatile String markSearchQuery = null;

    /**
     * Drawables keyed by string, shared with both contact adapters. It is cleared whenever a new
     * result set is shown, and message 86 removes single entries so that the next bind reloads
     * them.
     */
    private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
    /**
     * Maps a contact to its key in drawableCache, so that message 86 can find the cache entry when
     * it carries a ContactItem instead of a string key.
     */
    private HashMap<ContactItem, String> elementTitles = new HashMap<ContactItem, String>();

    public int searchType = -1; //Тип поиска: 0-сотрудники, 1-письма, 2-форум, 3-поиск по пометкам

    /**
     * Set from the arguments or the saved state, and consumed once by submitPendingQuery when the
     * fragment starts.
     */
    private String pendingQuery = null; //Текст запроса, который должен выполниться
    private ContactItem defaultElement = null; //Элемент по умолчанию
    /**
     * Holds "1" or "0" flags for the three checkboxes, each followed by ";", for example "1;0;1;".
     */
    private String checkboxState = ""; //Строка состояния checkBox'ов
    /**
     * While this is true, initViews returns at once, so the view setup runs once per inflation;
     * onCreateView resets it before each fresh inflate.
     */
    private boolean viewsInitialized = false; //Указывает, что все view проинициализированы

    /**
     * Ids of follow-up page requests that are still in flight. A "more" click is ignored while
     * this set is non-empty, and runSearch empties it. A returning page is appended only if its id
     * is still here, so pages that belong to an earlier search are discarded.
     */
    private HashSet<String> pendingRequestIds = new HashSet<String>();

    /**
     * Fetches the first page of a server search off the UI thread. doInBackground sends a GET to
     * the prepared URL and parses the JSON reply into ContactUser rows. onPostExecute posts them
     * as a SearchPayload without a requestId, which handleMessage treats as a new result set that
     * replaces the list.
     */
    public static class SearchTask extends BackgroundTask {
        private String url;
        /**
         * Error text for the fragment; an empty string means success. Every failure path stores a
         * message here, so the fragment shows a toast instead of results.
         */
        private String resultText = "";
        private String title = "";
        private String searchInfo = "";
        private String query = "";
        /**
         * Rows parsed from the reply. The payload receives this same list object, not a copy.
         */
        private ArrayList<ContactUser> results = new ArrayList<ContactUser>();
        /**
         * Captured from the fragment when the task is built, so that handleMessage can ignore
         * payloads that belong to another tab.
         */
        private int searchType = -1;
        private String tag = null;
        /**
         * The type filter, for example "&types=user,group". It is copied onto the "more" row so
         * that later pages use the same filter.
         */
        private String addParams = null;

        /**
         * Конструктор
         *
         * @param url  - URL поиска
         * @param str1 - заголовок
         * @param str2 - описание запроса для лога
         * @param fr   - фрагмент который отправил на поиск
         * @param qr   - поисковый запрос
         * @param ap   - дополнительные параметры
         */
        public SearchTask(String url, String str1, String str2, GlobalSearchFragment fr, String qr, String ap) {
            // The fragment's mode and id are read now, so a later change in the fragment does not
            // affect this request.
            this.url = url;
            this.title = str1;
            this.searchInfo = str2;
            this.searchType = (fr != null) ? fr.searchType : -1;
            this.query = qr;
            this.tag = fr.getFragmentId();
            this.addParams = ap;
        }

        @Override
        protected void onPreExecute() {
            // Starts with no error; doInBackground fills it in only on failure.
            resultText = "";
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Tags the worker thread with the fragment id. The finally block ends the tag on every
            // exit, including after an exception.
            ThreadTagger.begin(this.tag);

            try {
                URL urlObj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
                ConnectionConfigurer.configure(con);
                con.setRequestMethod("GET");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);
                // getResponseCode performs the request. Only 200 counts as success; any other code
                // becomes an error message, and the connection is passed to Log.logErrorResponse.
                int responseCode = con.getResponseCode();

                if (responseCode == 200) //Посылка успешна
                {
                    String responseText = StringUtils.readStream(con.getInputStream());
                    // parseSearchResponse fills results as a side effect and returns either an
                    // empty string or error text. A non-empty return logs the raw response next to
                    // the URL.
                    String resultText = parseSearchResponse(responseText);
                    this.resultText = resultText;
                    if ((resultText != null) && (resultText.length() > 0)) {
                        Log.warn("GSEARCH", String.format("error url=%s result=%s", url, responseText));
                    }
                } else {
                    resultText = String.format("Неправильный код ответа = %d", responseCode);
                    Log.warn("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", resultText, url, searchInfo));
                    Log.logErrorResponse(con);
                }

            } catch (final IOException ex) {
                // Only IOException is caught here; JSON problems are caught inside the parser and
                // come back as error text.
                Log.exception(ex);
                String msg = String.format("exception sending %s post url=%s", searchInfo, url);
                Log.warnException("GSEARCH", msg, ex);
                resultText = String.format("Ошибка отправки%s", StringUtils.withDetails(" - не удалось сделать запрос на сервер"));
            } finally {
                ThreadTagger.end(this.tag);
            }

            return null;
        }

        /**
         * Posting under code 173 hands the payload to the fragment's handleMessage, which drops it
         * if the tab's searchType does not match.
         */
        @Override
        protected void onPostExecute(Void args) {
            // Отправка результата фрагменту
            EventBus.post(173, 0, 0, new SearchPayload(resultText, results, searchType));
        }

        /**
         * Метод парсинга ответа JSON
         *
         * @param response - ответ сервера
         * @return текст ошибки (в случае отсутствия - пустая строка)
         */
        public String parseSearchResponse(String response) {
            // Results are cleared first, so a repeated parse never adds to old rows. A non-empty
            // "error" field is returned at once. Rows are read only when "data" is present and
            // "numfound" is positive; otherwise the no-data text is returned. Any exception while
            // parsing returns the format-error text.
            try {
                results.clear();
                JSONObject obj = new JSONObject(response);

                String errorStr = JsonUtils.getString(obj, "error", "");//Текст ошибки
                if (errorStr.length() > 0) {
                    return errorStr;
                }

                JSONArray dataArray = JsonUtils.getArray(obj, "data", null);//Массив поисковых результатов в ответе

                int numfound = JsonUtils.getInt(obj, "numfound", 0); //Общее количество найденных результатов

                if ((dataArray != null) && (numfound > 0)) //В ответе присутствуют данные
                {
                    for (int i = 0; i < dataArray.length(); i++) {
                        // Array entries that are not JSON objects are skipped without error.
                        Object dataObj = dataArray.get(i);

                        if (dataObj instanceof JSONObject) {
                            JSONObject item = (JSONObject) dataObj;

                            String name = JsonUtils.getString(item, "name", "");//Имя поста / заголовок сообщения
                            String subname = JsonUtils.getString(item, "subname", "");//Отображаемый подтекст
                            String avatar = JsonUtils.getString(item, "avatar", "");//Имя аватара
                            String elementIdStr = JsonUtils.getString(item, "id", "");//Id поста / сообщения
                            String numFoundItemStr = JsonUtils.getString(item, "numFound", "");
                            String forumStr = JsonUtils.getString(item, "forum", "");//Forum данного поста
                            int elementId;
                            int elementtype;
                            if (forumStr.length() > 0) //Если свойство forumStr есть, то отсюда берем id, а тип - форум
                            {
                                // The forum value becomes the id and the type is fixed at 9. A
                                // forum value that does not parse leaves -1, which the check below
                                // rejects.
                                elementId = StringUtils.parseInt(forumStr, -1);
                                elementtype = 9;
                            } else {
                                // Entries without a forum value carry a combined id, which
                                // parseServerId splits into an element id and a type.
                                Logger.ElementRef ref = ContactItem.parseServerId(elementIdStr);
                                elementId = ref.id;
                                elementtype = ref.type;
                            }
                            // The per-item count is -1 when it is missing or not numeric.
                            int numFoundItem = StringUtils.parseInt(numFoundItemStr, -1);

                            if ((elementId >= 0) && (elementtype >= 0)) //Всё в порядке - создаём запись
                            {
                                ContactUser newContact = new ContactUser(false, false, name, subname, avatar, elementId, elementtype, searchType, numFoundItem, query);
                                results.add(newContact);
                            }
                        }
                    }

                    //Добавляем специальный элемент "Ещё..." если количество найденных
                    //записей превышает один запрос
                    if (numfound > 30) {
                        // The first page asks for limit 30, so more than 30 hits means more exist.
                        // moreOffset is the count of rows the server returned, skipped ones
                        // included, e.g. 30 rows with 2 skipped still give offset 30.
                        ContactUser anotherItem = new ContactUser(false, false, "", "", "", -1, -1, searchType, 0, query);
                        // The "more" row has no element and empty texts; isMore is the flag that
                        // the click handler tests before anything else.
                        anotherItem.isMore = true;
                        anotherItem.moreOffset = dataArray.length();
                        anotherItem.addParams = addParams;

                        results.add(anotherItem);
                    }

                    return "";
                } else {
                    // Returned both for a missing "data" array and for a zero "numfound", even if
                    // the array has entries.
                    return "Нет данных";
                }
            } catch (Exception ex) {
                Log.exception(ex);
                Log.warnException("GSEARCH", String.format("error parseResponse()=%s", response), ex);
                return "Неправильный формат ответа";
            }
        }
    }

    /**
     * Loads a further page after a "more" row is tapped. Unlike SearchTask, it builds its own URL
     * from the server address, the query, the offset and the saved type filter. Its payload
     * carries a requestId, so handleMessage appends the rows to the current list instead of
     * replacing it.
     */
    public static class ExtendedSearchTask extends BackgroundTask {
        private String resultText = "";
        private String title = "";
        private String searchInfo = "";
        private String query = "";
        private ArrayList<ContactUser> results = new ArrayList<ContactUser>();
        private int searchType = -1;
        private String tag = null;
        /**
         * Index of the first row to fetch, taken from the moreOffset of the tapped row.
         */
        private int offset = 0;
        private String addParams = null;
        /**
         * Id from generateRequestId; handleMessage appends the page only while this id is still
         * pending.
         */
        private String requestId = null;

        /**
         * Конструктор
         *
         * @param str1     - заголовок
         * @param str2     - описание запроса для лога
         * @param fr       - фрагмент который отправил на поиск
         * @param qr       - поисковый запрос
         * @param ap       - дополнительные параметры
         * @param offs     - оффсет для дальнейшей загрузки результатов
         * @param requestId - идентификатор запроса
         */
        public ExtendedSearchTask(String str1, String str2, GlobalSearchFragment fr, String qr, String ap, int offs, String requestId) {
            this.title = str1;
            this.searchInfo = str2;
            this.searchType = (fr != null) ? fr.searchType : -1;
            this.query = qr;
            this.tag = fr.getFragmentId();
            this.addParams = ap;
            this.offset = offs;
            this.requestId = requestId;
        }

        @Override
        protected void onPreExecute() {
            resultText = "";
        }

        @Override
        protected Void doInBackground(Void... args) {
            ThreadTagger.begin(this.tag);

            // Declared outside the try so that the catch block can log whatever URL was built
            // before the failure.
            String url = "";
            try {
                url = ServerConfig.getServerUrl();
                url = Logger.buildApiUrl(url);
                // buildSearchParams adds the root group parameter just as runSearch does for the
                // first page, so every page of one search is filtered the same way.
                url += GlobalSearchFragment.buildSearchParams(query, searchType, offset, addParams);

                URL urlObj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
                ConnectionConfigurer.configure(con);
                con.setRequestMethod("GET");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);
                int responseCode = con.getResponseCode();

                if (responseCode == 200) //Посылка успешна
                {
                    String responseText = StringUtils.readStream(con.getInputStream());
                    // parseMoreResponse differs from the first-page parser only in how it decides
                    // on the next "more" row and its offset.
                    String resultText = parseMoreResponse(responseText);
                    this.resultText = resultText;
                    if ((resultText != null) && (resultText.length() > 0)) {
                        Log.warn("GSEARCH", String.format("error url=%s result=%s", url, responseText));
                    }
                } else {
                    resultText = String.format("Неправильный код ответа = %d", responseCode);
                    Log.warn("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", resultText, url, searchInfo));
                    Log.logErrorResponse(con);
                }

            } catch (final IOException ex) {
                Log.exception(ex);
                String msg = String.format("exception sending %s post url=%s", searchInfo, url);
                Log.warnException("GSEARCH", msg, ex);
                resultText = String.format("Ошибка отправки%s", StringUtils.withDetails(" - не удалось сделать запрос на сервер"));
            } finally {
                ThreadTagger.end(this.tag);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Отправка результата фрагменту
            SearchPayload payload = new SearchPayload(resultText, results, searchType);
            // The id makes handleMessage append instead of replace. An error payload also carries
            // it, which frees the id so that the next "more" click is accepted.
            payload.requestId = this.requestId;

            EventBus.post(173, 0, 0, payload);
        }

        /**
         * Метод парсинга ответа JSON
         *
         * @param response - ответ сервера
         * @return текст ошибки (в случае отсутствия - пустая строка)
         */
        public String parseMoreResponse(String response) {
            // Same reading rules as parseSearchResponse: results are cleared first, a non-empty
            // "error" field wins, no data gives the no-data text, and an exception gives the
            // format-error text.
            try {
                results.clear();
                JSONObject obj = new JSONObject(response);

                String errorStr = JsonUtils.getString(obj, "error", "");//Текст ошибки
                if (errorStr.length() > 0) {
                    return errorStr;
                }

                JSONArray dataArray = JsonUtils.getArray(obj, "data", null);//Массив поисковых результатов в ответе

                int numfound = JsonUtils.getInt(obj, "numfound", 0); //Общее количество найденных результатов

                // If "data" is an empty array but "numfound" is positive, no rows are added and
                // loadedCount equals offset. For example, offset 60 with an empty page and
                // numfound 75 adds another "more" row at offset 60.
                if ((dataArray != null) && (numfound > 0)) //В ответе присутствуют данные
                {
                    for (int i = 0; i < dataArray.length(); i++) {
                        Object dataObj = dataArray.get(i);

                        if (dataObj instanceof JSONObject) {
                            JSONObject item = (JSONObject) dataObj;

                            String name = JsonUtils.getString(item, "name", "");//Имя поста / заголовок сообщения
                            String subname = JsonUtils.getString(item, "subname", "");//Отображаемый подтекст
                            String avatar = JsonUtils.getString(item, "avatar", "");//Имя аватара
                            String elementIdStr = JsonUtils.getString(item, "id", "");//Id поста / сообщения
                            String numFoundItemStr = JsonUtils.getString(item, "numFound", "");
                            String forumStr = JsonUtils.getString(item, "forum", "");//Forum данного поста
                            int elementId;
                            int elementtype;
                            if (forumStr.length() > 0) //Если свойство forumStr есть, то отсюда берем id, а тип - форум
                            {
                                // A forum value that does not parse leaves -1 and the entry is
                                // dropped.
                                elementId = StringUtils.parseInt(forumStr, -1);
                                elementtype = 9;
                            } else {
                                Logger.ElementRef ref = ContactItem.parseServerId(elementIdStr);
                                elementId = ref.id;
                                elementtype = ref.type;
                            }
                            int numFoundItem = StringUtils.parseInt(numFoundItemStr, -1);

                            if ((elementId >= 0) && (elementtype >= 0)) //Всё в порядке - создаём запись
                            {
                                ContactUser newContact = new ContactUser(false, false, name, subname, avatar, elementId, elementtype, searchType, numFoundItem, query);
                                results.add(newContact);
                            }
                        }
                    }

                    //Добавляем специальный элемент "Ещё..." если количество найденных записей превышает сумму предыдущих и текущих загрузок
                    int loadedCount = offset + dataArray.length();
                    // The next offset counts all rows the server returned so far, skipped ones
                    // included. For example, offset 30 plus 30 returned rows gives 60; with numfound 75 a "more" row with offset 60 is
                    // added, and with numfound 60 none is.
                    if (numfound > loadedCount) {
                        ContactUser anotherItem = new ContactUser(false, false, "", "", "", -1, -1, searchType, 0, query);
                        anotherItem.isMore = true;
                        anotherItem.moreOffset = loadedCount;
                        anotherItem.addParams = addParams;

                        results.add(anotherItem);
                    }

                    return "";
                } else {
                    return "Нет данных";
                }
            } catch (Exception ex) {
                Log.exception(ex);
                Log.warnException("GSEARCH", String.format("error parseResponse()=%s", response), ex);
                return "Неправильный формат ответа";
            }
        }
    }

    /**
     * Carries a result from either task to handleMessage. A non-empty errorMessage means failure
     * and the items are ignored. A null requestId marks a first page, and a non-null one marks a
     * follow-up page.
     */
    public static class SearchPayload {
        public String errorMessage = null;
        public int searchType = -1;
        public String requestId;
        public ArrayList<ContactUser> items = new ArrayList<ContactUser>();

        public SearchPayload(String errStr, ArrayList<ContactUser> arr, int searchTp) {
            this.requestId = null;
            this.errorMessage = errStr;
            // Refers to the task's own list; showResults and appendSearchResults copy it before
            // they use it.
            this.items = arr;
            this.searchType = searchTp;
        }
    }

    /**
     * A missing text field passes null to runSearch. buildSearchParams turns null into "", and
     * runSearch answers that by showing the history.
     */
    private void submitCurrentQuery() {
        String queryText = (searchText != null) ? searchText.getText().toString() : null;
        runSearch(queryText);
    }

    /**
     * Builds an id from the fragment's toString and the current millisecond time, and registers it
     * in pendingRequestIds before returning it.
     */
    private String generateRequestId() {
        String baseId = String.format("%s_%d", toString(), System.currentTimeMillis());
        String requestId = baseId;
        while (pendingRequestIds.contains(requestId)) {
            // Makes the id unique when it is already pending, by appending the base again, for
            // example "F_100" becomes "F_100F_100".
            requestId = String.format("%s%s", requestId, baseId);
        }
        pendingRequestIds.add(requestId);
        return requestId;
    }

    /**
     * Used by runSearch and ExtendedSearchTask; always asks for the root group parameter when one
     * is configured.
     */
    public static String buildSearchParams(String query, int searchTp, int offset, String addParams) {
        return buildSearchParamsFull(query, searchTp, offset, addParams, true);
    }

    /**
     * Builds the query-string tail that is appended to the API URL; an empty or null query gives
     * "", which callers treat as nothing to search. Example for mode 0, query "ab", offset 0 and
     * addParams "&types=user", with no root group:
     * "&word=ab&mode=subjects&limit=30&offset=0&types=user".
     */
    public static String buildSearchParamsFull(String query, int searchTp, int offset, String addParams, boolean includeRootGroup) {
        if ((query == null) || (query.length() == 0)) {
            return "";
        }

        // Поиск по пометкам идёт по локальной базе - параметры не нужны
        if (searchTp == 3) {
            // Returns the raw, unencoded text, which runSearch hands to the mark loader as its
            // search text.
            return query;
        }

        String requestParams = "";
        try {
            // UTF-8 URL encoding keeps spaces and non-ASCII letters valid in the URL. If encoding
            // fails, "" is returned and the caller falls back to showing the history.
            String qParam = URLEncoder.encode(query, "utf-8");
            requestParams = String.format("&word=%s", qParam);
        } catch (final Exception ex) {
            Log.exception(ex);
            Log.warn("GSEARCH", String.format("getSearchParams error %s", ex.getMessage()));
            return "";
        }

        // Modes outside 0 to 2 get no mode parameter at all, only word, limit, offset and the
        // extras.
        switch (searchTp) {
        case 0:
            requestParams = String.format("%s&mode=subjects", requestParams);
            break;
        case 1:
        {
            String innerOrg = "";
            if (FeatureFlags.isCorporate() || FeatureFlags.isOrganizationMode()) {
                ContactItem org = FileAccess.getCurrentOrganization();
                int orgId = (org != null) ? org.getId() : -1;
                // Only a positive organization id is sent. For example, id 12 gives
                // "&mode=messages&inner_orgid=12", while a missing organization or id 0 leaves the
                // parameter out.
                if (orgId > 0) {
                    innerOrg = String.format("&inner_orgid=%d", orgId);
                }
            }
            requestParams = String.format("%s&mode=messages%s", requestParams, innerOrg);
            break;
        }
        case 2:
            requestParams = String.format("%s&mode=walls", requestParams);
            break;
        }

        // The limit of 30 must match the 30 checked in parseSearchResponse, or the "more" row will
        // appear at the wrong count.
        requestParams = String.format("%s&limit=%d&offset=%d", requestParams, 30, offset);

        // addParams is appended as it is, so it must already begin with "&".
        if ((addParams != null) && (addParams.length() > 0)) {
            requestParams = String.format("%s%s", requestParams, addParams);
        }
        if (includeRootGroup) {
            ContactItem root = FeatureFlags.getRootGroup();
            if (root != null) {
                requestParams = String.format("%s&root_group=%s", requestParams, root.getRootKey());
            }
        }

        return requestParams;
    }

    /**
     * Runs the query restored by initViews or restoreStateFrom. Posting to the text field defers
     * the search until the current UI work has finished, when searchText already holds the
     * restored text. pendingQuery is cleared just before submitting, so later onStart calls find
     * nothing to resubmit.
     */
    private void submitPendingQuery() {
        if ((pendingQuery != null) && (searchText != null)) {
            searchText.post(new Runnable() {
                @Override
                public void run() {
                    pendingQuery = null;
                    submitCurrentQuery();
                }
            });
        }
    }

    /**
     * Создание фрагмента
     *
     * @param searchTp     - тип поиска
     * @param queryStr     - строка запроса
     * @param checkBoxStr  - строка состояния "Сотрудники, бывшие, группы"
     * @param defaultElmStr - элемент по умолчанию
     * @return экземпляр фрагмента
     */
    public static GlobalSearchFragment newInstance(int searchTp, String queryStr, String checkBoxStr, String defaultElmStr) {
        // Uses the same keys that initViews reads and that saveState and restoreStateFrom write.
        // checkBoxStr uses the "1;0;1;" format, and defaultElmStr uses "kind:id".
        Bundle args = new Bundle();

        args.putInt("search_fragment_type", searchTp); //тип создаваемой вкладки
        args.putString("search_fragment_search_string", queryStr); //Строка для поиска
        args.putString("search_fragment_checkbox_string", checkBoxStr); //Строка для состояния CheckBox
        args.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElmStr); //Элемент по умолчанию

        GlobalSearchFragment fr = new GlobalSearchFragment();
        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends the tag and the action callback again each time the fragment returns to the
        // foreground.
        invokeStringCallback(getTag());
        invokeActionCallback();
        if (searchText != null && getMainActivity() != null) {
            // Requests the keyboard after a 300 ms delay, and only when both the text field and
            // the main activity exist.
            searchText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.showKeyboard(getMainActivity(), searchText, true);
                }
            }, 300);
        }
    }

    /**
     * Adds a follow-up page below the current rows.
     */
    public void appendSearchResults(ArrayList<ContactUser> extraResults) {
        drawableCache.clear();
        elementTitles.clear();
        // The old trailing "more" row is removed because the new page brings its own when more
        // results exist. For example, [a, b, more] plus [c, d, more] becomes [a, b, c, d, more].
        if (currentResults.size() > 0) {
            ContactUser last = currentResults.get(currentResults.size() - 1);
            if ((last != null) && last.isMore) {
                currentResults.remove(currentResults.size() - 1);
            }
        }

        // merged is a new list; updateLists copies it into currentResults, which the adapter
        // holds.
        ArrayList<ContactUser> merged = new ArrayList<ContactUser>();
        merged.addAll(currentResults);
        if (extraResults != null) {
            merged.addAll(extraResults);
        }

        // goToStart is false, so the list keeps its scroll position while the page is appended.
        updateLists(true, true, false, merged, markResults);
    }

    /**
     * Joins type names with commas: the base "user" and the value "group" give "user,group". An
     * empty or null value returns the base unchanged, and an empty base gives the value alone.
     */
    public String joinTypeParam(String baseParam, String value) {
        String param = StringUtils.orDefault(baseParam, "");
        if ((value == null) || (value.length() <= 0)) {
            return param;
        }
        if (param.length() > 0) {
            param = String.format("%s,%s", param, value);
        } else {
            param = value;
        }
        return param;
    }

    @Override
    public void onStart() {
        super.onStart();
        invokeStringCallback(getTag());
        invokeActionCallback();
        // Runs once per start; it does nothing unless a restored query is still waiting.
        submitPendingQuery();
    }

    /*
     * Обработчики событий интерфейса
     */

    /**
     * Событие: нажата кнопка
     *
     * @param view - view отправившее событие
     */
    @Override
    public void onClick(View view) {
        // The search button and the search icon share this handler; clicks from any other view are
        // ignored.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.fragmentGlobalSearchBtnSearch || viewId == R.id.fragmentGlobalSearchImgSearch) {
                submitCurrentQuery();
            }
        }
    }

    /**
     * Encodes the three checkboxes in the format that initViews parses, for example first and
     * third checked give "1;0;1;". Only mode 0 has checkboxes; every other mode returns
     * defaultValue unchanged.
     */
    public String buildCheckboxFilter(String defaultValue) {
        String checkboxStr = defaultValue;
        if (searchType == 0) {
            CheckBox cb1 = ((firstCheckBox != null) && firstCheckBox.isChecked()) ? firstCheckBox : null;
            CheckBox cb2 = ((secondCheckBox != null) && secondCheckBox.isChecked()) ? secondCheckBox : null;
            CheckBox cb3 = ((thirdCheckBox != null) && thirdCheckBox.isChecked()) ? thirdCheckBox : null;
            checkboxStr = String.format("%s;%s;%s;", (cb1 != null) ? "1" : "0", (cb2 != null) ? "1" : "0", (cb3 != null) ? "1" : "0");
        }
        return checkboxStr;
    }

    public String currentQueryText() {
        String queryStr = "";
        try {
            // If the text field is missing, this call throws and the empty catch turns that into
            // "".
            queryStr = searchText.getEditableText().toString();
        } catch (final Exception ex) {
        }
        return queryStr;
    }

    /**
     * The local lastQueries shadows the field of the same name and holds only the stored strings.
     */
    public ArrayList<ContactUser> buildHistoryItems() {
        ArrayList<ContactUser> items = new ArrayList<ContactUser>();
        ArrayList<String> lastQueries = new ArrayList<String>();
        String queryKey = GlobalSearchController.tagForPage(searchType);
        // History is stored per tab under the key that tagForPage gives for this mode.
        SearchHistory.load(queryKey, lastQueries, 0);
        if (lastQueries.size() > 0) {
            // When there is history, the result is a header row followed by one row per stored
            // query; without history it is an empty list. The header is built with both leading
            // flags true and each query with only the first, which the click handler reads as
            // history and header.
            ContactUser header = new ContactUser(true, true, "История поисковых запросов:", "", "", -1, -1, searchType, -1, null);
            items.add(header);
            for (int i = 0; i < lastQueries.size(); i++) {
                items.add(new ContactUser(true, false, lastQueries.get(i), "", "", -1, -1, searchType, -1, null));
            }
        }
        return items;
    }

    /**
     * Сохраняем состояние фрагмента
     *
     * @param outState - результат(набор параметров)
     */
    @Override
    public void saveState(Bundle outState) {
        // Writes the same keys as newInstance, so that restoreStateFrom and initViews can read
        // them back. Any exception is swallowed, which can leave a partly filled bundle.
        if (outState == null) {
            return;
        }
        try {
            BundleUtils.putInt(outState, "search_fragment_type", searchType); //тип вкладки
            String queryStr = currentQueryText();
            BundleUtils.putString(outState, "search_fragment_search_string", queryStr); //строка запроса

            boolean showCheckBoxes = (searchType == 0);
            String chbs = "";
            if (showCheckBoxes) {
                CheckBox cb1 = ((firstCheckBox != null) && firstCheckBox.isChecked()) ? firstCheckBox : null;
                CheckBox cb2 = ((secondCheckBox != null) && secondCheckBox.isChecked()) ? secondCheckBox : null;
                CheckBox cb3 = ((thirdCheckBox != null) && thirdCheckBox.isChecked()) ? thirdCheckBox : null;
                chbs = String.format("%s;%s;%s;", (cb1 != null) ? "1" : "0", (cb2 != null) ? "1" : "0", (cb3 != null) ? "1" : "0");
            }

            BundleUtils.putString(outState, "search_fragment_checkbox_string", chbs);

            if (defaultElement != null) {
                // The ':' char goes through %s and prints as ":", so kind 2 with id 15 gives
                // "2:15".
                String defElmString = String.format("%d%s%d", defaultElement.getKind(), ':', defaultElement.getId());
                BundleUtils.putString(outState, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defElmString);
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Считываем состояние фрагмента
     *
     * @param inState - результат(набор параметров)
     */
    @Override
    protected void restoreStateFrom(Bundle inState) {
        // Each key is read with the current value as its default and is applied only when it is
        // found in the bundle.
        super.restoreStateFrom(inState);
        if (inState == null) {
            return;
        }

        BundleUtils.BundleValue bv = null;

        //Тип вкладки
        bv = BundleUtils.readInt(inState, "search_fragment_type", searchType);
        if ((bv != null) && bv.found) {
            searchType = bv.intValue;
        }

        //Строка запроса
        bv = BundleUtils.readString(inState, "search_fragment_search_string", pendingQuery);
        if ((bv != null) && bv.found) {
            String str = bv.stringValue;
            // An empty saved query leaves pendingQuery null, so nothing is searched on start.
            pendingQuery = (str.length() > 0) ? str : null;
        }

        //состояние CheckBox'ов
        bv = BundleUtils.readString(inState, "search_fragment_checkbox_string", checkboxState);
        if ((bv != null) && bv.found) {
            checkboxState = bv.stringValue;
        }

        //состояние Default Element
        String defaultElementStr = (defaultElement != null) ? ContactItem.toKey(defaultElement) : "";
        bv = BundleUtils.readString(inState, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElementStr);

        if ((bv != null) && bv.found) {
            // A string that does not parse to a valid kind and id pair clears defaultElement
            // instead of keeping the old one.
            ContactItem.CountPair elementPair = ContactItem.parseKey(bv.stringValue);
            if (ContactItem.isValid(elementPair)) {
                defaultElement = ElementFactory.create(elementPair.id, elementPair.type);
            } else {
                defaultElement = null;
            }
        }
    }

    /**
     * Builds the type filter from the mode 0 checkboxes. For example, first and third checked give
     * "&types=user,group". In other modes, or when no box is checked, it returns "" and no filter
     * is sent.
     */
    public String buildTypesParam() {
        String typesParam = "";
        if (searchType == 0) {
            String checkboxParams = "";
            if ((firstCheckBox != null) && firstCheckBox.isChecked()) {
                checkboxParams = joinTypeParam("", "user");
            }
            if ((secondCheckBox != null) && secondCheckBox.isChecked()) {
                // The second box sends "fired" in corporate mode and "company" otherwise, in line
                // with the labels set in initViews.
                checkboxParams = joinTypeParam(checkboxParams, FeatureFlags.isCorporate() ? "fired" : "company");
            }
            if ((thirdCheckBox != null) && thirdCheckBox.isChecked()) {
                checkboxParams = joinTypeParam(checkboxParams, "group");
            }
            if (checkboxParams.length() > 0) {
                typesParam = String.format("&types=%s", checkboxParams);
            }
        }
        return typesParam;
    }

    /**
     * The guard flag makes repeated calls for the same inflation do nothing.
     */
    public void initViews(View view, Bundle savedInstanceState) {
        if (viewsInitialized) {
            return;
        }
        if (view == null) {
            return;
        }

        //Поиск view для дальнейшего использования
        lastQueriesList = (ListView) view.findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
        currentResultsList = (ListView) view.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
        checkBoxScroll = (HorizontalScrollView) view.findViewById(R.id.fragmentGlobalSearchCBScroll);
        checkBoxScroll.setScrollbarFadingEnabled(false);
        checkBoxScroll.setHorizontalScrollBarEnabled(true);

        // State is reset before the arguments are read, so values from an earlier view cannot
        // carry over when the arguments lack a key.
        String queryStr = "";
        checkboxState = "";
        pendingQuery = null;
        defaultElement = null;
        // getArgsOrDefault receives savedInstanceState; the keys read below match those written by
        // newInstance and saveState.
        Bundle args = getArgsOrDefault(savedInstanceState);

        //берем данные из аргументов
        if (args != null) {
            searchType = BundleUtils.getInt(args, "search_fragment_type", -1);
            queryStr = BundleUtils.getString(args, "search_fragment_search_string", "");
            checkboxState = BundleUtils.getString(args, "search_fragment_checkbox_string", "");
            ContactItem.CountPair defaultElementValues = ContactItem.parseKey(BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", ""));
            if (ContactItem.isValid(defaultElementValues)) {
                defaultElement = ElementFactory.create(defaultElementValues.id, defaultElementValues.type);
            }
        }
        // A non-empty query becomes pendingQuery, so onStart runs it once.
        if (queryStr.length() > 0) {
            pendingQuery = queryStr;
        }

        boolean showCheckBoxes = (searchType == 0);
        if (showCheckBoxes) {
            firstCheckBox = (CheckBox) view.findViewById(R.id.fragmentGlobalSearchFirstCheckBox);
            secondCheckBox = (CheckBox) view.findViewById(R.id.fragmentGlobalSearchSecondCheckBox);
            thirdCheckBox = (CheckBox) view.findViewById(R.id.fragmentGlobalSearchThirdCheckBox);

            firstCheckBox.setText(FeatureFlags.isCorporate() ? "Сотрудники" : "Пользователи");
            secondCheckBox.setText(FeatureFlags.isCorporate() ? "Бывшие" : "Организации");
            thirdCheckBox.setText(FeatureFlags.isCorporate() ? "Группы" : "Сообщества");
            firstCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
            secondCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
            thirdCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
            ViewUtils.applyCheckBoxTheme(firstCheckBox, getMainActivity());
            ViewUtils.applyDefaults(firstCheckBox);
            ViewUtils.applyCheckBoxTheme(secondCheckBox, getMainActivity());
            ViewUtils.applyDefaults(secondCheckBox);
            ViewUtils.applyCheckBoxTheme(thirdCheckBox, getMainActivity());
            ViewUtils.applyDefaults(thirdCheckBox);

            //Присваиваем значение состояния CheckBox
            boolean firstValue = FeatureFlags.isCorporate();
            boolean thirdValue = FeatureFlags.isCorporate();
            boolean secondValue = false;

            // Fields are read in order; a missing or non-numeric field is read as 0 and leaves its
            // box unchecked.
            if (checkboxState.length() > 0) {
                StringUtils.DelimitedReader reader = new StringUtils.DelimitedReader(checkboxState);

                firstValue = reader.nextInt(";", 0) == 1;
                secondValue = reader.nextInt(";", 0) == 1;
                thirdValue = reader.nextInt(";", 0) == 1;
            }

            firstCheckBox.setChecked(firstValue);
            secondCheckBox.setChecked(secondValue);
            thirdCheckBox.setChecked(thirdValue);
        }
        // Modes other than 0 hide the whole checkbox row; the checkbox fields then stay null and
        // buildTypesParam returns "".
        checkBoxScroll.setVisibility(showCheckBoxes ? View.VISIBLE : View.GONE);

        //Настройка списков
        //Список недавних запросов
        lastQueriesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        lastQueriesList.setDivider(null);
        lastQueriesList.setScrollbarFadingEnabled(false);
        lastQueriesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewStyler.apply(lastQueriesList, this.getMainActivity(), true);

        //Список непосредственно текущих результатов
        currentResultsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        currentResultsList.setDivider(null);
        currentResultsList.setScrollbarFadingEnabled(false);
        currentResultsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewStyler.apply(currentResultsList, this.getMainActivity(), true);

        //Кнопочки поиска и их изображения
        LinearLayout searchBtn = (LinearLayout) view.findViewById(R.id.fragmentGlobalSearchBtnSearch);
        ImageView searchImg = (ImageView) view.findViewById(R.id.fragmentGlobalSearchImgSearch);
        searchBtn.setOnClickListener(this);
        searchImg.setOnClickListener(this);
        clearButton = (ImageView) view.findViewById(R.id.fragmentGlobalSearchTextClearImage);
        // Clearing the text fires afterTextChanged, which shows the history.
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchText != null) {
                        searchText.setText("");
                    }
                }
            });
            clearButton.setVisibility(StringUtils.isEmpty(queryStr) ? View.GONE : View.VISIBLE);
        }

        //Поисковая строка и её параметры
        searchText = (EditText) view.findViewById(R.id.fragmentGlobalSearchSearchText);
        // The query is set before the TextWatcher is attached, so restoring it does not trigger
        // showHistory.
        DrawableHelper.setBackground(searchText, null);
        ViewUtils.applyTextStyle(searchText);
        searchText.setText(queryStr);
        searchText.setSelection(queryStr.length());
        searchText.setSingleLine(true);
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.showKeyboard(getMainActivity(), searchText, true);
                    }
                }, 100);
            }
        });
        // Typing never starts a search by itself; only the search button, the icon or a history
        // row do.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Emptying the field brings the history back, and the clear button is shown only while
            // there is text.
            @Override
            public void afterTextChanged(Editable editable) {
                boolean hasText = !StringUtils.isEmpty(editable != null ? editable.toString() : null);
                if (!hasText) {
                    showHistory();
                }
                if (clearButton != null) {
                    clearButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
                }
            }
        });

        //Всё что связано с сообщением об отсутствии совпадений
        nothingFoundLayout = (LinearLayout) view.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundLayout);
        nothingFoundCaption = (TextView) view.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundCaption);
        ViewUtils.applyTextStyle(nothingFoundCaption);

        //Устанавливаем начальное состояние видимости для сообщения об отсутствии совпадений
        setNothingFoundVisible(false);

        //Обработчики для пунктов списков
        View.OnClickListener anotherContactOnClickListener = new View.OnClickListener() {
            // Opens the element behind any row; openResultItem ignores null and history rows.
            @Override
            public void onClick(View view) {
                if (view != null) {
                    ContactUser clickedTag = (ContactUser) view.getTag();

                    openResultItem(clickedTag);
                }
            }
        };

        // Dispatch order: a "more" row first, then history rows, then ordinary rows by the tab's
        // mode.
        View.OnClickListener listItemClickAction = new View.OnClickListener() {
            @Override
            public void onClick(View view) //сам обработчик
            {
                if (view != null) {
                    ContactUser clickedTag = (ContactUser) view.getTag();
                    if (clickedTag != null) {
                        if (clickedTag.isMore) //Если была нажата "Ещё..."
                        {
                            // Only one follow-up page loads at a time; further "more" taps are
                            // ignored until the pending id is removed.
                            if (pendingRequestIds.size() > 0) {
                                return;
                            }
                            int tagOffset = clickedTag.moreOffset;
                            String tagQuery = clickedTag.query;
                            int tagSearchType = clickedTag.searchType;
                            String tagAddParams = clickedTag.addParams;

                            // generateRequestId registers the id before the task starts, so a
                            // second tap is already blocked.
                            ExtendedSearchTask exTask = new ExtendedSearchTask("Поиск", String.format("offset=%d,word=%s,searchType=%d,addParams=%s", tagOffset, tagQuery, tagSearchType, tagAddParams), GlobalSearchFragment.this, tagQuery, tagAddParams, tagOffset, generateRequestId());
                            exTask.execute();
                        } else if (clickedTag.isHistory) //Если это заголовок или прошлый запрос
                        {
                            if (clickedTag.isHeader) //Если это заголовок - ничего не делаем
                            {
                                return;
                            }

                            // A history row's name is the past query. It is put back into the
                            // field and searched again, which also moves it into the history once
                            // more.
                            String queryStr = clickedTag.name;

                            if (searchText != null) {
                                searchText.setText(queryStr);
                                if (queryStr != null) {
                                    searchText.setSelection(queryStr.length());
                                }
                            }
                            runSearch(queryStr);
                        } else if (searchType == 0) //если это список сотрудников - открываем элемент
                        {
                            openResultItem(clickedTag);
                        } else if (searchType == 1) //если это список писем открываем переписку с пользователем
                        {
                            // Mode 1 opens the conversation with the user. The element key uses
                            // kind 2 with the row's id, and the original query is passed on as the
                            // search text.
                            Intent intent = new Intent(getActivity(), OtherUserActivity.class);
                            BundleUtils.putString(intent, "bundle_param_element", ContactItem.makeKey(2, clickedTag.elementId));
                            BundleUtils.putString(intent, "user_activity", StringUtils.getFragmentString(GlobalSearchFragment.this, R.string.action_messages_with_user));
                            BundleUtils.putString(intent, "messages_start_search_string", clickedTag.query);
                            BundleUtils.putBoolean(intent, "from_default", true);
                            BaseActivity.startTrackedActivity(getActivity(), intent, String.format("gsf:glob_search user_msgs u=%s w=%s", clickedTag.elementId, StringUtils.orDefault(clickedTag.query, "(null)")));
                        } else if (searchType == 2) //Если это результаты форума, то открываем переписку
                        {
                            // Forum rows pass elementType as the forum argument and elementId as
                            // the message argument.
                            int forum = clickedTag.elementType;
                            int message = clickedTag.elementId;

                            Intent intent = BaseActivity.createForumIntent(getActivity(), message, forum, true, clickedTag.query);

                            // createForumIntent can return null, and in that case nothing is
                            // opened.
                            if (intent != null) {
                                BaseActivity.startTrackedActivity(getActivity(), intent, String.format("gsf:glob_search forum %d:%d t=%s", message, forum, StringUtils.orDefault(clickedTag.query, "(null)")));
                            }
                        }
                    }
                }
            }
        };

        // The history adapter gets only the row click action; both contact adapters share
        // drawableCache.
        lastQueriesAdapter = new ContactListAdapter(this.getMainActivity(), this.lastQueries, drawableCache, null, listItemClickAction, null, null);
        lastQueriesList.setAdapter(lastQueriesAdapter);
        if (searchType == 3) {
            // In mode 3 the results list shows marks. Each mark row gets a context menu to rename,
            // open the folder or delete.
            final View.OnClickListener markMenuClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        final MarkItem mark = (MarkItem) view.getTag();
                        // Header and footer rows get no menu.
                        if ((mark != null) && (!mark.isHeader) && (!mark.isFooter)) {
                            final ContactItem markElement = mark.contact;
                            ArrayList<ContextMenus.ContextMenuItem> items = new ArrayList<ContextMenus.ContextMenuItem>();
                            items.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_mark_change_name), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (markElement == null) {
                                        return;
                                    }
                                    ElementMarksController.openMarkEditor(getMainActivity(), mark, markElement, "emrc_popup:change_mark");
                                }
                            }));

                            // The folder entry is offered only when the mark has an element.
                            if (markElement != null) {
                                items.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open", StringUtils.getResString(R.string.action_mark_go_to_folder), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (markElement == null) {
                                            return;
                                        }
                                        ElementMarksController.openMarkFolder(getMainActivity(), mark);
                                    }
                                }));
                            }

                            items.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getResString(R.string.action_mark_delete_name), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ConfirmDialog dlg = new ConfirmDialog("Пометка", "Удалить пометку?", 2, -1);
                                    DialogActivity.showDialog(getMainActivity(), dlg, new ConfirmDialog.ConfirmListener() {
                                        @Override
                                        public void onResult(ConfirmDialog dialog, int value) {
                                            // 2 is the value given to the ConfirmDialog
                                            // constructor; any other result leaves the mark in
                                            // place.
                                            if (value == 2) {
                                                try {
                                                    // A failed database delete is only logged, and the
                                                    // mark is still removed from the list below.
                                                    FavoriteChecker.deleteMark(mark.contact, mark.incrementId);
                                                } catch (final Exception ex) {
                                                    Log.exception(ex);
                                                    Log.warn("GSF", "MarksSubscriber.uiRemoveMark();");
                                                }

                                                if (markResults != null) {
                                                    synchronized (markResults) {
                                                        markResults.remove(mark);
                                                        if (markAdapter != null) {
                                                            markAdapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }, false);
                                }
                            }));

                            // The menu size and position come from the activity's screen and menu
                            // dimensions.
                            BaseActivity activity = getMainActivity();
                            Point size = activity.getScreenSize();
                            ContextMenus.show(items, activity, view, size.x, size.y, activity.getMenuWidth(), activity.getMenuHeight(), false);
                        }
                    }
                }
            };

            // The first action listener loads the next page for items whose visible flag is set,
            // and opens the mark editor for all others.
            markAdapter = new MarkListAdapter(getMainActivity(), markResults, markMenuClick, new MarkListAdapter.OnMarkActionListener() {
                @Override
                public void onAction(MarkItem item) {
                    if (item == null) {
                        return;
                    }

                    if (item.visible) {
                        // The old loader is canceled and its id reset, so its late pages are
                        // rejected until the new id is stored.
                        if (markLoader != null) {
                            markLoader.cancel();
                        }
                        markLoaderId = -1;

                        String whereExpr = Queries.MarkQueries.filteredMarksQuery(-1, -1, -1, -1, true);
                        final String markSearchText = item.searchText;
                        // Each page holds 30 marks and starts at the item's nextOffset.
                        markLoader = new MarkSearchLoader(markSearchText, whereExpr, "MRK_TEXT", getMainHandler(), 30, item.nextOffset, new CursorMapper() {
                            @Override
                            public Object map(Cursor cursor) {
                                if (cursor == null) {
                                    return null;
                                }

                                // Columns are read by position, so these indexes must match the
                                // column order of the loader's query; columns 3, 6 and 9 are not
                                // read.
                                int serId = cursor.getInt(0);
                                int numId = cursor.getInt(1);
                                int incId = cursor.getInt(2);
                                int flag = cursor.getInt(7);
                                int elementId = cursor.getInt(4);
                                int elementType = cursor.getInt(5);
                                int reminder = cursor.getInt(8);
                                int dateModify = cursor.getInt(10);
                                int periodicReminder = cursor.getInt(11);
                                int isImportant = cursor.getInt(12);
                                String text = cursor.getString(13);
                                int isFavorite = cursor.getInt(14);

                                ContactItem element = ElementFactory.create(elementId, elementType);

                                MarkItem markItem = new MarkItem(element, incId, text, periodicReminder, isImportant, dateModify, flag, reminder, isFavorite, -1, false, false, serId, numId);
                                // Each item gets the search text that is current when the row is
                                // mapped.
                                markItem.searchText = markSearchQuery;

                                return markItem;
                            }
                        });
                        markLoaderId = markLoader.getRequestId();
                    } else {
                        ContactItem markElement = item.contact;
                        int elementId = (markElement != null) ? markElement.getId() : -1;
                        int elementType = (markElement != null) ? item.contact.getKind() : -1;

                        // The editor opens only when the mark's element has a non-negative id and
                        // kind, and it receives every mark field.
                        if ((elementId >= 0) && (elementType >= 0)) {
                            Intent intent = new Intent(getMainActivity(), MarkEditActivity.class);
                            BundleUtils.putString(intent, "bundle_param_element", ContactItem.makeKey(elementType, elementId));
                            BundleUtils.putIntExtra(intent, "mark_ser_id", item.serId);
                            BundleUtils.putIntExtra(intent, "mark_num_id", item.numId);
                            BundleUtils.putIntExtra(intent, "mark_increment_id", item.incrementId);
                            BundleUtils.putIntExtra(intent, "mark_flag", item.flag);
                            BundleUtils.putIntExtra(intent, "mark_reminder", item.reminder);
                            // The periodic reminder is looked up again through FavoriteChecker
                            // rather than taken from the item; null becomes "".
                            BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.orDefault(FavoriteChecker.getPeriodicReminder(item.serId, item.numId), ""));
                            BundleUtils.putIntExtra(intent, "mark_date_modify", item.dateModify);
                            BundleUtils.putString(intent, "mark_text", item.text);
                            BundleUtils.putString(intent, "mark_search_text", item.searchText);
                            BaseActivity.startTrackedActivity(GlobalSearchFragment.this, intent, String.format("gsf:global_search:mark e=%d:%d inc=%d", elementType, elementId, item.incrementId));
                        }
                    }
                }
            }, new MarkListAdapter.OnMarkActionListener() {
                // The second listener opens the mark's element when its id and kind are both
                // non-negative.
                @Override
                public void onAction(MarkItem item) {
                    if (item == null) {
                        return;
                    }

                    ContactItem markElement = item.contact;
                    int elementId = (markElement != null) ? markElement.getId() : -1;
                    int elementType = (markElement != null) ? item.contact.getKind() : -1;
                    if ((elementId >= 0) && (elementType >= 0)) {
                        BaseActivity.openElement(getMainActivity(), elementId, elementType);
                    }
                }
            }, null, new View.OnLongClickListener() {
                // A long press finds the row's menu button and opens the same context menu. It
                // consumes the event whenever the view is non-null, even if no button is found.
                @Override
                public boolean onLongClick(View view) {
                    if (view != null) {
                        ImageView menuButton = null;
                        try {
                            menuButton = (ImageView) view.findViewById(R.id.oneMarkMenuBtn);
                        } catch (final Exception ex) {
                        }
                        if (menuButton != null) {
                            markMenuClick.onClick(menuButton);
                        }
                        return true;
                    }
                    return false;
                }
            }, null, this, true);
            // Mode 3 puts the mark adapter on the results list; other modes get a contact adapter
            // with both click listeners.
            currentResultsList.setAdapter(markAdapter);
        } else {
            currentResultsAdapter = new ContactListAdapter(this.getMainActivity(), this.currentResults, drawableCache, anotherContactOnClickListener, listItemClickAction, null, null);
            currentResultsList.setAdapter(currentResultsAdapter);
        }

        // The tab starts by showing the history, with the focus in the search field.
        showHistory();
        searchText.requestFocus();
        viewsInitialized = true;
    }

    /*
        Специфические методы фрагмента
    */

    @Override
    public String describe() {
        // The label combines the class name with this mode's page tag.
        return String.format("GlobalSearchFragment>%s", GlobalSearchController.tagForPage(searchType));
    }

    public void runSearch(String query) {
        // Clearing the pending ids first means a follow-up page still loading for the previous
        // search is dropped when it arrives, and the "more" click is unblocked.
        pendingRequestIds.clear();
        String containText = query;
        String typesParam = buildTypesParam();
        final String requestParams = buildSearchParams(containText, searchType, 0, typesParam);

        // An empty query shows the history and records nothing.
        if (requestParams.length() == 0) {
            showHistory();
            return;
        }

        // The query is stored in this tab's history before the search runs, in every mode
        // including marks.
        if (containText != null) {
            SearchHistory.add(GlobalSearchController.tagForPage(searchType), containText);
        }

        if (searchType == 3) {
            // The ids are reset first so that loader pages for the previous query are rejected
            // until the new id is stored below.
            markLoaderId = -1;
            lastMarkLoaderId = -1;
            if (markLoader != null) {
                markLoader.cancel();
            }
            if (markAdapter != null) {
                // The old marks are cleared on the UI thread, because the adapter holds
                // markResults.
                BaseActivity.runOnUi(getMainActivity(), new Runnable() {
                    @Override
                    public void run() {
                        if (markResults != null) {
                            synchronized (markResults) {
                                markResults.clear();
                                if (markAdapter != null) {
                                    markAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
            }

            // In mode 3, requestParams is the raw text returned by buildSearchParamsFull.
            markSearchQuery = requestParams;
            // The first mark search creates the loader with offset -1; later searches reuse it
            // through updateQuery.
            if (markLoader == null) {
                String whereExpr = Queries.MarkQueries.filteredMarksQuery(-1, -1, -1, -1, true);
                markLoader = new MarkSearchLoader(requestParams, whereExpr, "MRK_TEXT", getMainHandler(), 30, -1, new CursorMapper() {
                    @Override
                    public Object map(Cursor cursor) {
                        if (cursor == null) {
                            return null;
                        }

                        int serId = cursor.getInt(0);
                        int numId = cursor.getInt(1);
                        int incId = cursor.getInt(2);
                        int flag = cursor.getInt(7);
                        int elementId = cursor.getInt(4);
                        int elementType = cursor.getInt(5);
                        int reminder = cursor.getInt(8);
                        int dateModify = cursor.getInt(10);
                        int periodicReminder = cursor.getInt(11);
                        int isImportant = cursor.getInt(12);
                        String text = cursor.getString(13);
                        int isFavorite = cursor.getInt(14);

                        ContactItem element = ElementFactory.create(elementId, elementType);

                        MarkItem markItem = new MarkItem(element, incId, text, periodicReminder, isImportant, dateModify, flag, reminder, isFavorite, -1, false, false, serId, numId);
                        markItem.searchText = markSearchQuery;

                        return markItem;
                    }
                });
            } else {
                markLoader.updateQuery(requestParams);
            }
            // The id is read after the loader has been started or updated, so handleMessage
            // accepts only pages tagged with the id it reports now.
            markLoaderId = markLoader.getRequestId();
        } else {
            // typesParam goes to SearchTask as addParams, so every "more" row keeps the same type
            // filter.
            String fullUrl = Logger.buildApiUrl(ServerConfig.getServerUrl()) + requestParams;

            Log.info("GSF", String.format("solr=%s", fullUrl));

            SearchTask sTask = new SearchTask(fullUrl, "Поиск", String.format("search params=%s", requestParams), this, containText, typesParam);
            sTask.execute();
        }
    }

    public void showHistory() {
        // The history is reloaded from storage on each call and scrolled to the top.
        ArrayList<ContactUser> safeLastQueries = buildHistoryItems();
        this.updateLists(false, true, true, safeLastQueries, markResults);
    }

    public void openResultItem(ContactUser clickedTag) {
        // Null rows do nothing.
        if (clickedTag == null) {
            return;
        }

        // History rows have no element to open.
        if (clickedTag.isHistory) {
            return;
        }

        int elmId = clickedTag.elementId;
        int elmType = clickedTag.elementType;
        BaseActivity.openElement(getMainActivity(), elmId, elmType);
    }

    public void setNothingFoundVisible(boolean show) {
        // Does nothing until initViews has found both views.
        if ((nothingFoundLayout == null) || (nothingFoundCaption == null)) {
            return;
        }

        // Showing the message hides both lists. Hiding the message does not bring a list back;
        // updateLists does that when there are results.
        if (show) {
            if (lastQueriesList != null) {
                lastQueriesList.setVisibility(View.GONE);
                lastQueriesList.requestLayout();
            }
            if (currentResultsList != null) {
                currentResultsList.setVisibility(View.GONE);
                currentResultsList.requestLayout();
            }
        }

        nothingFoundCaption.setText("Ничего не найдено");

        nothingFoundLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Вспомогательный метод обновления списков
     */
    public void updateLists(final boolean isResults, final boolean togglePanels, final boolean goToStart,
                            final ArrayList<ContactUser> currentResultsSafe, final ArrayList<MarkItem> markResultsSafe) {
        // isResults chooses between the results and the history list. When togglePanels is true,
        // the data is copied and the adapter notified on the UI thread. When it is false, the data
        // is only copied, with no notify and, for results, no visibility change. goToStart scrolls
        // to the top. The passed list is copied into a field the adapter holds, which is never
        // replaced.
        if ((lastQueriesList != null) && (currentResultsList != null)) {
            if (isResults) //Если это результат поиска, то записываем это значение
            {
                // Mode 3 tests the mark list and the other modes test the contact list.
                final boolean hasResults = (searchType == 3) ? (markResultsSafe != null) && (markResultsSafe.size() > 0) : (currentResultsSafe != null) && (currentResultsSafe.size() > 0);

                if (!togglePanels) //Если обновление списка в UI не требуется
                {
                    if (searchType == 3) {
                        if (markResults != null) {
                            synchronized (markResults) {
                                markResults.clear();
                                markResults.addAll(markResultsSafe);
                            }
                        }
                    } else {
                        if (currentResults != null) {
                            synchronized (currentResults) {
                                currentResults.clear();
                                currentResults.addAll(currentResultsSafe);
                            }
                        }
                    }
                } else {
                    BaseActivity.runOnUi(getMainActivity(), new Runnable() {
                        @Override
                        public void run() {
                            // An empty result leaves the list visibility unchanged; showResults
                            // and the mark handler show the empty message separately.
                            if (hasResults) //Если результат есть, то отображаем основной список
                            {
                                lastQueriesList.setVisibility(View.GONE);
                                lastQueriesList.requestLayout();

                                currentResultsList.setVisibility(View.VISIBLE);
                                currentResultsList.requestLayout();
                            }

                            if (searchType == 3) {
                                if (markResults != null) {
                                    synchronized (markResults) {
                                        markResults.clear();
                                        markResults.addAll(markResultsSafe);
                                        if (markAdapter != null) {
                                            markAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            } else {
                                if (currentResults != null) {
                                    synchronized (currentResults) {
                                        currentResults.clear();
                                        currentResults.addAll(currentResultsSafe);
                                        if (currentResultsAdapter != null) {
                                            currentResultsAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }

                            if (goToStart) {       //Если требуется, переходим на самый верх списка
                                currentResultsList.setSelection(0);
                            }
                        }
                    });
                }
            } else //если это список последних запросов, перемещаем все в другой список
            {
                // The history branch switches visibility right away on the calling thread, not
                // through runOnUi.
                currentResultsList.setVisibility(View.GONE);
                currentResultsList.requestLayout();

                lastQueriesList.setVisibility(View.VISIBLE);
                lastQueriesList.requestLayout();

                // Here the passed contact list holds history rows, not search results.
                if (!togglePanels) //Если обновление списка в UI не требуется
                {
                    if (lastQueries != null) {
                        synchronized (lastQueries) {
                            lastQueries.clear();
                            lastQueries.addAll(currentResultsSafe);
                        }
                    }
                } else {
                    BaseActivity.runOnUi(getMainActivity(), new Runnable() {
                        @Override
                        public void run() {
                            if (lastQueries != null) {
                                synchronized (lastQueries) {
                                    lastQueries.clear();
                                    lastQueries.addAll(currentResultsSafe);
                                    if (lastQueriesAdapter != null) {
                                        lastQueriesAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            if (goToStart) {       //Если требуется, переходим на самый верх списка
                                lastQueriesList.setSelection(0);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Вспомогательный метод - показ результатов поиска
     *
     * @param resultItems - список результатов
     * @param isResults   - переходить ли на начало списка
     */
    public void showResults(ArrayList<ContactUser> resultItems, boolean isResults) {
        // Clearing both caches makes avatars load again for the new rows.
        drawableCache.clear();
        elementTitles.clear();
        ArrayList<ContactUser> srcRes = new ArrayList<ContactUser>();
        if (resultItems != null) {
            srcRes.addAll(resultItems);
        }

        // The empty message is shown for a null or empty list.
        setNothingFoundVisible(resultItems == null || resultItems.size() == 0);

        updateLists(true, true, isResults, srcRes, markResults);
    }

    /**
     * Обработка сообщений
     *
     * @param msg - сообщение
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Handles code 3 to redraw marks, 86 to refresh one cached image, 173 for search payloads,
        // and 15221 or 15222 for mark pages. It returns true only for a consumed payload or mark
        // page.
        switch (msg.what) {
        case 3:
            if (markAdapter != null) {
                markAdapter.notifyDataSetChanged();
            }
            break;
        case 86:
            // The message carries either a string cache key or a ContactItem, which is mapped to
            // its key through elementTitles.
            Object obj = msg.obj;
            if (obj == null) {
                break;
            }
            String key = null;

            // Если у нас просто строка с адресом
            if (obj instanceof String) {
                key = (String) obj;
            }
            // Если у нас контакт
            else if (obj instanceof ContactItem) {
                if (elementTitles != null) {
                    synchronized (elementTitles) {
                        key = elementTitles.get((ContactItem) msg.obj);
                    }
                }
            }

            // Проверяем значение в кэше
            if (key != null) {
                // Removing the entry makes the next bind load the drawable again.
                if ((drawableCache != null) && drawableCache.containsKey(key)) {
                    synchronized (drawableCache) {
                        drawableCache.remove(key);
                    }
                }
            }

            if (currentResultsList != null) {
                try {
                    int first = currentResultsList.getFirstVisiblePosition();
                    int last = currentResultsList.getLastVisiblePosition();

                    // Rebinds only the visible rows through the adapter's getView with their
                    // existing child views; i - first turns the adapter position into a child
                    // index.
                    for (int i = first; i <= last; i++) {
                        View child = currentResultsList.getChildAt(i - first);

                        currentResultsList.getAdapter().getView(i, child, currentResultsList);
                    }
                } catch (Exception ex) {
                    Log.exception(ex);
                    Log.warn("GSEARCH", "GlobalSearchFragment repaintAllVisible exception");
                }
            }
            break;
        case 173:
            if (msg.obj == null || (!(msg.obj instanceof SearchPayload))) {
                break;
            }

            SearchPayload resultPayload = (SearchPayload) msg.obj;
            // Payloads meant for another mode's tab are ignored.
            if (resultPayload.searchType != searchType) {
                break; // результат не касается данной вкладки
            }

            // On an error the pending id is freed, a toast is shown, and the list is left as it
            // was.
            if (resultPayload.errorMessage != null && resultPayload.errorMessage.length() > 0) // при получении ошибки - сообщить об этом
            {
                if (resultPayload.requestId != null) {
                    pendingRequestIds.remove(resultPayload.requestId);
                }
                Toast.makeText(getMainActivity(), resultPayload.errorMessage, Toast.LENGTH_SHORT).show();
                return true;
            }

            //Тут происходит помещение новых элементов в общий список
            String requestKey = resultPayload.requestId;
            if (requestKey != null) {
                // A follow-up page is appended only if its id is still pending; after runSearch
                // has cleared the ids, a late page is dropped.
                if (pendingRequestIds.remove(requestKey)) {
                    appendSearchResults(resultPayload.items);
                }
            } else {
                showResults(resultPayload.items, true);
            }
            return true;
        case 15221:
        case 15222:
            if (searchType != 3) {
                return false;
            }
            // Pages from a loader that is no longer current are left unhandled.
            if (msg.arg1 != markLoaderId) {
                return false;
            }
            // A positive arg2 appends the page to the marks already shown; otherwise the page
            // replaces them. Elements that are not MarkItem are dropped.
            boolean hasMore = msg.arg2 > 0;
            ArrayList<MarkItem> items = null;
            if ((msg.obj != null) && (msg.obj instanceof ArrayList)) {
                items = new ArrayList<MarkItem>();
                ArrayList srcList = (ArrayList) msg.obj;
                for (int i = 0; i < srcList.size(); i++) {
                    Object item = srcList.get(i);
                    if (item instanceof MarkItem) {
                        items.add((MarkItem) item);
                    }
                }
            }

            // Old marks come first, without those repeated in the page, as judged by equals. For
            // example, old [A, B] and page [B, C] give [A, B, C].
            if (hasMore) {
                boolean hasOldMarks = (markResults != null) && (markResults.size() > 0);
                if (hasOldMarks) {
                    ArrayList<MarkItem> oldList = new ArrayList<MarkItem>();
                    oldList.addAll(markResults);

                    if (items == null) {
                        items = new ArrayList<MarkItem>();
                    }
                    for (int i = 0; i < items.size(); i++) {
                        MarkItem item = items.get(i);

                        if (oldList.contains(item)) {
                            oldList.remove(item);
                        }
                    }

                    items.addAll(0, oldList);
                }
            }

            // currentResults is passed unchanged, so only the mark list is replaced.
            setNothingFoundVisible(!((items != null) && (items.size() > 0)));
            updateLists(true, true, true, currentResults, items);
            return true;
        default:
            return false;
        }

        // Reached after a case that breaks, meaning the message was not consumed.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner trace call runs first and its result is passed to the outer call.
        Logger.trace("GSF.onActivityCreated<", Logger.trace("GSF.onActivityCreated>", 0L));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a fresh inflation resets viewsInitialized and runs initViews.
        if (this.getCachedView() == null) {
            this.container = container;

            View ret = inflater.inflate(R.layout.fragment_global_search_tab, container, false);
            this.viewsInitialized = false;

            this.setCachedView(ret);

            initViews(ret, savedInstanceState);
        } else {
            // With a cached view, initViews is not run again, so the listeners and adapters from
            // the first inflation stay in use.
            removeCachedView();
        }

        return getCachedView();
    }
}
