/*
 * Hosts the notes screen. onCreate restores the tab name and builds a
 * NotesRepresentationController with callbacks for screen size, note clicks, position clicks and
 * element clicks. It then hands the controller the tab host, tab strips, list, vertical pager and
 * dots views through bindViews. Resume, configuration changes and messages the base class does not
 * consume are forwarded to the controller, and a warning is logged if it is missing. Note clicks
 * go through openNote, which rejects unsupported formats, sends notes with a URL to an external
 * viewer, and opens the rest in OneNoteActivity via openOneNote.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import adapters.NoteInfo;

import app.animation.Log;
import app.animation.BundleUtils;

import contacts.ContactItem;

import listeners.ElementClickListener;
import listeners.PointProvider;

import messages.Utility;

import tabs.NotesRepresentationController;

import strings.StringUtils;

import ru.talvovan.app_288000005793.utils.VerticalViewPager;

public class NotesActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Created in onCreate. Each forwarding method checks it for null and logs a warning instead of
	 * throwing.
	 */
	private NotesRepresentationController controller;
	/**
	 * Set only from the restored bundle. It stays null when no bundle exists, and saveState then
	 * writes "".
	 */
	private String tabName;
	
	/**
	 * The fixed key also returned by getStateKey.
	 */
	public static String getAllNotesTabName() {
		return "all_notes";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View root = getInflater(this).inflate(R.layout.activity_noteslist, null);
		setContentView(root);

		Bundle savedBundle = restoreBundle(savedInstanceState);
		if (savedBundle != null) {
			tabName = BundleUtils.getString(savedBundle, "tab_name", "");
		}
		
		controller = new NotesRepresentationController(this, new PointProvider() {
			@Override
			public Point getPoint() {
				return getScreenSize();
			}
		}, new NotesRepresentationController.NoteClickListener() {	
			@Override
			public void onNoteClick(NoteInfo note) {
				openNote(note);
			}
		}, new NotesRepresentationController.NotePositionListener() {
			@Override
			public void onPositionClick(int position) {
				// The controller turns the position into an id, and openOneNote ignores negative
				// results.
				openOneNote(controller.getNoteId(position));
			}
		}, new ElementClickListener() {
			@Override
			public void onElementClick(ContactItem item, int codeGroup) {
				openElement(item, codeGroup);
			}
		});
		
		HorizontalScrollView scrollView = (HorizontalScrollView) root.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
		TabHost tabHost = (TabHost) root.findViewById(R.id.notesTabHost);
		
		LinearLayout tabsLayout = (LinearLayout) root.findViewById(R.id.noteDesktopsTabsLayout);
		HorizontalScrollView tabsScrollView = (HorizontalScrollView) root.findViewById(R.id.noteDesktopsTabsScrollView);
		
		ListView listView = (ListView) root.findViewById(R.id.notesDesktopListView);
		
		LinearLayout desktopLayout = (LinearLayout) root.findViewById(R.id.notesDesktopLayout);
		LinearLayout dotsLayout = (LinearLayout) root.findViewById(R.id.notesDesktopDotsLayout);
		
		ViewPager2 sectorsViewPager = (ViewPager2) root.findViewById(R.id.sectorsViewPager);
		// The pager is configured before it is handed to the controller in bindViews.
		VerticalViewPager.configure(sectorsViewPager);
		
		controller.bindViews(tabHost, tabsLayout, tabsScrollView, listView, scrollView, sectorsViewPager, desktopLayout, dotsLayout);
	}

	@Override
	public void refreshActionBar() {
		super.refreshActionBar();
		setActionBarTitle(StringUtils.getString(this, R.string.action_notes_name));
		updateActionBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (controller != null) {
			controller.resume();
		} else {
			Utility.warn("oldNotesRepresentationController", "onResume");
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (controller != null) {
			controller.onConfigChanged(newConfig);
		} else {
			Utility.warn("oldNotesRepresentationController", "onConfigurationChanged");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View arg0) {
	}

	@Override
	public void closeScreen() {
		finish();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		if (controller != null) {
			// The controller's return value becomes this method's result, so it decides whether
			// the message counts as consumed.
			return controller.dispatchMessage(msg);
		} else {
			Utility.warn("oldNotesRepresentationController", "handleMessage");
		}
		return false;
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState == null) {
			return;
		}
		try {
			// orDefault turns a null tabName into "", the same default onCreate reads back.
			BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(tabName, ""));
		} catch (Exception e) {
		}
	}

	@Override
	public String getDebugTag() {
		return "NotesActivity";
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public String getStateKey() {
		return getAllNotesTabName();
	}

	private void openNote(NoteInfo note) {
		if (note != null) {
			// Unsupported formats only get a long toast that includes the format name; nothing is
			// opened.
			if (!NoteInfo.isSupported(note.format, note.subtype)) {
				Toast.makeText(NotesActivity.this, "\u0424\u043e\u0440\u043c\u0430\u0442 " + NoteInfo.formatName(note.format) + " \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f", Toast.LENGTH_LONG).show();
			} else {
				// Notes without a URL open inside the app; the rest go to an ACTION_VIEW intent.
				if (!NoteInfo.hasUrl(note.format, note.subtype)) {
					openOneNote(note.noteId);
				} else {
					try {
						// The URL is built from the note id, encoded, then normalized before
						// parsing. Any exception here, including one from starting the activity,
						// is logged and shown as a toast with the unencoded built URL.
						String urlValue = StringUtils.normalizeUrl(StringUtils.encodeUrl(NoteInfo.buildUrl(note.noteId)));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(urlValue));
						startTrackedActivity(this, intent, "na:note_url>" + urlValue);
					} catch (Exception e) {
						Log.exception(e);
						Toast.makeText(NotesActivity.this, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443 \""
										+ NoteInfo.buildUrl(note.noteId) + "\"", Toast.LENGTH_LONG)
							.show();
					}
				}
			}
		}
	}
	
	/**
	 * Negative ids are ignored. The id travels as the "note_id" extra, and the tracking tag for id
	 * 42 is "na:showOneNote>42".
	 */
	public void openOneNote(int noteId) {
		if (noteId >= 0) {
			Intent intent = new Intent(this, OneNoteActivity.class);
			BundleUtils.putIntExtra(intent, "note_id", noteId);
			startTrackedActivity(this, intent, "na:showOneNote>" + noteId);
		}
	}
}
