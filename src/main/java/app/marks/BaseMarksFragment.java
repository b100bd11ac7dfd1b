/*
 * Base fragment that ties a screen's lifecycle to shared app services. On start and resume it
 * reports the screen, registers queued contact callbacks again, resubscribes pending tasks and
 * attaches a layout listener that infers soft keyboard visibility from height changes. On pause
 * and stop it reverses these steps, hides the keyboard and tells a BaseActivity host the fragment
 * is no longer visible. Subclasses override the empty hooks (state save and restore, keyboard
 * shown or hidden, refresh, load complete) instead of the lifecycle methods. A weakly held cached
 * view lets onCreateView reuse an inflated layout, and handleMessage routes refresh messages
 * addressed by getFragmentId.
 */
package app.marks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.animation.DisplayHelper;
import app.animation.EventBus;
import app.animation.ListenerRegistry;
import app.animation.Log;
import app.animation.SessionTracker;
import app.animation.ThreadTagger;
import app.animation.ViewUtils;

import logging.Logger;

import contacts.ContactItem;

import ru.talvovan.app_288000005793.ApplicationCustom;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.NotificationResponseActivity;

/**
 * Implements Handler.Callback so a handler can deliver refresh messages straight to the fragment.
 */
public class BaseMarksFragment extends Fragment implements Handler.Callback
{
	public interface ActionCallback
	{
		void onAction();
	}

	public interface StringCallback
	{
		void onValue(String value);
	}

	/**
	 * When true, onPause and onStop skip reporting the fragment as hidden to the host, while
	 * onStart and onResume still report it visible.
	 */
	protected boolean retainVisibility = false;
	/**
	 * Holds the last keyboard state the layout listener reported, so each hook fires once per
	 * transition; reset to false on pause and stop, when the listener is detached.
	 */
	public boolean keyboardVisible = false;
	public boolean resumed = false;
	/**
	 * Both flags are read in onStart and onResume: the first decides whether the screen is
	 * reported at all, the second is passed along with getScreenName.
	 */
	public boolean sendScreenEvent = true;
	public boolean sendScreenEventAsLast = true;

	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;
	private ArrayList<Pair<Integer, Runnable>> pendingRunnables = null;
	/**
	 * Listeners grouped by integer key; handed to BaseActivity.releaseAnimations and dropped on
	 * every pause, so registrations last only until the next pause.
	 */
	private HashMap<Integer, HashSet<Object>> listenersByKey = null;
	/**
	 * Weak, so the cache alone does not keep the view alive; cleared in onDestroyView.
	 */
	private WeakReference<View> cachedViewRef = null;
	private StringCallback stringCallback = null;
	private ActionCallback actionCallback = null;

	/**
	 * Entries queued by registerCallback; they stay across pauses so onStart can register each
	 * again after onPause unregistered it.
	 */
	private Set<ListenerRegistry.CallbackEntry> registeredCallbacks;
	private Set<ListenerRegistry.ScheduledCallbackEntry> registeredScheduledCallbacks;

	private boolean paused = false;
	/**
	 * Set by onPause after hiding the keyboard so the following onStop does not hide it a second
	 * time; onStop clears it.
	 */
	private boolean skipKeyboardHide = false;
	/**
	 * Bundle handed in through setSavedState; applied once by restoreStateFrom on the next resume
	 * and then cleared.
	 */
	private Bundle savedState = null;
	/**
	 * Holds what onRestoreState returned in onCreate; false when there was no saved bundle.
	 */
	private boolean stateRestored = false;
	private View rootView = null;

	private void clearSavedState()
	{
		savedState = null;
	}

	/**
	 * Gives a log label: a fixed marker for null, describe() for this type and its subclasses, and
	 * toString() for any other fragment.
	 */
	public static String describeFragment(Fragment fragment)
	{
		if (fragment == null)
		{
			return "fragment_is_null";
		}

		if (fragment instanceof BaseMarksFragment)
		{
			return ((BaseMarksFragment) fragment).describe();
		}

		return fragment.toString();
	}

