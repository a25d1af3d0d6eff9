/*
 * Backs the FAQ question list. setData replaces the rows with maps whose "title" value is shown in
 * each item. Tapping a row starts the general activity in the FAQ-answer state, passing the row
 * index as a string extra. The answer fragment parses that extra back into its resource index.
 */
package com.seldato.general.faq;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldato.client.UplayGeneralActivity;
import com.uplaysdklib.R;

import java.util.HashMap;
import java.util.List;

public class FaqListArrayAdapter extends ArrayAdapter<HashMap<String, String>>
{
	private Context mContext;
	private final LayoutInflater mInflater;

	public FaqListArrayAdapter(Context ctx)
	{
		super(ctx, R.layout.list_item);
		mContext = ctx;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Clears first, so repeated calls replace the rows rather than append to them; null leaves the
	 * list empty.
	 */
	public void setData(List<HashMap<String, String>> data)
	{
		clear();
		if (data != null)
		{
			for (HashMap<String, String> r : data)
			{
				add(r);
			}
		}
	}

	/**
	 * Populate new items in the list.
	 */
	@Override
	public View getView(final int itemPostion, View view, ViewGroup parent)
	{
		View itemView;

		if (view == null)
		{
			itemView = mInflater.inflate(R.layout.faq_item, parent, false);
		} else
		{
			itemView = view;
		}

		String title = getItem(itemPostion).get("title");

			TextView titleView = (TextView) itemView.findViewById(R.id.list_item_title);
			titleView.setText(title);

		// The listener is set on every bind because a recycled view would otherwise keep the
		// position of the row it showed earlier.
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openView(itemPostion);
			}
		});

		return itemView;
	}

	/**
	 * mContext must be a FragmentActivity, because the cast below starts the activity for a result
	 * with request code 0.
	 */
	public void openView(int position)
	{
		// init intents
		Intent intent = new Intent(mContext, UplayGeneralActivity.class);
		intent.putExtra("actionState", "LOAD_FAQANSWER");

		intent.putExtra("position", Integer.toString(position));

		((FragmentActivity) mContext).startActivityForResult(intent, 0);
	}
}
