/*
 * Drives a two-stage sign-up screen. In the first stage the entered e-mail goes to a check URL,
 * and the screen either offers to sign in with the account already found or opens the full form.
 * The form's tagged views are walked, turned into reg[...] POST parameters and posted to a
 * registration URL that carries a time-based key. Country, region, district and city spinners form
 * a cascade: each selection hides the lower panels and starts a GeographicItemsTask, and the reply
 * is applied only if it still matches the current selection. Server errors come back keyed by
 * field name and are routed through errorFieldKeys and errorFieldViews into red texts, and the
 * form scrolls to the earliest registered one. Both network tasks show the shared loading popup
 * before the request and hide it afterwards; a successful registration stores the credentials and
 * finishes with RESULT_OK.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import app.animation.BackgroundTask;
import app.animation.ConnectionConfigurer;
import app.animation.DisplayHelper;
import app.animation.DrawableHelper;
import app.animation.JsonUtils;
import app.animation.Log;
import app.animation.ResourceUtils;
import app.animation.ServerConfig;
import app.animation.TagAnimator;
import app.animation.ViewUtils;

import app.element.tabs.AppSettings;

import config.FeatureFlags;

import core.HashUtils;
import core.NetworkState;

import text.OptionParser;
import strings.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * All form state lives in instance fields filled once in onCreate, so the helpers below assume
 * onCreate has finished and guard against null only where they check for it explicitly.
 */
public class RegisterUserActivity  extends AppCompatActivity  {

    /**
     * Label columns of the form rows; updateLeftColumnWidths gives each one a third of the screen
     * width, on creation and again on configuration changes.
     */
    private ArrayList<LinearLayout> leftColumnLayouts = new ArrayList<>();
    private ArrayList<LinearLayout> spareLayouts = new ArrayList<>();
    /**
     * Backing list of the gender adapter. Position 0 is the "not chosen" entry, which
     * collectFieldValue sends as an empty reg[sex] value.
     */
    private ArrayList<String> genderOptions = new ArrayList<>();
    /**
     * Spinner positions follow this list's order. The two maps below are keyed by display name
     * rather than position, so names must be unique: a repeated name keeps the id and phone code
     * of the later entry.
     */
    private ArrayList<String> countryNames = new ArrayList<>();
    private HashMap<String,Integer> countryIds = new HashMap<>();
    private HashMap<String,String> countryCodes = new HashMap<>();
    /**
     * Region, district and city data follow the same name-list plus name-to-id pattern;
     * update*List replaces their contents with each server reply.
     */
    private ArrayList<String> regionNames = new ArrayList<>();
    private HashMap<String,Integer> regionIds = new HashMap<>();
    private ArrayList<String> provinceNames = new ArrayList<>();
    private HashMap<String,Integer> provinceIds = new HashMap<>();
    private ArrayList<String> cityNames = new ArrayList<>();
    private HashMap<String,Integer> cityIds = new HashMap<>();
    /**
     * Each adapter wraps its name list directly, so the spinner's content changes by refilling
     * that list and calling notifyDataSetChanged on the adapter.
     */
    private ArrayAdapter<String> countryAdapter = null;
    private ArrayAdapter<String> regionAdapter = null;
    private ArrayAdapter<String> provinceAdapter = null;
    private ArrayAdapter<String> cityAdapter = null;
    /**
     * Server error keys in the order addErrorField registered them. A smaller index means nearer
     * the top of the form, and showServerErrors scrolls to the smallest index that has an error.
     */
    private ArrayList<String> errorFieldKeys = new ArrayList<>();
    /**
     * Error key to error TextView. Several keys share one view, for example the four mobile-phone
     * keys, so the same view can appear more than once among the values.
     */
    private Map<String, View> errorFieldViews = new HashMap<>();
    /**
     * At most one popup exists at a time, because showLoadingPopup dismisses and drops the
     * previous one before it creates a new one.
     */
    private PopupWindow loadingPopup = null;
    /**
     * Increased on every country selection; a region reply is applied only if the counter still
     * matches the value it captured.
     */
    private int regionRequestSeq = 0;

    private ScrollView emailScrollView;
    private LinearLayout emailTotalLayout;
    private LinearLayout emailFirstStepLayout;
    private TextView emailEnterCaption;
    private EditText emailEditText;
    private LinearLayout emailNextBtnLayout;
    private Button emailNextBtn;
    private LinearLayout emailSecondStepLayout;
    private TextView emailSecondStepText;
    private LinearLayout emailSecondStepBtnsLayout;
    private Button emailEnterBtn;
    private Button continueRegistrationBtn;

    private ScrollView registrationScrollView;
    private TextView emailText;
    private TextView passwordText;
    private TextView repeatPasswordText;
    private TextView lastNameText;
    private TextView firstNameText;
    private TextView patronymicText;
    private TextView genderText;
    private TextView countryText;
    private TextView regionText;
    private TextView provinceText;
    private TextView cityText;
    private TextView jobPhoneText;
    private TextView phoneText;
    private TextView birthdayText;
    private TextView caption;
    private CheckBox confidenceCheckBox;
    private TextView passwordInfoText;
    private TextView emailInfoText;
    private TextView birthdayInfoText;
    private CheckBox emailVisibleCheckBox;
    private CheckBox phoneVisibleCheckBox;
    private LinearLayout emailLayout;
    private LinearLayout passwordLayout;
    private LinearLayout passwordRepeatLayout;
    private LinearLayout firstNameLayout;
    private LinearLayout lastNameLayout;
    private LinearLayout patronymicLayout;
    private LinearLayout genderLayout;
    private LinearLayout countryLayout;
    private LinearLayout regionLayout;
    private LinearLayout provinceLayout;
    private LinearLayout cityLayout;
    private LinearLayout jobPhoneLayout;
    private LinearLayout phoneLayout;
    private LinearLayout birthdayLayout;
    private EditText passwordValue;
    private EditText repeatPasswordValue;
    private EditText firstNameValue;
    private EditText lastNameValue;
    private EditText patronymicValue;
    private EditText emailValue;
    private EditText phoneCountryCodeValue;
    private EditText phoneOperatorCodeValue;
    private EditText phoneNumberValue;
    private EditText jobPhoneCountryCodeValue;
    private EditText jobPhoneOperatorCodeValue;
    private EditText jobPhoneNumberValue;
    private EditText jobPhoneAddNumberValue;
    private EditText birthdayValue;
    private TextView phoneCountryCaption;
    private TextView phoneOperatorCaption;
    private TextView phoneNumberCaption;
    private TextView jobPhoneCountryCaption;
    private TextView jobPhoneOperatorCaption;
    private TextView jobPhoneNumberCaption;
    private TextView jobPhoneAddNumberCaption;
    private Spinner genderSpinner;
    private Spinner countrySpinner;
    private Spinner regionSpinner;
    private Spinner provinceSpinner;
    private Spinner citySpinner;

