package app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000005793.R;

/**
 * Rows of the reminder/attention-mark history: an icon for the kind (alarm or flag, greyed
 * when the value was cleared), the date and the text.
 */
public class HistoryAdapter extends ArrayAdapter<HistoryItem> {

    public HistoryAdapter(Activity activity, List<HistoryItem> items) {
        super(activity, R.layout.history_item_layout, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : android.view.LayoutInflater.from(getContext()).inflate(R.layout.history_item_layout, parent, false);
        HistoryItem item = getItem(position);
        ImageView icon = (ImageView) row.findViewById(R.id.historyItemIcon);
        TextView date = (TextView) row.findViewById(R.id.historyItemDate);
        TextView text = (TextView) row.findViewById(R.id.historyItemText);
        if (item.kind == 0) {
            icon.setImageResource(item.cleared ? R.drawable.vmg_alarm_inactive : R.drawable.vmg_alarm);
        } else {
            icon.setImageResource(item.cleared ? R.drawable.vmg_atton_gray : R.drawable.vmg_atton_blue);
        }
        date.setText(item.date);
        text.setText(item.text);
        text.setTextColor(item.cleared ? Color.GRAY : Color.BLACK);
        return row;
    }
}
