package com.calranor.redlynx.trialsgo;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener of the support form's category spinner. The form reads the selected position itself
 * when submitting, so a selection needs no work here.
 */
public class CustomItemSelectedListener implements AdapterView.OnItemSelectedListener
{
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
