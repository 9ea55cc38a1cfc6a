/*
 * List adapter for a single-choice list: each row shows a description, and the row whose ID equals
 * current_id gets a visible tick and the selected color on both label and tick. The row count
 * comes from the ID list. An optional upline ID list can be stored for callers to read by
 * position.
 */
package com.solnovan.mygp_android.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovan.mygp_android.R;

import java.util.ArrayList;

public class SimpleListWithTickAdapter extends BaseAdapter{
    ArrayList<String> item_desc = new ArrayList<String> ();
    ArrayList<String> item_id = new ArrayList<String> ();
    ArrayList<String> item_UplineID = new ArrayList<String> ();
    String current_id;
    String selectedColor;
    Context c;

    /**
     * desc must hold at least as many entries as id; item_UplineID stays empty here, so
     * getUplineID throws for any position.
     */
    public SimpleListWithTickAdapter (Context mainC, ArrayList<String> desc, ArrayList<String> id, String currentID, String color) {
        c = mainC;
        item_desc = desc;
        item_id = id;

        current_id = currentID;
        selectedColor = color;
    }

    public SimpleListWithTickAdapter (Context mainC, ArrayList<String> desc, ArrayList<String> id, ArrayList<String> uplineID, String currentID, String color) {
        c = mainC;
        item_desc = desc;
        item_id = id;
        item_UplineID = uplineID;

        current_id = currentID;
        selectedColor = color;
    }

    @Override
    public int getCount() {
        return item_id.size();
    }

    public String getUplineID(int position) {
        return item_UplineID.get(position);
    }

    public String getID(int position) {
        return item_id.get(position);
    }

    public String getDesc(int position) {
        // Only "&amp;" is decoded.
        return item_desc.get(position).replace("&amp;", "&");
    }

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
        public ImageView imgTick;
        public View lineTick;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;

        if (rowView == null){
            LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_text_tick, viewGroup, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lblText = (TextView)rowView.findViewById(R.id.lblContent);
            viewHolder.imgTick = (ImageView)rowView.findViewById(R.id.imgTick);
            rowView.setTag(viewHolder);
        }

        //Get my view holder
        ViewHolder holder = (ViewHolder)rowView.getTag();

        //Line 2: get the description of the row position
        holder.lblText.setText(getDesc(position));

        // Rows match by string equality, so several rows with the same ID all get ticks and a null
        // current_id ticks none. Both branches reset the tick and the color, so a recycled row
        // does not keep its previous state.
        if (!getID(position).equals(current_id)) {
            holder.imgTick.setVisibility(View.INVISIBLE);
            holder.lblText.setTextColor(Color.BLACK);
        }
        else {
            holder.imgTick.setVisibility(View.VISIBLE);
            // selectedColor is parsed only for a ticked row, so an unparsable color fails only
            // when a row matches; for example, with current_id "3" only the row whose ID is "3"
            // parses it.
            holder.lblText.setTextColor(Color.parseColor(selectedColor));
            holder.imgTick.setBackgroundColor(Color.parseColor(selectedColor));
        }

        return rowView;
    }

}
