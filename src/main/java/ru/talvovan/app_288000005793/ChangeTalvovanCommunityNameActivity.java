/*
 * Lets the user change a community's unique name and hands the result back to the screen that
 * opened it. onCreate reads the community id and current name from the intent, fills the editor
 * and styles the views. A tap on the button or the keyboard's Done action calls submitNewName,
 * which builds the request URL and starts CommunityNameTask. The task POSTs in the background,
 * reads status, unique_name and error from the JSON reply, then on the main thread recolours the
 * button, shows a toast or stores newName. Closing by back or the close control calls
 * returnResult, which reports newName only when it differs from the initial name.
 */
package ru.talvovan.app_288000005793;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.element.tabs.AppSettings;

import logging.Logger;

import strings.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import app.animation.BackgroundTask;
import app.animation.BundleUtils;
import app.animation.ConnectionConfigurer;
import app.animation.DrawableHelper;
import app.animation.JsonUtils;
import app.animation.Log;
import app.animation.ResourceUtils;
import app.animation.ThreadTagger;
import app.animation.ViewUtils;

import org.json.JSONObject;

public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Stays -1 until onCreate reads the "community_id" extra; a negative value makes onCreate
	 * finish the screen.
	 */
	private int communityId;
	private String initialName;
	/**
	 * Set only by CommunityNameTask after the server confirms a new unique name; returnResult
	 * compares it with initialName.
	 */
	public String newName;
	private EditText nameEditText;
	private Button changeButton;
	/**
	 * Filled in onCreate from AppSettings and shared by every styled view so they all use the same
	 * size.
	 */
	private float textSize;

	public ChangeTalvovanCommunityNameActivity() {
		super();
		/*** INIT ***/
		this.initialName = null;
		this.communityId = -1;
		this.newName = null;
		this.textSize = 0;
	}

	@Override
	public void initTitle() {
		super.initTitle();
		setActionBarTitle("Изменить уникальное имя");
		updateActionBar();
	}

	/**
	 * Does nothing when buildRequestUrl returns null, because that method has already shown a
	 * toast explaining why.
	 */
	public void submitNewName() {

		String url = this.buildRequestUrl();

		if (url == null) {
			return;
		}

		(new CommunityNameTask(this, url, "Изменение имени сообщества", "community=" + this.communityId)).execute();

	}

	/**
	 * Returns null and shows a toast when there is no URL template or the trimmed name is empty or
	 * cannot be encoded. Otherwise it puts the community id and the URL-encoded name into the
	 * template. For example, id 42 and "  my club " become "42" and "my+club".
	 */
	public String buildRequestUrl() {
		/* создаем ссылку на запрос */
		String url = CreateTalvovanCommunityActivity.getUrlByIndex(1);
		if (url == null || (url.length() == 0)) {
			Toast.makeText(this, "Нет ссылки для изменения имени", Toast.LENGTH_LONG).show();
			return null;
		}

		EditText editText = this.nameEditText;
		Editable editable;
		String nameStr = null;

		// Trimming before the emptiness check means a name made only of spaces is rejected like an
		// empty field.
		if ((editText != null) && ((editable = editText.getEditableText()) != null)) {
			nameStr = editable.toString().trim();
			if (nameStr.length() == 0) {
				nameStr = null;
			} else {
				try {
					nameStr = URLEncoder.encode(nameStr, "utf-8");
				} catch (Exception e) {
					nameStr = null;
				}
			}
		}

		if (nameStr == null) {
			Toast.makeText(this, "Введите корректное имя", Toast.LENGTH_LONG).show();
			return null;
		}

		// The template has to contain the __COMMUNITY_ID__ and __NAME__ placeholders, because each
		// one is replaced with the real value.
		return Logger.prepareUrl(url)
						  .replace("__COMMUNITY_ID__", String.valueOf(this.communityId))
						  .replace("__NAME__", nameStr);
	}

	/**
	 * Used both for the normal green label and for the brown server-error label. Null arguments or
	 * a missing button leave the button unchanged.
	 */
	public void setButtonState(String colorString, String textString) {

		Button button = this.changeButton;
		if ((button == null) || (colorString == null) || (textString == null)) {
			return;
		}

		button.setAllCaps(false);

		Drawable originalDrawable = ResourceUtils.getDrawable(this, ru.talvovan.app_288000005793.R.drawable.create_talvovan_community_btn_more_rounded);
		if (originalDrawable != null) {
			DrawableHelper.setBackground(button, originalDrawable);
			Drawable commonDrawable = button.getBackground();
			// mutate() gives this button its own drawable, so setting the colour does not change
			// other views that load the same resource. The cast on the next line needs the
			// resource to be a GradientDrawable shape.
			Drawable newDrawable = commonDrawable.getConstantState().newDrawable().mutate();
			((GradientDrawable) newDrawable).setColor(Color.parseColor(colorString));
			DrawableHelper.setBackground(button, newDrawable);
		}

		button.setGravity(Gravity.CENTER);
		button.setText(textString);
		button.setTextColor(Color.parseColor("#FFFFFF"));
		button.setIncludeFontPadding(false);
	}

	public void styleTextView(TextView textView) {
		if (textView == null) {
			return;
		}
		ViewUtils.applyTextStyle(textView, this, this.textSize);
		textView.setTextColor(Color.parseColor("#000000"));
	}

	/**
	 * Always reports RESULT_OK. The "new_community_name" extra is added only when a confirmed name
	 * exists and differs from initialName, so the caller can tell "nothing changed" from
	 * "renamed".
	 */
	public void returnResult() {
		/* если имя изменилось, передаём новое имя вызывающему экрану */
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		String newName = this.newName;
		if ((newName != null) && ((this.initialName == null) || !newName.equals(this.initialName))) {
			BundleUtils.putString(intent, "new_community_name", this.newName);
		}
	}

	@Override
	public void onBackPressed() {
		this.returnResult();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.talvovanChangeCommunityNameBtnChange:
				this.submitNewName();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* подключаем лайоут */
		setContentView(R.layout.activity_change_talvovan_community_name);

		// Multiplying by 1.0f turns the setting into a float for the view-styling helpers.
		this.textSize = AppSettings.getTextSize() * 1.0f;

		this.initialName = null;
		this.communityId = -1;
		this.newName = null;
		{
			Intent intent = getIntent();
			// If a "community_initial_name" extra is absent, it defaults to "". That is why only a
			// negative id normally triggers the close below.
			if (intent != null) {
				this.communityId = BundleUtils.getIntExtra(intent, "community_id", -1);
				this.initialName = BundleUtils.getStringExtra(intent, "community_initial_name", "");
			}
		}
		// finish() only asks for the activity to close, so the rest of onCreate still runs on the
		// current values.
		if ((this.communityId < 0) || (this.initialName == null)) {
			Log.warn("CBCNA", "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
			finish();
		}

		/************** RULES 		*****************/
		TextView textView = (TextView) findViewById(R.id.talvovanChangeCommunityNameRulesText);
		this.styleTextView(textView);
		textView.setText("Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице. Не менее 8 латинских букв, цифр и дефиса \"-\"");

		/************** CAPTION 		*****************/
		textView = (TextView) findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);
		this.styleTextView(textView);
		textView.setText("Адрес страницы:");

		/************** HTTPS 		*****************/
		textView = (TextView) findViewById(R.id.talvovanChangeCommunityNameUrlStartText);
		this.styleTextView(textView);
		textView.setTextColor(Color.parseColor("#9D9D9D"));
		textView.setText("https://community.example/");

		/************** ONE LINE EDITOR - TITLE		*****************/
		this.nameEditText = (EditText) findViewById(R.id.talvovanChangeCommunityNameEditText);
		ViewUtils.applyTextStyle(this.nameEditText, this, this.textSize);
		DrawableHelper.setBackground(this.nameEditText, null);
		this.nameEditText.setText(this.initialName);
		// Puts the cursor after the existing name so typing appends to it.
		this.nameEditText.setSelection(this.initialName.length());
		this.nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// Only the Done action is consumed and submits. Other editor actions return false
				// and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					result = true;
					submitNewName();
				}
				return result;
			}
		});

		this.nameEditText.requestFocus();
		this.nameEditText.setFocusable(true);
		this.nameEditText.setClickable(true);
		this.nameEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyboard(ChangeTalvovanCommunityNameActivity.this, nameEditText);
			}
		});

		this.nameEditText.addTextChangedListener(new TextWatcher() {
			// Any edit resets the button to its green default label, which clears a server error
			// shown there by a previous attempt.
			public void afterTextChanged(Editable s) {
				setButtonState("#00B300", "Изменить уникальное имя");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		this.changeButton = (Button) findViewById(R.id.talvovanChangeCommunityNameBtnChange);
		this.changeButton.setOnClickListener(this);
		ViewUtils.applyTextStyle(this.changeButton, this, this.textSize);

		this.setButtonState("#00B300", "Изменить уникальное имя");
	}

	@Override public void onCloseClicked() {
		this.returnResult();
		finish();
	}

	/**
	 * Lower-cases the server text and checks it for known phrases. The first match returns a
	 * Russian message. For example, "The unique name is too short" matches the first check. Null,
	 * empty or unmatched text gives the generic "unknown error" message, and unmatched text is
	 * also logged.
	 */
	public static String translateServerError(String originalError) {
		do {
			if ((originalError == null) || (originalError.length() == 0)) {
				break;
			}
			originalError = originalError.toLowerCase();
			if (originalError.contains("the unique name is too short")) {
				return "Уникальное имя слишком короткое";
			}
			if (originalError.contains("the unique name is too long")) {
				return "Уникальное имя слишком длинное";
			}
			if (originalError.contains("invalid unique name")) {
				return "Недопустимые символы в уникальном имени";
			}
			if (originalError.contains("the unique name is not available")) {
				return "Уникальное имя недоступно";
			}
			if (originalError.contains("the unique name is already in use")) {
				return "Уникальное имя уже занято";
			}
			Log.warn("CBCNA", String.format("getErrorFromServerText > %s", originalError));
		} while (false);
		return "Неизвестная ошибка";
	}

	@Override
	public String getDescription() {
		return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s",
				this.communityId,
				StringUtils.orDefault(this.initialName, "(null)"));
	}

	/**
	 * Does one rename request. The error fields start as "", so onPostExecute can decide what
	 * happened by checking which field is non-empty.
	 */
	public static class CommunityNameTask extends BackgroundTask {
		private ChangeTalvovanCommunityNameActivity activity;
		private String url;
		private String progressTitle;
		private String errorMessage = "";
		private String requestBody;
		private String serverError = "";
		private String uniqueName = "";

		public CommunityNameTask(ChangeTalvovanCommunityNameActivity baseActivity, String url, String progressTitle, String requestBody) {
			this.activity = baseActivity;
			this.url = url;
			this.progressTitle = progressTitle;
			this.requestBody = requestBody;
		}

		/**
		 * Missing keys are stored as "". If the JSON cannot be parsed, the error is logged and the
		 * returned map may have no "status", which doInBackground reports as an unknown response
		 * format.
		 */
		public static HashMap<String, String> parseRenameResponse(String jsonString) {
			HashMap<String, String> map = new HashMap<>();
			String key;
			JSONObject json;
			try {
				json = new JSONObject(jsonString);

		/* key #0 - STATUS */
				key = "status";
				map.put(key, JsonUtils.getString(json, key, ""));

		/* key#1 - UNIQUE NAME */
				key = "unique_name";
				map.put(key, JsonUtils.getString(json, key, ""));

		/* key#2 - ERROR */
				key = "error";
				map.put(key, JsonUtils.getString(json, key, ""));

			} catch (Exception e) {
				Log.exception(e);
				Log.error("CBCNA", "error parseResponse()=" + jsonString, e);
			}
			return map;
		}

		@Override
		public boolean isActivityAlive() {
			return BaseActivity.isActivityAlive(this.activity);
		}

		@Override
		protected void onPreExecute() {
			this.errorMessage = "";
			this.serverError = "";
		}

		@Override
		protected Void doInBackground(Void... params) {
			if ((this.progressTitle != null) && (this.progressTitle.length() > 0)) {
				// The thread tag is started only for a non-empty title, but the finally block
				// always calls end.
				ThreadTagger.begin(this.progressTitle);
			}
			try {
				URL uri = new URL(url);
				//create the new connection
				HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
				ConnectionConfigurer.configure(urlConnection);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);

				int responseCode = urlConnection.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {
					String responseStr = StringUtils.readStream(urlConnection.getInputStream());
					if (responseStr.length() > 0) {

						HashMap<String, String> hashMap = parseRenameResponse(responseStr);

						String key;
						// The one-pass do/while lets each failed check break out as soon as
						// errorMessage is set. Status "true" needs a non-empty unique_name. Any
						// other status is treated as a refusal whose error text is copied into
						// serverError.
						do {
				/* key #0 - STATUS */
							key = "status";
							String status = hashMap.get(key);
							if ((status == null) || (status.length() == 0)) {
								this.errorMessage = "Неизвестный формат ответа";
								Log.warn("CBCNA", String.format("error changing name %s unknown format url=%s text=%s", requestBody, this.url, responseStr));
								break;
							}

							if (status.equals("true")) {
					/* key#1 - UNIQUE NAME */
								key = "unique_name";
								this.uniqueName = hashMap.get(key);
								if (this.uniqueName.length() == 0) {
									this.errorMessage = "Не задано уникальное имя";
									Log.warn("CBCNA", String.format("error changing name %s no unique_name url=%s text=%s", requestBody, this.url, responseStr));
									break;
								}
							} else {
					/* key#2 - ERROR */
								key = "error";
								this.errorMessage = hashMap.get(key);
								if (this.errorMessage.length() == 0) {
									this.errorMessage = "Не задан текст ошибки";
									Log.warn("CBCNA", String.format("error changing name %s no error url=%s text=%s", requestBody, this.url, responseStr));
									break;
								}
								// serverError and errorMessage now both hold the server text;
								// onPostExecute checks serverError first, so this case updates the
								// button rather than showing a toast.
								this.serverError = this.errorMessage;
								Log.warn("CBCNA", String.format("error changing name %s error=%s url=%s", requestBody, this.errorMessage, this.url));
								break;
							}

						} while (false);
					} else {
						this.errorMessage = "Не удалось получить ответ";
						Log.warn("CBCNA", String.format("error changing name %s - response is empty, url=%s", requestBody, this.url));
						Log.closeConnection(urlConnection);
					}
				} else {
					this.errorMessage = "Ошибка соединения с сервером";
					Log.warn("CBCNA", String.format("error changing name %s code=%d url=%s", requestBody, responseCode, this.url));
					Log.closeConnection(urlConnection);
				}
			} catch (IOException e) {
				Log.exception(e);
				Log.error("CBCNA", String.format("exception changing name %s url=%s", requestBody, StringUtils.orDefault(this.url, "null")), e);
				// Any IOException from connecting, sending or reading ends up here as one generic
				// send-failure message.
				this.errorMessage = "Ошибка отправки" + StringUtils.withDetails(" - не удалось сделать запрос на сервер");
			} finally {
				ThreadTagger.end(this.progressTitle);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Skips all UI work if the activity is gone by the time the request finishes.
			if (!this.isActivityAlive()) {
				return;
			}

			// Checked in order: a server refusal shows its translated text on a brown button, any
			// other failure shows a toast, and only a confirmed name updates activity.newName and
			// resets the button.
			if (this.serverError.length() > 0) {
				activity.setButtonState("#933E00", ChangeTalvovanCommunityNameActivity.translateServerError(this.serverError));
			} else if (errorMessage.length() > 0) {
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			} else if (this.uniqueName.length() > 0) {
				activity.newName = uniqueName;
				activity.setButtonState("#00B300", "Изменить уникальное имя");
				Toast.makeText(activity, "Имя сообщества успешно изменено!", Toast.LENGTH_LONG).show();
			}

		}
	}
}
