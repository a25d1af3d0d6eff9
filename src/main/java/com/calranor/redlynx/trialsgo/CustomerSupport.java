/*
 * Shows a support form with a category spinner, an email field and a message field, and passes a
 * valid entry to the native activity. onCreate loads localized labels and error texts, fills the
 * spinner with a placeholder at index 0 and four categories, and wires the submit and close
 * buttons. Submit checks the category, then that an email is present, then the email's shape, then
 * the message, and shows the first failing error as a toast. On success, setEmailAttributes
 * forwards the values and finishes. onWindowFocusChanged stretches the message box down to the
 * submit button.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calranor.redlynx.trialsfrontier.ggpj.R;

import java.util.ArrayList;
import java.util.List;

public class CustomerSupport extends Activity 
{
	private Button btnSubmit;
	private EditText emailAddress;
	private EditText emailMessage;
	private String emailErrorText;
	private String messageErrorText;
	private String categoryErrorText;
	private Spinner spinner;
	/**
	 * Static copy of the current instance, set in onCreate; the submit toasts take their context
	 * from it.
	 */
	private static Activity activity;
	private TextView dialogTitle;
	private TextView dialogCategoryTitle;
	private TextView emailAddressTitle;
	private TextView emailMessageTitle;
	private LinearLayout mainLayout;
	
	/**
	 * Forwards the entry to the native activity, then closes this form so it is sent only once.
	 */
	private void setEmailAttributes(String addressEmail, String message, int category)
	{
		CustomNativeActivity.getNativeActivity().setEmailAttributes(addressEmail, message, category);
		finish();
	}

	public void addListenerOnSpinnerItemSelection() 
	{
		spinner.setOnItemSelectedListener(new CustomItemSelectedListener());
	}
	
	public void addListenerOnButton() 
	{
		// Looks up the same view as onCreate, so the listener added just before stays attached.
		spinner = (Spinner) findViewById(R.id.spinner1);
	
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setText(getResources().getString(R.string.SupportDialogSubmit));
	
		btnSubmit.setOnClickListener
	    (
	    	new View.OnClickListener() 
	    	{
			   @Override
			   public void onClick(View view) 
			   {
				   // Index 0 is the placeholder, so a real category must be chosen.
				   if (spinner.getSelectedItemPosition() == 0)
				   {
					   Toast.makeText(activity.getApplicationContext(), categoryErrorText, Toast.LENGTH_LONG).show();
				   }
				   else if (emailAddress.getText().length() == 0)
				   {
					   Toast.makeText(activity.getApplicationContext(), emailErrorText, Toast.LENGTH_LONG).show();
				   }
				   else if (!emailAddress.getText().toString().contains("@") ||
						    (emailAddress.getText().toString().indexOf("@") == 0) ||
						    (emailAddress.getText().toString().indexOf("@") == emailAddress.getText().toString().length() - 1))
				   {
					   Toast.makeText(activity.getApplicationContext(), emailErrorText, Toast.LENGTH_LONG).show();
				   }
				   else if (emailMessage.getText().length() == 0)
				   {
					   Toast.makeText(activity.getApplicationContext(), messageErrorText, Toast.LENGTH_LONG).show();
				   }
				   else
				   {
					   // The spinner index is passed as the category, following the order set in
					   // onCreate: 1 login, 2 bug, 3 gameplay, 4 general.
					   setEmailAttributes(emailAddress.getText().toString(), emailMessage.getText().toString(), spinner.getSelectedItemPosition());
				   } 
			   }
	    	}
	    );
	
	}	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_support);
        // Stored before the listeners are wired, since their toasts read it.
        activity = this;
        
        //set up strings
        dialogTitle = (TextView) findViewById(R.id.support);
        dialogTitle.setText(getResources().getString(R.string.SupportDialogTitle));
        dialogCategoryTitle = (TextView) findViewById(R.id.category);
        dialogCategoryTitle.setText(getResources().getString(R.string.SupportDialogCategory));
        emailAddressTitle = (TextView) findViewById(R.id.EmailText);
        emailAddressTitle.setText(getResources().getString(R.string.SupportDialogEmail));
        emailMessageTitle = (TextView) findViewById(R.id.message);
        emailMessageTitle.setText(getResources().getString(R.string.SupportDialogDescription));
        emailErrorText = getResources().getString(R.string.SupportDialogError_InvalidEmail);
        messageErrorText = getResources().getString(R.string.SupportDialogError_InvalidDescription);
        categoryErrorText = getResources().getString(R.string.SupportDialogError_MissingFields);
        
        mainLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
        spinner = (Spinner) findViewById(R.id.spinner1);
        
        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        // The placeholder must stay first, because submit rejects index 0 and the index is sent as
        // the category.
        categories.add(getResources().getString(R.string.SupportDialogCategory_Default));
        categories.add(getResources().getString(R.string.SupportDialogCategory_Login));
        categories.add(getResources().getString(R.string.SupportDialogCategory_Bug));
        categories.add(getResources().getString(R.string.SupportDialogCategory_Gameplay));
        categories.add(getResources().getString(R.string.SupportDialogCategory_General));

        //set spinner adapter
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        emailAddress = (EditText) findViewById(R.id.emailaddress);  
        emailMessage = (EditText) findViewById(R.id.emailmessage);  
        addListenerOnSpinnerItemSelection();
        addListenerOnButton();
        
        //close button event handler
        Button btnClose = (Button) findViewById(R.id.btnClose);

        btnClose.setOnClickListener
	    (
	    	new View.OnClickListener() 
	    	{
			   @Override
			   public void onClick(View view) 
			   {
			       finish();
			   }
	    	}
		);
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Before layout the button height is 0, so resizing waits until views have been measured.
		if (btnSubmit.getHeight() != 0)
		{
			// Fills the space left above the button, e.g. layout 1000, button 100, message top 300
			// gives 600.
			emailMessage.getLayoutParams().height = mainLayout.getHeight() - btnSubmit.getHeight() - emailMessage.getTop();
		}
	}
}
