/*
 * Shows archived NoteItem entries as rows, each with a date, a labeled name, a labeled text and a
 * drop-down button. getView caches subviews in a NoteViewHolder on first inflation. On every bind
 * it sets the background, fonts and texts again and collapses the content section. setLabeledText
 * builds each "label: value" line and substitutes a default when the value is missing.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

public class NoteArchiveAdapter extends ArrayAdapter
{
	private final Activity activity;

    /**
     * Attached to the drop button only when non-null. This adapter sets no tag on the button, so
     * the handler receives only the clicked view.
     */
    private OnClickListener clickListener;
    private List<NoteItem> notes;
    
    
    public NoteArchiveAdapter(Activity activity, List<NoteItem> notes,
                              OnClickListener listener)
    {
        super(activity, R.layout.note_archive_item_layout);
        
        this.activity = activity;
        this.clickListener = listener;
        this.notes = notes;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled()
    {
    	// Returning false makes the list ask isEnabled for each position instead of assuming every
    	// row is enabled.
    	return false;
    }
    
     /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
    public int getCount()
    {
    	// There is no null check, so notes must be non-null.
    	return notes.size();
    }
    
     /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
    	return notes.get(position);
    }

	public static final class NoteViewHolder {
    	TextView dateView;
    	TextView captionView;
		TextView textView;
    	ImageView dropButton;
    	LinearLayout contentLayout;
    	LinearLayout mainLayout;
	}
	
	/**
	 * Prints the label, a colon and the text, or the default when the text is null or empty. For
	 * example, label "L" with null text and default "D" gives "L: D". A null view is skipped.
	 */
	private void setLabeledText(TextView view, String label, String text, String defaultValue)
    {
    	if (view == null) return;
		if (text == null || text.length() == 0)
		{
			view.setText(label + ": " + defaultValue);   		
		}
		else
		{
			view.setText(label + ": " + text);
		}
    }
	
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        NoteItem item = (NoteItem)getItem(position);
        if (item == null) return convertView;
        NoteViewHolder holder;
        View view = convertView;
        if (convertView == null)
        {
			view = BaseActivity.getInflater(activity).inflate(R.layout.note_archive_item_layout, parent, false);
            
            TextView dateView = (TextView) view.findViewById(R.id.noteArchiveItemDate);
            TextView caption = (TextView) view.findViewById(R.id.noteArchiveItemCaption);
            TextView text = (TextView) view.findViewById(R.id.noteArchiveItemText);
            ImageView dropButton = (ImageView) view.findViewById(R.id.noteArchiveItemDropBtn);
            LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.noteArchiveItemContentLayout);
            LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.noteArchiveItemMainLayout);

    		holder = new NoteViewHolder();
    		holder.dateView = dateView;
    		holder.captionView = caption;
    		holder.textView = text;
    		holder.dropButton = dropButton;
    		holder.contentLayout = contentLayout;
    		holder.mainLayout = mainLayout;

    		view.setTag(holder);
        }
        else
        {
        	holder = (NoteViewHolder)convertView.getTag();
        }

        // The cast requires this resource to be a nine-patch, and the background is set again on
        // each bind.
        NinePatchDrawable back = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.drawable.msg_bg_in);
        DrawableHelper.setBackground(holder.mainLayout, back);
    	
    	ViewUtils.applyFontLight(holder.dateView, activity);
        ViewUtils.applyFontLight(holder.captionView, activity);
    	ViewUtils.applyFontLight(holder.textView, activity);

    	holder.dateView.setText(item.getDate());
        holder.dropButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
    	
    	// Both labels and defaults are fixed strings.
    	setLabeledText(holder.captionView, "\u0418\u043c\u044f", item.name, "<\u043d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e>");
    	setLabeledText(holder.textView, "\u0422\u0435\u043a\u0441\u0442", item.text, "<\u043d\u0435 \u0437\u0430\u0434\u0430\u043d>");

        // Collapsed on every bind, so a recycled row never shows another note's expanded content.
        holder.contentLayout.setVisibility(View.GONE);

        if (clickListener != null)
        {
            holder.dropButton.setOnClickListener(clickListener);
        }
        
        return view;
    }
}
