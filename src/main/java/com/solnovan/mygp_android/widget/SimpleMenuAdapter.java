/*
 * List adapter showing one plain text row per menu entry; the row count comes from the ID list,
 * and each label is read from the parallel description list at the same position.
 */
package com.solnovan.mygp_android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnovan.mygp_android.R;

import java.util.ArrayList;

public class SimpleMenuAdapter extends BaseAdapter{
    ArrayList<String> item_desc = new ArrayList<String> ();
    ArrayList<String> item_id = new ArrayList<String> ();
    Context c;

    /**
     * desc must hold at least as many entries as id, or getView throws when it reaches a position
     * past the end of desc.
     */
    public SimpleMenuAdapter (Context mainC, ArrayList<String> desc, ArrayList<String> id) {
        c = mainC;
        item_desc = desc;
        item_id = id;
    }

    @Override
    public int getCount() {
        return item_id.size();
    }

    public String getID(int position) {
        return item_id.get(position);
    }

    public String getDesc(int position) {
        // Only "&amp;" is decoded.
        return item_desc.get(position).replace("&amp;", "&");
    }

    /**
     * Always returns null, and getItemId always returns 0; callers identify a row through getID.
     */
    @Override
    public Object getItem(int i) {

        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    class ViewHolder{
        public TextView lblText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;

        // A recycled row already carries its ViewHolder tag, so only new rows are inflated and
        // looked up, while the text is set on every call.
        if (rowView == null){
            LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_simpletext, viewGroup, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lblText = (TextView)rowView.findViewById(R.id.lblContent);
            rowView.setTag(viewHolder);
        }

        //Get my view holder
        ViewHolder holder = (ViewHolder)rowView.getTag();

        //Line 2: get the description of the row position
        holder.lblText.setText(getDesc(position));

        return rowView;
    }

}
