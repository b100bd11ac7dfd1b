package helpers;

import android.widget.TextView;

import java.util.ArrayList;

/** A title followed by the active filters ("chips"), shown in one text view. */
public class FilterChips {

    /** One active filter. */
    public static class Item {
        public String text;

        public Item(String text) {
            this.text = text;
        }
    }

    /** Told when the shown filters are tapped. */
    public interface Listener {
        void onChipsClicked(ArrayList<Item> items);
    }

    /** Shows the title and the filters' texts after it; a tap tells the listener. */
    public static void bind(TextView view, String title, final ArrayList<Item> items, final Listener listener) {
        StringBuilder text = new StringBuilder(title == null ? "" : title);
        if (items != null) {
            for (Item item : items) {
                text.append(" · ").append(item.text);
            }
        }
        view.setText(text.toString());
        if (listener != null) {
            view.setOnClickListener(v -> listener.onChipsClicked(items));
        }
    }
}
