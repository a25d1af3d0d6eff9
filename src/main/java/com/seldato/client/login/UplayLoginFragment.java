/*
 * Builds the login screen from a layout and keeps a handle to its progress overlay, which callers
 * show and hide around a login. When the host is a UplayLoginActivity, two buttons get that
 * activity as their shared click listener. The activity's mIsLoginButtonSwaps flag then decides
 * which button offers Facebook login and which offers account creation, recorded in each button's
 * text, tag and icon.
 */
package com.seldato.client.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.uplaysdklib.R;

public class UplayLoginFragment extends SherlockFragment {
	
	static String FRAGMENT_TAG = "LoginFragmentTag";
	
	/**
	 * Stays null until onCreateView runs, so the loading methods do nothing before the view
	 * exists.
	 */
	View mProgressContainer;
	

	
    private void setButtonTextUnderlined(Activity activity, Button button, int buttonResId) {

    	String buttonText = activity.getString(buttonResId);
    	SpannableString content = new SpannableString(buttonText);
        // The span runs from 0 to the string's length, so the whole label is underlined; an empty
        // string gets a zero-length span.
        content.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
        button.setText(content);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Passing false leaves attaching the view to the fragment framework.
		View root = inflater.inflate(R.layout.login_fragment, container, false);
		mProgressContainer = root.findViewById(R.id.progressContainer);
		swapLoginButton(root);
		return root;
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
        super.onStop();
       
    }
    
    /**
     * Shows the loading background over the form while a login runs.
     */
    public void enableLoadingBG() {
    	if (mProgressContainer != null) {
    		mProgressContainer.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Hides the loading background, giving the form back to the user.
     */
    public void disableLoadingBG() {
    	if (mProgressContainer != null) {
    		mProgressContainer.setVisibility(View.GONE);
    	}
    }

    public void swapLoginButton(View root)
    {
    	FragmentActivity activity = this.getActivity();
    	// Under any other host activity the buttons keep the layout's text and get no click
    	// listeners.
    	if(activity instanceof UplayLoginActivity)
    	{
    		UplayLoginActivity uplayLoginActivity = (UplayLoginActivity)activity;
	    	
	        boolean isLoginButtonSwaps = uplayLoginActivity.mIsLoginButtonSwaps;
	        
	    	Button fbLoginButton = (Button)root.findViewById(R.id.fbLoginBtn);
	    	Button createAccountButton = (Button)root.findViewById(R.id.createAccountBtn);
	    	// Both buttons share one listener, so the tags set below, not the view ids, carry each
	    	// button's current role.
	    	fbLoginButton.setOnClickListener(uplayLoginActivity);
	    	createAccountButton.setOnClickListener(uplayLoginActivity);
	    	if(isLoginButtonSwaps)
	    	{
	    	    // 로그인 화면에서 Facebook 로그인 버튼과 Uplay로그인버튼이 있는데, Facebook 로그인 버튼을 Uplay 회원가입버튼으로 사용하고, Uplay로그인버튼을 Facebook로그인버튼으로 사용한다.
	    		fbLoginButton.setText(R.string.ip_CreateAccountTitle);
	    		setButtonTextUnderlined(activity, createAccountButton, R.string.ip_LoginWithFbBtn);
	
	    		fbLoginButton.setTag("createAccountTag");
	    		createAccountButton.setTag("fbLoginBtnTag");
	    	    // Removes the Facebook logo, since this button now creates an account.
	    	    fbLoginButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	    	}
	    	else
	    	{
	    		fbLoginButton.setText(R.string.ip_LoginWithFbBtn);
	    		setButtonTextUnderlined(activity, createAccountButton, R.string.ip_CreateAccountTitle);
	
	    		fbLoginButton.setTag("fbLoginBtnTag");
	    		createAccountButton.setTag("createAccountTag");
	    	    // Puts the Facebook logo at the button's left edge.
	    	    fbLoginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logo_fb, 0, 0, 0);
	    	}
    	}
    }
}
