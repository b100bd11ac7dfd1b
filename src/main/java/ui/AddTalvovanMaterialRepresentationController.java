/*
 * Collects a new material for the channel held in element and sends it to the server. bindViews
 * must run first: it keeps the input views, fills the author spinner and wires the buttons, and
 * later methods use those views directly. Picking a file is a loop. pickFile either asks the
 * PermissionRequester and is run again from handlePermissionsResult once the permission is
 * granted, or it starts the system picker, whose answer arrives in handleActivityResult and is
 * kept in mainPhotoUri or attachments. post checks the title and text, turns the form into ordered
 * fields and named files, and runs PostMaterialTask off the UI thread. onPosted then either shows
 * the error or closes the screen.
 */
package ui;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.BackgroundTask;
import app.animation.ConnectionConfigurer;
import app.animation.JsonUtils;
import app.animation.Log;
import app.animation.ServerConfig;
import app.contacts.BlacklistUserItem;
import app.core.Session;
import contacts.ContactItem;
import helpers.ImageResultHelper;
import logging.Logger;
import ru.talvovan.app_288000005793.BaseActivity;
import strings.StringUtils;
import utils.MultipartWriter;

/**
 * The form of AddTalvovanMaterialActivity: a material (news, press release or article) for a
 * channel (the element): title, options (on top, hidden), author (the channel or the user), main
 * photo, text, tags, source, closed comments, a later post time and attachments. "Добавить" posts
 * it as multipart form to the server (ServerConfig.getAddMaterialUrl); on success the screen
 * closes with RESULT_OK.
 */
public class AddTalvovanMaterialRepresentationController {

    /** Asks the system for a permission; the answer comes back through handlePermissionsResult. */
    public interface PermissionRequester {
        /**
         * The id passed in is one of the PERMISSION_ constants. The host must hand it back
         * unchanged to handlePermissionsResult, which uses it to decide which picker to reopen.
         */
        void requestPermission(int permissionRequestId);
    }

    private static final String TAG = "ATMRC";
    /**
     * These request codes come back in handleActivityResult and tell a picked photo apart from a
     * picked attachment. They must stay distinct from each other and from the permission ids
     * below.
     */
    private static final int REQUEST_PHOTO = 61, REQUEST_ATTACHMENT = 62;
    /**
     * pickFile receives these ids and maps each one to the matching REQUEST_ code, so a single id
     * carries the photo-or-attachment choice through the permission round trip.
     */
    private static final int PERMISSION_PHOTO = 63, PERMISSION_ATTACHMENT = 64;

    private final Activity activity;
    private final ContactItem element;
    private final PermissionRequester permissionRequester;

    private RadioButton typeNews, typePressRelease, typeArticle;
    private EditText titleEditText, messageEditText, sourceLinkEditText, sourceNameEditText;
    private CheckBox topCheckBox, visibilityCheckBox, clearTagsCheckBox, closeCommentsCheckBox;
    private Spinner authorSpinner;
    private LinearLayout addMainPhotoBtnLayout, mainPhotoPreviewLayout, attachmentsNamesLayout;
    private ImageView mainPhotoPreviewImageView;
    private TextView postTimeDateTextView, postTimeTimeTextView;
    private ImageView postTimeRemoveImageView;
    private TextView addBtnText;

    private ImageView abPhoto, abStatus, abAlarmAnimation, abTypingAnimation;
    private TextView abName, abExStatus;
    /**
     * invalidate writes the action bar only while this is true and setActionBarViews has supplied
     * the name view.
     */
    private boolean actionBarVisible = false;