    /**
     * Factor applied by every style* helper and by the spinner adapters. It must be set before any
     * of them runs, which is why onCreate computes it first.
     */
    public float textScale = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration_layout);

        // масштаб текста по настройке приложения
        int textZoom = (int) AppSettings.getTextZoom();
        // Computed before any view is styled, because styleButton, styleTextView, styleEditText
        // and the adapters all read textScale.
        textScale = ViewUtils.textScaleForZoom(textZoom);

        emailScrollView = findViewById(R.id.registrationEmailScrollView);
        // Keeps the scrollbar permanently visible instead of fading it out, so the user can see
        // the page scrolls.
        emailScrollView.setScrollbarFadingEnabled(false);
        emailTotalLayout = findViewById(R.id.registrationEmailTotalLayout);
        emailFirstStepLayout = findViewById(R.id.registrationEmailFirstStepLayout);
        emailEnterCaption = findViewById(R.id.registrationEmailEnterCaption);
        emailEditText = findViewById(R.id.registrationEmailEditText);
        emailNextBtnLayout = findViewById(R.id.registrationEmailNextBtnLayout);
        emailNextBtn = findViewById(R.id.registrationEmailNextBtn);
        emailSecondStepLayout = findViewById(R.id.registrationEmailSecondStepLayout);
        emailSecondStepText = findViewById(R.id.registrationEmailSecondStepText);
        emailSecondStepBtnsLayout = findViewById(R.id.registrationEmailSecondStepBtnsLayout);
        emailEnterBtn = findViewById(R.id.registrationEmailSecondStepBtnEnter);
        continueRegistrationBtn = findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);

        // First stage: validate the typed e-mail, build the signed check URL and start
        // CheckEmailTask, which then picks the next stage.
        emailNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = StringUtils.trim(emailEditText.getEditableText().toString());
                // An e-mail that is blank after trimming produces only a toast, and no request is
                // made.
                if(email==null || email.length()==0) {
                    Toast.makeText(RegisterUserActivity.this,"Необходимо ввести email", Toast.LENGTH_LONG).show();
                    return;
                }
                // Returns null when the URL cannot be built, for example if encoding fails, and
                // that case is reported with a toast.
                String url = buildEmailCheckUrl( email, "APP_SECRET_PLACEHOLDER");
                if(url==null) {
                    Toast.makeText(RegisterUserActivity.this, "Нет ссылки для проверки email", Toast.LENGTH_LONG).show();
                    return;
                }
                // The task shows the loading popup. On reply it either switches to the "already
                // registered" panel or copies the e-mail into the form and reveals it.
                new CheckEmailTask(RegisterUserActivity.this, url).execute();
            }
        });

        // Initial state: the entry panel is visible and the "already registered" panel is hidden.
        showEmailExists(false,"");
        // "Sign in" choice in the second panel: the checked e-mail is stored and the activity
        // finishes with RESULT_OK.
        emailEnterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeEmailAndExit();
            }
        });

        // "Register another" choice: the entry field is emptied and the first panel shown again,
        // so a different e-mail can be checked.
        continueRegistrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(emailEditText!=null) {
                    emailEditText.setText("");
                }
                showEmailExists(false,"");
            }
        });


        // Gives all three buttons the same rounded green background and horizontal padding as the
        // main submit button.
        styleButton(emailNextBtn);
        styleButton(emailEnterBtn);
        styleButton(continueRegistrationBtn);

        ViewUtils.applyTypeface(emailEnterCaption, this);
        ViewUtils.applyTextStyle(emailEnterCaption);
        emailEnterCaption.setTextColor(Color.BLACK);

        ViewUtils.applyTypeface(emailEditText, this);
        ViewUtils.applyTextStyle(emailEditText);

        ViewUtils.applyTypeface(emailSecondStepText, this);
        ViewUtils.applyTextStyle(emailSecondStepText);
        emailSecondStepText.setTextColor(Color.BLACK);

        registrationScrollView = findViewById(R.id.registrationScrollView);
        registrationScrollView.setScrollbarFadingEnabled(false);
        // Only the e-mail stage is visible at start; showEmailStep later hides it and reveals the
        // registration form.
        emailScrollView.setVisibility(View.VISIBLE);
        registrationScrollView.setVisibility(View.GONE);

        emailText = findViewById(R.id.registrationEmailText);
        passwordText = findViewById(R.id.registrationPasswordText);
        repeatPasswordText = findViewById(R.id.registrationRepeatPasswordText);
        lastNameText = findViewById(R.id.registrationLastNameText);
        firstNameText = findViewById(R.id.registrationFirstNameText);
        patronymicText = findViewById(R.id.registrationPatronymicText);
        genderText = findViewById(R.id.registrationGenderText);
        countryText = findViewById(R.id.registrationCountryText);
        regionText = findViewById(R.id.registrationRegionText);
        provinceText = findViewById(R.id.registrationProvinceText);
        cityText = findViewById(R.id.registrationCityText);
        jobPhoneText = findViewById(R.id.registationJobPhoneText);
        phoneText = findViewById(R.id.registrationPhoneText);
        birthdayText = findViewById(R.id.registrationBirthdayText);
        caption = findViewById(R.id.registrationCaption);
        confidenceCheckBox = findViewById(R.id.registrationConfidenceCheckBox);
        passwordInfoText = findViewById(R.id.registrationPasswordInfoText);
        emailInfoText = findViewById(R.id.registrationEmailInfoText);
        phoneCountryCaption = findViewById(R.id.registrationPhoneCountryCaptionTxt);
        phoneOperatorCaption = findViewById(R.id.registrationPhoneOperatorCaptionTxt);
        phoneNumberCaption = findViewById(R.id.registrationPhoneNumberCaptionTxt);
        jobPhoneCountryCaption = findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
        jobPhoneOperatorCaption = findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
        jobPhoneNumberCaption = findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
        jobPhoneAddNumberCaption = findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);
        birthdayInfoText = findViewById(R.id.registrationBirthdayInfoText);

        // Row labels use the full text scale; the info and caption texts below go through
        // styleCaption with smaller set, which uses 0.7 of the scale.
        styleTextView(emailText);
        styleTextView(passwordText);
        styleTextView(repeatPasswordText);
        styleTextView(lastNameText);
        styleTextView(firstNameText);
        styleTextView(patronymicText);
        styleTextView(genderText);
        styleTextView(countryText);
        styleTextView(regionText);
        styleTextView(provinceText);
        styleTextView(cityText);
        styleTextView(jobPhoneText);
        styleTextView(phoneText);
        styleTextView(birthdayText);
        styleTextView((TextView) findViewById(R.id.registrationJobPhoneCountryCodePlusTxt));
        styleTextView((TextView) findViewById(R.id.registrationJobPhonePlusCaptionTxt));
        styleTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxt));
        styleTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxtCaption));
        styleCaption(passwordInfoText,true);
        styleCaption(emailInfoText,true);
        styleCaption(birthdayInfoText,true);
        styleCaption(phoneCountryCaption,true);
        styleCaption(phoneOperatorCaption,true);
        styleCaption(phoneNumberCaption,true);
        styleCaption(jobPhoneCountryCaption,true);
        styleCaption(jobPhoneOperatorCaption,true);
        styleCaption(jobPhoneNumberCaption,true);
        styleCaption(jobPhoneAddNumberCaption,true);

        // A view's tag is its POST key; collectTaggedViews picks up any tagged view under the
        // form. These two boxes are sent as "on" only when checked, and omitted otherwise.
        emailVisibleCheckBox = findViewById(R.id.registrationEmailVisibleCheckBox);
        emailVisibleCheckBox.setTag("reg[email_ispublic]");
        phoneVisibleCheckBox = findViewById(R.id.registrationPhoneVisibleCheckBox);
        phoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");
        styleCheckBox(emailVisibleCheckBox);
        styleCheckBox(phoneVisibleCheckBox);

        emailLayout = findViewById(R.id.registrationEmailLayout);
        passwordLayout = findViewById(R.id.registrationPasswordLayout);
        passwordRepeatLayout = findViewById(R.id.registrationPasswordRepeatLayout);
        firstNameLayout = findViewById(R.id.registrationFirstNameLayout);
        lastNameLayout = findViewById(R.id.registrationLastNameLayout);
        patronymicLayout = findViewById(R.id.registrationPatronymicLayout);
        genderLayout = findViewById(R.id.registrationGenderLayout);
        phoneLayout = findViewById(R.id.registrationPhoneLayout);
        jobPhoneLayout = findViewById(R.id.registrationJobPhoneLayout);
        birthdayLayout = findViewById(R.id.registrationBirthdayLayout);
        countryLayout = findViewById(R.id.registrationCountryLayout);
        regionLayout = findViewById(R.id.registrationRegionLayout);
        provinceLayout = findViewById(R.id.registrationProvinceLayout);
        cityLayout = findViewById(R.id.registrationCityLayout);

        // LinkMovementMethod makes the anchor in the HTML text tappable; without it the link would
        // be drawn but not respond to touches.
        caption.setLinkTextColor(Color.parseColor("#002880"));
        caption.setMovementMethod(LinkMovementMethod.getInstance());
        caption.setText(Html.fromHtml("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://app.example/agreement\">пользовательского соглашения</a>" ));
        styleCaption(caption,true);

        ViewUtils.applyTextStyle(confidenceCheckBox);
        confidenceCheckBox.setLinkTextColor(Color.parseColor("#002880"));
        // The privacy box starts unchecked; the submit handler refuses to send while it is visible
        // and still unchecked.
        confidenceCheckBox.setText(Html.fromHtml(String.format("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>", "https://vendor.example/privacy")));
        confidenceCheckBox.setChecked(false);
        styleCaption(confidenceCheckBox,true);
        confidenceCheckBox.setVisibility(View.VISIBLE);
        confidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        // Static help texts; they are not tagged, so they never reach the POST data.
        passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис,его длина должна быть от 8 до 20 символов.");
        emailInfoText.setText("E-mail одновременно будет являться логином для входа. После регистрации вам придет проверочное письмо,необходимо будет пройти по ссылке в этом письме.");
        birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");

        // Each input is tagged with the server field name it fills. The birthday field gets a
        // marker tag instead, because collectFieldValue splits it into three separate parameters.
        passwordValue = findViewById(R.id.registrationPasswordlValue);
        passwordValue.setTag("reg[password]");
        repeatPasswordValue = findViewById(R.id.registrationRepeatPasswordValue);
        repeatPasswordValue.setTag("reg[password2]");
        firstNameValue = findViewById(R.id.registrationFirstNameValue);
        firstNameValue.setTag("reg[name]");
        lastNameValue = findViewById(R.id.registrationLastNameValue);
        lastNameValue.setTag("reg[familia]");
        patronymicValue = findViewById(R.id.registrationPatronymicValue);
        patronymicValue.setTag("reg[otchestvo]");
        emailValue = findViewById(R.id.registrationEmailValue);
        emailValue.setTag("reg[email]");
        phoneCountryCodeValue = findViewById(R.id.registrationPhoneCountryCodeValue);
        phoneCountryCodeValue.setTag("reg[mobile_phone_country]");
        phoneOperatorCodeValue = findViewById(R.id.registrationPhoneOperatorCodeValue);
        phoneOperatorCodeValue.setTag("reg[mobile_phone_sity]");
        phoneNumberValue = findViewById(R.id.registrationPhoneNumberValue);
        phoneNumberValue.setTag("reg[mobile_phone_phone]");
        birthdayValue = findViewById(R.id.registrationBirthdayValue);
        birthdayValue.setTag("BIRTHDAY_VALUE");
        jobPhoneCountryCodeValue = findViewById(R.id.registrationJobPhoneCountryCodeValue);
        jobPhoneCountryCodeValue.setTag("reg[work_phone_country]");
        jobPhoneOperatorCodeValue = findViewById(R.id.registrationJobPhoneOperatorCodeValue);
        jobPhoneOperatorCodeValue.setTag("reg[work_phone_sity]");
        jobPhoneNumberValue = findViewById(R.id.registrationJobPhoneNumberValue);
        jobPhoneNumberValue.setTag("reg[work_phone_phone]");
        jobPhoneAddNumberValue = findViewById(R.id.registrationJobPhoneAddNumberValue);
        jobPhoneAddNumberValue.setTag("reg[work_phone_additional]");

        // Applies the shared field background and 5 dp left padding. This must run before the
        // sizeFieldForDigits calls, which read each field's text size.
        styleEditText(emailValue);
        styleEditText(passwordValue);
        styleEditText(repeatPasswordValue);
        styleEditText(firstNameValue);
        styleEditText(lastNameValue);
        styleEditText(patronymicValue);
        styleEditText(phoneCountryCodeValue);
        styleEditText(phoneOperatorCodeValue);
        styleEditText(phoneNumberValue);
        styleEditText(jobPhoneCountryCodeValue);
        styleEditText(jobPhoneOperatorCodeValue);
        styleEditText(jobPhoneNumberValue);
        styleEditText(jobPhoneAddNumberValue);
        styleEditText(birthdayValue);

        // Maps server error keys to the red text under each row. The order of these calls sets
        // scroll priority, and several phone or birthday keys deliberately share one text view.
        addErrorField("email", findViewById(R.id.registrationWrongEmailText));
        addErrorField("password", findViewById(R.id.registrationWrongPasswordText));
        addErrorField("password2", findViewById(R.id.registrationWrongPasswordRepeatText));
        addErrorField("name", findViewById(R.id.registrationWrongFirstNameText));
        addErrorField("familia", findViewById(R.id.registrationWrongLastNameText));
        addErrorField("otchestvo", findViewById(R.id.registrationWrongPatronymicText));
        addErrorField("mobile_phone_country", findViewById(R.id.registrationWrongPhoneText));
        addErrorField("mobile_phone_sity", findViewById(R.id.registrationWrongPhoneText));
        addErrorField("mobile_phone_phone", findViewById(R.id.registrationWrongPhoneText));
        addErrorField("mobile_phone", findViewById(R.id.registrationWrongPhoneText));
        addErrorField("birthday", findViewById(R.id.registrationWrongBirthdayText));
        addErrorField("birth_day", findViewById(R.id.registrationWrongBirthdayText));
        addErrorField("birth_month", findViewById(R.id.registrationWrongBirthdayText));
        addErrorField("birth_year", findViewById(R.id.registrationWrongBirthdayText));
        addErrorField("work_phone_country", findViewById(R.id.registrationWrongJobPhoneText));
        addErrorField("work_phone_sity", findViewById(R.id.registrationWrongJobPhoneText));
        addErrorField("work_phone_phone", findViewById(R.id.registrationWrongJobPhoneText));
        addErrorField("work_phone_additional", findViewById(R.id.registrationWrongJobPhoneText));
        addErrorField("sex", findViewById(R.id.registrationWrongGenderText));
        addErrorField("country", findViewById(R.id.registrationWrongCountryText));
        addErrorField("region", findViewById(R.id.registrationWrongRegionText));
        addErrorField("region_part", findViewById(R.id.registrationWrongProvinceText));
        addErrorField("sity", findViewById(R.id.registrationWrongCityText));

        // применяем размеры для полей - цифры кода телефона и т.п.
        sizeFieldForDigits(jobPhoneCountryCodeValue,jobPhoneCountryCaption,4,false);
        // The digit widths are measured at the text size styleEditText already applied. Country
        // and operator codes reserve 4 digits and numbers reserve 10; the last field in each phone
        // row is rightmost and gets no trailing margin.
        sizeFieldForDigits(jobPhoneOperatorCodeValue,jobPhoneOperatorCaption,4,false);
        sizeFieldForDigits(jobPhoneNumberValue,jobPhoneNumberCaption,10,false);
        sizeFieldForDigits(jobPhoneAddNumberValue,jobPhoneAddNumberCaption,4,true);
        sizeFieldForDigits(phoneCountryCodeValue,phoneCountryCaption,4,false);
        sizeFieldForDigits(phoneOperatorCodeValue,phoneOperatorCaption,4,false);
        sizeFieldForDigits(phoneNumberValue,phoneNumberCaption,10,true);


        // левые колонки, ширина которых зависит от ширины экрана
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationEmailLeftLayout));
        // Every label column of the form is listed here; a column missing from this list keeps its
        // XML width and falls out of line.
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationEmailInfoLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationPasswordLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationPasswordInfoLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationRepeatPasswordLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationFirstNameLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationLastNameLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationPatronymicLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationGenderLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationCountryLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationRegionLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationProvinceLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationCityLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationJobPhoneLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationPhoneLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationBirthdayLeftLayout));
        leftColumnLayouts.add((LinearLayout)findViewById(R.id.registrationBirthdayInfoLeftLayout));

        // раскрашиваем кнопку
        final Button button = (Button)findViewById(R.id.registrationBtn);
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor("#FFFFFF"));
        // Same styling as styleButton. The background is copied with newDrawable and mutate, so
        // recolouring it green does not change the shared dialog_btn_rounded state used by other
        // views.
        Drawable d = ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
        if(d!=null) {
            DrawableHelper.setBackground(button, d);
            ViewUtils.applyTextScale(button,textScale);
            Drawable pdr = button.getBackground();
            Drawable newd = pdr.getConstantState().newDrawable().mutate();
            // The cast requires the resource to inflate as a GradientDrawable, i.e. a shape; any
            // other drawable type would throw ClassCastException here.
            GradientDrawable gradientDrawable = (GradientDrawable)newd;
            int greenColor = Color.parseColor("#00B955");
            gradientDrawable.setColor(greenColor);
            DrawableHelper.setBackground(button,newd);
        }
        int p = ViewUtils.dpToPx(20.0f, this);
        button.setPadding(p,0,p,0);

        // Submit path: privacy check, then the signed URL, then form collection, then
        // RegisterTask, which posts the data and handles the reply.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isConfidenceUnchecked()) {
                    Toast.makeText(RegisterUserActivity.this,"Необходимо принять условия конфиденциальности!", Toast.LENGTH_LONG).show();
                    return;
                }
                String url = buildRegisterRequestUrl();
                // An empty URL, for example when the registration URL is not configured, ends the
                // click without any message.
                if(url==null || url.length() == 0) return;
                HashMap<String,String> m = collectFormData();
                RegisterTask tsk = new RegisterTask(RegisterUserActivity.this,url,m);
                tsk.execute();
            }
        });


        // заполняем строки в спинере - пола

        genderOptions.clear();
        // Order matters: collectFieldValue maps by text, with "Мужской" sent as M, "Женский" as F
        // and the first entry as an empty value.
        genderOptions.add("Не выбрано");
        genderOptions.add("Мужской");
        genderOptions.add("Женский");
        // Overrides row rendering to use a white background, the app typeface and textScale.
        // Dropdown rows also get 5 dp vertical padding; the left padding is zeroed and the right
        // padding kept.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                genderOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v =  super.getDropDownView(position, convertView, parent);
                // If the superclass returns no view, the recycled view is passed back unchanged
                // instead of casting null.
                if(v==null) return convertView;
                // simple_spinner_item is a single TextView, which makes this cast valid for both
                // the closed and the dropdown views.
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                // задаем нужную высоту строк в списке
                int tp = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                tv.setPadding(0,tp,tv.getPaddingRight(),tp);
                ViewUtils.applyTextScale(tv,textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v =  super.getView(position, convertView, parent);
                if(v==null) return convertView;
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                ViewUtils.applyTextScale(tv, textScale);
                return tv;
            }
        };
        genderSpinner = findViewById(R.id.registrationGenderSpinner);
        genderSpinner.setTag("reg[sex]");
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setSelection(0);
        // Nothing reacts to a gender change; the value is read only when the form is collected.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // адрес
        int ncnt = loadCountries();
        // The address panels start hidden and the phone code fields blank until a country's region
        // list arrives.
        hideRegionLayouts(); // прячем части адреса

        // Same rendering as the gender adapter, but ellipsizing is turned off and dropdown rows
        // may wrap, so long country names are shown in full.
        countryAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                countryNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v =  super.getDropDownView(position, convertView, parent);
                if(v==null) return convertView;
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                // задаем нужную высоту строк в списке
                int tp = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                tv.setPadding(0,tp,tv.getPaddingRight(),tp);
                ViewUtils.applyTextScale(tv,textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v =  super.getView(position, convertView, parent);
                if(v==null) return convertView;
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                ViewUtils.applyTextScale(tv, textScale);
                return tv;
            }

            // Every position is selectable, including the "choose a country" placeholder, whose id
            // of -1 suppresses the region request.
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        countrySpinner = findViewById(R.id.registrationCountrySpinner);
        countrySpinner.setTag("reg[country]");
        countrySpinner.setAdapter(countryAdapter);
        // Each country selection, including the programmatic one below, goes through
        // onCountrySelected, which resets the lower levels and requests regions.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i<0) return;
                onCountrySelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Set after the listener is attached so that it fires. ncnt is the index of the option
        // marked selected, 1 for Россия because index 0 is the placeholder, so regions for the
        // default country load at start.
        countrySpinner.setSelection(ncnt);

        // Region adapter with the same wrapping renderer; its contents come only from
        // updateRegionList.
        regionAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                regionNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v =  super.getDropDownView(position, convertView, parent);
                if(v==null) return convertView;
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                // задаем нужную высоту строк в списке
                int tp = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                tv.setPadding(0,tp,tv.getPaddingRight(),tp);
                ViewUtils.applyTextScale(tv,textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v =  super.getView(position, convertView, parent);
                if(v==null) return convertView;
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                ViewUtils.applyTextScale(tv, textScale);
                return tv;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        regionSpinner = findViewById(R.id.registrationRegionSpinner);
        regionSpinner.setTag("reg[region]");
        regionSpinner.setAdapter(regionAdapter);
        // A region selection triggers onRegionSelected, which loads either districts or cities
        // depending on the country.
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i<0) return;
                onRegionSelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // District adapter, used only for the country with id 2; it is filled by
        // updateProvinceList.
        provinceAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                provinceNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v =  super.getDropDownView(position, convertView, parent);
                if(v==null) return convertView;
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                // задаем нужную высоту строк в списке
                int tp = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                tv.setPadding(0,tp,tv.getPaddingRight(),tp);
                ViewUtils.applyTextScale(tv,textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v =  super.getView(position, convertView, parent);
                if(v==null) return convertView;
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                ViewUtils.applyTextScale(tv, textScale);
                return tv;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        provinceSpinner = findViewById(R.id.registrationProvinceSpinner);
        provinceSpinner.setTag("reg[region_part]");
        provinceSpinner.setAdapter(provinceAdapter);
        // A district selection triggers onProvinceSelected, which loads that district's cities.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i<0) return;
                onProvinceSelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // City adapter filled by updateCityList, from either the region or the district branch.
        cityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                cityNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v =  super.getDropDownView(position, convertView, parent);
                if(v==null) return convertView;
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                // задаем нужную высоту строк в списке
                int tp = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                tv.setPadding(0,tp,tv.getPaddingRight(),tp);
                ViewUtils.applyTextScale(tv,textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v =  super.getView(position, convertView, parent);
                if(v==null) return convertView;
                TextView tv = (TextView)v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                ViewUtils.applyTypeface(tv,RegisterUserActivity.this);
                ViewUtils.applyTextScale(tv, textScale);
                return tv;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        // The city is the last level, so this spinner has no listener; its id is read only at
        // submit time through getSelectedCityId.
        citySpinner = findViewById(R.id.registrationCitySpinner);
        citySpinner.setTag("reg[sity]");
        citySpinner.setAdapter(cityAdapter);

        // Error panels are hidden until a server reply fills them.
        clearErrors();

        // Label widths are calculated once here, and again on each configuration change the
        // activity handles itself.
        updateLeftColumnWidths();

        setupActionBar();

    }

    // настроить заголовок на экране
    public void setupActionBar() {
        // ПОЛУЧАЕМ ИЗ ACTIVITY ссылку на панель вверху
        ActionBar mActionBar = getSupportActionBar();
        if(mActionBar!=null) {
            mActionBar.setElevation(0);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowCustomEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle("Регистрация");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLeftColumnWidths();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back arrow closes the screen without setting a result, so the caller receives the
        // default RESULT_CANCELED.
        if(item.getItemId()==android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, including ones this activity does not recognise.
        return true;
    }

    /**
     * Shared styling for the e-mail stage buttons: white non-capitalised text, a rounded
     * background recoloured green and 20 dp horizontal padding.
     */
    private void styleButton(Button button) {
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable d = ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
        if(d!=null) {
            DrawableHelper.setBackground(button, d);
            ViewUtils.applyTextScale(button,textScale);
            // Copying and mutating the background keeps the green tint off the shared drawable
            // state; the cast requires a GradientDrawable, as in onCreate.
            Drawable newd = button.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)newd).setColor(Color.parseColor("#00B955"));
            DrawableHelper.setBackground(button,newd);
        }
        int p = ViewUtils.dpToPx(20.0f, this);
        button.setPadding(p,0,p,0);
    }

    /**
     * Finishes the "already registered" path by storing only the checked e-mail; the slot where
     * storeLoginPasswordAndExit passes the password is left empty.
     */
    private void storeEmailAndExit() {
        BaseActivity.logStep("RUA.storeEmailAndExit");
        BaseActivity.storeCredentials(true, StringUtils.trim(getEditTextValue(emailEditText)), "", 0, "", "");
        Log.info("RUA", "email_store registration completed!");
        // The result Intent carries no extras; the caller can rely only on the RESULT_OK code.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Called from RegisterTask after a successful reply. It stores the form's trimmed e-mail and
     * password, then finishes with RESULT_OK.
     */
    private void storeLoginPasswordAndExit() {
        BaseActivity.logStep("RUA.storeLoginPasswordAndExit");
        BaseActivity.storeCredentials(true, StringUtils.trim(getEditTextValue(emailValue)), StringUtils.trim(getEditTextValue(passwordValue)), 0, "", "");
        Log.info("RUA", "login/pwd_store registration completed!");
        setResult(RESULT_OK, new Intent());
        finish();
    }


    // прячем регион, район и город и сбрасываем телефонный код страны
    public void hideRegionLayouts() {
        // Hides all three lower address levels and also blanks both phone country-code fields,
        // which is why it runs on every country change before the new code is set.
        if(regionLayout!=null) regionLayout.setVisibility(View.GONE);
        if(provinceLayout!=null) provinceLayout.setVisibility(View.GONE);
        if(cityLayout!=null) cityLayout.setVisibility(View.GONE);
        setPhoneCodeLabels("");
    }

    /**
     * Used on a region change: the region panel stays visible, and only district and city are
     * hidden.
     */
    public void hideProvinceLayouts() {
        if(provinceLayout!=null) provinceLayout.setVisibility(View.GONE);
        if(cityLayout!=null) cityLayout.setVisibility(View.GONE);
    }

    public void hideCityLayout() {
        if(cityLayout!=null) cityLayout.setVisibility(View.GONE);
    }

    /**
     * Reacts to a country choice by hiding lower levels, filling the phone codes and requesting
     * that country's region list asynchronously; any exception, such as an out-of-range index, is
     * silently swallowed.
     */
    public void onCountrySelected(int index) {
        // по выбранной стране получаем список регионов и показываем панель
        try {
            // Increased before anything else, so earlier requests become stale at once. For
            // example, choosing country A (seq 1) and then B (seq 2) means A's late reply sees 1
            // != 2 and is dropped.
            final int seq = ++regionRequestSeq;
            hideRegionLayouts();
            String cname = countryNames.get(index);
            if (cname != null && cname.length() > 0) {
                Integer cid = countryIds.get(cname);
                String code = countryCodes.get(cname);
                // The plus sign is removed because the form shows it in separate labels; "+380"
                // becomes "380".
                if(code!=null) code = code.replace("+", "");
                // The placeholder country was loaded with id -1, so it starts no request; the
                // region panel stays hidden and the phone codes stay blank.
                if(cid!=null && cid>0) {
                    setPhoneCodeLabels(code);
                    // The region URL template carries a __COUNTRY_ID__ marker that is replaced
                    // with the numeric id.
                    String url = ServerConfig.getRegionListUrl().replace("__COUNTRY_ID__",String.valueOf(cid));
                    GeographicItemsTask tsk = new GeographicItemsTask(url, new OnItemsLoadedListener() {
                        @Override
                        public void onItemsLoaded(ArrayList<String> names, HashMap<String,Integer> ids, int sel) {
                            // Stale-reply guard keyed on the sequence captured when the request
                            // began.
                            if(seq!=regionRequestSeq) return;
                            updateRegionList(names,ids,sel);
                        }
                    });
                    tsk.execute();
                }
            }
        }catch(Exception e) {
        }
    }

    /**
     * Reacts to a region choice: hides district and city, then requests districts for country id 2
     * or cities for any other country. An empty or zero-id entry starts no request.
     */
    public void onRegionSelected(int index) {
        // по выбранному региону получаем районы (для России) или города
        try {
            hideProvinceLayouts();
            String cname = regionNames.get(index);
            if (cname != null && cname.length() > 0) {
                // The country is read at selection time; it decides both the URL and which list
                // the reply fills.
                int cntry = getSelectedCountryId();

                Integer cid = regionIds.get(cname);
                if(cid!=null && cid>0) {
                    // Id 2 is the value the embedded country list gives Россия. Only that country
                    // has the intermediate district level.
                    boolean isRussia = cntry == 2;
                    String url = ServerConfig.getRegionChildrenUrl(isRussia).replace("__REGION_ID__",String.valueOf(cid));
                    GeographicItemsTask tsk = new GeographicItemsTask(url, new OnItemsLoadedListener() {
                        @Override
                        public void onItemsLoaded(ArrayList<String> names, HashMap<String,Integer> ids, int sel) {
                            // The reply is dropped if the user has meanwhile picked another
                            // region, compared by id at arrival time.
                            if(getSelectedRegionId()!=cid) return;
                            if(isRussia) updateProvinceList(names,ids,sel);
                            else updateCityList(names,ids,sel);
                       }
                    });
                    tsk.execute();
                }
            }
        }catch(Exception e) {
        }
    }

    /**
     * Reacts to a district choice. It acts only when a region is selected and the country is id 2;
     * otherwise the city panel stays hidden and nothing is requested.
     */
    public void onProvinceSelected(int index) {
        // по выбранному району получаем список городов
        try {
            hideCityLayout();

            int regionId = getSelectedRegionId();
            if(regionId<=0) return; // не выбран регион
            int cntry = getSelectedCountryId();
            if(cntry !=2) return; // не Россия

            String cname = provinceNames.get(index);
            if (cname != null && cname.length() > 0) {
                Integer cid = provinceIds.get(cname);
                if(cid!=null && cid>0) {
                    // The city URL needs both the parent region id and the district id, which
                    // replace their two markers in the template.
                    String url = ServerConfig.getCityListUrl().replace("__REGION_ID__",String.valueOf(regionId)).replace("__REGION_PART_ID__",String.valueOf(cid));
                    GeographicItemsTask tsk = new GeographicItemsTask(url, new OnItemsLoadedListener() {
                        @Override
                        public void onItemsLoaded(ArrayList<String> names, HashMap<String,Integer> ids, int sel) {
                            // Stale-reply guard comparing the district currently selected with the
                            // one that started the request.
                            if(getSelectedProvinceId()!=cid) return;
                            updateCityList(names,ids,sel);
                        }
                    });
                    tsk.execute();
                }
            }
        }catch(Exception e) {
        }
    }

    // ширина левых колонок - треть ширины экрана
    public void updateLeftColumnWidths() {
        Point size = DisplayHelper.getScreenSize(this);
        int padding = ViewUtils.dpToPx(5.0f, this);
        int w = size.x;
        // Example: a 1080 px wide screen where 5 dp is 15 px gives 1080/3 - 30 = 330 px per
        // column.
        int wlw = (w/3) - padding*2;
        for(int i=0; i<leftColumnLayouts.size(); i++) {
            LinearLayout l = leftColumnLayouts.get(i);
            // New LayoutParams replace the XML ones entirely, so any margins or weight set in the
            // layout for these columns are dropped.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wlw,LinearLayout.LayoutParams.WRAP_CONTENT);
            l.setLayoutParams(lp);
        }

    }

    // показать ошибку - заполнить поле и показать
    public void showErrorText(View v, String errorText) {
        // Only TextViews can carry a message; other views are ignored.
        if(v==null) return;
        if(!(v instanceof TextView)) return;
        TextView txt = (TextView)v;
        ViewParent p = v.getParent();
        // если сообщение пустое - убираем все ошибки
        boolean visible = true;
        if(errorText==null || errorText.length()==0) {
            txt.setText("");
            visible = false;
        } else {
            // добавляем ошибку (не в первой строке)
            String tmp = txt.getText().toString();
            // Messages stack, separated by CRLF, because several server keys share one view; two
            // phone errors end up on two lines. This relies on clearErrors having emptied the text
            // before a new round.
            if (tmp.length() > 0) {
                tmp = tmp + "\r\n" + errorText;
            } else {
                tmp = errorText;
            }
            txt.setText(tmp);
        }
        // Visibility is toggled on the parent row, not the text itself, and only when that parent
        // is a LinearLayout.
        if(p instanceof LinearLayout) {
            LinearLayout l = (LinearLayout)p;
            l.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    // разбор даты рождения ДД.ММ.ГГ(ГГ) - день, месяц и год
    public boolean parseBirthday(String value, ArrayList<Integer> data) {
        if(value==null || value.trim().length()==0 || data==null) return false;
        data.clear();
        StringUtils.DelimitedReader dr = new StringUtils.DelimitedReader(value);
        // читаем компоненты
        String sday = dr.readUntil(".");
        String smonth = dr.readUntil(".");
        String syear = dr.readUntil(".");
        // Exactly three non-empty dot-separated parts are required; any text left over after the
        // third one rejects the input.
        if(sday.length()==0 || smonth.length()==0 || syear.length()==0 || dr.atEnd() == false ) return false;

        int day = StringUtils.parseInt(sday,-1);
        // Day must be 1 to 31 and month 1 to 12; a part that cannot be parsed becomes -1 and fails
        // these checks.
        if(day <= 0 || day > 31) return false;
        int month = StringUtils.parseInt(smonth,-1);
        if(month <= 0 || month > 12) return false;
        int year = StringUtils.parseInt(syear,-1);
        if(year<0) return false; // это при неправильном формате
        // A single-digit year is accepted only when written with a leading zero: "07" passes as 7
        // and is expanded, while "7" is rejected.
        if (year<10 && syear.startsWith("0")==false) return false; // это либо неправильный либо двухзначный год

        // Two-digit years are moved into a full century; values of 100 and above pass through
        // unchanged.
        year = expandTwoDigitYear(year);
        data.add(Integer.valueOf(day));
        data.add(Integer.valueOf(month));
        data.add(Integer.valueOf(year));
        return true;
    }

    /**
     * Adds one POST entry for a tagged view, keyed by its tag, or several entries for the
     * birthday, or nothing when the view's value should be omitted.
     */
    public void collectFieldValue(View input, String tag, HashMap<String,String> postParams) {
        if(input==null || tag==null || postParams==null) return;
        String value = null;
        // The birthday field never sends its own text; it becomes reg[birth_day], reg[birth_month]
        // and reg[birth_year].
        if(tag.equals("BIRTHDAY_VALUE") && input instanceof  EditText) {
            // специальная обработка многокомпонентных полей
            String svalue = getEditTextValue((EditText)input);
            ArrayList<Integer> vals = new ArrayList<>();
            // A birthday that cannot be parsed, including an empty one, adds none of the three
            // keys.
            if(parseBirthday(svalue,vals)==false) return;
            postParams.put("reg[birth_day]", String.valueOf(vals.get(0)));
            postParams.put("reg[birth_month]", String.valueOf(vals.get(1)));
            postParams.put("reg[birth_year]",  String.valueOf(vals.get(2)));
            // не добавляем само значение ДР
            return;
        }
        // дальше - обычная обработка
        if(input instanceof CheckBox) {
            CheckBox cb = (CheckBox) input;
            boolean on_site = cb.isChecked();
            // Unchecked boxes are omitted entirely rather than sent as off.
            if(on_site==false) return; // неотмеченные флажки не отсылаем
            value = "on";
        } else if(input instanceof EditText) {
            // поле ввода текста
            String s = getEditTextValue((EditText)input);
            s = StringUtils.orDefault(s,"");
            value = StringUtils.trim(s);
        } else if(input instanceof Spinner) {
            int id = -1;
            // в спинер - либо текст либо id
            String val = null;
            // Geographic spinners send the numeric id looked up from the shown name, not the shown
            // text.
            if(tag.contains("[country]")) id = getSelectedCountryId();
            else if(tag.contains("[region]")) id = getSelectedRegionId();
            else if(tag.contains("[region_part]")) id = getSelectedProvinceId();
            else if(tag.contains("[sity]")) id = getSelectedCityId();
            else if(tag.contains("[sex]")) {
                val = getSpinnerText((Spinner)input);
                if(val!=null) {
                    String gen = val.equals("Мужской") ? "M" : (val.equals("Женский") ? "F" : "");
                    val = gen;
                }
            }
            // An id of 0, from a placeholder whose value was empty, sends an empty string; -1,
            // from a hidden panel, missing selection or unknown name, leaves val null and the
            // field is omitted.
            if(id>=0) {
                // это гео-спинер - добавляем пустую строку либо id
                val = id==0 ? "" : String.valueOf(id);
            }
            if(val==null) return;
            value = StringUtils.trim(val);
        } else {
            // неизвестный тип поля
            return;
        }
        // A repeated tag would overwrite the earlier value, because the result is a map.
        postParams.put(tag,value);
    }


    // очистить все поля от ошибок и спрятать их панели
    public void clearErrors() {
        if(errorFieldViews.size()==0) return;
        for(View errorText : errorFieldViews.values()) {
            if (errorText == null) continue;
            if (errorText instanceof TextView) {
                TextView txt = (TextView) errorText;
                txt.setText("");
            }
            ViewParent p = errorText.getParent();
            if(p!=null && p instanceof LinearLayout) {
                LinearLayout l = (LinearLayout)p;
                l.setVisibility(View.GONE);
            }
        }
    }

    // заполняем список стран
    public int loadCountries() {
        countryIds.clear();
        countryNames.clear();
        countryCodes.clear();
        int selinx = 0;
        // The markup uses the same option format the geographic replies use, so one OptionParser
        // handles both.
        OptionParser op = new OptionParser("    \t\t\t<option value=\"\">Выберите страну</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>");
        int ix = 0;
        while(op.nextOption()) {
            // The phone code is kept with its plus sign; onCountrySelected removes it when filling
            // the phone fields.
            String phoneCode = op.getAttribute("data-code","");
            String value = op.getAttribute("value","");
            // Only the presence of the selected attribute matters, not its value, which is empty
            // here.
            boolean sel =  op.getAttribute("selected",null)!=null;
            String text = op.getText();
            if(sel) selinx = ix;
            // The placeholder's empty value parses to -1, which later keeps it from sending a
            // country or loading regions.
            addCountry(text, StringUtils.parseInt(value,-1), phoneCode);
            ix++;
        }
        // With several options marked selected, the last one would win.
        return selinx;
    }

    /**
     * Appends in list order, which becomes the spinner position, and keys both maps by the name.
     */
    public void addCountry(String name, int id, String code) {
        countryNames.add(name);
        this.countryIds.put(name,id);
        this.countryCodes.put(name,code);
    }

    /**
     * Applies a region reply. An empty reply hides every lower level and empties the lists;
     * otherwise the list is refilled, shown and a selection applied.
     */
    public void updateRegionList(ArrayList<String> names, HashMap<String,Integer> ids, int sel) {
        // The hide call also blanks the phone code fields, so a country without regions ends up
        // with empty code fields once its reply arrives.
        if(names==null || names.size()==0 || ids==null || ids.size()==0) {
            hideRegionLayouts(); // никакие регионы не показываем
        } else {
            if (regionAdapter != null) {
                regionNames.clear();
                regionNames.addAll(names);
                regionIds.clear();
                regionIds.putAll(ids);
                regionAdapter.notifyDataSetChanged();
                // заполняем список и показываем его
                if(regionLayout!=null) regionLayout.setVisibility(View.VISIBLE);
                // sel comes from the task: the option marked selected, else the first empty-valued
                // option, else -1, which leaves the spinner's position as it is.
                if(sel>=0 && regionSpinner!=null) {
                    int cursel = regionSpinner.getSelectedItemPosition();
                    regionSpinner.setSelection(sel);
                    // Spinner fires no event when the position does not change. If it was already
                    // at 0 and the reply also picks 0, the next level would never load without
                    // this direct call.
                    if(cursel==sel) onRegionSelected(sel); // в этом случае сам не сработает
                }
                return;
            }
        }
        // Reached after an empty reply, or when the adapter does not exist yet.
        regionNames.clear();
        regionIds.clear();
    }

    /**
     * Applies a district reply in the same way as updateRegionList, except that hiding spares the
     * region panel and the phone codes.
     */
    public void updateProvinceList(ArrayList<String> names, HashMap<String,Integer> ids, int sel) {
        if(names==null || names.size()==0 || ids==null || ids.size()==0) {
            hideProvinceLayouts(); // никакие районы не показываем
        } else {
            if (provinceAdapter != null) {
                provinceNames.clear();
                provinceNames.addAll(names);
                provinceIds.clear();
                provinceIds.putAll(ids);
                provinceAdapter.notifyDataSetChanged();
                // заполняем список и показываем его
                if(provinceLayout!=null) provinceLayout.setVisibility(View.VISIBLE);
                if(sel>=0 && provinceSpinner!=null) {
                    int cursel = provinceSpinner.getSelectedItemPosition();
                    provinceSpinner.setSelection(sel);
                    // Same no-event case as for regions: the city request is started directly when
                    // the position is unchanged.
                    if(cursel==sel) onProvinceSelected(sel); // в этом случае сам не сработает
                }
                return;
            }
        }
        provinceNames.clear();
        provinceIds.clear();
    }

    /**
     * Applies a city reply. No manual re-selection is needed because nothing depends on a city
     * change.
     */
    public void updateCityList(ArrayList<String> names, HashMap<String,Integer> ids, int sel) {
        if(names==null || names.size()==0 || ids==null || ids.size()==0) {
            hideCityLayout(); // никакие города не показываем
        } else {
            if (cityAdapter != null) {
                cityNames.clear();
                cityNames.addAll(names);
                cityIds.clear();
                cityIds.putAll(ids);
                cityAdapter.notifyDataSetChanged();
                // заполняем список и показываем его
                if(cityLayout!=null) cityLayout.setVisibility(View.VISIBLE);
                if(sel>=0 && citySpinner!=null) citySpinner.setSelection(sel);
                return;
            }
        }
        cityNames.clear();
        cityIds.clear();
    }

    public int getSelectedCityId() {
        return getSelectedId(cityLayout,citySpinner,cityNames,cityIds);
    }

    public int getSelectedProvinceId() {
        return getSelectedId(provinceLayout,provinceSpinner,provinceNames,provinceIds);
    }

    public int getSelectedRegionId() {
        return getSelectedId(regionLayout,regionSpinner,regionNames,regionIds);
    }

    /**
     * Looks up the id of a spinner's shown name. It returns -1 when the panel is missing or
     * hidden, the spinner is missing, the lists are empty, nothing is selected or the name is
     * unknown.
     */
    public int getSelectedId(LinearLayout layout, Spinner spinner, ArrayList<String> names,  HashMap<String,Integer> ids) {
        // A hidden panel counts as no selection, so stale values behind it are neither sent nor
        // used for requests.
        if(layout==null || layout.getVisibility()==View.GONE) return -1;
        if(spinner==null) return -1;
        if(names.size()==0 || ids.size()==0) return -1;
        Object found = spinner.getSelectedItem();
        if(found==null) return -1;
        String cname = found.toString();
        // Lookup by shown text, which is why names in each list must be unique.
        Integer cid = ids.get(cname);
        if(cid==null) return -1;
        return cid.intValue();
    }

    public int getSelectedCountryId() {
        return getSelectedId(countryLayout,countrySpinner,countryNames,countryIds);
    }

    public void dismissKeyboard() {
        hideSoftKeyboard(null);
    }

    /**
     * Hides the soft keyboard for the given view, or for the view that currently has focus when
     * none is given; nothing happens if neither exists.
     */
    public void hideSoftKeyboard(View viewNeedsFocus) {
        View view = viewNeedsFocus!=null ? viewNeedsFocus : this.getCurrentFocus();
        if(view != null) {
            BaseActivity.hideKeyboard(this, view);
        }
    }

    /**
     * Shown text of the selected item, or null when the spinner or its selection is missing.
     */
    public String getSpinnerText(Spinner spn) {
        if(spn==null) return null;
        Object found = spn.getSelectedItem();
        if(found==null) return null;
        return found.toString();
    }

    /**
     * Raw, untrimmed text of a field, or null; callers trim it themselves where needed.
     */
    public String getEditTextValue(EditText txt) {
        if(txt==null) return null;
        Editable ttxt = txt.getText();
        if(ttxt==null) return null;
        return ttxt.toString();
    }

    // собираем значение только тех полей, где они введены или выбраны
    public HashMap<String,String> collectFormData() {
        HashMap<String,String> postParams = new HashMap<>();
        ArrayList<View> vset = new ArrayList<>();
        // Only the form subtree is walked, so the e-mail stage's own field is not sent; the form's
        // e-mail comes from emailValue, which showEmailStep filled.
        if(registrationScrollView!=null) collectTaggedViews(registrationScrollView,vset);
        for(int i=0; i< vset.size(); i++) {
             View v = vset.get(i);
             // Every collected view has a non-null tag, because collectTaggedViews adds only
             // those.
             String stag = v.getTag().toString();
             collectFieldValue(v, stag, postParams);
        }
        return postParams;
    }

    /**
     * Pre-order depth-first walk that adds each view with any tag, visible or not. Hidden
     * geographic spinners are still visited; getSelectedId then drops them.
     */
    public void collectTaggedViews(View any, ArrayList<View> viewSet) {
        if(any==null || viewSet==null) return;
        Object tag = any.getTag();
        if(tag!=null) viewSet.add(any);
        if((any instanceof ViewGroup)==false) return;
        ViewGroup g = (ViewGroup)any;
        for(int i=0; i<g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            collectTaggedViews(v,viewSet);
        }
    }

    // телефонный код страны в полях кода мобильного и рабочего телефонов
    public void setPhoneCodeLabels(String code) {
        // Null becomes an empty string, and both the mobile and work country-code fields receive
        // the same code.
        code = StringUtils.orDefault(code,"");
        if(phoneCountryCodeValue!=null) phoneCountryCodeValue.setText(code);
        if(jobPhoneCountryCodeValue!=null) jobPhoneCountryCodeValue.setText(code);
    }

    /**
     * Expands a two-digit year to a full year, taking it as this century's if it is not past the
     * current year's last two digits, and as the previous century's otherwise.
     */
    public int expandTwoDigitYear(int yr) {
        if(yr >= 100) return yr;
        Calendar c = Calendar.getInstance();
        int curyear = c.get(Calendar.YEAR);
        // If the calendar returns a year below 100, no century can be derived and the input is
        // returned unchanged.
        if(curyear < 100) return yr; // не получилось расширить
        int centuri = (curyear / 100) * 100;
        int ycomp = curyear % 100;
        // Example: when the current year ends in 25, an input of 7 becomes this century's year 7,
        // while 60 exceeds 25 and becomes the previous century's year 60.
        if(yr <= ycomp) return centuri + yr;
        else return centuri - 100 + yr;
    }

    @Override
    public void onPause() {
        // The popup is dismissed on pause and stop so it does not stay attached while the activity
        // is no longer in front.
        showLoadingPopup(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        showLoadingPopup(false);
        super.onStop();
    }
    //---------------------------------------
    // получение списка адресов по запросу
    //--------------------------------------
    public interface OnItemsLoadedListener {
        /**
         * Receives a parsed option list with names in order, a name-to-id map and the index to
         * select, or -1 for none.
         */
        void onItemsLoaded(ArrayList<String> names, HashMap<String,Integer> ids, int selind);
    }

    // получаем и парсим строки
    public class GeographicItemsTask extends BackgroundTask {

        private String url = null;
        /**
         * onPreExecute sets this to true; it is cleared only once a select block has been found,
         * so bad status, empty body, a missing select or an exception all skip the listener.
         */
        private boolean aborted = false;
        private ArrayList<String> names = new ArrayList<>();
        private HashMap<String,Integer> ids = new HashMap<>();
        /**
         * Index of the option to preselect: the one marked selected, otherwise the first
         * empty-valued option, otherwise -1.
         */
        private int selind = -1;
        private OnItemsLoadedListener listener;

        /**
         * The listener is invoked from onPostExecute; the callers use it to drop replies that no
         * longer match the current selection.
         */
        public GeographicItemsTask(String url, OnItemsLoadedListener l) {
            this.url = url;
            this.listener = l;
        }

        @Override
        protected Void doInBackground(Void... params) {
            OptionParser op;
            int ix;
            try {
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                ConnectionConfigurer.configure(conn);

                // optional default is GET
                conn.setInstanceFollowRedirects(false);
                // Redirects are not followed, so a redirect status is not HTTP_OK and the reply is
                // dropped after a warning.
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String e = "Неправильный код ответа = " + String.valueOf(responseCode);
                    Log.warn("RUA", String.format("getGeographicItemsTask responseCode error=%s url=%s",e,url));
                    Log.closeConnection(conn);
                    return null;
                }
                String resp = StringUtils.readStream(conn.getInputStream());
                if(resp.length()==0) {
                    Log.warn("RUA", String.format("empty server response url=%s",url));
                    return null;
                }
                // парсим
                String selText = OptionParser.extractTag(resp,"select","");
                // Only the text of the first select tag is parsed; an empty result ends the task,
                // and because aborted is still true the listener is not called.
                if(selText.length()==0) return null;

                // Reaching here means a usable list exists, so onPostExecute will call the
                // listener even if the option loop below fails partway.
                aborted = false;
                op = new OptionParser(selText);
                ix = 0;
            }
            catch (Exception e) {
                Log.exception(e);
                Log.error("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", "ошибка получения данных", url), e);
                return null;
            }

            try {
                // ix counts options that carry a value attribute; it is compared with the parsed
                // names only through selind.
                while(op.nextOption()) {
                    String value = op.getAttribute("value",null);
                    boolean sel =  op.getAttribute("selected",null)!=null;
                    String text = op.getText();
                    if(value == null) continue;
                    // An empty value is treated as id 0, a placeholder, and the first such option
                    // becomes the default selection unless a later option is marked selected.
                    if(value.length()==0) {
                        value = "0";
                        // первый пустой
                        if(selind<0) selind = ix;
                    }
                    Integer cid = null;
                    try {
                        cid = Integer.parseInt(value);
                    } catch(Exception e) {
                    }
                    // Options whose value is not an integer are left out of names and ids.
                    if(cid!=null) {
                        // value is integer
                        names.add(text);
                        ids.put(text, cid);
                        if(sel) selind = ix;
                    }
                    ix++;
                }
            } catch (Exception e) {
                Log.exception(e);
                Log.error("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", "ошибка получения данных", url), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(aborted) return; // вообще не нужно вызывать

            // Runs on the UI thread, so the listener may update the adapters directly.
            if(listener!=null) listener.onItemsLoaded(names,ids,selind);
        }

        @Override
        protected void onPreExecute() {
            // State is reset before each run so an earlier result cannot leak into this one.
            aborted = true; // по умолчанию
            names.clear();
            ids.clear();
            selind = -1;
        }
    }

    //---------------------------------------
    // проверка email
    //--------------------------------------
    public static class CheckEmailTask extends BackgroundTask {

        private  RegisterUserActivity activity;
        private String url;
        private String errorMessage = "";
        /**
         * Name of the platform the found user is linked to; shown to the user unless it is mobile
         * or desktop.
         */
        private String siteOnlineValue = "";
        private boolean siteOnline = false;
        private boolean userFound = false;
        private String responseText = null;



        /**
         * The activity reference is checked with isAlive before any UI call, so a finished
         * activity gets no updates.
         */
        public CheckEmailTask(RegisterUserActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public boolean isAlive() {
            return BaseActivity.isActivityAlive(activity);
        }

        /**
         * Returns true only when the JSON has no error text and has a user entry, which sets
         * userFound. A JSON parse failure sets errorMessage; an error entry or a missing user
         * returns false and leaves errorMessage empty.
         */
        private boolean parseCheckResponse(String resp) {
            try {
                JSONObject jobj = new JSONObject(resp);
                String err = JsonUtils.getString(jobj,"error", "");
                // With errorMessage left empty, onPostExecute treats this reply as "no such user"
                // and opens the registration form.
                if(err.length()>0) return false; // это если случилась ошибка
                if(JsonUtils.optValue(jobj, "user",null)==null) return false;
                userFound = true;
                errorMessage = "";
                siteOnlineValue = JsonUtils.getString(jobj, "site_online", "");
                // Any non-empty site_online value counts as online; the check below may still
                // blank the text.
                if(siteOnlineValue.length()>0) siteOnline = true;
                return true;
            } catch(Exception eerr) {
                Log.exception(eerr);
            }
            errorMessage = "Ошибка - неправильный формат ответа";
            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Returning early leaves all flags at their reset values, and onPostExecute also
            // checks liveness before touching the UI.
            if(isAlive()==false) return null;

            try
            {
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                ConnectionConfigurer.configure(conn);

                // optional default is GET
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();
                // A non-OK status sets errorMessage, so the user sees a toast instead of either
                // panel.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка - неправильный код ответа = " + String.valueOf(responseCode);
                    Log.warn("RUA", String.format("checkemail responseCode error=%s url=%s", errorMessage,url));
                    Log.closeConnection(conn);
                    return null;
                }

                // ответ на правильность данных
                responseText = StringUtils.readStream(conn.getInputStream());
                // A false result is only logged here; what the user sees depends on whether
                // parseCheckResponse set errorMessage.
                if(parseCheckResponse(responseText)==false) {
                    Log.warn("RUA", String.format("checkemail Error wrong response - post url=%s e=%s resp=%s", url, errorMessage, StringUtils.orDefault(responseText, "(null)")));
                    Log.closeConnection(conn);
                    return null;
                }


                // значения mobile и desktop не показываем
                if(siteOnline && (siteOnlineValue.toLowerCase().equals("mobile") || siteOnlineValue.toLowerCase().equals("desktop"))) siteOnlineValue = "";

            } catch (IOException ex) {
                // Network failures set a user-visible message, which onPostExecute shows as a
                // toast.
                Log.exception(ex);
                Log.error("RUA", String.format("Error checkemail - url=%s resp=%s", url, StringUtils.orDefault(responseText, "(null)")), ex);
                errorMessage = "Ошибка" + StringUtils.withDetails(" - не удалось сделать запрос на сервер");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(isAlive()==false) return;

            // The popup is hidden and the keyboard dismissed before the outcome is shown, so the
            // result is not obscured.
            activity.showLoadingPopup(false);

            activity.dismissKeyboard();

            // Any error message ends here, and both stages stay as they were.
            if(errorMessage.length()>0) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // A user that exists leads to the sign-in panel; anything else moves to the form with
            // the typed e-mail copied in.
            if(userFound) {
                activity.showEmailExists(true, siteOnlineValue);
            } else {
                activity.showEmailStep(false);
            }
        }

        @Override
        protected void onPreExecute() {
            // Flags are reset before the liveness check, so a reused task never starts with stale
            // values.
            errorMessage = "";
            siteOnlineValue = "";
            siteOnline = false;
            userFound = false;
            if(isAlive()==false) return;
            activity.showLoadingPopup(true);
        }

    }

    /**
     * Switches between the entry panel and the "already registered" panel. When found, the message
     * names the platform only if site_online is non-empty, for example " на площадке X".
     */
    private void showEmailExists(boolean found, String site_online) {
        if(emailFirstStepLayout!=null) emailFirstStepLayout.setVisibility(found ? View.GONE : View.VISIBLE);
        if(emailSecondStepLayout!=null) emailSecondStepLayout.setVisibility(found ? View.VISIBLE : View.GONE);
        if(found) {
            Log.info("RUA", "email exists");
            String let = "";
            if(site_online!=null && site_online.length()>0) let = String.format(" на площадке %s",site_online);
            if(emailSecondStepText!=null) {
                emailSecondStepText.setText(String.format("Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.",let));
            }
        }
    }

    // переход от ввода email к форме регистрации
    private void showEmailStep(boolean clearEmail) {
        // The checked e-mail is copied, trimmed, into the form's e-mail field, unless clearEmail
        // asks for an empty one; then the e-mail stage is swapped for the form.
        if(emailValue!=null) emailValue.setText(clearEmail ? "" : StringUtils.trim(emailEditText.getText().toString()));
        emailScrollView.setVisibility(View.GONE);
        registrationScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Labels use the full text scale.
     */
    public void styleTextView(TextView txt) {
        styleCaption(txt,false);
    }

    /**
     * Applies typeface, scale, the shared field background and a 5 dp left inset; the top, right
     * and bottom padding are zeroed.
     */
    public void styleEditText(EditText txt) {
        if(txt==null) return;

        ViewUtils.applyTypeface(txt,this);
        ViewUtils.applyTextScale(txt,textScale);
        txt.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        int leftpad = ViewUtils.dpToPx(5.0f, this);
        txt.setPadding(leftpad,0,0,0);
    }

    public void styleCheckBox(CheckBox txt) {
        if(txt==null) return;

        ViewUtils.applyTypeface(txt,this);
        ViewUtils.applyTextScale(txt,textScale);
    }

    /**
     * When smaller is set the scale is 0.7 of textScale; for example 1.2 becomes 0.84.
     */
    public void styleCaption(TextView txt, boolean smaller) {
        if(txt==null) return;

        ViewUtils.applyTypeface(txt,this);
        ViewUtils.applyTextScale(txt,smaller ? textScale * 0.7f : textScale);
    }

    /**
     * Sizes a field to fit the given number of digits at its current text size and gives its
     * caption above the same width plus any margin, so captions line up with their fields.
     */
    public void sizeFieldForDigits(EditText field, TextView caption, int digits, boolean rightMost) {
        // A zero digit count is allowed and yields zero width; a negative count leaves the layout
        // untouched.
        if(field==null || caption==null || digits<0) return;
        Paint paint = new TextPaint();
        paint.setTextSize(field.getTextSize());
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<digits; i++) {
            // Nines serve as the width sample; with 4 digits the measured text is "9999".
            sb.append("9");
        }
        float fv = paint.measureText(sb.toString(),0,sb.length());
        int iv = (int)fv;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iv,LinearLayout.LayoutParams.WRAP_CONTENT);
        int rp = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
        // Fields that are not last in their row get a 5 dp right margin, and the caption width
        // grows by the same amount so the next caption starts above the next field.
        if(!rightMost) {
            lp.rightMargin = rp;
            iv += rp;
        }
        field.setLayoutParams(lp);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(iv,LinearLayout.LayoutParams.WRAP_CONTENT);
        caption.setLayoutParams(lp2);

    }

    // проверка на регистрацию (не отмечена ли confidenceCheckBox)
    public boolean isConfidenceUnchecked() {
        if(confidenceCheckBox==null) return false;
        if(confidenceCheckBox.getVisibility()!=View.VISIBLE) return false;
        return !confidenceCheckBox.isChecked();
    }

    // параметры &token=...&time=... для запроса от приложения
    public static String buildTokenParams(String email, String appKey) {
        StringBuilder sb = new StringBuilder();
        try {
            int time = NetworkState.currentTime();
            String token = StringUtils.HexEncoder.encode(HashUtils.digest(String.format("%s%s%s%s%d", "app", appKey, email, appKey, Integer.valueOf(time))));
            sb.append("&token=");
            sb.append(token.toLowerCase());
            sb.append("&time=");
            sb.append(String.valueOf(time));
        } catch(NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.error("WAUA", "getTokenForApp()", e);
        }
        // On a digest or encoding failure the suffix is empty and the URL is sent without a token.
        return sb.toString();
    }

    /**
     * Check URL is the configured prefix, the UTF-8 URL-encoded e-mail and the token suffix; for
     * example a space in the input becomes "+". Any exception yields null, which the caller
     * reports.
     */
    public static String buildEmailCheckUrl(String email, String appkey) {
        try {
            String url = ServerConfig.getEmailCheckUrl() + URLEncoder.encode(email, "utf8");
            return url + buildTokenParams(email, appkey);
        } catch(Exception e) {
            Log.exception(e);
            Log.error("RUA", "getUrlForEmailCheck error ", e);
            return null;
        }
    }

    /**
     * Fills the registration URL template with the current Unix time in seconds, a lower-case hex
     * MD5 over a constant key followed by that time, and the configured area.
     */
    public String buildRegisterRequestUrl() {
        // get register token
        String url = ServerConfig.getRegistrationUrl();
        // An empty configured URL is returned as it is, and the submit handler then stops.
        if(url.length()>0) {
            // Seconds, not milliseconds; the same value goes into both the hash input and the
            // __TIME__ marker.
            long time = (System.currentTimeMillis() / 1000);
            try {
                byte[] buf = hashMd5("REGISTRATION_KEY_PLACEHOLDER" + String.valueOf(time));
                String tokenKey = StringUtils.HexEncoder.encode(buf).toLowerCase();
                url = url.replace("__TIME__", String.valueOf(time));
                url = url.replace("__KEY__",  String.valueOf(tokenKey));
                url = url.replace("__AREA__", FeatureFlags.getArea());
            } catch(Exception e) {}
        }
        return url;
    }

    // регистрируем поле ошибки для ключа ответа сервера
    public void addErrorField(String fieldName, View errorView) {
        if(fieldName==null || fieldName.length()==0 || errorView==null) return;
        if(errorView instanceof TextView) {
            TextView txt = (TextView)errorView;
            styleTextView(txt);
            txt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            txt.setTextColor(Color.parseColor("#ff0000"));
        }
        // Keys may repeat in the list if registered twice; indexOf then finds the first one.
        errorFieldKeys.add(fieldName);
        errorFieldViews.put(fieldName,errorView);
    }

    // смещение view по вертикали относительно root
    private int getTopOffsetWithin(ViewGroup root, ViewParent vpar, View view, int total) {
        ViewGroup pp = (ViewGroup)vpar;
        int top = view.getTop();
        total += top;
        // The climb stops when the parent is root or null; if root is not an ancestor, the sum
        // runs up to the top of the hierarchy.
        if(pp==null || pp.equals(root)) return total;
        return getTopOffsetWithin(root,pp.getParent(),pp,total);
    }

    public void scrollToView(final View targetView, final String errorMessage) {
        // прокручиваем форму к view и показываем сообщение
        if (registrationScrollView != null && targetView != null) {
            // Posting waits for the pending layout, so getTop values are current when the offset
            // is calculated.
            registrationScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // вычисляем позицию view относительно главного Scroll
                    if (registrationScrollView != null && targetView != null) {
                        // The offset is relative to the scroll view's content, which is what
                        // scrollTo expects.
                        int top = getTopOffsetWithin(registrationScrollView, targetView.getParent(), targetView, 0);
                        registrationScrollView.scrollTo(0, top);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(RegisterUserActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Scrolls to the row holding the error text at the given registration index; returns false for
     * an invalid index, a missing view or a non-LinearLayout parent.
     */
    public boolean scrollToErrorField(int fieldIndex) {
        if(registrationScrollView==null ) return false;
        if(fieldIndex<0 || fieldIndex >= errorFieldKeys.size()) return false;
        String ekey = errorFieldKeys.get(fieldIndex);
        View v = errorFieldViews.get(ekey);
        if(v==null) return false;
        ViewParent vpar = v.getParent();
        if(vpar instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout)vpar;
            scrollToView(linearLayout,null);
            return true;
        }
        return false;
    }

    /**
     * MD5 over StringUtils.toBytes of the input; getInstance throws NoSuchAlgorithmException if
     * the platform lacks MD5.
     */
    private byte[] hashMd5(String d) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(StringUtils.toBytes(d));
        return md.digest();
    }



    /**
     * Posts the collected form as url-encoded data and parses a JSON reply into success or
     * per-field errors; onPostExecute then stores credentials and closes, shows field errors or
     * shows a toast.
     */
    public static class RegisterTask extends BackgroundTask {

        private  RegisterUserActivity activity;
        private String url;
        private HashMap<String,String> params = null;
        private String errorMessage = "";
        private String paramsText = "";
        /**
         * Set only when result is "true", and in that case errors stay empty, so success alone
         * means registration went through.
         */
        private boolean success = false ;
        private HashMap<String,String> errors = new HashMap<>();


        /**
         * params must be non-null, since copying it for the log would throw otherwise;
         * collectFormData always returns a map.
         */
        public RegisterTask(RegisterUserActivity activity, String url, HashMap<String,String> params) {
            this.activity = activity;
            this.url = url;
            this.params = params;
            // для лога, без паролей
            HashMap<String,String> logged = new HashMap<>(params);
            // Password values are masked only in this logging copy; the posted params keep the
            // real values.
            if(logged.containsKey("reg[password]")) logged.put("reg[password]", "***");
            if(logged.containsKey("reg[password2]")) logged.put("reg[password2]", "***");
            this.paramsText = logged.toString();
        }

        @Override
        public boolean isAlive() {
            return BaseActivity.isActivityAlive(activity);
        }

        /**
         * Returns true for any well-formed JSON reply. If result is "true" it marks success;
         * otherwise it copies each string entry of the errors object into the errors map. Only a
         * parse failure returns false.
         */
        private boolean parseRegisterResponse(String resp) {
            success = false;
            errors.clear();
            try {
                // парсим ответ JSON
                JSONObject jobj = new JSONObject(resp);
                String rs = JsonUtils.getString(jobj,"result", "").toLowerCase();
                if(rs.equals("true")) {
                    success = true;
                    return true;
                }

                JSONObject errs = JsonUtils.getObject(jobj,"errors", null);
                if(errs==null) {
                    // A failed result without an errors object still counts as parsed, so
                    // onPostExecute calls showServerErrors with an empty map, which clears old
                    // errors and shows nothing.
                    return true;
                }
                Iterator<String> keys = errs.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    if(key==null) continue;
                    String emsg = JsonUtils.getString(errs, key,null);
                    // Entries whose value is not a string are skipped.
                    if(emsg!=null) errors.put(key,emsg);
                }
                return true;
            } catch(Exception eerr) {
                Log.exception(eerr);
            }
            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(isAlive()==false) return null;

            try
            {
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                ConnectionConfigurer.configure(conn);

                // POST with a body; setDoOutput must come before getOutputStream is requested.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                StringBuilder postData = new StringBuilder();
                // Map order is not specified, so the field order in the body can vary between
                // runs.
                Iterator<Map.Entry<String,String>> it = this.params.entrySet().iterator();
                boolean first = true;
                // запись в виде key=value&key=value
                while(it.hasNext()) {
                    Map.Entry<String,String> pr = it.next();
                    if(first) {
                        first = false;
                    } else {
                        postData.append("&");
                    }
                    // Keys are written raw, brackets included; only values are URL-encoded, so "a
                    // b" is sent as "a+b".
                    postData.append(pr.getKey());
                    postData.append("=");
                    String val = pr.getValue();
                    postData.append(val != null ? URLEncoder.encode(val, "utf-8") : val);
                }
                // Content-Length is taken from these bytes, so it matches exactly what is written.
                byte[] postDataBytes = StringUtils.toBytes(postData.toString());

                int postDataLength = postDataBytes.length;
                conn.setRequestProperty( "Content-Type",  "application/x-www-form-urlencoded");
                conn.setRequestProperty( "charset", "utf-8");
                conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength));
                conn.setUseCaches( false );

                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                wr.write( postDataBytes );
                wr.flush();
                wr.close();
                // For error statuses of 400 and above, getInputStream throws IOException, so such
                // replies end in the catch below with a send error.
                int responseCode = conn.getResponseCode();
                // ответ на правильность данных
                String responseText = StringUtils.readStream(conn.getInputStream());
                // An empty body is reported as "no response" together with the status code in the
                // log.
                if(responseText==null || responseText.length()==0) {
                    errorMessage = "Не удалось получить ответ";
                    Log.warn("RUA", String.format("error no response, code=%s, url=%s, params=%s",Integer.valueOf(responseCode),url,paramsText ));
                    Log.closeConnection(conn);

                    return null;
                }
                if(parseRegisterResponse(responseText)==false) {
                    errorMessage = "Неправильный формат ответа";
                    Log.warn("RUA", String.format("error parsing response url=%s, params=%s, response=%s",url,paramsText,responseText ));
                    Log.closeConnection(conn);

                    return null;
                }

            } catch (IOException ex) {
                Log.exception(ex);
                Log.error("RUA", String.format("exception sending register params url=%s params=%s",url,paramsText), ex);
                // The user sees a generic send error; the details go only to the log.
                errorMessage = "Ошибка отправки" + StringUtils.withDetails(" - не удалось сделать запрос на сервер");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(isAlive()==false) return;

            // The popup is hidden before either outcome is shown.
            activity.showLoadingPopup(false);

            if(errorMessage.length()==0) {
                // Only a success reply stores the credentials and closes the screen; any other
                // parsed reply goes to the field-error display.
                if(success && errors.size()==0) {
                    activity.storeLoginPasswordAndExit();
                } else {
                    activity.showServerErrors(errors);
                }
            } else {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Reset before each run so a reused task cannot report an earlier outcome.
            errorMessage = "";
            errors.clear();
            success = false;
            if(isAlive()==false) return;
            activity.showLoadingPopup(true);
        }

    }

    /**
     * Displays server errors: keys with a registered view get their text and the form scrolls to
     * the earliest such field. Keys with no view are collected into one toast, shown only when
     * there was no field to scroll to.
     */
    public void showServerErrors(HashMap<String,String> messages) {
        // Old messages are removed first; otherwise showErrorText would append the new ones to
        // them.
        clearErrors(); // убираем все старые ошибки
        if(messages==null || messages.size()==0) return;
        int minIndex = -1;
        StringBuilder msg = new StringBuilder();
        int nmsg = 0;
        for(Map.Entry<String,String> m : messages.entrySet()) {
            if(m==null) continue;
            String key = m.getKey();
            String val = m.getValue();
            if(key==null || val==null) continue;
            // The lowest index wins. For errors on sity (index 22) and password (index 1), the
            // form scrolls to the password row.
            int index = errorFieldKeys.indexOf(key);
            if(index>=0) {
                if(minIndex<0 || index<minIndex) minIndex = index;
                View verror = errorFieldViews.get(key);
                showErrorText(verror,val);
            } else {
                // Errors for fields with no view are logged and gathered so they are not lost.
                Log.info("RUA",String.format("!!!not found view for tag=\"%s\" caption=\"%s\"",key,val));
                if(val.length() > 0) {
                    if (msg.length() > 0) msg.append("\r\n");
                    msg.append(val);
                    nmsg++;
                }
            }
        }
        // The toast for unmatched messages appears only if no field was scrolled to, with "Ошибка"
        // for one message and "Ошибки" for several.
        if(scrollToErrorField(minIndex)==false) {
            if (msg.length() > 0 && nmsg > 0) {
                String prefix = nmsg == 1 ? "Ошибка" : "Ошибки";
                msg.insert(0, String.format("%s регистрации - ", prefix));
                Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    // показываем форму с анимацией на экране
    public void showLoadingPopup(final boolean show) {
        BaseActivity.dismissPopup(loadingPopup);
        loadingPopup = null;
        // A finishing activity gets no new popup, because it could not be attached to a closing
        // window.
        if(isFinishing()) return;
        if(show) {
            loadingPopup = new PopupWindow(this);
            // BaseActivity.prepareOverlay is called with this activity before the overlay is
            // built.
            BaseActivity.prepareOverlay(this);
            LinearLayout llayout = new LinearLayout(this);
            llayout.setOrientation(LinearLayout.VERTICAL);
            llayout.setGravity(Gravity.CENTER| Gravity.CENTER_VERTICAL);
            llayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            ImageView img = new ImageView(this);
            float bitmapScale = 1.5f;
            // The loader image is drawn at 1.5 times the size ResourceUtils reports.
            int iw = (int) (ResourceUtils.getLoaderSize().width * bitmapScale);
            int ih = (int) (ResourceUtils.getLoaderSize().height * bitmapScale);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(iw,ih);
            img.setLayoutParams(p);
            Drawable drawable = ResourceUtils.getDrawable("@drawable;vmg_preloader");
            // Copying and mutating the loader drawable gives this image its own state, separate
            // from other users of the resource.
            DrawableHelper.setBackground(img,drawable.getConstantState().newDrawable().mutate());

            TagAnimator.updateTarget(444, img, true, "registerUserShowLoad", this);
            llayout.addView(img);

            // заголовок
            final TextView txt = new TextView(this);
            // The caption background is recoloured on a mutated copy; the cast requires the
            // resource to be a GradientDrawable.
            Drawable tabBackground = ResourceUtils.getDrawable(this,R.drawable.rounded_bg_for_date_caption);
            if(tabBackground!=null) {
                DrawableHelper.setBackground(txt,tabBackground);
                GradientDrawable d = (GradientDrawable)txt.getBackground();
                Drawable newd = d.getConstantState().newDrawable().mutate();
                GradientDrawable n = (GradientDrawable)newd;
                n.setColor(Color.parseColor("#868BAB"));
                DrawableHelper.setBackground(txt,newd);
            }
            // Padding is 5 dp vertically and 15 dp horizontally, and the caption sits 25 dp below
            // the loader.
            int h = ViewUtils.dpToPx(5.0f,this);
            int w = 3*h;
            txt.setPadding(w,h,w,h);
            new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            String title = "Отправка и проверка данных...";
            txt.setText(title);
            txt.setTextColor(Color.parseColor("#FFFFFF"));
            txt.setIncludeFontPadding(false);
            txt.setGravity(Gravity.CENTER);
            int h5 = 5*h;
            LinearLayout lbLayout = new LinearLayout(this);
            lbLayout.setOrientation(LinearLayout.VERTICAL);
            lbLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lbLayout.setPadding(0, h5, 0, 0);
            lbLayout.addView(txt);

            llayout.addView(lbLayout);

            llayout.invalidate();
            loadingPopup.setContentView(llayout);


            // The popup covers the whole window and ignores touches outside, so the form cannot be
            // used while a request runs.
            loadingPopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            loadingPopup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            loadingPopup.setOutsideTouchable(false);
            // Установка цвета фона
            loadingPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCFFFFFF")));
            View mainview = (ViewGroup) findViewById(android.R.id.content);
            if (mainview != null) {
                // Showing is posted to the content view so the window is attached and laid out
                // before showAtLocation runs.
                mainview.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked because showLoadingPopup(false) may have dismissed the popup
                        // and set the field to null before this runnable ran.
                        if (loadingPopup!=null) {
                            RegisterUserActivity curActivity = RegisterUserActivity.this;
                            if (curActivity != null) {
                                View mainview2 = curActivity.findViewById(android.R.id.content);
                                // показываем
                                if (mainview2 != null) {
                                    loadingPopup.showAtLocation(mainview2, Gravity.NO_GRAVITY,
                                                    0, 0);
                                }
                            }
                        }
                    }
                });
            }

        }
    }
}
