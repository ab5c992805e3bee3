/*
 * Binds TransponderRowItem entries to list rows that show the item's text and a horizontal RSSI
 * bar. Items that are not enabled use the disabled text colour. Recycled row views keep their
 * child views in a ViewHolder stored as the view's tag, so lookups happen only once per inflated
 * row.
 */
package com.uk.tsl.rfid.tagfinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.uk.tsl.graphics.RssiBarView;
import com.uk.tsl.rfid.findatag.R;

import java.util.List;

public class TransponderListViewAdapter extends ArrayAdapter<TransponderRowItem>
{
    // Debugging
    private static final boolean D = false;

    /**
     * Resolved once in the constructor rather than on every getView call.
     */
    private int mEnabledTextColor;
    private int mDisabledTextColor;

    private Context mContext;
    
    public TransponderListViewAdapter(Context context, int resourceId, List<TransponderRowItem> objects)
    {
        super(context, resourceId, objects);
        mContext = context;
        mEnabledTextColor = this.getContext().getResources().getColor(R.color.list_text_enabled);
        mDisabledTextColor = this.getContext().getResources().getColor(R.color.list_text_disabled);
    }

    // View holder pattern to hold the views of a row item
    private class ViewHolder {
        TextView epc;
        RssiBarView rssiView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TransponderRowItem rowItem = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TransponderListViewAdapter.ViewHolder holder = null;
        // A null convertView means no recycled row is available, so one is inflated and its holder
        // attached. Otherwise the holder is read back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.inventory_item, null);
            holder = new TransponderListViewAdapter.ViewHolder();
            holder.epc = convertView.findViewById(R.id.inventoryItemEpcTextView);
            holder.rssiView = convertView.findViewById(R.id.transponderRssiBarView);
            convertView.setTag(holder);
        } else {
            holder = (TransponderListViewAdapter.ViewHolder) convertView.getTag();
        }

        holder.epc.setText(rowItem.toString());
        holder.epc.setTextColor(rowItem.isEnabled() ? mEnabledTextColor : mDisabledTextColor);
        holder.rssiView.setHorizontal(true);
        holder.rssiView.setShowAxis(false);
        // The bar height comes from the item's relative RSSI, redrawn on each bind because
        // recycled rows keep the previous item's values.
        holder.rssiView.setColumnHeight(rowItem.getRelativeRssi());

        return convertView;
    }
}
