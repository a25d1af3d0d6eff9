/*
 * Shows terms-of-use text that a background loader fetches, in a scrollable text view, with a
 * blocking spinner while it loads. onActivityCreated starts loader 0, onCreateLoader supplies a
 * TOSLoader, and onLoadFinished closes the spinner, stores the string and calls setTos. Null or
 * empty text brings up an error dialog whose OK button finishes the host activity with a result
 * code. The spinner is created in onCreateView, which runs before onActivityCreated, so it already
 * exists when results arrive.
 */
package com.seldato.general.tos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

public class TOSFragment extends SherlockFragment implements
LoaderManager.LoaderCallbacks<String> {
	private String mToS;
	ProgressDialog progressDialog;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initLoader reuses an existing loader with id 0, so after a configuration change a result
		// it already holds is delivered again to onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		return new TOSLoader(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View res =inflater.inflate(R.layout.tos_fragment, container, false);

		// Not cancelable, so the user cannot close the spinner before the load finishes.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	
		progressDialog.incrementProgressBy(0);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.ip_Loading));
		progressDialog.show();

		return res;
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {

	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		// Guards against a result arriving before onCreateView has built the spinner.
		if (progressDialog!=null)
			progressDialog.dismiss();
		mToS = data;
		setTos();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		LogUplay.e("FRAG", "onStop called");
		super.onStop();
	}

	public void setTos() {
		// Null and "" both take the error branch.
		if (mToS != null && mToS.length() > 0) {
			// getView() is only non-null after onCreateView has returned its layout.
			TextView textView = (TextView) getView().findViewById(
					R.id.tosTextView);
			textView.setMovementMethod(new ScrollingMovementMethod());
			textView.setText(mToS);
		} else {

			// Kept in a final local so the click listener can finish the same activity later.
			final Activity currentActivity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					currentActivity);
			builder.setPositiveButton(R.string.Button_Ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent();
							// 334: parse error result code
							currentActivity.setResult(334, intent);
							currentActivity.finish();
						}
					});

			builder.setMessage(getString(R.string.ip_ParsingErrorMessage))
			.setTitle(getString(R.string.Title_Error));
			// Create the AlertDialog object and show it
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

}
