package app.animation;

import android.database.Cursor;

/** Turns the current row of a cursor into a list item (null skips the row). */
public interface CursorMapper {
    Object map(Cursor cursor);
}