	private void updateKeyboardListener(boolean attach)
	{
		if (keyboardListener == null)
		{
			// Built on first use and kept, because removing the listener needs the same instance
			// that was added.
			keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					if (rootView == null)
					{
						return;
					}

					// Keyboard height is estimated as how much shorter the fragment's root is than
					// the window's root view. For example, with a 2000 px window and a 1200 px
					// fragment root the estimate is 800 px; if the 200 dp threshold comes to 600
					// px, the keyboard counts as shown.
					int screenHeight = rootView.getRootView().getHeight();
					int keypadHeight = screenHeight - rootView.getHeight();

					if (keypadHeight > ViewUtils.dpToPx(200.0F, ApplicationCustom.getAppContext()))
					{
						// Only a change of state calls a hook; repeated layouts while the keyboard
						// stays up return here.
						if (keyboardVisible)
						{
							return;
						}

						onKeyboardShown(keypadHeight);
						keyboardVisible = true;
					}
					else
					{
						if (!keyboardVisible)
						{
							return;
						}

						onKeyboardHidden(keypadHeight);
						keyboardVisible = false;
					}
				}
			};
		}

		// Nothing to attach before onViewCreated or after onDestroyView, since rootView is null
		// then.
		if (rootView == null || keyboardListener == null)
		{
			return;
		}

		if (attach)
		{
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
		}
		else
		{
			// The version check picks the API 16 removal method where available and the older,
			// deprecated name below it; both remove the same listener.
			if (Logger.isApiAtLeast(16))
			{
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
			}
			else
			{
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
			}
		}
	}

	@Override
	public void onPause()
	{
		// Pausing undoes what onStart and onResume set up: visibility, pending task subscriptions,
		// keyed listeners, contact callbacks, keyboard, then the layout listener.
		paused = true;
		Log.info("EVENT", "onPause:" + this);

		resumed = false;

		if (!retainVisibility)
		{
			notifyActivityVisibility(false);
		}

		// Unsubscribes each pending task; onResume subscribes the same list again.
		runPendingTasks(false);

		/**
		 * Release all listeners
		 */
		BaseActivity.releaseAnimations(listenersByKey, "bf.onpause");
		listenersByKey = null;

		if (registeredCallbacks != null)
		{
			for (ListenerRegistry.CallbackEntry item : registeredCallbacks)
			{
				if (item != null)
				{
					// Each queued callback is unregistered but kept in the set so onStart can
					// register it again.
					ListenerRegistry.unregister(item.contact, item.type, -1);
				}
			}
		}

		if (registeredScheduledCallbacks != null)
		{
			for (ListenerRegistry.ScheduledCallbackEntry item : registeredScheduledCallbacks)
			{
				if (item != null)
				{
					ListenerRegistry.unregisterScheduled(item.getKey(), item.type, item.value);
				}
			}
		}

		hideKeyboard();
		// Lets the onStop that follows skip a second hideKeyboard call.
		skipKeyboardHide = true;
		ThreadTagger.end(getFragmentId());
		// Subclasses get a refresh call with false on every pause.
		onRefreshRequested(false);

		keyboardVisible = false;
		updateKeyboardListener(false);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		paused = false;
		Log.info("EVENT", "onResume:" + this);
		super.onResume();
		Logger.onAppResumed();

		// Applies a bundle given through setSavedState, then drops it so it is applied only once.
		restoreStateFrom(savedState);
		clearSavedState();

		// The screen is reported in both onStart and onResume, so a fresh start reports it twice.
		if (sendScreenEvent)
		{
			NotificationResponseActivity.reportScreen(getScreenName(), sendScreenEventAsLast);
		}

		resumed = true;

		SessionTracker.touch();
		notifyActivityVisibility(true);
		runPendingTasks(true);
		updateKeyboardListener(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Base state is saved first; any exception from a subclass's saveState is swallowed, so
		// saving never fails the lifecycle call.
		super.onSaveInstanceState(outState);

		try
		{
			Log.debug("BF", String.format("%s>save_state", toString()));
			saveState(outState);
		}
		catch (Exception ignored)
		{
		}
	}

	@Override
	public void onStart()
	{
		paused = false;
		Log.info("EVENT", "onStart:" + this);

		super.onStart();

		if (sendScreenEvent)
		{
			NotificationResponseActivity.reportScreen(getScreenName(), sendScreenEventAsLast);
		}

		SessionTracker.touch();

		// Registers every queued contact callback, including ones added by registerCallback since
		// the last start, such as those queued while the view was created.
		if (registeredCallbacks != null)
		{
			for (ListenerRegistry.CallbackEntry item : registeredCallbacks)
			{
				if (item != null)
				{
					ListenerRegistry.register(item.contact, item.type);
				}
			}
		}

		if (registeredScheduledCallbacks != null)
		{
			for (ListenerRegistry.ScheduledCallbackEntry item : registeredScheduledCallbacks)
			{
				if (item != null)
				{
					ListenerRegistry.registerScheduled(item.getKey(), item.type, item.value);
				}
			}
		}

		// Visibility is reported in onStart as well as onResume.
		notifyActivityVisibility(true);
	}

	@Override
	public void onStop()
	{
		paused = true;
		Log.info("EVENT", "onStop:" + this);

		if (!retainVisibility)
		{
			notifyActivityVisibility(false);
		}

		// After onPause the keyboard is already hidden; when stop comes without that pause, the
		// keyboard is hidden here.
		if (skipKeyboardHide)
		{
			skipKeyboardHide = false;
		}
		else
		{
			hideKeyboard();
		}

		keyboardVisible = false;
		updateKeyboardListener(false);

		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Stored before the layout listener is attached, because the listener reads it on every
		// measurement.
		rootView = view;
		super.onViewCreated(view, savedInstanceState);
		updateKeyboardListener(true);
	}

	/**
	 * Only queues the entry; the registry call happens in onStart and the matching unregister in
	 * onPause.
	 */
	protected void registerCallback(ContactItem contact, int type)
	{
		if (registeredCallbacks == null)
		{
			registeredCallbacks = new HashSet<>();
		}

		ListenerRegistry.CallbackEntry item = new ListenerRegistry.CallbackEntry(contact, type, 0L, -1);
		registeredCallbacks.add(item);
	}

	public void onKeyboardShown(int height)
	{
	}

	public void onKeyboardHidden(int height)
	{
	}

	/**
	 * Hook called from onCreate with a non-null saved bundle; its result is kept in stateRestored.
	 */
	public boolean onRestoreState(Bundle state)
	{
		return false;
	}

	public void saveState(Bundle state)
	{
	}

	protected void restoreStateFrom(Bundle state)
	{
	}

	public String getScreenName()
	{
		return getClass().getSimpleName();
	}

	/**
	 * On any failure the error is logged and a 0 by 0 point is returned, so callers must treat
	 * zero size as unknown.
	 */
	public Point getScreenSize()
	{
		try
		{
			return DisplayHelper.getScreenSize(getActivity());
		}
		catch (Exception ex)
		{
			Log.exception(ex);
			return new Point(0, 0);
		}
	}

	public String describe()
	{
		return toString();
	}

	/**
	 * Returns whatever the BaseActivity host gives from getSessionKey, or null for any other host
	 * or when detached.
	 */
	public Handler getMainHandler()
	{
		if (getActivity() instanceof BaseActivity)
		{
			return ((BaseActivity) getActivity()).getSessionKey();
		}

		return null;
	}

	/**
	 * handleMessage compares this value with a message's string object to decide whether a refresh
	 * is addressed to this fragment.
	 */
	public String getFragmentId()
	{
		return toString();
	}

	public BaseActivity getMainActivity()
	{
		FragmentActivity activity = getActivity();

		if (activity == null)
		{
			return null;
		}

		if (activity instanceof BaseActivity == false)
		{
			return null;
		}

		return (BaseActivity) activity;
	}

	/**
	 * A non-null bundle wins over the fragment's arguments; with null the arguments are returned,
	 * which may also be null.
	 */
	public Bundle getArgsOrDefault(Bundle defaultArgs)
	{
		return defaultArgs == null ? getArguments() : defaultArgs;
	}

	public View getCachedView()
	{
		return cachedViewRef == null ? null : cachedViewRef.get();
	}

	public boolean shouldInterceptBack()
	{
		return false;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// For what 20, a null object triggers a refresh with false but still returns false so
		// other handlers see the message; a string object must equal getFragmentId, and then arg2
		// of 0 passes true and the message is consumed.
		if (msg.what == 20)
		{
			if (msg.obj == null)
			{
				onRefreshRequested(false);
				return false;
			}

			if (msg.obj instanceof String == false)
			{
				return false;
			}

			String fragmentId = (String) msg.obj;

			if (fragmentId.equals(getFragmentId()))
			{
				onRefreshRequested(msg.arg2 == 0);
				return true;
			}
		}

		return false;
	}

	public void hideKeyboard()
	{
		// Does nothing when detached or when nothing has focus; otherwise the focused view's
		// window token is used to hide the soft input.
		Activity activity = getActivity();

		if (activity == null)
		{
			return;
		}

		View view = activity.getCurrentFocus();

		if (view == null)
		{
			return;
		}

		InputMethodManager service = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		service.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void invokeActionCallback()
	{
		if (actionCallback != null)
		{
			actionCallback.onAction();
		}
	}

	public void onLoadComplete()
	{
	}

	public void invokeStringCallback(String value)
	{
		if (stringCallback != null)
		{
			stringCallback.onValue(value);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Reset on every creation; only a non-null saved bundle can set it, through
		// onRestoreState.
		stateRestored = false;

		if (savedInstanceState != null)
		{
			Log.debug("BF", String.format("%s>load_state", toString()));
			stateRestored = onRestoreState(savedInstanceState);
		}
	}

	public void removeCachedView()
	{
		try
		{
			View view = getCachedView();

			if (view == null)
			{
				return;
			}

			// Removes every child of the cached view's parent, not only the cached view, so the
			// view can be returned again from onCreateView; a parent that is not a ViewGroup
			// throws ClassCastException, which is caught and logged.
			ViewGroup parent = (ViewGroup) view.getParent();

			if (parent != null)
			{
				parent.removeAllViews();
			}
		}
		catch (Exception e)
		{
			Log.exception(e);
			Log.warn("BFRAGM", String.format("%s invalidateTotalView e=%s", BaseMarksFragment.this.toString(), e.getMessage()));
		}
	}

	/**
	 * Only a BaseActivity host is told; with any other host, or none, the call does nothing.
	 */
	public void notifyActivityVisibility(boolean visible)
	{
		if (getActivity() instanceof BaseActivity)
		{
			((BaseActivity) getActivity()).setFragmentVisible(this, visible);
		}
	}

	public void setActionCallback(ActionCallback actionCallback)
	{
		this.actionCallback = actionCallback;
	}

	public void setStringCallback(StringCallback stringCallback)
	{
		this.stringCallback = stringCallback;
	}

	public void setSavedState(Bundle savedState)
	{
		this.savedState = savedState;
	}

	/**
	 * Held weakly; getCachedView returns null once the view is collected or after onDestroyView.
	 */
	public void setCachedView(View view)
	{
		this.cachedViewRef = new WeakReference<>(view);
	}

	public void onRefreshRequested(boolean thenSave)
	{
	}

	/**
	 * Creates the map and the key's set on demand; registering adds, unregistering removes, and
	 * the set is stored back under the key either way, so an empty set can remain. Null listeners
	 * are ignored, and the whole map is dropped on the next pause.
	 */
	public void registerKeyedListener(int key, Object listener, boolean register)
	{
		if (listener == null)
		{
			return;
		}

		if (listenersByKey == null)
		{
			listenersByKey = new HashMap<>();
		}

		HashSet<Object> listeners = listenersByKey.get(key);

		if (listeners == null)
		{
			listeners = new HashSet<>();
		}

		if (listenersByKey != null)
		{
			synchronized (listenersByKey)
			{
				if (register)
				{
					listeners.add(listener);
				}
				else
				{
					listeners.remove(listener);
				}

				listenersByKey.put(key, listeners);
			}
		}
	}

	/**
	 * For each non-null pair, the first value and the runnable are passed to EventBus.subscribe
	 * when restoring and to EventBus.unsubscribe otherwise; a null or empty list does nothing.
	 */
	public void runPendingTasks(boolean restore)
	{
		if (pendingRunnables == null || pendingRunnables.size() == 0)
		{
			return;
		}

		Iterator<Pair<Integer, Runnable>> iterator = pendingRunnables.iterator();

		if (iterator == null)
		{
			return;
		}

		while (iterator.hasNext())
		{
			Pair<Integer, Runnable> item = iterator.next();

			if (item != null)
			{
				int delay = item.first;
				Runnable runnable = item.second;

				if (restore)
				{
					EventBus.subscribe(delay, runnable);
				}
				else
				{
					EventBus.unsubscribe(delay, runnable);
				}
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		// Clearing the cache makes the next onCreateView inflate a fresh layout; clearing rootView
		// stops the keyboard listener from measuring a destroyed view.
		cachedViewRef = null;
		rootView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
