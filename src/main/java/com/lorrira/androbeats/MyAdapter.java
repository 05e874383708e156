/*
 * Turns each Model in the list into a row view, inflating a fresh layout on every call without
 * reusing convertView. The layout comes from the model's flags, checked in a fixed order in which
 * each later match replaces the view built earlier.
 */
package com.lorrira.androbeats;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapter extends ArrayAdapter<Model> {
    private final Context context;
    private final ArrayList<Model> modelsArrayList;

    public MyAdapter(Context context, ArrayList<Model> modelsArrayList) {

        super(context, R.layout.target_item, modelsArrayList);
        this.context = context;
        // This is the same list that is handed to super, so the adapter's count and these lookups
        // refer to the same items.
        this.modelsArrayList = modelsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Get rowView from inflater
    	LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// A header row gets group_header and every other row first gets target_item, then
    	// img_item, progress_view or target_item_desc replaces it when isImage, isProgress or
    	// isDesc is set. For example, a Model built from an icon and a title fills target_item
    	// first and returns target_item_desc.
    	View rowView = null;
    	if (!modelsArrayList.get(position).isGroupHeader()) {
			rowView  = inflater.inflate(R.layout.target_item, parent,
					false);
			
			// Get dataItem title and set it
			ImageView icon = rowView.findViewById(R.id.item_icon);
			TextView title = rowView.findViewById(R.id.item_title);
			ImageView endIcon = rowView
					.findViewById(R.id.targetitemImageView1);

			icon.setImageResource(modelsArrayList.get(position).getIcon());
			title.setText(modelsArrayList.get(position).getTitle());
			endIcon.setImageResource(modelsArrayList.get(position).getEndIcon());
			title.invalidate();
		} else {
			rowView = inflater.inflate(R.layout.group_header, parent, false);
			TextView header = rowView.findViewById(R.id.header1);
			// The font is loaded from the app's assets each time a header row is built.
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
					"fonts/rb.ttf");		
			header.setTypeface(tf);
			header.setText(modelsArrayList.get(position).getTitle());
			header.invalidate();
		}
    	// Image rows never set isGroupHeader, so they always pass through target_item first.
    	if (modelsArrayList.get(position).isImage()) {
			rowView  = inflater.inflate(R.layout.img_item, parent,
					false);		
			ImageView image = rowView
					.findViewById(R.id.imgitemImageView1);
		
			image.setImageResource(modelsArrayList.get(position).getImage());
			
		}
    	if (modelsArrayList.get(position).isProgress()) {
			rowView = inflater.inflate(R.layout.progress_view, parent, false);
			ProgressBar progressBar = rowView
					.findViewById(R.id.progressviewProgressBar1);
			TextView progressText = rowView.findViewById(R.id.progressviewTextView1);		
			// The max is set before the progress so the value is not clamped to the previous max;
			// for example, progress 150 with max 200 would be cut to the default 100 if set first.
			progressBar.setMax(modelsArrayList.get(position).getMaxProgress());
			progressBar.setProgress(modelsArrayList.get(position).getProgress());
			progressText.setText(modelsArrayList.get(position).getTitleProgress());
		}	
    	// This is the last check, so for description rows this layout is the one returned.
    	if (modelsArrayList.get(position).isDesc()) {
    		rowView  = inflater.inflate(R.layout.target_item_desc, parent,
					false);
			
			// Get dataItem title and set it
			ImageView icon = rowView.findViewById(R.id.item_icon_desc);
			TextView title = rowView.findViewById(R.id.item_title_desc);
				
			icon.setImageResource(modelsArrayList.get(position).getIcon());
			title.setText(modelsArrayList.get(position).getTitle());
			
		}
		return rowView;
    }
}
