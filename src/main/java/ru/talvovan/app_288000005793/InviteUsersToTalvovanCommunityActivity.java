package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import adapters.UserListAdapter;

import app.element.tabs.AppSettings;

import logging.Logger;
import app.core.Session;

import strings.StringUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.animation.BackgroundTask;
import app.animation.BundleUtils;
import app.animation.ConnectionConfigurer;
import app.animation.DisplayHelper;
import app.animation.DrawableHelper;
import app.animation.JsonUtils;
import app.animation.ListViewStyler;
import app.animation.Log;
import utils.MultipartWriter;
import app.animation.ResourceUtils;
import app.animation.ThreadTagger;
import app.animation.ViewUtils;

import org.json.JSONObject;

/**
 * Окно "Пригласить в сообщество"
 *
 */
public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener
{
	//----------------------------------------------------------------------------------------------------
	// Константы
	//----------------------------------------------------------------------------------------------------
	private static final String TAG = "IUTBCA";

	//----------------------------------------------------------------------------------------------------
	// Глобальные переменные
	//----------------------------------------------------------------------------------------------------

	private float threeQuarterWidth = 0;
	private float screenWidth       = 0;
	/**
	 * A value of -1 means the limit is not computed yet. getListMaxHeight() computes it once and
	 * keeps it, and onConfigurationChanged() resets it to -1 so the next resize measures again.
	 */
	private int listMaxHeight       = -1;
	// Если пользователь поворачивает экран,
	// то эта переменная опять становится -1

	// Идентификатор сообщества
	private int communityId = -1;

	// Хранит список пользователей, которых нужно пригласить
	private ArrayList<String> invitedUsers = new ArrayList<String>();

	// Хранит результаты приглашений
	private HashMap<String, String> inviteResults = new HashMap<String, String>();

	// Контролы
	private TextView captionText;
	private EditText userInfoInput;
	private ImageView addButton;
	private Button sendButton;
	private Button closeButton;
	private LinearLayout totalLayout;
	private LinearLayout enterLayout;
	private LinearLayout buttonsLayout;
	private ListView userListView;

	// Адаптер списка
	private UserListAdapter userAdapter;

	// Массив для временного запоминания созданных layout'ов
	private ArrayList<LinearLayout> userRows = new ArrayList<LinearLayout>();

	//----------------------------------------------------------------------------------------------------

	@Override
	public void setupTitle() // virtual
	{
		// Установка заголовка
		super.setupTitle();

		setActionBarTitle("Пригласить в сообщество");

		// Установка стиля
		applyActionBarStyle();
	}

	//----------------------------------------------------------------------------------------------------

	// Добавляет информацию о пользователе
	public boolean addUser(String userInfo)
	{
		// Если ничего не передали
		if ((userInfo == null) || (userInfo.trim().length() == 0)) return false;

		// Если такой пользователь уже есть
		userInfo = userInfo.trim();
		// The match is exact on the trimmed text, so " a@x " and "a@x" are one entry, but "A@x"
		// and "a@x" are two.
		if (invitedUsers.contains(userInfo)) return false;
		// Without the adapter the entry could not be shown. Returning false also leaves the typed
		// text in the input field.
		if (userAdapter == null) return false;

		final String userI = userInfo;
		// invitedUsers is the same list object given to UserListAdapter, so it is changed on the
		// UI thread together with notifyDataSetChanged().
		runOnUi(this, new Runnable()
		{
			public void run()
			{
				// Добавляем в список
				invitedUsers.add(userI);

				// Обновляем список
				if (userAdapter != null)
				{
					userAdapter.notifyDataSetChanged();
				}
			}
		});

		// Пересчитываем высоту списка
		scheduleListResize();

		// True only means the entry was queued for the list. The caller then clears the input
		// field.
		return true;
	}

	//----------------------------------------------------------------------------------------------------

	// Обработчик ответа на запрос приглашений
	public void onInviteResponse(HashMap<String, String> users)
	{
		// Смотрим общую ошибку
		int n = 0;
		boolean total_error = false;

		// Если задача вернула свою ошибку
		String own_post_error = users.get("own_post_error_key");
		// An error from the task itself (exception, non-200 code or empty body) wins over
		// everything else. It is only shown as a toast, and the previous inviteResults are left as
		// they were.
		if (own_post_error != null)
		{
			// Показываем ее пользователю
			Toast.makeText(this, own_post_error, Toast.LENGTH_LONG).show();

			return;
		}

		// Пытаемся найти общую ошибку
		String total_error_string = users.get("error");
		// A server-wide "error" marks every user in the list as not invited, whatever else the
		// response holds.
		total_error = (total_error_string != null);
		if (total_error) Log.warn(TAG, "inviting users to community total error = " + total_error_string);

		// Подготавливаем результаты
		final HashMap<String, String> results_map = new HashMap<String, String>();
		// n stays 0, so every user currently in the list gets an entry. Users missing from the
		// response get "false". Response keys must equal the exact strings that were sent.
		for (int i = n; i < invitedUsers.size(); i++)
		{
			String userId = invitedUsers.get(i);
			String result = "false";

			// Ищем результат
			if (!total_error)
			{
				// По умолчанию отрицаем запрос
				result = users.get(userId);
				if (result != null)
				{
					// Only the exact string "true" counts. parseInviteResponse already reduces every
					// value to lowercase "true" or "false".
					if (result.equals("true")) result = "true";
					else result = "false";
				}
				else result = "false";
			}
			else result = "false"; // Запросы запретили

			results_map.put(userId, result);
		}

		// Меняем записи в главном потоке
		runOnUi(this, new Runnable()
		{
			public void run()
			{
				// Обновляем результат
				inviteResults.clear();
				// The whole map is replaced rather than merged, so marks from an earlier send for
				// users not in this run disappear.
				inviteResults.putAll(results_map);

				if (userAdapter != null)
				{
					userAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	//----------------------------------------------------------------------------------------------------

	// Возвращает максимальную высоту списка с пользователями
	public int getListMaxHeight()
	{
		// Example at density 3 in portrait: 1920 px screen - 180 (60 dp) - 75 (top of totalLayout)
		// - 150 (input) - 120 (buttons) - 200 (caption) = 1195 px. In landscape 40 dp is taken off
		// instead of 60 dp. The result can be small or even negative on short screens.
		if (listMaxHeight < 0)
		{
			// Получаем высоту экрана
			Point screenSize = DisplayHelper.getScreenSize(this);
			listMaxHeight = screenSize.y;

			// Убираем верхнюю полоску с названием окна
			int status_bar_style = 60;
			if (screenSize.x > screenSize.y) status_bar_style = 40; // Чуть поменьше
			listMaxHeight -= ViewUtils.dpToPx(status_bar_style, this);

			// Получаем область окна
			if (totalLayout != null)
			{
				Rect content_view_rect = new Rect();
				// This returns false while the layout is not visible yet. In that case the top
				// offset is not subtracted, and the cached value keeps that until the next reset.
				if (totalLayout.getGlobalVisibleRect(content_view_rect))
				{
					// Убираем верхнюю часть
					listMaxHeight -= content_view_rect.top;
				}
			}

			// Убираем высоту окна ввода
			if (enterLayout != null)
			{
				// Нужно для корректного расчета
				enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
						0, View.MeasureSpec.UNSPECIFIED));

				// measure() is called first so that getMeasuredHeight() has a value even before
				// the first layout pass.
				int enter_height = enterLayout.getMeasuredHeight();
				listMaxHeight -= enterLayout.getMeasuredHeight();
			}

			// Убираем высоту кнопок
			if (buttonsLayout != null)
			{
				// Нужно для корректного расчета
				buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
						0, View.MeasureSpec.UNSPECIFIED));

				int buttons_height = buttonsLayout.getMeasuredHeight();
				listMaxHeight -= buttonsLayout.getMeasuredHeight();
			}

			// Убираем высоту заголовка
			if (captionText != null)
			{
				// Нужно для корректного расчета
				captionText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
						0, View.MeasureSpec.UNSPECIFIED));

				int caption_height = captionText.getMeasuredHeight();
				listMaxHeight -= captionText.getMeasuredHeight();
			}
		}

		return listMaxHeight;
	}

	//----------------------------------------------------------------------------------------------------

	// Подготавливает все параметры для запроса на приглашение пользователей
	public HashMap<String, String> buildInviteParams()
	{
		// "to" and "from" are always present, and "users" only when the list is non-empty. So
		// size() == 3 exactly when there is someone to invite, and onClick relies on that.
		// Example: ["a@x", "42"] gives users = "a@x,42". communityId is sent as "-1" when the
		// screen was opened without it.
		final HashMap<String, String> params = new HashMap<String, String>();

		// Идентификатор сообщества
		params.put("to", String.valueOf(communityId));

		// Идентификатор автора
		params.put("from", String.valueOf(Session.getMyUserType()));

		// Список пользователей
		StringBuilder usersStr = new StringBuilder();
		for (int i = 0; i < invitedUsers.size(); i++)
		{
			if (i > 0) usersStr.append(",");
			usersStr.append(invitedUsers.get(i));
		}
		if (usersStr.length() > 0) params.put("users", usersStr.toString());

		return params;
	}

	//----------------------------------------------------------------------------------------------------

	// Устанавливает первоначальные параметры кнопки
	public void styleButton(Button button, String colorHex)
	{
		if (button == null) return;
		if (colorHex == null) return;

		// Отключаем заглавные буквы
		button.setAllCaps(false);

		// The resource must be a GradientDrawable (a shape), or the cast below throws. colorHex
		// must be parseable by Color.parseColor, which throws on bad input.
		Drawable original_background = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
		if (original_background != null)
		{
			// Убираем старый цвет
			DrawableHelper.setBackground(button, original_background);

			// Чтобы установить цвет используем копию
			Drawable background_copy = button.getBackground().getConstantState().newDrawable().mutate();

			// Ставим цвет фона
			((GradientDrawable) background_copy).setColor(Color.parseColor(colorHex));

			// Присваиваем фон
			DrawableHelper.setBackground(button, background_copy);
		}

		// Выравнивание по центру
		button.setGravity(Gravity.CENTER | Gravity.CENTER);
		// Any layout params from XML are replaced. The button's parent must be a LinearLayout for
		// these params to apply.
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Ставим цвет текста
		button.setTextColor(Color.parseColor("#FFFFFF"));

		// Убираем дополнительные отступы шрифта
		button.setIncludeFontPadding(false);

		// 10 dp on both sides and 0 vertically; at density 3 that is 30 px.
		int padding_left = ViewUtils.dpToPx(10.0f, this);

		int padding_right = padding_left;

		// Ставим padding поскольку фон будет сжиматься относительно него
		button.setPadding(padding_left, 0, padding_right, 0);

		// Для обработки событий
		button.setOnClickListener(this);
	}

	//----------------------------------------------------------------------------------------------------

	// Растягивает список на нужную высоту
	public void resizeUserList()
	{
		// Высота списка подстраивается под содержимое в пределах минимальной и максимальной высоты
		if (userListView == null) return;

		// Минимальная высота списка
		float approx_user_cell_height = 100.0f;
		int minHeight = ViewUtils.dpToPx(approx_user_cell_height, this);

		// Получаем желаемый размер списка
		int desiredHeight = BaseActivity.getListContentHeight(userListView);

		// Получаем максимальный размер списка
		int maxHeight = getListMaxHeight();

		// Задаем новую высоту
		int height = desiredHeight;
		// Minimum 100 dp, maximum from getListMaxHeight(). The maximum is applied last, so it wins
		// when it is smaller than the minimum. Example at density 3: desired 250 px, min 300, max
		// 1195 gives 300.
		if (height < minHeight) height = minHeight; // Минимальная
		if (height >= maxHeight) height = maxHeight;

		// The cast requires the list to sit inside a LinearLayout.
		LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) userListView.getLayoutParams();
		layout_params.height = height;
		userListView.setLayoutParams(layout_params);
		userListView.requestLayout();
	}

	//----------------------------------------------------------------------------------------------------

	// Ставит на расписание изменение размеров списка ( для более плавных эффектов )
	public void scheduleListResize()
	{
		BaseActivity.runOnUi(this, new Runnable()
		{
			public void run()
			{
				// Делаем отложенный размер
				if (userListView != null)
				{
					// The extra post puts the resize behind work already queued on the view, such
					// as the list update from addUser(). getListContentHeight then sees the new
					// rows.
					userListView.post(new Runnable()
					{
						public void run()
						{
							resizeUserList();
						}
					});
				}
			}
		});
	}

	//----------------------------------------------------------------------------------------------------

	// Обработка кликов для кнопок
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();

		switch (id)
		{
			case R.id.talvovanInviteUsersBtnClose: // Закрываем окно
				finish();
				break;

			case R.id.talvovanInviteUsersBtnSend:
				// Запрос на подтверждение происходит на заднем плане
				{
					String error_message = "";

					String send_invitations_message = "Отправка приглашений";

					// Строим ссылку для отправки приглашений
					String url = CreateTalvovanCommunityActivity.getUrlByIndex(2);
					if ((url == null) || (url.length() == 0)) error_message = "Нет ссылки для приглашения";
					else
					{
						// Подготавливаем ссылку
						String coded_url = Logger.prepareUrl(url);

						// Строим параметры
						HashMap<String, String> params = buildInviteParams();
						int paramNum = params.size();
						// Fewer than 3 params means there is no "users" key, i.e. the list is
						// empty.
						if ((paramNum >= 3))
						{
							// Хранение результатов приглашений
							inviteResults.values().clear();
							BaseActivity.runOnUi(this, new Runnable()
							{
								public void run()
								{
									if (userAdapter != null)
									{
										userAdapter.notifyDataSetChanged();
									}
								}
							});

							// Запускаем запрос в фоновом режиме
							new SendInvitesTask(this, coded_url, send_invitations_message,
									"sending invitations to " + String.valueOf(communityId), params).execute();

							// No toast here. The outcome arrives later through SendInvitesTask and
							// onInviteResponse().
							return; // Ничего не выводим
						}
						else
						{
							// В списке нет пользователей
							error_message = "Не хватает параметров";
						}
					}

					// Выводим сообщение об ошибке
					Toast.makeText(this, error_message, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.talvovanInviteUsersBtnAdd:
				// Добавляем пользователя сразу
				{
					// Запрос
					if (userInfoInput == null) return;
					// The field is cleared only when addUser() accepted the entry. Empty or
					// duplicate text stays for the user to edit.
					String userInfo = userInfoInput.getText().toString();

					// Пытаемся добавить пользователя
					if (addUser(userInfo))
					{
						userInfoInput.setText("");
					}
				}
				break;
		}
	}

	//----------------------------------------------------------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) // virtual
	{
		// Screen size and orientation may have changed, so the cached maximum is dropped before
		// resizing.
		super.onConfigurationChanged(newConfig);

		// Сбрасываем высоту списка
		listMaxHeight = -1;

		// Пересчитываем размеры списка
		scheduleListResize();
	}

	//----------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) // virtual
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite_users_to_talvovan_community);

		// Читаем поле
		Intent intent = getIntent();
		if (intent != null)
		{
			// communityId stays -1 when the extra is missing. It is still sent as "to" and appears
			// in the log tag.
			communityId = BundleUtils.getIntExtra(intent, "community_id_param", -1);
		}

		// Находим обычную ширину
		screenWidth = AppSettings.getScreenWidth();
		threeQuarterWidth = screenWidth * 0.75f;

		// Устанавливаем первоначальные параметры кнопки
		sendButton = (Button) findViewById(R.id.talvovanInviteUsersBtnSend);
		ViewUtils.applyTextStyle(sendButton);

		closeButton = (Button) findViewById(R.id.talvovanInviteUsersBtnClose);
		ViewUtils.applyTextStyle(closeButton);

		addButton = (ImageView) findViewById(R.id.talvovanInviteUsersBtnAdd);
		ViewUtils.applyTextStyle(addButton);
		// Only the add icon gets its listener here. The send and close buttons get theirs in
		// styleButton().
		addButton.setOnClickListener(this); // Для обработки событий

		userInfoInput = (EditText) findViewById(R.id.talvovanInviteUsersUserInfo);
		ViewUtils.applyTextStyle(userInfoInput);

		totalLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersTotatLayout);
		buttonsLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersButtonsLayout);
		enterLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersEnterLayout);

		captionText = (TextView) findViewById(R.id.talvovanInviteUsersCaptionText);
		ViewUtils.setTextSize(captionText, this, screenWidth);

		// Ставим текст
		captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на portal.example в список:");
		captionText.setTextColor(Color.parseColor("#000000"));

		// Изменяем кнопки
		styleButton(sendButton, "#00B300");
		styleButton(closeButton, "#BFBFBF");

		// Делаем адаптер
		userAdapter = new UserListAdapter(this, invitedUsers, inviteResults, new View.OnClickListener()
		{
			// Обработка удаления пользователей
			@Override
			public void onClick(View footerView)
			{
				// Кнопка была нажата на пользователе - читаем его id
				if (footerView != null)
				{
					// The delete control carries the user string as its tag. Removing a user also
					// drops that user's result so no stale mark remains.
					String userId = (String) footerView.getTag();
					if (userId != null)
					{
						// Удаление записи в главном потоке
						final String userI = userId;
						BaseActivity.runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable()
						{
							public void run()
							{
								// Удаляем запись
								if (invitedUsers.remove(userI))
								{
									inviteResults.remove(userI);

									// Обновляем
									if (userAdapter != null)
									{
										userAdapter.notifyDataSetChanged();
									}
								}
							}
						});
					}
				}
			}
		});

		userListView = (ListView) findViewById(R.id.talvovanInviteUsersListView);

		// Задаем спецэффекты
		userListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		userListView.setScrollbarFadingEnabled(false);

		// Убираем линию-разделитель
		userListView.setDivider(null);

		// Стилизуем ListView
		ListViewStyler.apply(userListView, this, true);

		// Подключаем новый
		userListView.setAdapter(userAdapter);

		// Автоматически стилизуем список
		scheduleListResize();
	}

	//----------------------------------------------------------------------------------------------------

	@Override
	public void onWindowFocusChanged(boolean hasFocus) // virtual
	{
		super.onWindowFocusChanged(hasFocus);

		// The window has been laid out when it gains focus, so the real heights are known.
		// listMaxHeight is not reset here, so a cached value is reused.
		if (hasFocus)
		{
			// Заново отрисовывается, поэтому и растягиваем лист
			scheduleListResize();
		}
	}

	//----------------------------------------------------------------------------------------------------

	// Возвращает ключ окна для логирования
	@Override
	public String getScreenTag() // virtual
	{
		return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId);
	}

	//----------------------------------------------------------------------------------------------------
	// Задачи
	//----------------------------------------------------------------------------------------------------

	// Задача отправляет приглашения в сообщество
	public static class SendInvitesTask extends BackgroundTask
	{
		//----------------------------------------------------------------------------------------------------
		// Переменные задачи
		//----------------------------------------------------------------------------------------------------

		private InviteUsersToTalvovanCommunityActivity activity;

		/**
		 * An empty errorMessage means success. onPostExecute() checks only its length.
		 */
		private String errorMessage     = "";
		private String statusMessage    = "";
		private String title            = "";
		private String description      = "";
		private String url              = "";
		private HashMap<String, String> formParams = new HashMap<String, String>();
		/**
		 * This map stays empty when the request fails, and then carries only "own_post_error_key".
		 */
		private HashMap<String, String> results    = new HashMap<String, String>();

		//----------------------------------------------------------------------------------------------------

		// Конструктор задачи
		public SendInvitesTask(InviteUsersToTalvovanCommunityActivity activity, String url, String title,
				String description, HashMap<String, String> formParams)
		{
			// Сохраняем ссылку на активити и переданные параметры
			this.activity = activity;
			this.url = url;
			this.title = title;
			this.description = description;
			this.formParams = formParams;
		}

		//----------------------------------------------------------------------------------------------------

		// Проверяет, что активити ещё открыта
		@Override
		public boolean isActivityAlive()
		{
			return BaseActivity.isActivityAlive(this.activity);
		}

		//----------------------------------------------------------------------------------------------------

		// Возвращает HashMap с результатами приглашений
		public static HashMap<String, String> parseInviteResponse(String string)
		{
			// Always returns a map and never throws. Invalid JSON or a missing "users" object
			// gives an empty map, which onInviteResponse() turns into "false" for everyone.
			// Example: {"users":{"42":{"result":"TRUE"},"a@x":{"result":"no"}}} gives {42=true,
			// a@x=false}.
			HashMap<String, String> results = new HashMap<String, String>();
			String TAG = "IUTBCA"; // Короткое, т.к. функция статическая

			// Читаем json
			try
			{
				JSONObject jsonObject = new JSONObject(string);

				String tag = "error";
				String errorString = JsonUtils.getString(jsonObject, tag, "");
				// A non-empty "error" produces a map with only that key, and the "users" part is
				// ignored.
				if (errorString.length() > 0)
				{
					// Это сообщение об ошибке - делаем общий ключ
					results.put(tag, errorString);
				}
				else
				{
					if (jsonObject.has("users"))
					{
						JSONObject usersObject = JsonUtils.getObject(jsonObject, "users", null);
						if (usersObject != null)
						{
							// Получаем все
							Iterator<String> usersKeys = usersObject.keys();
							while (usersKeys.hasNext())
							{
								String oneUser = usersKeys.next();
								if (oneUser != null)
								{
									JSONObject userObject = JsonUtils.getObject(usersObject, oneUser, null);
									// Entries that are not JSON objects are skipped, so those
									// users count as not invited.
									if (userObject != null)
									{
										String result = JsonUtils.getString(userObject, "result", "");

										// Пытаемся понять результат
										String finalResult = "false";
										// The match is case-insensitive. A missing or empty
										// "result" gives "false".
										if (result.toLowerCase().equals("true"))
										{
											finalResult = "true";
										}

										// Запоминаем для пользователя
										results.put(oneUser, finalResult.toLowerCase());
									}
								}
							}
						}
					}
					else
					{
						// Неверный формат ответа
						Log.warn(TAG, "error format parseResponse()=" + string);
					}
				}
			}
			catch (Exception ex)
			{
				Log.exception(ex);

				Log.error(TAG, "error except parseResponse()=" + string, ex);
			}

			return results;
		}

		//----------------------------------------------------------------------------------------------------

		// Перед запуском задачи
		@Override
		protected void onPreExecute() // virtual
		{
			// Сбрасываем сообщения
			this.errorMessage = "";
			this.statusMessage = "";
		}

		//----------------------------------------------------------------------------------------------------

		@Override
		protected Void doInBackground(Void... params) // virtual
		{
			// Проверяем переданные параметры
			if ((title != null) && (title.length() > 0))
			{
				// The tag labels this thread in logs and is always cleared in finally.
				ThreadTagger.begin(title);
			}

			try
			{
				// Открываем соединение
				HttpURLConnection connection = (HttpURLConnection) (new URL(this.url)).openConnection();
				ConnectionConfigurer.configure(connection);

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);

				// Делаем сам form request
				String boundary_string = String.format("----bimv%siutbca%d", "1.11.77.3",
						System.currentTimeMillis());
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary_string);

				// Пишем запрос
				DataOutputStream request = new DataOutputStream(connection.getOutputStream());
				MultipartWriter.writeStart(request, boundary_string);

				// Добавляем все параметры
				boolean isContinuation = false;
				Iterator<Map.Entry<String, String>> iter = formParams.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String value = entry.getValue();

					// Пишем в каждое значение
					if ((key != null) && (value != null))
					{
						// The first written field gets false and every later one true. Entries
						// with a null key or value are skipped without changing the flag.
						MultipartWriter.writeField(request, boundary_string, key, StringUtils.encode(value), isContinuation);
						isContinuation = true;
					}
				}

				// Заканчиваем
				MultipartWriter.writeEnd(request, boundary_string);
				request.close();

				// Если не получили 200, то жалуемся
				int responseCode = connection.getResponseCode();
				// Any code other than 200 is a failure, including other 2xx codes. results then
				// stays empty.
				if (responseCode != 200)
				{
					this.errorMessage = "Ошибка соединения с сервером";

					Log.warn(TAG,
							String.format("error inviting users to community %s code=%d url=%s", description, responseCode,
									url));

					Log.logErrorResponse(connection);
					return null;
				}

				// Теперь читаем ответ
				String responseString = StringUtils.readStream(connection.getInputStream());
				// An empty body is treated as an error, not as "nobody invited".
				if (responseString.length() != 0)
				{
					this.results = parseInviteResponse(responseString);
				}
				else
				{
					// Вернулась пустая строка
					this.errorMessage = "Не удалось получить ответ";

					Log.warn(TAG, String.format("error changing name %s - response is empty, url=%s", description, url));

					Log.logErrorResponse(connection);
				}
			}
			catch (Exception ex)
			{
				// Ошибка отправки запроса
				Log.exception(ex);

				Log.error(TAG, String.format("exception inviting users to community %s url=%s", description,
						StringUtils.orDefault(url, "null")), ex);
				this.errorMessage = "Ошибка отправки" + StringUtils.withDetails(" - не удалось сделать запрос на сервер");
			}
			finally
			{
				// Очищаем информацию потока
				ThreadTagger.end(title);
			}

			return null;
		}

		//----------------------------------------------------------------------------------------------------

		// После выполнения задачи
		@Override
		protected void onPostExecute(Void result) // virtual
		{
			// Можно обновить интерфейс, если активити все еще открыта
			if (!isActivityAlive()) return;

			// Вывод информации об ошибке, если она была
			if (this.errorMessage.length() > 0)
			{
				// This key tells onInviteResponse() that the task failed. It takes priority over
				// any parsed results.
				this.results.put("own_post_error_key", this.errorMessage);
			}

			// Обрабатываем результаты приглашений
			this.activity.onInviteResponse(this.results);
		}

		//----------------------------------------------------------------------------------------------------

	}
}
