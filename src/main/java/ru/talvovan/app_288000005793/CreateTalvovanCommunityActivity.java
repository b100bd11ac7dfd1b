/*
 * Runs a three-screen flow for creating a community: a type chooser, a form, and a done screen,
 * with showStep keeping one of the three scroll views visible. onCreate binds and styles the
 * views, then opens the chooser, or opens the form directly when FeatureFlags.isInnerOrgOnly() is
 * set. Picking a type resets the form and fills the parent spinner. A logo can come from the
 * camera or the gallery; onActivityResult stores its Uri for upload. The OK button builds the
 * request fields and starts CreateCommunityTask, which posts them as multipart form data and, on
 * success, writes communityId and communityName back so the done screen can show the new address.
 * The done screen's buttons open rename, invite or the new forum, and they rely on those two
 * shared fields.
 */
package ru.talvovan.app_288000005793;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.element.tabs.AppSettings;

import strings.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.animation.BackgroundTask;
import app.animation.ConnectionConfigurer;
import app.animation.BundleUtils;
import app.animation.DisplayHelper;
import app.animation.DrawableHelper;
import helpers.ImageResultHelper;
import app.animation.JsonUtils;
import app.animation.LinkMovementFactory;
import app.animation.Log;
import utils.MultipartWriter;
import app.animation.ResourceUtils;
import app.animation.ServerConfig;
import app.animation.ThreadTagger;
import app.animation.ViewUtils;

import contacts.ContactItem;
import config.FeatureFlags;
import core.AppState;
import logging.Logger;
import app.forums.ForumAccess;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000005793.utils.CameraUtils;

/**
 * The suppression covers deprecated Android calls used below, such as the single-argument
 * Html.fromHtml.
 */
