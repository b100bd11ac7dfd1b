/*
 * Shows the archived entries for one note in a ListView whose rows expand and collapse. onCreate
 * restores the note id from the saved bundle and builds a NoteInfo through loadNote. It then wires
 * the adapter over the shared notes list and calls loadNotes, which queries the database and swaps
 * the list contents on the UI thread. handleMessage refreshes the title and reloads the list when
 * a code-3 message matches the loaded note's details, so it has no effect while note is null.
 */
package ru.talvovan.app_288000005793;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapters.NoteArchiveAdapter;
import adapters.NoteInfo;
import app.adapters.NoteItem;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import app.db.Database;
import data.DatabaseSchema;

import contacts.ContactItem;
import elements.ElementFactory;

import strings.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Stays null when noteId is negative; refreshActionBar, getDebugTag and handleMessage all
	 * check for that.
	 */
	private NoteInfo note = null;
	private int noteId;
	private NoteArchiveAdapter adapter = null;
	/**
	 * The adapter's backing list; loadNotes refills this same object in place rather than
	 * assigning a new list, so the adapter keeps seeing it.
	 */
	private List<NoteItem> notes = new ArrayList<NoteItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View root = getInflater(this).inflate(R.layout.activity_note_archive,	null);
		setContentView(root);

		// Reset before restoring, so that a missing bundle leaves no note id. -1 means no note:
		// loadNote then returns null, and title and debug tag
		// fall back.
		noteId = -1;
		Bundle savedBundle = restoreBundle(savedInstanceState);
		if (savedBundle != null) {
			noteId = BundleUtils.getInt(savedBundle, "note_id", -1);
		}
		note = loadNote(noteId);
		adapter = new NoteArchiveAdapter(this, notes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only image clicks toggle a row. The content layout is looked up two parents
				// above the icon, so the row layout must keep the icon exactly two levels below
				// the view holding noteArchiveItemContentLayout.
				if (v instanceof ImageView) {
					View parentView = (View)v.getParent();
					if (parentView != null) {
						parentView = (View)parentView.getParent();
					}
					if (parentView != null) {
						LinearLayout contentLayout = (LinearLayout)parentView.findViewById(R.id.noteArchiveItemContentLayout);
						if (contentLayout != null) {
							// The icon is chosen from the state before the toggle: an expanded row
							// gets the right-pointing icon and is then hidden, and a collapsed row
							// gets the down-pointing icon and is shown.
							boolean expanded = contentLayout.getVisibility() == View.VISIBLE;
							
							StringBuilder iconNameBuilder = new StringBuilder();
							iconNameBuilder.append("@drawable;");
							if (expanded) {
								iconNameBuilder.append("vmg_contact_group_right");
							} else {
								iconNameBuilder.append("vmg_contact_group_down");
							}
							String iconName = iconNameBuilder.toString();
							
							// Sizes the icon to half the screen's width and height, e.g. 540x960
							// on a 1080x1920 screen.
							float k = 0.5f;
							ViewUtils.setSize(((ImageView)v), (int)(k * ResourceUtils.getScreenSize().width), (int)(k * ResourceUtils.getScreenSize().height));
							((ImageView)v).setImageDrawable(ResourceUtils.getDrawable(iconName));
							
							contentLayout.setVisibility(expanded ? View.GONE : View.VISIBLE);
						}
					}
				}
			}
		});
		((ListView) root.findViewById(R.id.noteArchiveListView)).setAdapter(adapter);
		loadNotes();
	}

	private void loadNotes() {
		// Rows are gathered locally first, so the shared list changes only inside the UI-thread
		// runnable.
		final List<NoteItem> loaded = new ArrayList<NoteItem>();
		
		Cursor cursor = null;
		// Columns 1, 6 and 8 of this query's result are read as date, name and text, so
		// the query's column order must stay as it is.
		String query = DatabaseSchema.notes.archiveQuery(noteId);
		try {
			cursor = Database.query((query), noteId);
			// A null or empty cursor leaves loaded empty, which still clears the displayed list
			// below.
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						int date = cursor.getInt(1);
						String name = cursor.getString(6);
						String text = cursor.getString(8);
						loaded.add(new NoteItem(date, name, text));
					} while (cursor.moveToNext());
				}
			}
		} finally {
			// Closed in finally, so the cursor is released even if reading a row throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		runOnUi(this, new Runnable() {

			@Override
			public void run() {
				notes.clear();
				notes.addAll(loaded);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState == null) {
			return;
		}
		try {
			BundleUtils.putInt(outState, "note_id", noteId);
		} catch (Exception e) {
		}
	}

	@Override
	public String getDebugTag() {
		// With no note this gives "NoteArchiveActivity>no_info".
		return String.format("NoteArchiveActivity>%s", note != null ? note.getDescription() : "no_info");
	}

	@Override
	public void refreshActionBar() {
		super.refreshActionBar();
		if (note != null) {
			// A fixed prefix plus historyLabel, passed to StringUtils.truncate with the marker
			// "<~>" and a limit of 20.
			String title = "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439 " + note.historyLabel;
			setActionBarTitle(StringUtils.truncate(title, "<~>", 20));
		}
		// Runs even when note is null, leaving whatever title the base class set.
		updateActionBar();
	}

	public NoteInfo loadNote(int noteId) {
		NoteInfo result = null;
		// Negative ids build nothing. The cast below requires ElementFactory.create to return a
		// ContactItem.Details for type -10.
		if (noteId >= 0) {
			ContactItem.Details details = (ContactItem.Details) ElementFactory.create(noteId, -10);
			result = new NoteInfo(noteId, details.name, details.format, details.subtype);
			result.details = details;
		}
		return result;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		switch (msg.what) {
			// The match needs arg1 -10, a loaded note with details, and a non-null obj. Even after
			// reloading, the method returns false, so the message is reported as unhandled.
			case 3: {
				if (msg.arg1 == -10 && note != null && note.details != null && msg.obj != null &&
					ContactItem.matches(msg.obj, note.details)) {
					refreshActionBar();
					loadNotes();
				}
			}
			break;
		}
		return false;
	}
	
}
