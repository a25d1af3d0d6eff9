/*
 * Binds a LastWin array to list rows, each showing the win's title text and icon resource. A
 * RowHolder cached in the row's tag lets recycled rows skip the view lookups that are done only
 * when a row is first inflated.
 */
package com.seldato.client.profile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.uplaysdklib.R;

public class ImageTextArrayAdapter extends ArrayAdapter<LastWin> {
	
	Context context; 
	int layoutResourceId;    
	LastWin data[] = null;
	
	public ImageTextArrayAdapter(Context context, int layoutResourceId, 
									LastWin[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowHolder holder = null;
		
		if(row == null)
		{
			// The context is cast to Activity, so the adapter must be built with an Activity.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new RowHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.list_icon);
			holder.txtTitle = (TextView)row.findViewById(R.id.list_item_title);
			
			row.setTag(holder);
		}
		else
		{
			holder = (RowHolder)row.getTag();
		}
		
		// Reads from the same array passed to super, by list position.
		LastWin win = data[position];
		holder.txtTitle.setText(win.title);
		holder.imgIcon.setImageResource(win.icon);
		
		return row;
	}
	
	static class RowHolder
	{
		ImageView imgIcon;
		TextView txtTitle;
	}
}