@SuppressWarnings("deprecation")
public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag shared by every Log call in this file, including those in the nested task.
     */
    private static final String T = "CBCA";

    /* modes */
    private static final int MODE_SHOW_CHOOSE_SCREEN = 0,
                             MODE_SHOW_MAIN_SCREEN = 1,
                             MODE_SHOW_DONE_SCREEN = 2;

    /**
     * Request code for the camera intent. The same value is also passed to
     * CameraUtils.createCaptureFile and ImageResultHelper.parseImageResult, so the capture file
     * and the result parsing are keyed alike.
     */
    private static final int CAMERA_RESULT = 5556;

    /**
     * Maps an index to one of the three ServerConfig endpoints. Any index outside 0..2 yields
     * null, which the OK handler reports as a missing link.
     */
    public static String getUrlByIndex(int urlIndex) {
        switch (urlIndex) {
            case 0: return ServerConfig.getPrimaryUrl();
            case 1: return ServerConfig.getSecondaryUrl();
            case 2: return ServerConfig.getTertiaryUrl();
        }
        return null;
    }

    /* ошибка, пришедшая с сервера */
    public static String localizeError(String error) {
        // A null or empty server error gets the generic message rather than a match attempt.
        if (error == null || error.length() == 0)
            return "Неизвестная ошибка";
        // Matching is by substring on the lowercased text, so case and surrounding characters
        // don't matter. For example, the array text ["Empty title"] produced by
        // parseCreateResponse contains "empty title" and becomes the missing-title message.
        String errorInLowerCase = error.toLowerCase();
        if (errorInLowerCase.contains("invalid user"))
            return "Неверно задан пользователь";
        else if (errorInLowerCase.contains("empty title"))
            return "Не задано название";
        else if (errorInLowerCase.contains("failed to create community or organization"))
            return "Не удалось создать сообщество";
        else
            Log.warn(T, String.format("invalidateErrorText > %s", errorInLowerCase));
        // Reached only for unrecognised text, after the warning above is logged.
        return "Неизвестная ошибка";
    }

    /**
     * парсит ответ в словарь
     * ошибка будет храниться по ключу error
     * при пустой ошибке значение будет пустым
     */
    public static HashMap<String, String> parseCreateResponse(String response) {
        // If parsing throws, this map is returned as far as it was filled, possibly empty. Callers
        // then get null for absent keys instead of the empty strings filled below.
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            JSONObject jCommunityObj;
            JSONObject json = new JSONObject(response);
            // The singular "error" key wins; "errors" is read only when "error" is missing.
            Object error = JsonUtils.optValue(json, "error", null);
            if (error == null)
                error = JsonUtils.optValue(json, "errors", null);
            String errorString = "";
            // A string is used as is, and a non-empty array or any object becomes its JSON text.
            // An empty array, or a value of another type such as a number, leaves the error as the
            // empty string, which means no error.
            if (error != null) {
                if (error instanceof String)
                    errorString = StringUtils.orDefault((String) error, "");
                else if (error instanceof JSONArray) {
                    if (((JSONArray) error).length() > 0)
                        errorString = ((JSONArray) error).toString();
                }
                else if (error instanceof JSONObject)
                    errorString = ((JSONObject) error).toString();
            }
            // ошибка - пустая строка или строка, которую нужно проинтерпретировать
            result.put("error", errorString);
            // Once parsing gets this far, the three result keys are always present: they are
            // copied from the "company" object, or filled with empty strings when that object is
            // absent. With no company object, the task later parses the id as -1 and reports an
            // unknown response format.
            jCommunityObj = JsonUtils.getObject(json, "company", null);
            if (jCommunityObj != null) {
                result.put("id", JsonUtils.getString(jCommunityObj, "id", ""));
                result.put("minitel", JsonUtils.getString(jCommunityObj, "minitel", ""));
                result.put("photo_id", JsonUtils.getString(jCommunityObj, "photo_id", ""));
            }
            else {
                result.put("id", "");
                result.put("minitel", "");
                result.put("photo_id", "");
            }
        }
        catch (Exception e) {
            // Reached for a body that is not a JSON object, among other failures; the raw response
            // is logged for diagnosis.
            Log.error(T, "error parseResponse()=" + response, e);
        }
        return result;
    }

    /**
     * Sends the create request off the UI thread. The fields carry the request inputs in and the
     * outcome back: errorMessage empty means success, and communityId/communityMinitel then hold
     * the created community for onPostExecute.
     */
    public static class CreateCommunityTask extends BackgroundTask {
        private CreateTalvovanCommunityActivity act = null;
        private String url = null,
                       logoPath = null,
                       label = null;
        private HashMap<String, String> params = null;
        private Uri logoUri = null;
        private String logoMimeType = null;

        /**
         * The empty string is the success marker; every failure path in doInBackground sets a
         * user-facing message here.
         */
        private String errorMessage = "";
        /**
         * -1 until a valid id is parsed; the success check needs it to be at least 0.
         */
        private int communityId = -1;
        private String communityMinitel = null;

        /**
         * Delegates to BaseActivity so onPostExecute can skip all UI work once the activity is
         * gone.
         */
        @Override
        public boolean isActivityAlive() { return BaseActivity.isActivityAlive(this.act); }

        /**
         * logoPath is used only as the thread tag around the work, and label only in log messages.
         * The logo itself is read through logoUri with logoMimeType.
         */
        public CreateCommunityTask(CreateTalvovanCommunityActivity activity, String url,
                Uri logoUri, String logoMimeType,
                HashMap<String, String> params,
                String logoPath, String label) {
            this.act = activity;
            this.url = url;
            this.logoUri = logoUri;
            this.logoMimeType = logoMimeType;
            this.params = params;
            this.logoPath = logoPath;
            this.label = label;
        }
        @Override
        protected void onPreExecute() {
            // Puts the outcome fields back to the success state before each run, so doInBackground
            // only has to record failures.
            this.errorMessage = "";
            this.communityId = -1;
            this.communityMinitel = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The thread is tagged only for a non-empty logoPath, while ThreadTagger.end in the
            // finally block is called with the same value either way.
            if (this.logoPath != null && this.logoPath.length() > 0)
                ThreadTagger.begin(this.logoPath);
            try {
                // The boundary includes the current time in milliseconds, so it differs between
                // requests. The Content-Type header below and every MultipartWriter call must use
                // this same string.
                String boundary = String.format("----bimv%scbca%d", "1.11.77.3", System.currentTimeMillis());
                String currentKey = null, currentValue = null;
                URL tUrl = new URL(this.url);
                // ConnectionConfigurer applies shared connection settings before the POST-specific
                // ones that follow.
                HttpURLConnection connection = (HttpURLConnection) tUrl.openConnection();
                ConnectionConfigurer.configure(connection);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // Opening the output stream is what starts the request body. Each early return
                // below closes it and disconnects without reading a response.
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

                // At least one field is required. buildRequestParams always adds is_company and
                // closed_community, so a map coming from the OK button has at least two non-null
                // entries.
                if (this.params != null && this.params.size() > 0) {
                    MultipartWriter.writeStart(dos, boundary);
                    int itemCount = 0;
                    // Entries with a null key or value are skipped and values go through
                    // StringUtils.encode. The last argument tells the writer whether an earlier
                    // field has already been written.
                    for (HashMap.Entry<String, String> entry : this.params.entrySet()) {
                        currentKey = entry.getKey();
                        currentValue = entry.getValue();
                        if (currentKey != null && currentValue != null) {
                            MultipartWriter.writeField(dos, boundary, currentKey, StringUtils.encode(currentValue), itemCount > 0);
                            itemCount ++;
                        }
                    }
                    // Reached only when every entry had a null key or value, so nothing would be
                    // sent but the boundary.
                    if (itemCount == 0) {
                        this.errorMessage = "Пустые значения в информационных полях - отмена отправки";
                        dos.close();
                        connection.disconnect();
                        return null;
                    }
                }
                else {
                    this.errorMessage = "Не задано ни одно из информационных полей";
                    dos.close();
                    connection.disconnect();
                    return null;
                }
                /* фото */
                boolean anyFileSending = false;
                // The photo part is attempted only when both the Uri and its MIME type are known.
                // With no logo picked, logoUri is null and the request carries text fields only.
                if (this.logoUri != null && this.logoMimeType != null) {
                    // отправка файла аватарки
                    try {
                        // The activity's ContentResolver is read on the worker thread to stream
                        // the picked image.
                        ContentResolver resolver = this.act.getContentResolver();
                        if (resolver != null) {
                            InputStream inputStream = resolver.openInputStream(this.logoUri);
                            // A MIME type containing "png" keeps PNG compression and the name
                            // avatar.png; anything else is recompressed as JPEG and named
                            // avatar.jpg. For example, "image/jpeg" gives avatar.jpg. The part's
                            // content type stays logoMimeType in both cases.
                            Bitmap.CompressFormat compressionFormat = Bitmap.CompressFormat.JPEG;
                            String ext = "png";
                            if (this.logoMimeType.toLowerCase().contains("png"))
                                compressionFormat = Bitmap.CompressFormat.PNG;
                            else
                                ext = "jpg";
                            // The opened stream is replaced by the compressed stream. A null
                            // result skips the photo part, and the request goes on without it.
                            inputStream = DisplayHelper.compress(
                                    inputStream,
                                    1600,
                                    compressionFormat);
                            if (inputStream != null) {
                                String formatFileName = String.format("avatar.%s", ext);
                                // The server reads the image from the form field named "photo".
                                String header = String.format(
                                        "Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"",
                                        formatFileName);
                                MultipartWriter.writeFile(
                                        dos,
                                        boundary,
                                        header,
                                        this.logoMimeType,
                                        inputStream,
                                        true);
                                // Records that a photo part went out, so the response's photo_id
                                // is checked further down.
                                anyFileSending = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.exception(e);
                        Log.warn(T, "!!! error when adding logo to post request -> " + e.getMessage());
                    }
                }
                // завершение запроса
                MultipartWriter.writeEnd(dos, boundary);
                dos.close();
                // Reading the response code completes the upload. Any status other than 200
                // becomes a connection error without the body being read.
                int serverResponseCode = connection.getResponseCode();
                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                    this.errorMessage = "Ошибка соединения с сервером";
                    Log.warn(T, String.format("error code=%d url=%s", serverResponseCode, this.url));
                    Log.closeConnection(connection);
                    return null;
                }
                String serverResponseTxt = StringUtils.readStream(connection.getInputStream());
                if (serverResponseTxt != null && serverResponseTxt.length() != 0) {
                    HashMap<String, String> responseItems = parseCreateResponse(serverResponseTxt);
                    final String ERROR_KEY = "error";
                    final String ID_KEY = "id";
                    final String MINITEL_KEY = "minitel";
                    final String PHOTO_ID_KEY = "photo_id";
                    String errorText = responseItems.get(ERROR_KEY);
                    // A non-empty server error is translated by localizeError and ends the task
                    // with that message.
                    if (errorText != null && errorText.length() > 0) {
                        this.errorMessage = localizeError(errorText);
                        Log.warn(T, String.format("error %s, url=%s, error in response=%s, response=%s", this.label, this.url, errorText, serverResponseTxt));
                        Log.closeConnection(connection);
                        return null;
                    }
                    String communityIdText = responseItems.get(ID_KEY);
                    this.communityMinitel = responseItems.get(MINITEL_KEY);
                    // A missing or non-numeric id parses to -1, which the format check below
                    // rejects.
                    this.communityId = StringUtils.parseInt(communityIdText, -1);
                    int photoId = -1;
                    // photo_id is checked only when a photo was sent, and a non-positive value is
                    // only logged. The community still counts as created without its logo.
                    if (anyFileSending) {
                        String photoIdText = responseItems.get(PHOTO_ID_KEY);
                        photoId = StringUtils.parseInt(photoIdText, -1);
                        if (photoId <= 0)
                            Log.warn(T, String.format("error %s, photo for id=%d < 0, not loaded, url=%s", this.label, this.communityId, this.url));
                    }
                    // Success needs an id of at least 0 and a non-empty minitel. For example,
                    // {"company":{"id":"17","minitel":"abc"}} gives id 17 and minitel abc; a
                    // response without "company" gives id -1 and ends here.
                    if (this.communityId < 0 || this.communityMinitel.length() <= 0) {
                        this.errorMessage = "Неизвестный формат ответа";
                        Log.warn(T, String.format("error %s, url=%s, wrong response format=%s", this.label, this.url, serverResponseTxt));
                        Log.closeConnection(connection);
                        return null;
                    }
                    // On this path errorMessage is still empty, which onPostExecute reads as
                    // success.
                    Log.closeConnection(connection);
                }
                else {
                    // A 200 reply with an empty body is treated as a failure.
                    this.errorMessage = "Не удалось получить ответ";
                    Log.warn(T, String.format("error %s, empty response, url=%s", this.label, this.url));
                    Log.closeConnection(connection);
                }
            }
            catch (IOException e) {
                Log.exception(e);
                Log.error(T, String.format("exception sending %s url=%s", this.label, this.url), e);
                this.errorMessage = "Ошибка отправки" + StringUtils.withDetails(" - не удалось сделать запрос на сервер");
            }
            finally {
                // Runs on every path, including the early returns above.
                ThreadTagger.end(this.logoPath);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing is touched if the activity has been destroyed while the request ran.
            if (this.isActivityAlive()) {
                // On success the result is copied into the activity before showStep, because the
                // done screen reads communityId and communityName and checks them again itself.
                if (this.errorMessage.length() == 0) {
                    this.act.communityName = this.communityMinitel;
                    this.act.communityId = this.communityId;
                    this.act.showStep(MODE_SHOW_DONE_SCREEN, -1);
                }
                else
                    Toast.makeText(this.act, this.errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Describes the screen with the current community id and name, printing "(null)" when there is
     * no name yet.
     */
    @Override
    public String getScreenTag() { return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s", this.communityId, StringUtils.orDefault(this.communityName, "(null)")); }

    @Override
    public void initTitle() {
        super.initTitle();
        setActionBarTitle("Создать новый канал");
        applyActionBarStyle();
    }

    /**
     * Shared between the task, the done-screen buttons and showCreatedCommunity. showStep clears
     * both when it enters the chooser or the form, so a previous creation never carries over.
     */
    public String communityName = "";
    public int communityId = -1;

    /**
     * Despite the name, this caches the dropdown text size from getDropdownTextSize; a negative
     * value means it has not been computed yet.
     */
    private float density = -1;

    /**
     * Only one of these three is visible at a time, as arranged by showStep.
     */
    private ScrollView chooseTypeScroll = null,
                       mainScroll = null,
                       doneScroll = null;

    private TextView doneUrlText = null,
                     doneChangeNameCaption = null,
                     doneInviteCaption = null;
    private Button doneNameChangeButton = null,
                   doneInviteButton = null,
                   doneEndButton = null;

    // тип сообщества
    private TextView inOrgTypeText = null,
                     communityTypeText = null,
                     newTypeText = null;
    // области для нажатий
    private LinearLayout inOrgTypeLayout = null,
            communityTypeLayout = null,
            newTypeLayout = null;

    private TextView parentLabel = null,
                     innerOrgTitleLabel = null,
                     nameLabel = null,
                     descriptionLabel = null,
                     phoneLabel = null,
                     emailLabel = null,
                     siteLabel = null,
                     logoLabel = null,
                     participantsLabel = null,
                     participantsEmptyLabel = null;
    // скрываемые в зависимости от режима элементы
    private LinearLayout parentLayout = null,
                         innerOrgLayout = null;
    // скрываемые в зависимости от контекста элементы
    private LinearLayout phoneLayout = null,
                         emailLayout = null,
                         siteLayout = null;
    /**
     * Offers the possible parents. getParentId reads its selection only while parentLayout is
     * visible.
     */
    private Spinner parentSpinner = null;
    /**
     * The backing list of parentAdapter. It is cleared and refilled in place, so the adapter sees
     * new data after notifyDataSetChanged.
     */
    private ArrayList<ContactItem> communities = new ArrayList<ContactItem>();

    // подписи полей, выравниваемые по общей ширине
    private ArrayList<TextView> labelViews = new ArrayList<TextView>();

    /**
     * Renders ContactItem display names in the parent spinner. Both views reuse the platform
     * simple_spinner_item TextView with a white background and the app typeface.
     */
    public static class ParentCommunityAdapter extends ArrayAdapter<ContactItem> {

        private float textSize;
        private Context context = null;
        public ParentCommunityAdapter(Context context, int id, ArrayList<ContactItem> items, float textSize) {
            super(context, id, items);
            this.textSize = textSize;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt){
            ContactItem item = getItem(position);
            // A null item returns the convert view unchanged, which may itself be null.
            if (item == null)
                return cnvtView;
            if (cnvtView == null)
                cnvtView = BaseActivity.getInflater(this.context).inflate(android.R.layout.simple_spinner_item, prnt, false);
            TextView labeltext = (TextView) cnvtView;
            cnvtView.setBackgroundColor(Color.WHITE);
            // Dropdown rows wrap long names over several lines instead of cutting them off, with 5
            // dp of vertical padding and no left padding.
            labeltext.setEllipsize(null);
            labeltext.setSingleLine(false);
            labeltext.setText(item.getDisplayName());
            int dp5 = ViewUtils.dpToPx(5, this.getContext());
            ViewUtils.applyTypeface(labeltext, this.getContext());
            labeltext.setPadding(0, dp5, labeltext.getPaddingRight(), dp5);
            ViewUtils.setTextSize(labeltext, this.textSize);
            return cnvtView;
        }

        @Override
        public View getView(int position, View cnvtView, ViewGroup prnt){
            ContactItem item = getItem(position);
            if (item == null)
                return cnvtView;
            if (cnvtView == null)
                cnvtView = BaseActivity.getInflater(this.context).inflate(android.R.layout.simple_spinner_item, prnt, false);
            TextView labeltext = (TextView) cnvtView;
            labeltext.setText(item.getDisplayName());
            cnvtView.setBackgroundColor(Color.WHITE);
            labeltext.setEllipsize(null);
            ViewUtils.applyTypeface(labeltext, this.getContext());
            ViewUtils.setTextSize(labeltext, this.textSize);
            return cnvtView;
        }

        @Override
        public boolean isEnabled(int position){
            return true;
        }
    }
    /**
     * Created on the first parent load and reused on later loads.
     */
    private ParentCommunityAdapter parentAdapter = null;

    private EditText nameEdit = null,
                     descriptionEdit = null,
                     phoneEdit = null,
                     emailEdit = null,
                     siteEdit = null;
    /**
     * onCreate sets both sizes to the app text size, so small and large are currently equal.
     */
    private float smallTextSize = 0,
                  largeTextSize = 0;
    private TextView logoLoadText = null,
                     okText = null,
                     cancelText = null;
    // участники сообщества
    private CheckBox closedCheckBox = null;
    private RadioButton freeRadio = null,
                        confirmationRadio = null;
    private RadioGroup participantsRadioGroup = null;

    private LinearLayout logoPreviewLayout = null;
    private ImageView logoPreviewImage = null;
    private TextView logoPreviewDeleteText = null;
    /**
     * logoPath and logoUri are set together in onActivityResult and cleared together by the delete
     * action and resetForm. Only logoUri is read when the task uploads the logo.
     */
    private String logoPath = null;
    private Uri logoUri = null;

    /**
     * Returns the widest label width, capped at maxLabelWidth; the loop stops early once the cap
     * is reached. For example, widths 80, 150 and 120 with a cap of 200 give 150, and with a cap
     * of 100 the loop returns 100 at the second label. If the list is empty or every width is 0,
     * the cap is returned.
     */
    public int fitLabelWidth(int maxLabelWidth) {
        int maxWidth = 0;
        int labelWidth = 0;
        for (int i = 0; i < this.labelViews.size(); i ++) {
            labelWidth = measureWidth(labelViews.get(i));
            if (labelWidth > maxWidth)
                maxWidth = labelWidth;
            if (maxWidth >= maxLabelWidth)
                return maxLabelWidth;
        }
        if (maxWidth > 0)
            return maxWidth;
        return maxLabelWidth;
    }

    /**
     * An UNSPECIFIED measure spec on both axes yields the text's natural width. A null view counts
     * as 0 width.
     */
    public int measureWidth(TextView view) {
        if (view == null)
            return 0;
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /**
     * Changes nothing when the view has no layout params yet.
     */
    public void setViewWidth(TextView view, int width) {
        if (view == null)
            return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * For example, a 1080 px wide screen at 3x density gives 1080*9/24 = 405, minus 2 * 30 px =
     * 345 px as the cap. Every registered label then gets the same width, so the input fields line
     * up.
     */
    public void resizeLabels() {
        // подписи занимают 3/8 ширины экрана за вычетом отступов
        int screenWidth = getScreenSize().x;
        int minWidth = 0;
        int labelWidth = screenWidth * 9 / 24;
        int dp10 = ViewUtils.dpToPx(10, this);
        int maxWidth = labelWidth - dp10 * 2;
        minWidth = this.fitLabelWidth(maxWidth);
        for (int i = 0; i < this.labelViews.size(); i ++) {
            setViewWidth(labelViews.get(i), minWidth);
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeLabels();
    }

    /**
     * Returns null when the view or its text is missing, or when reading the text throws;
     * putIfNotNull then leaves the key out. An empty field gives "" and is still sent.
     */
    public String getTrimmedText(EditText view) {
        if (view == null)
            return null;
        try {
            Editable editable = view.getEditableText();
            if (editable == null)
                return null;
            String result = StringUtils.trim(editable.toString());
            return result;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips a null map, key or value, so callers can pass optional text without checking it first.
     */
    public void putIfNotNull(HashMap<String, String> map, String key, String value) {
        if (map == null)
            return;
        if (key == null || value == null)
            return;
        map.put(key, value);
    }

    /**
     * Maps the chooser's tapped text to a subject index: 0 for the in-organisation type, 1 for the
     * in-community type, and -1 for everything else. With -1, showStep loads no parent list, so
     * the parent row stays hidden.
     */
    public int typeIdToIndex(int typeId) {
        switch (typeId) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
                return 0;
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
                return 1;
            // R.id.talvovanCreateCommnunityNewTypeText
            default:
                return -1;
        }
    }

    /**
     * Under either inner-organisation flag the default parent from AppState is always used.
     * Otherwise the spinner's selection counts only while its row is visible, and -1 means no
     * parent, which makes buildRequestParams omit parent_id.
     */
    public int getParentId() {
        if (FeatureFlags.isInnerOrgOnly() || FeatureFlags.isInnerOrgAlt())
            return AppState.getDefaultParentId();
        if (this.parentLayout != null && this.parentLayout.getVisibility() == View.VISIBLE) {
            if (this.parentSpinner != null && this.parentSpinner.getSelectedItem() != null) {
                ContactItem communityItem = (ContactItem)this.parentSpinner.getSelectedItem();
                if (communityItem != null)
                    return communityItem.getId();
            }
        }
        return -1;
    }

    public boolean isClosedChecked() {
        if (this.closedCheckBox != null)
            return this.closedCheckBox.isChecked();
        return false;
    }

    public boolean isFreeChecked() {
        if (this.freeRadio != null)
            return this.freeRadio.isChecked();
        return false;
    }

    /**
     * title and full_name both come from the name field. Contact fields are sent only when neither
     * inner-organisation flag is set. A closed community sends closed_community=1 and no
     * free_access. An open one with the free radio checked sends closed_community=0 and
     * free_access=1.
     */
    public HashMap<String, String> buildRequestParams() {
        HashMap<String, String> valueMap = new HashMap<String, String>();
        putIfNotNull(valueMap, "title", getTrimmedText(this.nameEdit));
        putIfNotNull(valueMap, "full_name", getTrimmedText(this.nameEdit));
        putIfNotNull(valueMap, "description", getTrimmedText(this.descriptionEdit));
        if (!FeatureFlags.isInnerOrgOnly() && !FeatureFlags.isInnerOrgAlt()) {
            putIfNotNull(valueMap, "phones", getTrimmedText(this.phoneEdit));
            putIfNotNull(valueMap, "emails", getTrimmedText(this.emailEdit));
            putIfNotNull(valueMap, "website", getTrimmedText(this.siteEdit));
        }
        putIfNotNull(valueMap, "is_company", "0");
        int parentId = getParentId();
        if (parentId >= 0)
            putIfNotNull(valueMap, "parent_id", String.valueOf(parentId));
        boolean closed = isClosedChecked();
        if (closed)
            putIfNotNull(valueMap, "closed_community", "1");
        else {
            putIfNotNull(valueMap, "closed_community", "0");
            putIfNotNull(valueMap, "free_access", isFreeChecked() ? "1" : "0");
        }
        return valueMap;
    }

    /**
     * Styles the done-screen views and sets their fixed texts; only views that were found are
     * touched.
     */
    public void applyTextStyles() {
        if (this.doneUrlText != null) {
            styleTextView(this.doneUrlText, this.largeTextSize);
        }
        if (this.doneChangeNameCaption != null) {
            styleTextView(this.doneChangeNameCaption, this.largeTextSize);
        }
        if (this.doneInviteCaption != null) {
            styleTextView(this.doneInviteCaption, this.largeTextSize);
            this.doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }
        if (this.doneNameChangeButton != null) {
            ViewUtils.setTextSize(this.doneNameChangeButton, this, this.largeTextSize);
            this.doneNameChangeButton.setTextColor(Color.parseColor("#FFFFFF"));
            this.doneNameChangeButton.setText("Выбрать");
            this.doneNameChangeButton.setAllCaps(false);
        }
        if (this.doneInviteButton != null) {
            ViewUtils.setTextSize(this.doneInviteButton, this, this.largeTextSize);
            this.doneInviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            this.doneInviteButton.setText("Пригласить");
            this.doneInviteButton.setAllCaps(false);
        }
        if (this.doneEndButton != null) {
            ViewUtils.setTextSize(this.doneEndButton, this, this.largeTextSize);
            styleButton(this.doneEndButton, "#00B300", false, false);
            this.doneEndButton.setText("Завершить создание сообщества");
        }
    }

    /**
     * An empty minitel is ignored and the screen keeps its old text. This is used both after
     * creation and after a rename from ChangeTalvovanCommunityNameActivity.
     */
    public void showCreatedCommunity(String minitel) {
        // Also stores the minitel in communityName, so the rename button passes the current name
        // to the next rename.
        if (minitel == null || minitel.length() == 0)
            return;
        this.communityName = minitel;
        if (this.doneUrlText != null) {
            final String formatString = "Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>";
            // The link target and the visible text are both built from the same host and the
            // minitel, the text without the scheme.
            String url = String.format("https://%s/%s", "portal.example", minitel);
            String itemsText = String.format("%s/%s", "portal.example", this.communityName);
            String message = String.format(formatString, url, itemsText);
            this.doneUrlText.setText(Html.fromHtml(message));
            // Without a movement method the anchor in the Html text would render but not react to
            // taps.
            this.doneUrlText.setMovementMethod(LinkMovementFactory.create(this));
            this.doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            this.doneUrlText.setLinksClickable(true);
        }
        if (this.doneChangeNameCaption != null) {
            final String formatString = "Вы можете вместо <b>%s</b> выбрать другое уникальное имя:";
            String message = String.format(formatString, minitel);
            this.doneChangeNameCaption.setText(Html.fromHtml(message));
        }
    }

    /**
     * In the organisation case the list holds contact-list items of kind 1, with each contact
     * group replaced by its parent element. In the other case it holds ForumAccess keys whose kind
     * is neither 1 nor 2. Duplicates are dropped through contains, which relies on ContactItem
     * equality.
     */
    public void loadParentCommunities(boolean inOrg) {
        ArrayList<ContactItem> items = new ArrayList<ContactItem>();
        if (inOrg) {
            if (AppState.getInstance() != null && AppState.getInstance().session != null) {
                for (ContactItem item : AppState.getInstance().session.getContactList().getItems()) {
                    // a contact group stands for the element it belongs to (an organisation's group)
                    if (item instanceof ContactItem.ContactGroup) item = ((ContactItem.ContactGroup) item).parent;
                    if (item != null && item.getKind() == 1 && !items.contains(item))
                        items.add(item);
                }
            }
        }
        else {
            if (ForumAccess.accessMap != null) {
                // The key set is copied into a HashSet before iterating, so the spinner order
                // follows hash iteration order and is not stable between loads.
                HashSet<ContactItem> formList = new HashSet<ContactItem>(ForumAccess.accessMap.keySet());
                for (ContactItem item : formList) {
                    if (item != null && item.getKind() != 1 && item.getKind() != 2 && !items.contains(item))
                        items.add(item);
                }
            }
        }

        // The first call builds the adapter over this.communities; later calls refill the same
        // list and notify the adapter.
        if (this.parentAdapter == null) {
            this.communities.clear();
            this.communities.addAll(items);
            this.parentAdapter = new ParentCommunityAdapter(
                    this,
                    android.R.layout.simple_spinner_item,
                    this.communities,
                    this.getDropdownTextSize());
            this.parentSpinner.setAdapter(this.parentAdapter);
        }
        else {
            this.communities.clear();
            this.communities.addAll(items);
            this.parentAdapter.notifyDataSetChanged();
        }
        // The parent row is shown, with the first entry selected, only when at least one candidate
        // exists. An empty list leaves it hidden, as resetForm set it.
        if (this.communities != null && this.communities.size() > 0) {
            if (this.parentLayout != null)
                this.parentLayout.setVisibility(View.VISIBLE);
            if (this.parentSpinner != null)
                this.parentSpinner.setSelection(0);
        }
    }

    /**
     * Computed once as 0.85 of the app text size; for example, a size of 20 gives 17.
     */
    public float getDropdownTextSize() {
        if (this.density < 0)
            this.density = AppSettings.getTextSize() * 0.85f;
        return this.density;
    }

    /**
     * One handler serves every clickable view on the three screens, dispatching on the view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;
            int viewId = view.getId();
            switch(viewId) {
                // тип сообщества
                case R.id.talvovanCreateCommnunityInOrgTypeText:
                case R.id.talvovanCreateCommnunityInCommunityTypeText:
                case R.id.talvovanCreateCommnunityNewTypeText:
                    // The subject index from typeIdToIndex decides which parent list the form
                    // loads.
                    showStep(MODE_SHOW_MAIN_SCREEN, this.typeIdToIndex(viewId));
                    break;
                // Passes the current name and id to the rename screen. Its answer comes back under
                // CHANGE_NAME in onActivityResult.
                case R.id.bizonbizonCreateCommunityDoneBtnNameChange:
                    intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                    BundleUtils.putString(intent, "community_initial_name", this.communityName);
                    BundleUtils.putIntExtra(intent, "community_id", this.communityId);
                    BaseActivity.startActivityForResultSafe(this, intent, CHANGE_NAME, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
                    break;
                case R.id.bizonbizonCreateCommunityDoneBtnInvite:
                    intent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                    BundleUtils.putIntExtra(intent, "community_id_param", this.communityId);
                    BaseActivity.startTrackedActivity(this, intent, "cbca:btn_invite");
                    break;
                // The new forum is opened only for a positive id, but the activity finishes in
                // every case.
                case R.id.bizonbizonCreateCommunityDoneBtnEnd:
                    if (this.communityId > 0) {
                        intent = BaseActivity.createForumIntent(this, this.communityId, 4, false, "");
                        if (intent != null) {
                            String info = "cbca:created>" + this.communityId;
                            BaseActivity.startTrackedActivity(this, intent, info);
                        }
                    }
                    this.finish();
                    break;
                // визуальные кнопки
                case R.id.talvovanCreateCommunityCancelText:
                    // Cancel closes the screen at once and discards the form.
                    finish();
                    break;
                // логотип
                case R.id.talvovanCreateCommunityLogoLoadText:
                    // нажата кнопка выбора фото
                    final PopupMenu popup = new PopupMenu(this, view, Gravity.TOP);
                    // принудительный показ иконок в меню
                    try {
                        // Looks up the PopupMenu's private mPopup field and calls
                        // setForceShowIcon(true) on it by reflection. If any step fails, the error
                        // is logged and the menu still opens, only without forced icons.
                        Field[] fields = popup.getClass().getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popup);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.exception(e);
                    }
                    MenuInflater inflater = popup.getMenuInflater();
                    // The menu comes from the shared attachment menu; only its camera and gallery
                    // items are handled below.
                    inflater.inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                    ViewUtils.applyMenuIcons(popup.getMenu(), this);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item != null) {
                                switch (item.getItemId()) {
                                case R.id.action_camera_attach:
                                    openCamera();
                                    break;
                                case R.id.action_gallery_attach:
                                    // The gallery is offered only from API 16. Without the read
                                    // permission, it is requested first, and
                                    // onRequestPermissionsResult opens the gallery once the
                                    // permission is granted.
                                    if (Logger.isApiAtLeast(16)) {
                                        if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            Log.debug("OUMF", "need get permissions");
                                            // нужно получить расрешение
                                            ActivityCompat.requestPermissions(CreateTalvovanCommunityActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERM_REQ_READ_EXT_STORAGE);
                                        }
                                        else
                                            openGallery();
                                    }
                                    break;
                                }
                            }
                            // Returns true for every item, including ones that did nothing.
                            return true;
                        }
                    });
                    popup.show();
                    break;
                // Clears the logo the same way resetForm does: hides the preview, shows the load
                // button again and drops both logo fields.
                case R.id.talvovanCreateCommunityLogoPreviewDeleteText:
                    if (this.logoPreviewLayout != null) {
                        this.logoPreviewLayout.setVisibility(View.GONE);
                        if (this.logoPreviewImage != null)
                            this.logoPreviewImage.setImageDrawable(null);
                    }
                    if (this.logoLoadText != null)
                        this.logoLoadText.setVisibility(View.VISIBLE);
                    this.logoPath = null;
                    this.logoUri = null;
                    break;
                // businessType 0 always selects the primary server URL. The form is read at tap
                // time, so edits made after the tap do not reach that request.
                case R.id.talvovanCreateCommunityOkText:
                    int businessType = 0;
                    String url = getUrlByIndex(businessType);
                    if (url == null || url.length() == 0) {
                        Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                    }
                    else {
                        url = Logger.prepareUrl(url);
                        HashMap<String, String> requestParams = this.buildRequestParams();
                        // The two trailing strings fill the task's logoPath and label slots: the
                        // first becomes the worker thread's tag and the second appears in its
                        // logs.
                        CreateCommunityTask createTask = new CreateCommunityTask(
                            this,
                            url,
                            this.logoUri,
                            ImageResultHelper.getMimeType(this, this.logoUri),
                            requestParams,
                            "Создание сообщества", "create community");
                        createTask.execute();
                    }
                    break;
            }
        }
    }

    /**
     * mainScroll is the form. The done screen and the chooser fall through to the default back
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if (this.mainScroll.getVisibility() == View.VISIBLE) {
            // если не скрыт режим, когда задаются параметры создаваемого сообщества,
            // то нужно вернуться на главный режим со списком типов сообщества
            if (!FeatureFlags.isInnerOrgOnly())
                this.showStep(MODE_SHOW_CHOOSE_SCREEN, -1);
            else
                super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    /**
     * Each child is enabled or disabled one by one, because enabling a ViewGroup does not change
     * its children.
     */
    public void setRadioGroupEnabled(boolean enabled) {
        if (this.participantsRadioGroup == null)
            return;
        for (int i = 0; i < this.participantsRadioGroup.getChildCount(); i ++)
            this.participantsRadioGroup.getChildAt(i).setEnabled(enabled);
    }

    /**
     * Shows or hides the phone, email and site rows together.
     */
    public void setLayoutsVisible(boolean visible) {
        if (this.phoneLayout != null)
            this.phoneLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (this.emailLayout != null)
            this.emailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (this.siteLayout != null)
            this.siteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Unchecking the closed box fires its listener only if it was checked, which re-enables the
     * radio group before the free option is selected again.
     */
    public void resetForm() {
        if (this.parentLayout != null)
            this.parentLayout.setVisibility(View.GONE);
        if (this.nameEdit != null) this.nameEdit.setText("");
        if (this.descriptionEdit != null) this.descriptionEdit.setText("");
        if (this.phoneEdit != null) this.phoneEdit.setText("");
        if (this.emailEdit != null) this.emailEdit.setText("");
        if (this.siteEdit != null) this.siteEdit.setText("");
        if (this.closedCheckBox != null) this.closedCheckBox.setChecked(false);
        if (this.freeRadio != null) this.freeRadio.setChecked(true);
        if (this.logoPreviewLayout != null) {
            this.logoPreviewLayout.setVisibility(View.GONE);
            if (this.logoPreviewImage != null)
                this.logoPreviewImage.setImageDrawable(null);
        }
        if (this.logoLoadText != null)
            this.logoLoadText.setVisibility(View.VISIBLE);
        this.logoPath = null;
        this.logoUri = null;
    }

    /**
     *  показать шаг
     *  stepId - текущий шаг
     *  subjectIndex - вспомогательный параметр шага
     *  при выборе шага MODE_SHOW_DONE_SCREEN к этой информации добавляется
     *  информация о минителе и url для доступа
     */
    public void showStep(int stepId, int subjectIndex) {
        // resetForm runs first and hides the parent row, so loadParentCommunities can show it
        // again only when it finds candidates. A subjectIndex other than 0 or 1 loads nothing.
        if (stepId == MODE_SHOW_MAIN_SCREEN) {
            this.resetForm();
            if (FeatureFlags.isInnerOrgOnly()) {
                if (this.parentLayout != null)
                    this.parentLayout.setVisibility(View.GONE);
                if (this.innerOrgLayout != null)
                    this.innerOrgLayout.setVisibility(View.VISIBLE);
                this.setLayoutsVisible(false);
            }
            else {
                if (this.innerOrgLayout != null)
                    this.innerOrgLayout.setVisibility(View.GONE);
                this.setLayoutsVisible(true);
                if (subjectIndex == 0) {
                    this.loadParentCommunities(true);
                }
                else if (subjectIndex == 1) {
                    this.loadParentCommunities(false);
                }
            }
            // Clearing these stops the done screen or a rename from picking up a community made
            // earlier in this activity.
            this.communityId = -1;
            this.communityName = null;
            this.chooseTypeScroll.setVisibility(View.GONE);
            this.mainScroll.setVisibility(View.VISIBLE);
        }
        else if (stepId == MODE_SHOW_DONE_SCREEN) {
            // The done screen opens only with a valid id and a non-empty name; otherwise the
            // current screen stays. The return skips the common hiding of doneScroll below, which
            // would undo the screen just shown.
            if (this.communityId >= 0 && this.communityName != null && this.communityName.length() > 0) {
                this.chooseTypeScroll.setVisibility(View.GONE);
                this.mainScroll.setVisibility(View.GONE);
                this.showCreatedCommunity(this.communityName);
                this.doneScroll.setVisibility(View.VISIBLE);
            }
            return;
        }
        else {
            // Any step id other than the form or done constants shows the type chooser.
            this.communityId = -1;
            this.communityName = null;
            this.chooseTypeScroll.setVisibility(View.VISIBLE);
            this.mainScroll.setVisibility(View.GONE);
        }
        this.doneScroll.setVisibility(View.GONE);
    }

    /**
     * Copies the background through its constant state and mutates the copy, so recolouring does
     * not change other views sharing the same drawable. If the background is missing or is not a
     * GradientDrawable, the exception is swallowed and the layout keeps its look; otherwise 11.5
     * dp of vertical padding is added.
     */
    public void styleLayout(LinearLayout layout) {
        if (layout == null)
            return;
        try {
            Drawable drawable = layout.getBackground();
            drawable = drawable.getConstantState().newDrawable().mutate();
            int primaryColorValue = ResourceUtils.getColor(this, R.color.colorPrimary);
            ((GradientDrawable) drawable).setColor(primaryColorValue);
            DrawableHelper.setBackground(layout, drawable);
            final float dpIncr = 11.5f;
            int dpInt = ViewUtils.dpToPx(dpIncr, this);
            layout.setPadding(layout.getPaddingLeft(), dpInt, layout.getPaddingRight(), dpInt);
        }
        catch (Exception e) {
        }
    }

    // применить стиль для одной кнопки в окне действий
    public void styleActionButton(TextView button, String color) {
        // The background is set first and then re-read, so the mutated copy comes from the
        // drawable actually attached to the button. A weight of 1 lets the OK and Cancel buttons
        // share their row equally.
        if (button == null || color == null)
            return;
        styleTextView(button, this.smallTextSize);
        Drawable drawable = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable != null) {
            DrawableHelper.setBackground(button, drawable);
            drawable = button.getBackground();
            drawable = drawable.getConstantState().newDrawable().mutate();
            ((GradientDrawable) drawable).setColor(Color.parseColor(color));
            DrawableHelper.setBackground(button, drawable);
        }
        Context context = this;
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        int dp10 = ViewUtils.dpToPx(10, context);
        button.setPadding(0, dp10, 0, dp10);
        button.setLayoutParams(lp);
        button.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * line picks the less rounded drawable and adds negative vertical padding of 30 px.
     * forceMinButtonWidth gives the button a weight of 1 in a LinearLayout row.
     */
    public void styleButton(Button button, String color, boolean forceMinButtonWidth, boolean line) {
        if (button == null || color == null)
            return;
        ViewUtils.applyTypeface(button, this);
        ViewUtils.setTextSize(button, this.smallTextSize);
        button.setAllCaps(false);
        Drawable drawable = ResourceUtils.getDrawable(
            this,
            line ? R.drawable.create_talvovan_community_btn_rounded : R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable != null) {
            DrawableHelper.setBackground(button, drawable);
            drawable = button.getBackground();
            drawable = drawable.getConstantState().newDrawable().mutate();
            ((GradientDrawable) drawable).setColor(Color.parseColor(color));
            DrawableHelper.setBackground(button, drawable);
        }
        if (line)
            button.setPadding(0, -30, 0, -30);
        button.setGravity(Gravity.CENTER);
        if (forceMinButtonWidth) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            button.setLayoutParams(lp);
        }
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
    }

    public void styleTextViewWithColor(TextView view, float textSize, String color) {
        // Applies the black style first and then overrides the colour with the given hex string.
        this.styleTextView(view, textSize);
        view.setTextColor(Color.parseColor(color));
    }

    /**
     * The shared base style: the given text size and black text; a null view is ignored.
     */
    public void styleTextView(TextView textView, float textSize) {
        if (textView == null)
            return;
        ViewUtils.setTextSize(textView, this, textSize);
        textView.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * The order matters: text sizes are set before any styling that reads them, every label is in
     * labelViews before resizeLabels measures it, and showStep runs last, once all the views it
     * toggles are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talvovan_community);

        /* Размеры шрифтов */
        this.largeTextSize = AppSettings.getTextSize();
        this.smallTextSize = this.largeTextSize * 1.0f;

        /* Скроллы */
        this.chooseTypeScroll = (android.widget.ScrollView) findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        this.mainScroll = (android.widget.ScrollView) findViewById(R.id.talvovanCreateCommunityScrollView);
        // The form and done screens keep their scrollbars visible instead of fading them out.
        this.mainScroll.setScrollbarFadingEnabled(false);
        this.doneScroll = (android.widget.ScrollView) findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        this.doneScroll.setScrollbarFadingEnabled(false);

        this.doneUrlText = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        ViewUtils.registerLabel(this.doneUrlText);
        this.doneChangeNameCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        ViewUtils.registerLabel(this.doneChangeNameCaption);
        this.doneInviteCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        ViewUtils.registerLabel(this.doneInviteCaption);
        this.doneNameChangeButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        ViewUtils.registerLabel(this.doneNameChangeButton);
        this.doneInviteButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        ViewUtils.registerLabel(this.doneInviteButton);
        this.doneEndButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        ViewUtils.registerLabel(this.doneEndButton);
        this.doneNameChangeButton.setOnClickListener(this);
        this.doneInviteButton.setOnClickListener(this);
        this.doneEndButton.setOnClickListener(this);

        // All three screens start hidden; the showStep call at the end picks which one to show.
        this.chooseTypeScroll.setVisibility(View.GONE);
        this.mainScroll.setVisibility(View.GONE);
        this.doneScroll.setVisibility(View.GONE);

        /* Тип сообщества */
        this.inOrgTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInOrgType);
        this.communityTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        this.newTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityNewType);
        this.styleLayout(this.inOrgTypeLayout);
        this.styleLayout(this.communityTypeLayout);
        this.styleLayout(this.newTypeLayout);
        this.inOrgTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        ViewUtils.registerLabel(this.inOrgTypeText);
        this.communityTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        ViewUtils.registerLabel(this.communityTypeText);
        this.newTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        ViewUtils.registerLabel(this.newTypeText);
        // прикрепление обработчика нажатия на текст
        this.inOrgTypeText.setOnClickListener(this);
        this.communityTypeText.setOnClickListener(this);
        this.newTypeText.setOnClickListener(this);

        // Родительское сообщество
        this.parentLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityParentLayout);
        this.parentLayout.setVisibility(View.GONE);
        this.innerOrgLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        this.innerOrgLayout.setVisibility(View.GONE);

        this.phoneLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        this.emailLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityEmailLayout);
        this.siteLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunitSitelLayout);
        this.parentSpinner = (Spinner) findViewById(R.id.talvovanCreateCommunityParentSpinner);
        this.parentLabel = (TextView) findViewById(R.id.talvovanCreateCommunityParentTextView);
        ViewUtils.registerLabel(this.parentLabel);
        this.innerOrgTitleLabel = (TextView) findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        ViewUtils.registerLabel(this.innerOrgTitleLabel);
        this.nameLabel = (TextView) findViewById(R.id.talvovanCreateCommunityNameTextView);
        ViewUtils.registerLabel(this.nameLabel);
        this.descriptionLabel = (TextView) findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        ViewUtils.registerLabel(this.descriptionLabel);
        this.phoneLabel = (TextView) findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        ViewUtils.registerLabel(this.phoneLabel);
        this.emailLabel = (TextView) findViewById(R.id.talvovanCreateCommunityEmailTextView);
        ViewUtils.registerLabel(this.emailLabel);
        this.siteLabel = (TextView) findViewById(R.id.talvovanCreateCommunitSiteTextView);
        ViewUtils.registerLabel(this.siteLabel);
        this.logoLabel = (TextView) findViewById(R.id.talvovanCreateCommunityLogoTextView);
        this.participantsLabel = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        this.participantsEmptyLabel = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);

        // innerOrgTitleLabel is not added to labelViews, so it keeps its own width instead of the
        // shared label width.
        this.innerOrgTitleLabel.setText(StringUtils.getString(this, R.string.create_community_inner_org_description));

        // Only the labels listed here are measured and given the common width in resizeLabels.
        this.labelViews.add(this.parentLabel);
        this.labelViews.add(this.nameLabel);
        this.labelViews.add(this.descriptionLabel);
        this.labelViews.add(this.phoneLabel);
        this.labelViews.add(this.emailLabel);
        this.labelViews.add(this.siteLabel);
        this.labelViews.add(this.logoLabel);
        this.labelViews.add(this.participantsLabel);
        this.labelViews.add(this.participantsEmptyLabel);
        int i = 0;
        for (i = 0; i < this.labelViews.size(); i ++)
            this.styleTextView(this.labelViews.get(i), this.smallTextSize);
        this.styleTextView(this.innerOrgTitleLabel, this.smallTextSize);
        this.styleTextViewWithColor(this.inOrgTypeText, this.largeTextSize, "#FFFFFF");
        this.styleTextViewWithColor(this.communityTypeText, this.largeTextSize, "#FFFFFF");
        this.styleTextViewWithColor(this.newTypeText, this.largeTextSize, "#FFFFFF");
        // задать зелёный лейбл в полях
        this.parentLabel.setTextColor(Color.parseColor("#20A648"));
        this.nameLabel.setTextColor(Color.parseColor("#20A648"));

        this.nameEdit = (EditText) findViewById(R.id.talvovanCreateCommunityNameEditText);
        this.descriptionEdit = (EditText) findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        this.phoneEdit = (EditText) findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        this.emailEdit = (EditText) findViewById(R.id.talvovanCreateCommunityEmailEditText);
        this.siteEdit = (EditText) findViewById(R.id.talvovanCreateCommunitSiteEditText);
        ViewUtils.setTextSize(this.nameEdit, this, this.smallTextSize);
        ViewUtils.setTextSize(this.descriptionEdit, this, this.smallTextSize);
        ViewUtils.setTextSize(this.phoneEdit, this, this.smallTextSize);
        ViewUtils.setTextSize(this.emailEdit, this, this.smallTextSize);
        ViewUtils.setTextSize(this.siteEdit, this, this.smallTextSize);

        /* Загрузка логотипа */
        this.logoLoadText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        // прикрепление обработчика нажатия на кнопку
        this.logoLoadText.setOnClickListener(this);
        this.styleTextView(this.logoLoadText, this.smallTextSize);
        this.logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));
        /* Кнопки окна */
        this.okText = (TextView) findViewById(R.id.talvovanCreateCommunityOkText);
        this.cancelText = (TextView) findViewById(R.id.talvovanCreateCommunityCancelText);
        this.styleActionButton(this.okText, "#00B300");
        this.styleActionButton(this.cancelText, "#BFBFBF");
        // назначение обработчика
        this.okText.setOnClickListener(this);
        this.cancelText.setOnClickListener(this);

        // информация о логотипе
        this.logoPreviewLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        this.logoPreviewImage = (ImageView) findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        this.logoPreviewDeleteText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        this.logoPreviewLayout.setVisibility(View.GONE);
        this.logoPreviewDeleteText.setOnClickListener(this);
        this.styleTextView(this.logoPreviewDeleteText, this.smallTextSize);

        // Сообщество открытое/закрытое
        this.closedCheckBox = (CheckBox) findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // The participant texts differ between the default mode and the inner-organisation modes;
        // the controls behave the same in both.
        if (!FeatureFlags.isInnerOrgOnly() && !FeatureFlags.isInnerOrgAlt())
            this.closedCheckBox.setText(StringUtils.getString(this, R.string.create_community_participants_caption));
        else
            this.closedCheckBox.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_caption));
        this.freeRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        if (!FeatureFlags.isInnerOrgOnly() && !FeatureFlags.isInnerOrgAlt())
            this.freeRadio.setText(StringUtils.getString(this, R.string.create_community_participants_free_caption));
        else
            this.freeRadio.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_free_caption));
        this.confirmationRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        this.participantsRadioGroup = (RadioGroup) findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);
        // Set before the listener is attached, so it triggers no callback.
        this.closedCheckBox.setChecked(false);
        this.participantsRadioGroup.setEnabled(true);
        ViewUtils.applyTypeface(this.closedCheckBox, this);
        ViewUtils.setTextSize(this.closedCheckBox, this.smallTextSize);
        ViewUtils.applyTypeface(this.freeRadio, this);
        ViewUtils.setTextSize(this.freeRadio, this.smallTextSize);
        ViewUtils.applyTypeface(this.confirmationRadio, this);
        ViewUtils.setTextSize(this.confirmationRadio, this.smallTextSize);
        // закрытое сообщество требует подтверждения вступления
        this.closedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                    setRadioGroupEnabled(!isChecked);
                    if (isChecked && confirmationRadio != null)
                        confirmationRadio.setChecked(true);
                }
            });

        // Runs after the label text sizes are set, since the measured widths depend on them.
        this.resizeLabels();
        applyTextStyles();

        // In the inner-organisation-only mode the chooser is skipped. Index 0 loads no parents
        // there, because showStep takes its flag branch.
        if (FeatureFlags.isInnerOrgOnly())
            this.showStep(MODE_SHOW_MAIN_SCREEN, 0);
        else
            this.showStep(MODE_SHOW_CHOOSE_SCREEN, -1);
    }

    /**
     * Wraps a GET_CONTENT picker in a chooser and adds an ACTION_PICK gallery intent as an extra
     * option. The result returns under FILE_EXCEPTION, which requestCodeToSource maps to source 1.
     */
    private void openGallery(){
        Log.debug(T, "before openGallery");
        Intent chooseIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent intentForChoose = Intent.createChooser(chooseIntent, "Выбрать изображение");
        intentForChoose.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {pickIntent});
        BaseActivity.startActivityForResultSafe(this, intentForChoose, FILE_EXCEPTION, "cbca:openGallery");
    }


    /**
     * The camera writes to a file from CameraUtils, given as EXTRA_OUTPUT. The result returns
     * under CAMERA_RESULT and is parsed as a camera result.
     */
    private void openCamera(){
        Log.debug(T, "before openCamera");
        File outFile = CameraUtils.createCaptureFile(CAMERA_RESULT);
        if (outFile == null) {
            Log.error(T, "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
        }
        else {
            Uri uri = CameraUtils.getFileUri(outFile);
            if (uri != null) {
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // начиная с API 30 наличие обработчика не проверяется
                boolean validated = Logger.isApiAtLeast(30);
                if (!validated)
                    validated = captureIntent.resolveActivity(this.getPackageManager()) != null;
                try {
                    if (validated) {
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        BaseActivity.startActivityForResultSafe(this, captureIntent, CAMERA_RESULT, "cbca:openCamera");
                    }
                    else {
                        Log.error(T, "! openCamera failed !");
                        Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                    }

                }
                catch (Exception e) {
                }
            }
            else {
                Log.error(T, "! openCamera failed - no uri for file!");
                Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A rename result updates the done screen only when it is OK and carries a non-empty new
        // name.
        if (requestCode == CHANGE_NAME) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                String newCommunityName = BundleUtils.getStringExtra(data, "new_community_name", "");
                if (newCommunityName.length() > 0)
                    this.showCreatedCommunity(newCommunityName);
            }
        }
        else {
            // Only OK results of the gallery or camera requests give a positive source; cancelled
            // or unrelated results are ignored.
            int imageSource = this.requestCodeToSource(requestCode, resultCode);
            if (imageSource > 0) {
                HashMap<Object, String> map = new HashMap<Object, String>();
                // Fills the map with the picked image's Uri as key and its path as value; a
                // negative result means nothing usable came back.
                int parseResult = ImageResultHelper.parseImageResult(
                        this,
                        map,
                        data,
                        imageSource == 2,
                        CAMERA_RESULT);
                if (parseResult < 0) {
                    Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
                }
                else {
                    // Takes the first entry of the filled map.
                    Uri selectedImagUri = (Uri) map.keySet().iterator().next();
                    String path = map.get(selectedImagUri);

                    if (selectedImagUri != null && path != null) {
                        try {
                            ContentResolver contentResolver = getContentResolver();
                            InputStream imageStream = contentResolver.openInputStream(selectedImagUri);
                            Drawable myDrawableIcon = null;

                            // The full bitmap is decoded only for the preview; the upload later
                            // reads the original Uri again and compresses it on its own.
                            Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                            if (imageStream != null)
                                imageStream.close();
                            // уменьшение изображения до размера экрана
                            int imageSize = Math.max(
                                    ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
                            int srcImageHeight = selectedImage.getHeight();
                            int srcImageWidth = selectedImage.getWidth();
                            int imageHeight = 0;
                            int imageWidth = 0;
                            if (Math.max(srcImageHeight, srcImageWidth) > imageSize) {
                                boolean isPortrait = srcImageHeight > srcImageWidth;
                                if (isPortrait) {
                                    imageHeight = imageSize;
                                    imageWidth = srcImageWidth * imageHeight / srcImageHeight;
                                }
                                else {
                                    imageWidth = imageSize;
                                    imageHeight = srcImageHeight * imageWidth / srcImageWidth;
                                }
                                selectedImage = Bitmap.createScaledBitmap(selectedImage, imageWidth, imageHeight, true);
                            }
                            if (selectedImage != null) {
                                myDrawableIcon = new BitmapDrawable(getResources(), selectedImage);

                                // The logo is stored only after the preview bitmap is ready, so a
                                // failed decode leaves the previous logo in place.
                                this.logoPath = path;
                                this.logoUri = selectedImagUri;
                                if (this.logoLoadText != null)
                                    this.logoLoadText.setVisibility(View.GONE);
                                if (this.logoPreviewLayout != null) {
                                    if (this.logoPreviewImage != null) {
                                        this.logoPreviewImage.setImageDrawable(myDrawableIcon);
                                    }
                                    this.logoPreviewLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while reading or scaling only shows a toast; the logo
                            // fields stay as they were.
                            Log.exception(e);
                            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Request codes for the gallery intent, the storage permission request and the rename screen;
     * each must differ from CAMERA_RESULT and from the others.
     */
    private static final int FILE_EXCEPTION = 50,
                             PERM_REQ_READ_EXT_STORAGE = 20,
                             CHANGE_NAME = 51;

    /**
     * Returns 1 for the gallery, 2 for the camera, and -1 for a cancelled or unknown request.
     */
    public int requestCodeToSource(int requestCode, int resultCode) {
        if (resultCode != Activity.RESULT_OK)
            return -1;
        // 1 - gallery
        // 2 - camera
        if (requestCode == FILE_EXCEPTION)
            return 1;
        else if (requestCode == CAMERA_RESULT)
            return 2;
        else
            return -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Other request codes, and API levels below 16, go to the base class. For this request the
        // permission is checked again directly instead of reading grantResults.
        if (requestCode != PERM_REQ_READ_EXT_STORAGE || !Logger.isApiAtLeast(16)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

}
