/*
 * Grid adapter that renders one cell per description, each with a label, an image, a colored line
 * and a right-hand divider. The three constructors choose the cell content. One gives menu cells
 * with per-cell IDs, type IDs and image URLs in a layout the caller chooses. The others give fixed
 * resource icons in the default header layout, optionally with per-cell line colors and a picture
 * replacing the first icon. The typed getters by position stand in for getItem and getItemId as
 * the way to read cell data.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SimpleGridAdapter extends BaseAdapter{
    ArrayList<String> item_desc = new ArrayList<String> ();
    int[] resIcon = null;
    /**
     * The value -1 means no layout was given, and getView then inflates R.layout.row_header_item.
     */
    int layoutResID = -1;
    String[] lineColor = null;
    String happenImgURL = null;
    ArrayList<String> item_MenuID = new ArrayList<String> ();
    ArrayList<String> item_MenuTypeID = new ArrayList<String> ();
    ArrayList<String> item_MenuImageURL = new ArrayList<String> ();
    Context c;

    /**
     * All lists passed here are indexed by the same position, so each needs at least as many
     * entries as desc.
     */
    public SimpleGridAdapter (Context mainC, ArrayList<String> desc, ArrayList<String> menuID, ArrayList<String> menuTypeID, ArrayList<String> menuImgURL, int layoutID) {
        c = mainC;
        item_desc = desc;
        item_MenuID = menuID;
        item_MenuTypeID = menuTypeID;
        item_MenuImageURL = menuImgURL;

        layoutResID = layoutID;
    }

    /**
     * resIcon needs an entry for every description; getMenuID and getMenuTypeID throw on these
     * cells because their lists stay empty.
     */
    public SimpleGridAdapter (Context mainC, ArrayList<String> desc, int[] resIcon) {
        c = mainC;
        item_desc = desc;
        this.resIcon = resIcon;
    }

    /**
     * getView parses each colors entry with Color.parseColor, so every entry must be a form it
     * accepts, such as "#RRGGBB", or that call throws IllegalArgumentException.
     */
    public SimpleGridAdapter (Context mainC, ArrayList<String> desc, int[] resIcon, String[] colors, String hImgURL) {
        c = mainC;
        item_desc = desc;
        this.resIcon = resIcon;

        lineColor = colors;
        happenImgURL = hImgURL;
    }

    @Override
    public int getCount() {
        return item_desc.size();
    }

    public int getResIcon(int position) {
        return resIcon[position];
    }

    public String getLineColor(int position) {
        return lineColor[position];
    }

    public String getDesc(int position) {
        // Only "&amp;" is decoded; other entities show as written.
        return item_desc.get(position).replace("&amp;", "&");
    }

    public String getMenuID(int position) {
        return item_MenuID.get(position);
    }

    public String getMenuTypeID(int position) {
        return item_MenuTypeID.get(position);
    }

    public String getMenuImageURL(int position) {
        return item_MenuImageURL.get(position);
    }

    /**
     * Always returns null, and getItemId always returns 0; callers read cell data through the
     * position getters above.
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
        public ImageView imgContent;
        public View lineContent;
        public View lineRight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;

        if (rowView == null){

            LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (layoutResID == -1)
                rowView = inflater.inflate(R.layout.row_header_item, viewGroup, false);
            else
                rowView = inflater.inflate(layoutResID, viewGroup, false);

            ViewHolder viewHolder = new ViewHolder();
            // Every layout used must contain lblContent, imageContent, lineContent and lineRight,
            // because getView touches all four on each call.
            viewHolder.lblText = (TextView)rowView.findViewById(R.id.lblContent);
            viewHolder.imgContent = (ImageView)rowView.findViewById(R.id.imageContent);
            viewHolder.lineContent = (View)rowView.findViewById(R.id.lineContent);
            viewHolder.lineRight = (View)rowView.findViewById(R.id.lineRight);
            rowView.setTag(viewHolder);
        }

        //Get my view holder
        ViewHolder holder = (ViewHolder)rowView.getTag();

        //Line 2: get the description of the row position
        holder.lblText.setText(getDesc(position));

        // Selecting the label is what lets it scroll if the layout gives it marquee ellipsizing.
        holder.lblText.setSelected(true);

        //Line 3: get the appropriate icon
        if (resIcon != null)
        	holder.imgContent.setImageResource(getResIcon(position));

        // The icon constructors leave the URL list empty, so this is skipped for them. An empty
        // URL keeps the resource icon, and a non-empty URL replaces it. A cell without a resource
        // icon (a menu cell) and an empty URL drops a recycled cell's picture and its pending load.
        if (item_MenuImageURL.size() > 0 && !getMenuImageURL(position).equals("")){
            Picasso.with(c).load(getMenuImageURL(position)).into(holder.imgContent);
        } else if (resIcon == null) {
            Picasso.with(c).load((String) null).into(holder.imgContent);
        }

        // This step runs after the icon steps, so for the first cell the happenImgURL picture
        // replaces whatever icon was set.
        if (happenImgURL != null && position == 0) {
            Picasso.with(c).load(happenImgURL).into(holder.imgContent);
        }

        // Both branches set the visibility, so a recycled cell never keeps the line state of its
        // previous position.
        if (lineColor != null) {
            holder.lineContent.setVisibility(View.VISIBLE);
            holder.lineContent.setBackgroundColor(Color.parseColor(getLineColor(position)));
        }
        else {
            holder.lineContent.setVisibility(View.INVISIBLE);
        }

        //Hide the right line for the last item
        if (position == getCount() - 1)
            holder.lineRight.setVisibility(View.GONE);
        else
            holder.lineRight.setVisibility(View.VISIBLE);

        return rowView;
    }
}
