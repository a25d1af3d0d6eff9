/*
 * Shows a date picker dialog that opens on today's month and day eighteen years back, and passes
 * the chosen date on to the listener given through setListener.
 */
package com.seldato.general;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

	private DatePickerDialog.OnDateSetListener onMyDateSet; 

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		// Preselect the current date eighteen years back
		int year = c.get(Calendar.YEAR) - 18;
		// Calendar months are zero-based, as DatePickerDialog expects, so the value is passed on
		// unchanged.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// With no listener set, the picked date is dropped.
		if(onMyDateSet != null) {
			onMyDateSet.onDateSet(view, year, month, day);
		}
	}

	public void setListener(DatePickerDialog.OnDateSetListener l) {
		onMyDateSet = l;
	}
}
