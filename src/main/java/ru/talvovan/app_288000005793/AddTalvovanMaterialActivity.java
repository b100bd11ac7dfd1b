/*
 * Runs a form screen that composes a material for one element, chosen by two integer extras in the
 * starting intent. onCreate rejects the launch with a toast and finishes unless both extras are
 * positive. Otherwise it inflates the layout, looks up every form view and hands them, in a fixed
 * order, to a newly built AddTalvovanMaterialRepresentationController. The
 * representationController field is the state shared by all later callbacks: action bar rebuilds,
 * messages, activity results and permission results go to it when it exists. When it is null they
 * log a warning instead. The controller asks for storage read permission through a callback that
 * this activity supplies, and the result comes back through onRequestPermissionsResult.
 */
package ru.talvovan.app_288000005793;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import ui.AddTalvovanMaterialRepresentationController;
import app.element.tabs.AppSettings;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import contacts.ContactItem;
import elements.ElementFactory;

import logging.Logger;

/**
 * Form screen for composing a material for the element named by the intent's
 * ELEMENT_TO_POST_CAT_ID and ELEMENT_TO_POST_EL_ID extras. The activity only looks up the views,
 * builds the action bar and forwards messages, activity results and permission results. All form
 * behaviour lives in AddTalvovanMaterialRepresentationController.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set only when onCreate gets past the element check. It stays null if the activity finishes
     * early, and also during any base-class callback that runs before onCreate reaches the
     * constructor below. Every method that uses it checks it for null first and logs a warning
     * rather than calling through.
     */
    private AddTalvovanMaterialRepresentationController representationController;

    /**
     * Validates the intent before anything is inflated, then builds the view tree and the
     * controller. The order is fixed: layout, then view lookups, then controller construction,
     * then bindViews.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Called before the early exit as well, because Android requires super.onCreate on every
        // path through onCreate. Finishing without it throws at runtime.
        super.onCreate(savedInstanceState);

        // Guarded because the code treats a null intent the same as missing extras. Both lead to a
        // null element and the early exit below.
        final Intent intent = getIntent();
        final ContactItem elementToPost;
        if (intent != null) {
            // A missing extra reads as -1, which fails the positive test below. For example, a
            // category id of 12 with no element id gives elId -1, so elementToPost becomes null.
            final int catId = BundleUtils.getIntExtra(intent, "ELEMENT_TO_POST_CAT_ID", -1);
            final int elId = BundleUtils.getIntExtra(intent, "ELEMENT_TO_POST_EL_ID", -1);
            // Both ids must be strictly positive, so 0 is rejected just like a missing value. Note
            // that ElementFactory.create takes the element id first and the category id second,
            // the reverse of the order the extras are read.
            if (catId > 0 && elId > 0) {
                elementToPost = ElementFactory.create(elId, catId);
            } else {
                elementToPost = null;
            }
        } else {
            elementToPost = null;
        }
        // Whatever the branches above produce is tested here, so a null returned from
        // ElementFactory.create is handled the same way as bad extras. finish() only schedules the
        // activity to close, so the return is needed. Without it the code would go on to inflate
        // views and build a controller around a null element.
        if (elementToPost == null) {
            Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Must come before the findViewById calls below. Until a content view is set, they find
        // nothing.
        setContentView(R.layout.activity_add_talvovan_material);

        // Every local is declared final and assigned exactly once below. None is kept as a field;
        // after bindViews, only the controller holds references to these views.
        final ScrollView activityAddTalvovanMaterialScrollView;
        final LinearLayout activityAddTalvovanMaterialTotalLayout;
        final LinearLayout getActivityAddTalvovanMaterialTypeLayout;
        final LinearLayout activityAddTalvovanMaterialTypeCaptionLayout;
        final TextView activityAddTalvovanMaterialTypeCaptionTextView;
        final RadioGroup activityAddTalvovanMaterialTypeRadioGroup;
        final RadioButton activityAddTalvovanMaterialTypeNews;
        final RadioButton activityAddTalvovanMaterialTypePressRelease;
        final RadioButton activityAddTalvovanMaterialTypeArticle;
        final LinearLayout activityAddTalvovanMaterialTitleLayout;
        final LinearLayout activityAddTalvovanMaterialTitleCaptionLayout;
        final TextView activityAddTalvovanMaterialTitleCaptionTextView;
        final LinearLayout activityAddTalvovanMaterialTitleEditTextLayout;
        final EditText activityAddTalvovanMaterialTitleEditText;
        final LinearLayout activityAddTalvovanMaterialCustomOptionsTotalLayout;
        final LinearLayout activityAddTalvovanMaterialCustomOptionsCaptionLayout;
        final LinearLayout activityAddTalvovanMaterialCustomOptionsLayout;
        final LinearLayout activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout;
        final CheckBox activityAddTalvovanMaterialCustomOptionTopCheckBox;
        final TextView activityAddTalvovanMaterialCustomOptionTopHintText;
        final LinearLayout activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout;
        final CheckBox activityAddTalvovanMaterialCustomOptionVisibilityCheckBox;
        final LinearLayout activityAddTalvovanMaterialAuthorLayout;
        final LinearLayout activityAddTalvovanMaterialAuthorCaptionLayout;
        final TextView activityAddTalvovanMaterialAuthorCaptionTextView;
        final LinearLayout activityAddTalvovanMaterialAuthorSpinnerOuterLayout;
        final LinearLayout activityAddTalvovanMaterialAuthorSpinnerInnerLayout;
        final Spinner activityAddTalvovanMaterialAuthorSpinner;
        final ImageView activityAddTalvovanMaterialAuthorSpinnerImg;

        final LinearLayout activityAddTalvovanMaterialMainPhotoLayout;
        final LinearLayout activityAddTalvovanMaterialMainPhotoCaptionLayout;
        final TextView activityAddTalvovanMaterialMainPhotoCaptionTextView;
        final LinearLayout activityAddTalvovanMaterialMainPhotoBtnLayout;
        final LinearLayout activityAddTalvovanMaterialAddMainPhotoBtnLayout;
        final TextView activityAddTalvovanMaterialAddMainPhotoBtnLayoutText;
        final LinearLayout activityAddTalvovanMaterialMainPhotoPreviewLayout;
        final LinearLayout activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout;
        final LinearLayout activityAddTalvovanMaterialMainPhotoPreviewImageLayout;
        final ImageView activityAddTalvovanMaterialMainPhotoPreviewImageView;
        final ImageView activityAddTalvovanMaterialMainPhotoPreviewDeleteImage;

        final LinearLayout activityAddTalvovanMaterialMessageLayout;
        final LinearLayout activityAddTalvovanMaterialMessageCaptionLayout;
        final TextView activityAddTalvovanMaterialMessageCaptionTextView;
        final LinearLayout activityAddTalvovanMaterialMessageEditTextLayout;
        final EditText activityAddTalvovanMaterialMessageEditText;
        final LinearLayout activityAddTalvovanMaterialClearTagsLayout;
        final LinearLayout activityAddTalvovanMaterialClearTagsCaptionLayout;
        final LinearLayout activityAddTalvovanMaterialClearTagsCheckBoxLayout;
        final CheckBox activityAddTalvovanMaterialClearTagsCheckBox;
        final LinearLayout activityAddTalvovanMaterialSourceLinkLayout;
        final LinearLayout activityAddTalvovanMaterialSourceLinkCaptionLayout;
        final TextView activityAddTalvovanMaterialSourceLinkCaptionTextView;
        final LinearLayout activityAddTalvovanMaterialSourceLinkEditTextLayout;
        final EditText activityAddTalvovanMaterialSourceLinkEditText;
        final LinearLayout activityAddTalvovanMaterialSourceNameLayout;
        final LinearLayout activityAddTalvovanMaterialSourceNameCaptionLayout;
        final TextView activityAddTalvovanMaterialSourceNameCaptionTextView;
        final LinearLayout activityAddTalvovanMaterialSourceNameEditTextLayout;
        final EditText activityAddTalvovanMaterialSourceNameEditText;
        final LinearLayout activityAddTalvovanMaterialCloseCommentsLayout;
        final LinearLayout activityAddTalvovanMaterialCloseCommentsCaptionLayout;
        final LinearLayout activityAddTalvovanMaterialCloseCommentsCheckBoxLayout;
        final CheckBox activityAddTalvovanMaterialCloseCommentsCheckBox;
        final LinearLayout activityAddTalvovanMaterialPostTimeLayout;
        final LinearLayout activityAddTalvovanMaterialPostTimeCaptionLayout;
        final TextView activityAddTalvovanMaterialPostTimeCaptionTextView;
        final LinearLayout activityAddTalvovanMaterialPostTimeValuesLayout;
        final LinearLayout activityAddTalvovanMaterialPostTimeDateTimeValuesLayout;
        final TextView activityAddTalvovanMaterialPostTimeValuesDateTextView;
        final TextView activityAddTalvovanMaterialPostTimeValuesTimeTextView;
        final ImageView activityAddTalvovanMaterialPostTimeValuesRemoveImageView;
        final LinearLayout activityAddTalvovanMaterialPostTimeHintLayout;
        final LinearLayout activityAddTalvovanMaterialPostTimeHintCaptionLayout;
        final LinearLayout activityAddTalvovanMaterialPostTimeHintValueLayout;
        final TextView activityAddTalvovanMaterialPostTimeValuesTimeHintText;
        final LinearLayout activityAddTalvovanMaterialAttachmentsLayout;
        final LinearLayout activityAddTalvovanMaterialAttachmentsCaptionLayout;
        final TextView activityAddTalvovanMaterialAttachmentsCaptionTextView;
        final LinearLayout activityAddTalvovanMaterialAttachmentsBtnLayout;
        final LinearLayout activityAddTalvovanMaterialAddAttachmentsBtnLayout;
        final TextView activityAddTalvovanMaterialAddAttachmentsBtnLayoutText;
        final LinearLayout activityAddTalvovanMaterialAttachmentsNamesLayout;
        final LinearLayout activityAddTalvovanMaterialCreateBtnLayout;
        final LinearLayout activityAddTalvovanMaterialAddBtnLayout;
        final TextView activityAddTalvovanMaterialAddBtnLayoutText;

        // The lookups must stay in step with the ids in activity_add_talvovan_material. Many
        // locals share the LinearLayout type, so the compiler cannot catch two ids or two
        // bindViews arguments swapped by mistake.
        activityAddTalvovanMaterialScrollView = findViewById(R.id.activityAddTalvovanMaterialScrollView);
        activityAddTalvovanMaterialTotalLayout = findViewById(R.id.activityAddTalvovanMaterialTotalLayout);
        getActivityAddTalvovanMaterialTypeLayout = findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        activityAddTalvovanMaterialTypeCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        // Only views typed as TextView or a subclass go through checkNotNull, including the radio
        // buttons, edit texts and check boxes. The generic bound of the helper rules out other
        // types.
        activityAddTalvovanMaterialTypeCaptionTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView));
        activityAddTalvovanMaterialTypeRadioGroup = findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        activityAddTalvovanMaterialTypeNews = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialTypeNews));
        activityAddTalvovanMaterialTypePressRelease = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialTypePressRelease));
        activityAddTalvovanMaterialTypeArticle = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialTypeArticle));
        activityAddTalvovanMaterialTitleLayout = findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        activityAddTalvovanMaterialTitleCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        activityAddTalvovanMaterialTitleCaptionTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView));
        activityAddTalvovanMaterialTitleEditTextLayout = findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        activityAddTalvovanMaterialTitleEditText = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialTitleEditText));
        activityAddTalvovanMaterialCustomOptionsTotalLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        activityAddTalvovanMaterialCustomOptionsCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        activityAddTalvovanMaterialCustomOptionsLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        activityAddTalvovanMaterialCustomOptionTopCheckBox = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox));
        activityAddTalvovanMaterialCustomOptionTopHintText = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText));
        activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        activityAddTalvovanMaterialCustomOptionVisibilityCheckBox = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox));
        activityAddTalvovanMaterialAuthorLayout = findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        activityAddTalvovanMaterialAuthorCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        activityAddTalvovanMaterialAuthorCaptionTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView));
        activityAddTalvovanMaterialAuthorSpinnerOuterLayout = findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        activityAddTalvovanMaterialAuthorSpinnerInnerLayout = findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        // The spinner, image views and plain layouts are not checked, because checkNotNull only
        // accepts TextView subclasses. Any of them could reach bindViews as null if an id is
        // absent from the layout.
        activityAddTalvovanMaterialAuthorSpinner = findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        activityAddTalvovanMaterialAuthorSpinnerImg = findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);

        activityAddTalvovanMaterialMainPhotoLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        activityAddTalvovanMaterialMainPhotoCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        activityAddTalvovanMaterialMainPhotoCaptionTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView));
        activityAddTalvovanMaterialMainPhotoBtnLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        activityAddTalvovanMaterialAddMainPhotoBtnLayout = findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        activityAddTalvovanMaterialAddMainPhotoBtnLayoutText = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText));
        activityAddTalvovanMaterialMainPhotoPreviewLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        activityAddTalvovanMaterialMainPhotoPreviewImageLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        activityAddTalvovanMaterialMainPhotoPreviewImageView = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        activityAddTalvovanMaterialMainPhotoPreviewDeleteImage = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);

        activityAddTalvovanMaterialMessageLayout = findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        activityAddTalvovanMaterialMessageCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        activityAddTalvovanMaterialMessageCaptionTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView));
        activityAddTalvovanMaterialMessageEditTextLayout = findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        activityAddTalvovanMaterialMessageEditText = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialMessageEditText));
        activityAddTalvovanMaterialClearTagsLayout = findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        activityAddTalvovanMaterialClearTagsCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        activityAddTalvovanMaterialClearTagsCheckBoxLayout = findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        activityAddTalvovanMaterialClearTagsCheckBox = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox));
        activityAddTalvovanMaterialSourceLinkLayout = findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        activityAddTalvovanMaterialSourceLinkCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        activityAddTalvovanMaterialSourceLinkCaptionTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView));
        activityAddTalvovanMaterialSourceLinkEditTextLayout = findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        activityAddTalvovanMaterialSourceLinkEditText = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText));
        activityAddTalvovanMaterialSourceNameLayout = findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        activityAddTalvovanMaterialSourceNameCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        activityAddTalvovanMaterialSourceNameCaptionTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView));
        activityAddTalvovanMaterialSourceNameEditTextLayout = findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        activityAddTalvovanMaterialSourceNameEditText = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText));
        activityAddTalvovanMaterialCloseCommentsLayout = findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        activityAddTalvovanMaterialCloseCommentsCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        activityAddTalvovanMaterialCloseCommentsCheckBoxLayout = findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        activityAddTalvovanMaterialCloseCommentsCheckBox = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox));
        activityAddTalvovanMaterialPostTimeLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        activityAddTalvovanMaterialPostTimeCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        activityAddTalvovanMaterialPostTimeCaptionTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView));
        activityAddTalvovanMaterialPostTimeValuesLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        activityAddTalvovanMaterialPostTimeDateTimeValuesLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        activityAddTalvovanMaterialPostTimeValuesDateTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView));
        activityAddTalvovanMaterialPostTimeValuesTimeTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView));
        activityAddTalvovanMaterialPostTimeValuesRemoveImageView = findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        activityAddTalvovanMaterialPostTimeHintLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        activityAddTalvovanMaterialPostTimeHintCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        activityAddTalvovanMaterialPostTimeHintValueLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        activityAddTalvovanMaterialPostTimeValuesTimeHintText = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText));
        activityAddTalvovanMaterialAttachmentsLayout = findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        activityAddTalvovanMaterialAttachmentsCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        activityAddTalvovanMaterialAttachmentsCaptionTextView = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView));
        activityAddTalvovanMaterialAttachmentsBtnLayout = findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        activityAddTalvovanMaterialAddAttachmentsBtnLayout = findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        activityAddTalvovanMaterialAddAttachmentsBtnLayoutText = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText));
        activityAddTalvovanMaterialAttachmentsNamesLayout = findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);
        activityAddTalvovanMaterialCreateBtnLayout = findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        activityAddTalvovanMaterialAddBtnLayout = findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        activityAddTalvovanMaterialAddBtnLayoutText = checkNotNull(findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText));

        // The controller gets the activity as context, the validated element and a permission
        // callback. It chooses the request code itself, so it can recognise the matching result
        // when onRequestPermissionsResult passes it back.
        representationController = new AddTalvovanMaterialRepresentationController(
                this,
                elementToPost,
                new AddTalvovanMaterialRepresentationController.PermissionRequester() {
                    @Override
                    public void requestPermission(int permissionRequestId) {
                        // The request is asynchronous. The user's answer arrives later in
                        // onRequestPermissionsResult with the same permissionRequestId, and that
                        // method forwards it to the controller.
                        ActivityCompat.requestPermissions(
                                AddTalvovanMaterialActivity.this,
                                new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, permissionRequestId);
                    }
                });
        // Called only after the constructor has returned. Each looked-up view is passed exactly
        // once, in the order of the controller's parameter list. A view added to the layout needs
        // a new local, a lookup and an argument in the matching position.
        representationController.bindViews(
                activityAddTalvovanMaterialScrollView,
                activityAddTalvovanMaterialTotalLayout,
                getActivityAddTalvovanMaterialTypeLayout,
                activityAddTalvovanMaterialTypeCaptionLayout,
                activityAddTalvovanMaterialTypeCaptionTextView,
                activityAddTalvovanMaterialTypeRadioGroup,
                activityAddTalvovanMaterialTypeNews,
                activityAddTalvovanMaterialTypePressRelease,
                activityAddTalvovanMaterialTypeArticle,
                activityAddTalvovanMaterialTitleLayout,
                activityAddTalvovanMaterialTitleCaptionLayout,
                activityAddTalvovanMaterialTitleCaptionTextView,
                activityAddTalvovanMaterialTitleEditTextLayout,
                activityAddTalvovanMaterialTitleEditText,
                activityAddTalvovanMaterialCustomOptionsTotalLayout,
                activityAddTalvovanMaterialCustomOptionsCaptionLayout,
                activityAddTalvovanMaterialCustomOptionsLayout,
                activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout,
                activityAddTalvovanMaterialCustomOptionTopCheckBox,
                activityAddTalvovanMaterialCustomOptionTopHintText,
                activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout,
                activityAddTalvovanMaterialCustomOptionVisibilityCheckBox,
                activityAddTalvovanMaterialAuthorLayout,
                activityAddTalvovanMaterialAuthorCaptionLayout,
                activityAddTalvovanMaterialAuthorCaptionTextView,
                activityAddTalvovanMaterialAuthorSpinnerOuterLayout,
                activityAddTalvovanMaterialAuthorSpinnerInnerLayout,
                activityAddTalvovanMaterialAuthorSpinner,
                activityAddTalvovanMaterialAuthorSpinnerImg,
                activityAddTalvovanMaterialMainPhotoLayout,
                activityAddTalvovanMaterialMainPhotoCaptionLayout,
                activityAddTalvovanMaterialMainPhotoCaptionTextView,
                activityAddTalvovanMaterialMainPhotoBtnLayout,
                activityAddTalvovanMaterialAddMainPhotoBtnLayout,
                activityAddTalvovanMaterialAddMainPhotoBtnLayoutText,
                activityAddTalvovanMaterialMainPhotoPreviewLayout,
                activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout,
                activityAddTalvovanMaterialMainPhotoPreviewImageLayout,
                activityAddTalvovanMaterialMainPhotoPreviewImageView,
                activityAddTalvovanMaterialMainPhotoPreviewDeleteImage,
                activityAddTalvovanMaterialMessageLayout,
                activityAddTalvovanMaterialMessageCaptionLayout,
                activityAddTalvovanMaterialMessageCaptionTextView,
                activityAddTalvovanMaterialMessageEditTextLayout,
                activityAddTalvovanMaterialMessageEditText,
                activityAddTalvovanMaterialClearTagsLayout,
                activityAddTalvovanMaterialClearTagsCaptionLayout,
                activityAddTalvovanMaterialClearTagsCheckBoxLayout,
                activityAddTalvovanMaterialClearTagsCheckBox,
                activityAddTalvovanMaterialSourceLinkLayout,
                activityAddTalvovanMaterialSourceLinkCaptionLayout,
                activityAddTalvovanMaterialSourceLinkCaptionTextView,
                activityAddTalvovanMaterialSourceLinkEditTextLayout,
                activityAddTalvovanMaterialSourceLinkEditText,
                activityAddTalvovanMaterialSourceNameLayout,
                activityAddTalvovanMaterialSourceNameCaptionLayout,
                activityAddTalvovanMaterialSourceNameCaptionTextView,
                activityAddTalvovanMaterialSourceNameEditTextLayout,
                activityAddTalvovanMaterialSourceNameEditText,
                activityAddTalvovanMaterialCloseCommentsLayout,
                activityAddTalvovanMaterialCloseCommentsCaptionLayout,
                activityAddTalvovanMaterialCloseCommentsCheckBoxLayout,
                activityAddTalvovanMaterialCloseCommentsCheckBox,
                activityAddTalvovanMaterialPostTimeLayout,
                activityAddTalvovanMaterialPostTimeCaptionLayout,
                activityAddTalvovanMaterialPostTimeCaptionTextView,
                activityAddTalvovanMaterialPostTimeValuesLayout,
                activityAddTalvovanMaterialPostTimeDateTimeValuesLayout,
                activityAddTalvovanMaterialPostTimeValuesDateTextView,
                activityAddTalvovanMaterialPostTimeValuesTimeTextView,
                activityAddTalvovanMaterialPostTimeValuesRemoveImageView,
                activityAddTalvovanMaterialPostTimeHintLayout,
                activityAddTalvovanMaterialPostTimeHintCaptionLayout,
                activityAddTalvovanMaterialPostTimeHintValueLayout,
                activityAddTalvovanMaterialPostTimeValuesTimeHintText,
                activityAddTalvovanMaterialAttachmentsLayout,
                activityAddTalvovanMaterialAttachmentsCaptionLayout,
                activityAddTalvovanMaterialAttachmentsCaptionTextView,
                activityAddTalvovanMaterialAttachmentsBtnLayout,
                activityAddTalvovanMaterialAddAttachmentsBtnLayout,
                activityAddTalvovanMaterialAddAttachmentsBtnLayoutText,
                activityAddTalvovanMaterialAttachmentsNamesLayout,
                activityAddTalvovanMaterialCreateBtnLayout,
                activityAddTalvovanMaterialAddBtnLayout,
                activityAddTalvovanMaterialAddBtnLayoutText);
    }

    @Override
    public void onClick(final View view) {
    }

    /**
     * Rebuilds the action bar from msg_form_action_bar_layout, but only when no custom action bar
     * is set and the base class has provided the default view, container and content. In every
     * case, it finishes by refreshing the controller and re-laying out the container.
     */
    @Override
    public void invalidateActionBar() {
        // Base behaviour runs first. The code below then works with the actionBarDefaultView,
        // actionBarContainer and actionBarContent fields as they stand after that call.
        super.invalidateActionBar();

        if (!hasCustomActionBar()) {
            if (actionBarDefaultView != null && actionBarContainer != null && actionBarContent != null) {
                // Hiding the default view and clearing the container comes before the add further
                // down. Without removeAllViews, each call would stack one more copy of the
                // inflated bar into the container.
                actionBarDefaultView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();

                // The layout is inflated with a null parent, so the layout params of its XML root
                // are not applied. addView below gives it the container's default params instead.
                final View abView = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                final LinearLayout clickableLayout = abView.findViewById(R.id.AppBarUserClickableLayout);
                final LinearLayout leftLayout = abView.findViewById(R.id.AppBarUserLeftLayout);
                final LinearLayout rightLayout = abView.findViewById(R.id.AppBarUserRightLayout);
                final ImageButton back = abView.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden, though it still receives a drawable from
                // ResourceUtils on the next line.
                back.setVisibility(View.GONE);
                back.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                final ImageView photo = abView.findViewById(R.id.AppBarUserPhoto);
                final ImageView status = abView.findViewById(R.id.AppBarUserStatus);
                final ImageView alarmAnimation = abView.findViewById(R.id.AppBarUserAlarmAnimation);
                final ImageView typingAnimation = abView.findViewById(R.id.AppBarUserTypingAnimation);
                final TextView name = abView.findViewById(R.id.AppBarUserName);
                // Sets up the name's typeface and size from AppSettings title style. The bold call
                // comes after applyTypeface, so it adds bold to whatever typeface that call set
                // rather than being overwritten by it.
                ViewUtils.applyTypeface(name, this);
                ViewUtils.setTextSize(name, AppSettings.getTitleTextStyle());
                name.setTypeface(name.getTypeface(), Typeface.BOLD);
                // Clears any click handler on the title, so tapping the name does nothing on this
                // screen.
                name.setOnClickListener(null);
                // The subtitle view gets the same typeface treatment as the name, sized from the
                // subtitle style and without bold.
                final TextView exStatus = abView.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTypeface(exStatus, this);
                ViewUtils.setTextSize(exStatus, AppSettings.getSubtitleTextStyle());

                // The horizontal padding is computed from 5 dp by ViewUtils.dpToPx. Top and bottom
                // padding are both zero, and the same pixel value is reused for the container
                // padding below.
                final int actionBarContentPaddingHPx = ViewUtils.dpToPx(5.0F, this);
                final int actionBarContentPaddingVPx = 0;
                final int actionBarContentPaddingBottomPx = 0;
                actionBarContent.setPadding(
                        actionBarContentPaddingHPx,
                        actionBarContentPaddingVPx,
                        actionBarContentPaddingHPx,
                        actionBarContentPaddingBottomPx);

                // Both side sections may be absent from the inflated layout, hence the null
                // checks. When present, they are hidden and their click listeners removed, so only
                // the middle part of the bar is shown.
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(null);
                    leftLayout.setVisibility(View.GONE);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(null);
                    rightLayout.setVisibility(View.GONE);
                }
                // The container is made visible and vertically centred. Its padding differs from
                // the content's: it uses the left padding only, with zero on the right.
                actionBarContainer.addView(abView);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(
                        actionBarContentPaddingHPx,
                        actionBarContentPaddingVPx,
                        0,
                        actionBarContentPaddingBottomPx);
                // The controller gets references to the new bar's views, with null passed in the
                // first position. It then marks the bar visible and redraws. The unconditional
                // invalidate further down runs as well, so on this path the controller is
                // invalidated twice per call.
                if (representationController != null) {
                    representationController.setActionBarViews(
                            null,
                            photo,
                            status,
                            alarmAnimation,
                            typingAnimation,
                            clickableLayout,
                            leftLayout,
                            rightLayout,
                            name,
                            exStatus);
                    representationController.setActionBarVisible(true);
                    representationController.invalidate();
                } else {
                    // Reached when the bar is rebuilt before onCreate has created the controller.
                    // The new layout stays in the container, but the controller never receives its
                    // views.
                    Logger.warn(
                            "addTalvovanMaterialRepresentationController",
                            "abma.invalidateActionBarForActivity - init");
                }
            }

            // Runs whenever no custom action bar is set, even if one of the three base fields was
            // null and no layout was inflated above.
            updateActionBar();
        }
        // Runs on every call, custom action bar or not, so the controller is refreshed whenever
        // the base class asks for an action bar update.
        if (representationController != null) {
            representationController.invalidate();
        } else {
            Logger.warn(
                    "addTalvovanMaterialRepresentationController",
                    "abma.invalidateActionBarForActivity - invalidate");
        }
        // The container's children may have just been replaced. requestLayout forces a new measure
        // pass, and invalidate forces a redraw.
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * The base class sees each message first. Only messages it does not consume go to the
     * controller. Without a controller, the method logs and returns false, reporting the message
     * as unhandled.
     */
    @Override
    public boolean handleMessage(final Message message) {
        if (super.handleMessage(message)) {
            return true;
        } else if (representationController != null) {
            return representationController.handleMessage(message);
        } else {
            Logger.warn(
                    "addTalvovanMaterialRepresentationController",
                    "AddTalvovanMaterialActivity.handleMessage");
            return false;
        }
    }

    /**
     * The base class handles the result first. The controller then gets the same request code,
     * result code and intent unchanged, and decides from the request code whether the result is
     * one it started.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (representationController != null) {
            representationController.handleActivityResult(requestCode, resultCode, intent);
        } else {
            Logger.warn(
                    "addTalvovanMaterialRepresentationController",
                    "onActivityResult");
        }
    }

    /**
     * Covers the READ_EXTERNAL_STORAGE request made through the requester built in onCreate.
     * Request code, permissions and grant results are passed through unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (representationController != null) {
            representationController.handlePermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.warn(
                    "addTalvovanMaterialRepresentationController",
                    "onRequestPermissionsResult");
        }
    }

    /**
     * No extra work at start or resume. All form state is built once in onCreate, and these
     * overrides only pass through to the base class.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Passes the view to ViewUtils.checkNotNull and returns the same instance, so a lookup and its
     * check fit in one assignment. The bound V extends TextView keeps the caller's exact type,
     * such as EditText or CheckBox, without a cast.
     */
    private static <V extends TextView> V checkNotNull(final V v) {
        ViewUtils.checkNotNull(v);
        return v;
    }

    /**
     * Once the controller exists, its getInfo text follows the activity name and a '>' separator.
     * For example, a getInfo result of "x" yields "AddTalvovanMaterialActivity>x".
     */
    @Override
    public String getDebugInfo() {
        // Before the controller exists this yields "AddTalvovanMaterialActivity>no_info".
        return String.format("AddTalvovanMaterialActivity>%s", representationController != null ? representationController.getInfo() : "no_info");
    }
}
