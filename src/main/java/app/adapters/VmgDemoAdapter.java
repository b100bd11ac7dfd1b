/*
 * Lists drawable resource names, and each row shows the named drawable and the name itself. The
 * image is sized to its intrinsic dimensions scaled by zoomPercent. zoomBy changes the scale and
 * calls notifyDataSetChanged so the visible rows are rebound at the new size.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.animation.Log;
import app.animation.ResourceUtils;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

public class VmgDemoAdapter extends BaseAdapter
{
    /**
     * Filled by copying the names at construction, so later changes to the caller's list are not
     * seen.
     */
    private List<String> items = new ArrayList<String>();
    /**
     * Percentage of intrinsic size, where 100 means natural size. It is public, but changing it
     * directly does not refresh the rows the way zoomBy does.
     */
    public float zoomPercent = 100f;
    Context context;

    public VmgDemoAdapter(Context context, List<String> arr )
    {
        this.context = context;
        items.addAll(arr);
    }

    @Override
    public String getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Ignores any step that would bring the zoom to zero or below. For example, from 100, a delta
     * of -150 is ignored, while -50 gives 50 and refreshes the rows.
     */
    public void zoomBy(float delta)
    {
        if (zoomPercent + delta > 0)
        {
            zoomPercent += delta;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Position doubles as the id, so ids are stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if( convertView == null )
            convertView = BaseActivity.getInflater(context).inflate(R.layout.vmg_demo_layout, null);

        if( convertView == null )
            Log.warn("getView", "!view null VMGDemoAdapter");

        String name = items.get(position);

        ImageView vmgView = (ImageView)convertView.findViewById(R.id.vmgImageView);
        // Resolves the name to a drawable id in this package. An unknown name yields 0, which
        // leaves the image untouched when no drawable comes back.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        Drawable d = ResourceUtils.getDrawable(context, id);

        if( d != null )
        {
            ViewGroup.LayoutParams lp = vmgView.getLayoutParams();
            // Each size is truncated toward zero. For example, a 64 px drawable at 150 percent
            // becomes 96 px, and at 33 percent it becomes 21 px.
            lp.width = (int)(d.getIntrinsicWidth() * zoomPercent / 100f );
            lp.height = (int)(d.getIntrinsicHeight() * zoomPercent / 100f );
            vmgView.setLayoutParams(lp);
            vmgView.setScaleType(ImageView.ScaleType.FIT_XY);
            vmgView.setImageDrawable(d);
        }

        // set title
        TextView vmgTitleTextView = (TextView)convertView.findViewById(R.id.vmgImageFileName);
        if (vmgTitleTextView != null)
        {
            vmgTitleTextView.setText(name);
        }

        return convertView;
    }
}
