/*
 * Backs the settings menu. setData fills the rows from maps with a "title" entry, and tapping a
 * row runs the action chosen by its position. Row 1 opens the credits page, row 2 the FAQ list,
 * row 3 a support page built from the saved user token and device locale, and row 4 a logout
 * confirmation. Each of those first checks the network and shows an error alert when offline. Any
 * other position, including 0, opens the about screen without a check. Screens are opened by
 * starting the general activity for a result with an action-state extra.
 */
package com.seldato.general.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class SettingsListArrayAdapter extends ArrayAdapter<HashMap<String, String>>
{
	private Context mContext;
	private final LayoutInflater mInflater;
	boolean isItemSelected = false;

	public SettingsListArrayAdapter(Context ctx)
	{
		super(ctx, R.layout.list_item);
		mContext = ctx;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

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
	 * Returns whether the device is online; when it is not, it also shows the network error alert,
	 * so callers only need to skip their action.
	 */
	private boolean isReachable()
	{
		boolean isOnline = SharedMethods.isReachable(mContext);
		if (isOnline == false)
		{
			String title = mContext.getString(R.string.Title_Error);
			String networkerror = mContext.getString(R.string.ip_NetworkErrorMessage);
			SharedMethods.showAlertError(mContext, title, networkerror, false);
			return false;
		}
		return true;
	}

	private void logout()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				performLogoutAction();
			}
		});
		alert.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		alert.setMessage(R.string.ip_ConfirmLogout).setTitle(R.string.ip_LogoutButton);
		alert.create().show();
	}

	/**
	 * Forces the logout, then returns result code 122 to the activity that started this one and
	 * closes it; mContext must be that Activity.
	 */
	private void performLogoutAction()
	{
		InGameSharedMethods.forceUplayLogout();
		Intent result = new Intent();
		((Activity) mContext).setResult(122, result);
		((Activity) mContext).finish();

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
			itemView = mInflater.inflate(R.layout.list_item, parent, false);
		} else
		{
			itemView = view;
		}
		String title = getItem(itemPostion).get("title");

		TextView titleView = (TextView) itemView.findViewById(R.id.list_item_title);
		titleView.setText(title);

		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				 LogUplay.e("click", "here");
				UplayData uplayData = UplayData.INSTANCE;

				// Actions are tied to fixed row positions, so the rows passed to setData must stay
				// in this order.
				switch (itemPostion)
				{

				case 1:
					if (isReachable() == true)
					{
						openView("LOAD_WEBVIEW", uplayData.creditsUrlString);
					}
					break;
				case 2:
					if (isReachable() == true)
					{
						openView("LOAD_FAQ", null);
					}
					break;
				case 3:
					if (isReachable() == true)
					{
						SharedPreferences saved_values = mContext.getSharedPreferences("UPLAY", Activity.MODE_PRIVATE);
						// A missing token yields an empty string, which skips encoding and leaves
						// the t parameter empty.
						String token = saved_values.getString("userToken", "");
						// URL-encode the token
						if (token.length() != 0)
						{
							try
							{
								// Encoding keeps characters such as + or / in the token from
								// breaking the query string; if the charset name is rejected, the
								// token is sent empty.
								token = URLEncoder.encode(token, "UTF8");
							} catch (UnsupportedEncodingException e)
							{
								token = "";
							}
						}

						uplayData.setLocale();

						String locale = uplayData.deviceLocale;
						// Any locale starting with "da", for example "da", becomes "da-DK" in the
						// lang parameter; other locales pass through unchanged.
						if (locale.startsWith("da"))
							locale = "da-DK";

						String url = uplayData.loginWebUrl + "/UplaySupport.aspx?genomeId=" + uplayData.gameGenomeId + "&t=" + token
								+ "&nextUrl=http%3a%2f%2fwww.uplay.com&ShowLogo=false&lang=" + locale;

						openView("LOAD_WEBVIEW", url);
					}
					break;
				case 4:
					if (isReachable() == true)
					{
						logout();
					}

					break;
				default:
					openView("LOAD_ABOUT", null);
					break;
				}

			}
		});

		return itemView;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Every row is clickable while isItemSelected is false; once it is true, all rows report
		// themselves as disabled.
		if (isItemSelected == false)
		{
			return true;
		}
		return false;
	}

	public void onTosView()
	{
		Intent intent = new Intent(mContext, UplayGeneralActivity.class);
		intent.putExtra("actionState", "LOAD_TOS");
		((FragmentActivity) mContext).startActivityForResult(intent, 0);
	}

	/**
	 * The URL is attached as "args0" only when it is non-empty, so the FAQ and about states start
	 * without it.
	 */
	public void openView(String state, String urlstring)
	{
		// init intents
		Intent intent = new Intent(mContext, UplayGeneralActivity.class);
		intent.putExtra("actionState", state);
		if (urlstring != null && urlstring.length() > 0)
			intent.putExtra("args0", urlstring);
		((FragmentActivity) mContext).startActivityForResult(intent, 0);
	}
}
