/*
 * Runs a people search from a text field and shows the results in a list through
 * FriendsSearchAdapter. Pressing Enter trims and validates the text; a valid entry is stored in
 * mSearchString, and search() then initialises or restarts loader 0. onCreateLoader builds a
 * FriendsSearchListLoader from the current mSearchString and shows the progress view, and
 * onLoadFinished hands the results to the adapter and hides that view. The friends list given to
 * the constructor is kept in the arguments and passed to the adapter so rows can show their
 * relation. The search string is saved with the instance state and run again on recreation, which
 * relies on onCreateView having already set mListView and mProgressContainer.
 */
package com.seldato.client.friends.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.SharedMethods;
import com.seldato.tools.Utils;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This dialog is used to manage friends search functionality.
 *
 */

public class FriendsSearchFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<HashMap<String, Object>>> {

    FriendsSearchAdapter mAdapter;
    /**
     * Picks initLoader for the first search and restartLoader for each later one.
     */
    boolean isInitLoaded;
    FriendsSearchListLoader mLoader;

    ListView mListView;
    View mProgressContainer;

    String mSearchString;
    /**
     * Passed to the adapter in onActivityCreated, so setFriends changes the rows only if it is
     * called before that.
     */
    ArrayList<HashMap<String, Object>> mFriends;

    /**
     * The framework uses this constructor when recreating the fragment; mFriends then comes back
     * from the arguments that the other constructor set.
     */
    public FriendsSearchFragment() {
    }

    /**
     * Stored in the arguments so a copy recreated through the no-argument constructor can restore
     * the list.
     */
    public FriendsSearchFragment(ArrayList<HashMap<String, Object>> friends) {
        mFriends = friends;
        Bundle arguments = new Bundle();
        arguments.putSerializable("object", friends);
        setArguments(arguments);
    }

    /**
     * Validate Search String
     *
     * @param searchInput
     * @return
     */
    public boolean isValidateSearch(String searchInput) {
        boolean isValidInput = false;

        // When this check fails, an error alert is shown and false is returned.
        if (!Utils.isStrEmpty(searchInput) && Utils.isValidUsername(searchInput)) {
            isValidInput = true;
        } else {
            SharedMethods.showAlertError(getActivity(), getString(R.string.Title_Error),
                    getString(R.string.ip_LoginUsername) + " " + getString(R.string.ip_UsernameWrongFormatMessage),
                    false);
        }

        return isValidInput;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A list from the constructor or setFriends takes precedence; the arguments are used only
        // when the field is still null.
        if (mFriends == null && getArguments() != null)
            mFriends = (ArrayList<HashMap<String, Object>>) getArguments().getSerializable("object");
        mAdapter = new FriendsSearchAdapter(getActivity());
        mAdapter.setCurrentFriends(mFriends);
        mListView.setAdapter(mAdapter);

        // Only a non-empty saved search is run again; nothing is saved until a search has been
        // accepted.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mSearchString = savedInstanceState.getString("search");

            if (!Utils.isStrEmpty(mSearchString)) {
                search();
            }
        }
    }

    /**
     * Loader initialization
     *
     * @param id
     * @param args
     * @return
     */
    @Override
    public Loader<List<HashMap<String, Object>>> onCreateLoader(int id, Bundle args) {
        // The string is read at creation time, so a new search must go through restartLoader for
        // it to take effect.
        mLoader = new FriendsSearchListLoader(this.getActivity(), mSearchString);
        // The progress view appears whenever a loader is created and is hidden only in
        // onLoadFinished.
        mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.fade_in));
        mProgressContainer.setVisibility(View.VISIBLE);

        return mLoader;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        final EditText searchText = (EditText) view.findViewById(R.id.searchText);
        mProgressContainer = view.findViewById(R.id.progressContainer);
        mListView = (ListView) view.findViewById(R.id.searchResultList);
        searchText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Only the Enter key-down event is handled; every other key returns false and
                // passes through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String validateStr = searchText.getText().toString();

                    if (validateStr != null) {
                        validateStr = validateStr.trim();
                        // The trimmed text is written back with the cursor at its end; for
                        // example, "  bob " becomes "bob".
                        searchText.setText(validateStr);
                        searchText.setSelection(validateStr.length());
                    }

                    // Cleared first, so an invalid entry leaves no search string to save or reuse.
                    mSearchString = null;

                    if (isValidateSearch(validateStr)) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                        mSearchString = validateStr;
                        search();
                    }

                    // Enter is consumed even when validation fails, so the field does not act on
                    // it further.
                    handled = true;
                }

                return handled;
            }
        });

        // A new view starts with initLoader on its first search, unless the fragment's loader
        // outlived the old view: that one is restarted, so it takes the new search string.
        isInitLoaded = getLoaderManager().getLoader(0) != null;

        return view;
    }

    /**
     * Set resulted data in adapter on Load finished
     *
     * @param loader
     * @param data
     */
    @Override
    public void onLoadFinished(Loader<List<HashMap<String, Object>>> loader, List<HashMap<String, Object>> data) {
        // null data clears the list; otherwise the results replace the previous rows.
        mAdapter.setData(data);
        mProgressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<HashMap<String, Object>>> loader) {
        // Acts on the most recently created loader and gives it the current search string before
        // resetting it.
        mLoader.setInputValue(mSearchString);
        mLoader.onReset();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search", mSearchString);
    }

    /**
     * Starts the search loader, or restarts it if it was already started.
     */
    public void search() {
        // The loader runs only when alertNetworkNotReachable returns false.
        if (!SharedMethods.alertNetworkNotReachable(getActivity())) {
            if (!isInitLoaded) {
                getLoaderManager().initLoader(0, null, this);
                isInitLoaded = true;
            } else {
                // Restarting makes the manager call onCreateLoader again, which picks up the new
                // mSearchString.
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    public void setFriends(ArrayList<HashMap<String, Object>> friends) {
        this.mFriends = friends;
    }
}