    /**
     * A null value means no main photo. In that case post sends no "photo" part, and setMainPhoto
     * shows the add button instead of the preview.
     */
    private Uri mainPhotoUri = null;
    /**
     * Attachments are kept in the order they were picked, and that order numbers them attachment1,
     * attachment2 and so on in the upload. Nothing here removes an entry once it is added.
     */
    private final ArrayList<Uri> attachments = new ArrayList<Uri>();
    /** The post time chosen, null for "now". */
    private Calendar postTime = null;
    /**
     * While true, further taps on the add button are ignored and invalidate shows the sending
     * label. It is set in post and cleared in onPosted.
     */
    private boolean posting = false;

    public AddTalvovanMaterialRepresentationController(Activity activity, ContactItem element, PermissionRequester permissionRequester) {
        this.activity = activity;
        this.element = element;
        this.permissionRequester = permissionRequester;
    }

    /**
     * Most parameters are used only for their position in the layout. The method stores the views
     * the other methods read, then gives each control its first state and its listener.
     */
    public void bindViews(
            ScrollView scrollView,
            LinearLayout totalLayout,
            LinearLayout typeLayout,
            LinearLayout typeCaptionLayout,
            TextView typeCaptionTextView,
            RadioGroup typeRadioGroup,
            RadioButton typeNews,
            RadioButton typePressRelease,
            RadioButton typeArticle,
            LinearLayout titleLayout,
            LinearLayout titleCaptionLayout,
            TextView titleCaptionTextView,
            LinearLayout titleEditTextLayout,
            EditText titleEditText,
            LinearLayout customOptionsTotalLayout,
            LinearLayout customOptionsCaptionLayout,
            LinearLayout customOptionsLayout,
            LinearLayout customOptionTopCheckBoxLayout,
            CheckBox customOptionTopCheckBox,
            TextView customOptionTopHintText,
            LinearLayout customOptionVisibilityCheckBoxLayout,
            CheckBox customOptionVisibilityCheckBox,
            LinearLayout authorLayout,
            LinearLayout authorCaptionLayout,
            TextView authorCaptionTextView,
            LinearLayout authorSpinnerOuterLayout,
            LinearLayout authorSpinnerInnerLayout,
            Spinner authorSpinner,
            ImageView authorSpinnerImg,
            LinearLayout mainPhotoLayout,
            LinearLayout mainPhotoCaptionLayout,
            TextView mainPhotoCaptionTextView,
            LinearLayout mainPhotoBtnLayout,
            LinearLayout addMainPhotoBtnLayout,
            TextView addMainPhotoBtnLayoutText,
            LinearLayout mainPhotoPreviewLayout,
            LinearLayout mainPhotoPreviewCaptionLayout,
            LinearLayout mainPhotoPreviewImageLayout,
            ImageView mainPhotoPreviewImageView,
            ImageView mainPhotoPreviewDeleteImage,
            LinearLayout messageLayout,
            LinearLayout messageCaptionLayout,
            TextView messageCaptionTextView,
            LinearLayout messageEditTextLayout,
            EditText messageEditText,
            LinearLayout clearTagsLayout,
            LinearLayout clearTagsCaptionLayout,
            LinearLayout clearTagsCheckBoxLayout,
            CheckBox clearTagsCheckBox,
            LinearLayout sourceLinkLayout,
            LinearLayout sourceLinkCaptionLayout,
            TextView sourceLinkCaptionTextView,
            LinearLayout sourceLinkEditTextLayout,
            EditText sourceLinkEditText,
            LinearLayout sourceNameLayout,
            LinearLayout sourceNameCaptionLayout,
            TextView sourceNameCaptionTextView,
            LinearLayout sourceNameEditTextLayout,
            EditText sourceNameEditText,
            LinearLayout closeCommentsLayout,
            LinearLayout closeCommentsCaptionLayout,
            LinearLayout closeCommentsCheckBoxLayout,
            CheckBox closeCommentsCheckBox,
            LinearLayout postTimeLayout,
            LinearLayout postTimeCaptionLayout,
            TextView postTimeCaptionTextView,
            LinearLayout postTimeValuesLayout,
            LinearLayout postTimeDateTimeValuesLayout,
            TextView postTimeValuesDateTextView,
            TextView postTimeValuesTimeTextView,
            ImageView postTimeValuesRemoveImageView,
            LinearLayout postTimeHintLayout,
            LinearLayout postTimeHintCaptionLayout,
            LinearLayout postTimeHintValueLayout,
            TextView postTimeValuesTimeHintText,
            LinearLayout attachmentsLayout,
            LinearLayout attachmentsCaptionLayout,
            TextView attachmentsCaptionTextView,
            LinearLayout attachmentsBtnLayout,
            LinearLayout addAttachmentsBtnLayout,
            TextView addAttachmentsBtnLayoutText,
            LinearLayout attachmentsNamesLayout,
            LinearLayout createBtnLayout,
            LinearLayout addBtnLayout,
            TextView addBtnLayoutText) {
        this.typeNews = typeNews;
        this.typePressRelease = typePressRelease;
        this.typeArticle = typeArticle;
        this.titleEditText = titleEditText;
        this.messageEditText = messageEditText;
        this.sourceLinkEditText = sourceLinkEditText;
        this.sourceNameEditText = sourceNameEditText;
        this.topCheckBox = customOptionTopCheckBox;
        this.visibilityCheckBox = customOptionVisibilityCheckBox;
        this.clearTagsCheckBox = clearTagsCheckBox;
        this.closeCommentsCheckBox = closeCommentsCheckBox;
        this.authorSpinner = authorSpinner;
        this.addMainPhotoBtnLayout = addMainPhotoBtnLayout;
        this.mainPhotoPreviewLayout = mainPhotoPreviewLayout;
        this.mainPhotoPreviewImageView = mainPhotoPreviewImageView;
        this.attachmentsNamesLayout = attachmentsNamesLayout;
        this.postTimeDateTextView = postTimeValuesDateTextView;
        this.postTimeTimeTextView = postTimeValuesTimeTextView;
        this.postTimeRemoveImageView = postTimeValuesRemoveImageView;
        this.addBtnText = addBtnLayoutText;

        // News is the default type. post also falls back to "news" whenever neither the article
        // nor the press-release button is checked.
        typeNews.setChecked(true);

        // authors: the channel itself, or the signed-in user
        ArrayList<String> authors = new ArrayList<String>();
        // Position 0 is always the channel, even when element is null and its name is empty, and
        // position 1 is the signed-in user if there is one. post relies on this order, sending
        // "user" for any position above 0.
        authors.add(element != null ? element.getDisplayName() : "");
        BlacklistUserItem me = Session.getMyUser();
        if (me != null) authors.add(me.getDisplayName());
        ArrayAdapter<String> authorAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, authors);
        authorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authorSpinner.setAdapter(authorAdapter);
        authorSpinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the arrow image opens the same dropdown as tapping the spinner itself.
                AddTalvovanMaterialRepresentationController.this.authorSpinner.performClick();
            }
        });

        // The preview stays hidden until a photo is chosen; from then on setMainPhoto switches
        // between the preview and the add button.
        mainPhotoPreviewLayout.setVisibility(View.GONE);
        addMainPhotoBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile(PERMISSION_PHOTO);
            }
        });
        mainPhotoPreviewDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMainPhoto(null);
            }
        });
        addAttachmentsBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile(PERMISSION_ATTACHMENT);
            }
        });

        postTimeValuesDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the post time already chosen, or at the current moment when
                // none is set.
                final Calendar c = postTime != null ? postTime : Calendar.getInstance();
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // An existing postTime is changed in place. Otherwise a fresh "now" is
                        // used, so only the date changes and the time of day stays the current
                        // one. For example, picking a day at 14:30 gives that day at 14:30, with
                        // the current seconds kept as well.
                        Calendar t = postTime != null ? postTime : Calendar.getInstance();
                        t.set(year, month, day);
                        setPostTime(t);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        postTimeValuesTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = postTime != null ? postTime : Calendar.getInstance();
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // As with the date, only the hour and minute are replaced. Choosing 09:05
                        // with no date set yet gives today at 09:05.
                        Calendar t = postTime != null ? postTime : Calendar.getInstance();
                        t.set(Calendar.HOUR_OF_DAY, hour);
                        t.set(Calendar.MINUTE, minute);
                        setPostTime(t);
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
            }
        });
        postTimeValuesRemoveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPostTime(null);
            }
        });
        // The form starts at "now": the date reads as the now-label, the time as --:--, and the
        // remove icon is hidden.
        setPostTime(null);

        addBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    public void setActionBarViews(ImageButton back, ImageView photo, ImageView status, ImageView alarmAnimation,
            ImageView typingAnimation, LinearLayout clickableLayout, LinearLayout leftLayout, LinearLayout rightLayout,
            TextView name, TextView exStatus) {
        this.abPhoto = photo;
        this.abStatus = status;
        this.abAlarmAnimation = alarmAnimation;
        this.abTypingAnimation = typingAnimation;
        this.abName = name;
        this.abExStatus = exStatus;
    }

    public void setActionBarVisible(boolean visible) {
        this.actionBarVisible = visible;
    }

    /** The bar names the channel the material goes to; the add button shows when a post is under way. */
    public void invalidate() {
        // The channel name goes in the title, and the photo, status and animation icons are
        // hidden, so the bar shows only the channel name and the new-material caption.
        if (actionBarVisible && abName != null) {
            abName.setText(element != null ? element.getDisplayName() : "");
            if (abExStatus != null) abExStatus.setText("Новый материал");
            for (View v : new View[]{abPhoto, abStatus, abAlarmAnimation, abTypingAnimation}) {
                if (v != null) v.setVisibility(View.GONE);
            }
        }
        // The add button's label reflects posting. post and onPosted both call invalidate right
        // after changing posting, so the label always matches the current state.
        if (addBtnText != null) addBtnText.setText(posting ? "Отправка..." : "Добавить");
    }

    public boolean handleMessage(Message message) {
        // No message is handled here, so false is returned for every message.
        return false;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled picks, and results without a data Uri, are ignored. The form stays as it was.
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) return;
        if (requestCode == REQUEST_PHOTO) {
            setMainPhoto(intent.getData());
        } else if (requestCode == REQUEST_ATTACHMENT) {
            // Each picked attachment is also listed under the button by the last segment of its
            // Uri path, one black text line per file.
            attachments.add(intent.getData());
            TextView name = new TextView(activity);
            name.setText(intent.getData().getLastPathSegment());
            name.setTextColor(Color.BLACK);
            attachmentsNamesLayout.addView(name);
        }
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for permission ids that pickFile did not use are left alone. For its own ids, a
        // grant reruns pickFile with the same id, so the right picker opens right after the user
        // allows access.
        if (requestCode != PERMISSION_PHOTO && requestCode != PERMISSION_ATTACHMENT) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickFile(requestCode);
        } else {
            Toast.makeText(activity, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

    public String getInfo() {
        // The result reads like "element=kind:id;photo=uri;attachments=count", with "null"
        // standing in for a missing element or photo.
        return String.format("element=%s;photo=%s;attachments=%d", element != null ? element.getKind() + ":" + element.getId() : "null",
                mainPhotoUri, attachments.size());
    }

    // the picker of the photo or of an attachment, once files may be read
    private void pickFile(int permissionId) {
        // Without read access the picker is not started yet. The request goes out through
        // permissionRequester, and handlePermissionsResult resumes from there.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionRequester.requestPermission(permissionId);
            return;
        }
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, which
        // doInBackground later needs. The photo picker shows images only; the attachment picker
        // accepts any type.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(permissionId == PERMISSION_PHOTO ? "image/*" : "*/*");
        BaseActivity.startActivityForResultSafe(activity, intent,
                permissionId == PERMISSION_PHOTO ? REQUEST_PHOTO : REQUEST_ATTACHMENT, "atmrc:pick");
    }

    private void setMainPhoto(Uri uri) {
        // Passing null removes the photo: the preview is cleared and hidden, and the add button
        // shows again.
        mainPhotoUri = uri;
        mainPhotoPreviewImageView.setImageURI(uri);
        mainPhotoPreviewLayout.setVisibility(uri != null ? View.VISIBLE : View.GONE);
        addMainPhotoBtnLayout.setVisibility(uri != null ? View.GONE : View.VISIBLE);
    }

    private void setPostTime(Calendar time) {
        postTime = time;
        // The date is written as two-digit day and month with a four-digit year, separated by
        // dots. The time uses the 24-hour clock, so 9:05 pm shows as 21:05.
        postTimeDateTextView.setText(time == null ? "Сейчас" : String.format("%1$td.%1$tm.%1$tY", time));
        postTimeTimeTextView.setText(time == null ? "--:--" : String.format("%1$tH:%1$tM", time));
        postTimeRemoveImageView.setVisibility(time == null ? View.GONE : View.VISIBLE);
    }

    private static String text(EditText edit) {
        // Text is trimmed, so a title or text made only of spaces counts as empty and fails the
        // checks in post.
        return StringUtils.trim(edit.getText().toString());
    }

    private static String flag(CheckBox box) {
        // The server receives each checkbox as "1" when checked and "0" otherwise.
        return box.isChecked() ? "1" : "0";
    }

    private void post() {
        // If a post is already running, the tap is ignored, so one form is never sent twice.
        if (posting) return;
        if (text(titleEditText).length() == 0) {
            Toast.makeText(activity, "Необходимо ввести заголовок", Toast.LENGTH_LONG).show();
            return;
        }
        if (text(messageEditText).length() == 0) {
            Toast.makeText(activity, "Необходимо ввести текст материала", Toast.LENGTH_LONG).show();
            return;
        }
        // A LinkedHashMap keeps insertion order, so the fields go out in exactly the order they
        // are put in below.
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("cat_id", String.valueOf(element.getKind()));
        fields.put("el_id", String.valueOf(element.getId()));
        fields.put("type", typeArticle.isChecked() ? "article" : typePressRelease.isChecked() ? "press_release" : "news");
        fields.put("title", text(titleEditText));
        fields.put("text", text(messageEditText));
        fields.put("author", authorSpinner.getSelectedItemPosition() > 0 ? "user" : "channel");
        fields.put("on_top", flag(topCheckBox));
        fields.put("hidden", flag(visibilityCheckBox));
        fields.put("clear_tags", flag(clearTagsCheckBox));
        fields.put("close_comments", flag(closeCommentsCheckBox));
        fields.put("source_link", text(sourceLinkEditText));
        fields.put("source_name", text(sourceNameEditText));
        // post_time is sent only when a time was chosen, in whole seconds: 12,345,678 ms becomes
        // 12345, and the milliseconds are dropped. Leaving it out stands for "now".
        if (postTime != null) fields.put("post_time", String.valueOf(postTime.getTimeInMillis() / 1000));
        ArrayList<Uri> files = new ArrayList<Uri>();
        ArrayList<String> names = new ArrayList<String>();
        // files and names are parallel lists matched by index. With a photo and two attachments,
        // the names are photo, attachment1 and attachment2. Without a photo, the attachments still
        // start at attachment1.
        if (mainPhotoUri != null) {
            files.add(mainPhotoUri);
            names.add("photo");
        }
        for (int i = 0; i < attachments.size(); i++) {
            files.add(attachments.get(i));
            names.add("attachment" + (i + 1));
        }
        // posting is set before the task starts, so a second tap in the meantime returns at once.
        // invalidate switches the label to the sending text.
        posting = true;
        invalidate();
        new PostMaterialTask(fields, files, names).execute();
    }

    private void onPosted(String error) {
        // posting is cleared first, so after a failure the button works again and the same form
        // can be resent.
        posting = false;
        invalidate();
        // An empty error means the post succeeded, which is how PostMaterialTask reports success.
        if (error.length() > 0) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, "Материал добавлен", Toast.LENGTH_LONG).show();
        // The result is set before finish so the calling screen receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /** Posts the material (fields, then the files) and hands the outcome to onPosted. */
    private class PostMaterialTask extends BackgroundTask {
        private final Map<String, String> fields;
        private final ArrayList<Uri> files;
        private final ArrayList<String> names;
        /**
         * The error stays empty unless a step in doInBackground fails, and onPostExecute passes it
         * on to onPosted as it is.
         */
        private String error = "";

        PostMaterialTask(Map<String, String> fields, ArrayList<Uri> files, ArrayList<String> names) {
            this.fields = fields;
            this.files = files;
            this.names = names;
        }

        @Override
        public boolean isActivityAlive() {
            // onPostExecute checks this, so onPosted never touches the form after the activity is
            // gone.
            return BaseActivity.isActivityAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = Logger.prepareUrl(ServerConfig.getAddMaterialUrl());
            try {
                // The current time goes into the boundary so that each request gets its own
                // separator.
                String boundary = "----atmrc" + System.currentTimeMillis();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                ConnectionConfigurer.configure(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                MultipartWriter.writeStart(dos, boundary);
                // writeField receives false for the first field only and true for every field
                // after it.
                boolean notFirst = false;
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    MultipartWriter.writeField(dos, boundary, f.getKey(), f.getValue(), notFirst);
                    notFirst = true;
                }
                for (int i = 0; i < files.size(); i++) {
                    Uri uri = files.get(i);
                    // Each Uri is opened through the content resolver, which is why the pickers
                    // ask only for openable content.
                    InputStream in = activity.getContentResolver().openInputStream(uri);
                    // When no MIME type is found, the part is sent as application/octet-stream.
                    String mime = ImageResultHelper.getMimeType(activity, uri);
                    // The form name comes from names at the same index ("photo" or "attachmentN"),
                    // and the file name is the last segment of the Uri path.
                    String header = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"",
                            names.get(i), uri.getLastPathSegment());
                    MultipartWriter.writeFile(dos, boundary, header, mime != null ? mime : "application/octet-stream", in, true);
                }
                MultipartWriter.writeEnd(dos, boundary);
                // Any status other than 200 is reported as a connection error. The response is
                // logged, and the reply body is not read.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "Ошибка соединения с сервером";
                    Log.logErrorResponse(conn);
                    return null;
                }
                JSONObject reply = new JSONObject(StringUtils.readStream(conn.getInputStream()));
                // A non-empty "error" takes priority and is shown after the error prefix.
                // Otherwise "result" must equal "true", ignoring case. A reply of
                // {"result":"TRUE"} succeeds; {"result":"false"} or an empty object gives the
                // unknown-format message.
                String serverError = JsonUtils.getString(reply, "error", "");
                if (serverError.length() > 0) {
                    error = "Ошибка: " + serverError;
                } else if (!JsonUtils.getString(reply, "result", "").equalsIgnoreCase("true")) {
                    error = "Неизвестный формат ответа";
                }
            } catch (Exception e) {
                // Every failure along the way, whether opening a file, the network or parsing the
                // JSON, ends here with the same generic message. The cause is logged together with
                // the URL.
                Log.error(TAG, "post material url=" + url, e);
                error = "Ошибка отправки" + StringUtils.withDetails(" - не удалось сделать запрос на сервер");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the activity has gone away, the outcome is dropped and no toast is shown.
            if (isActivityAlive()) onPosted(error);
        }
    }
}
