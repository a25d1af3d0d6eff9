/*
 * Lists the FAQ questions using a loader. onActivityCreated attaches the adapter, switches to the
 * progress view and starts loader 0. That loader's background task turns each question resource
 * into a map with a "title" entry. onLoadFinished hands the maps to the adapter and reveals the
 * list, and onLoaderReset empties it. The two-argument setListShown drives the visibility of the
 * progress and list containers, tracking the current state in mListShown and ignoring calls that
 * would not change it.
 */
package com.seldato.general.faq;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaqListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<HashMap<String, String>>>
{
	FaqListArrayAdapter mAdapter;
	View mProgressContainer;

	View mListContainer;

	/**
	 * True when the list container is visible; it is set in onCreateView and afterwards changed
	 * only through setListShown.
	 */
	boolean mListShown;

	public ListView mList;

	public FaqListFragment()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		LogUplay.w("his tory onActivityCreated", "1");
		mAdapter = new FaqListArrayAdapter(getActivity());

		setListAdapter(mAdapter);
		// Because onCreateView left mListShown true, this call really does swap to the progress
		// view until the load finishes.
		setListShown(false);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<HashMap<String, String>>> onCreateLoader(int id, Bundle args)
	{
		AsyncTaskLoader<List<HashMap<String, String>>> loader = new AsyncTaskLoader<List<HashMap<String, String>>>(getActivity())
		{

			@Override
			public List<HashMap<String, String>> loadInBackground()
			{
				ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

				int faq_ques[] = { R.string.ip_FAQ_Q1, R.string.ip_FAQ_Q2, R.string.ip_FAQ_Q3, R.string.ip_FAQ_Q4, R.string.ip_FAQ_Q5, R.string.ip_FAQ_Q6, R.string.ip_FAQ_Q7,
						R.string.ip_FAQ_Q8, R.string.ip_FAQ_Q9, R.string.ip_FAQ_Q11, R.string.ip_FAQ_Q12 };
				// Row i holds question i, so a tapped row's index matches the index the answer
				// fragment uses.
				for (int i = 0; i < faq_ques.length; i++)
				{

					HashMap<String, String> map = new HashMap<String, String>();

					map.put("title", getContext().getString(faq_ques[i]));
					result.add(map);

				}
				return result;
			}
		};
		// forceLoad starts the background task right away; this anonymous loader has no start hook
		// of its own that would trigger a load.
		loader.forceLoad();
		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_list, container, false);

		RadioGroup rg = (RadioGroup) v.findViewById(R.id.buttongroup);
		rg.setVisibility(View.GONE);

		mList = (ListView) v.findViewById(android.R.id.list);
		mList.setItemsCanFocus(true);

		mListContainer = v.findViewById(R.id.listContainer);
		mProgressContainer = v.findViewById(R.id.progressContainer);

		// Marks the list as visible so the later setListShown(false) is not skipped by the early
		// return.
		mListShown = true;

		return v;
	}

	@Override
	public void onLoadFinished(Loader<List<HashMap<String, String>>> loader, List<HashMap<String, String>> data)
	{
		mAdapter.setData(data);
		// The switch is animated only while the fragment is resumed; otherwise the views swap
		// instantly.
		if (isResumed())
		{
			setListShown(true);
		} else
		{
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<HashMap<String, String>>> loader)
	{
		// Drops the rows once the loader's data is no longer valid.
		mAdapter.setData(null);
	}

	public void refreshTableViews()
	{
		// Discards the current loader and runs loader 0 again, which reloads the question titles.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void setListShown(boolean shown)
	{
		setListShown(shown, true);
	}

	public void setListShown(boolean shown, boolean animate)
	{
		// Skips calls that would not change the state, so animations are not replayed for an
		// unchanged state.
		if (mListShown == shown)
		{
			return;
		}
		mListShown = shown;
		if (shown)
		{
			if (animate)
			{
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else
		{
			if (animate)
			{
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the list's layout space while the progress view is shown.
			mListContainer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setListShownNoAnimation(boolean shown)
	{
		setListShown(shown, false);
	}
}
