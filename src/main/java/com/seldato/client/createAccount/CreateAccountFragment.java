/*
 * Runs an account-creation form with five text fields (username, email, password, confirmation and
 * age). Each field is checked when it loses focus, and all five are checked together on submit
 * before the data goes to a remote service. mViewFields is indexed by the int constants; it holds
 * each field's view and string ids and caches the field's last text, which the submit path sends,
 * so every field must be checked before sending. Submitting makes sure legal opt-ins are loaded,
 * asks the service to validate, then to create the account. Server errors are mapped back onto the
 * fields, and username suggestions appear as tappable buttons. On success the returned account
 * data goes into shared preferences and the host activity finishes.
 */
package com.seldato.client.createAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.general.tos.LegalOptins;
import com.seldato.general.tos.TOSorPPHelper;
import com.seldato.services.AuthenticationService;
import com.seldato.services.CreateAccountService;
import com.seldato.services.TOSService;
import com.seldato.services.responses.CreateAccountServiceResponse;
import com.seldato.services.responses.TOSServiceResponse;
import com.seldato.tools.Utils;
import com.seldato.ui.ButtonView;
import com.seldato.ui.EditTextView;
import com.seldato.ui.TextFontView;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Serves as the click listener for the submit and suggestion buttons, the focus listener for all
 * five fields, and the back listener that dismisses the keyboard.
 */
public class CreateAccountFragment extends SherlockFragment implements View.OnClickListener, View.OnFocusChangeListener, EditTextView.OnBackListener {

    /**
     * One entry per form field, indexed by USERNAME through AGE; built in setViewFields and read
     * by every validation and error path.
     */
    private ViewFields[] mViewFields;
    /**
     * Field index used for an error code that maps to no field.
     */
    public static final int INVALID = -1;
    /**
     * Field indexes into mViewFields, also stored as each edit text's tag so the shared editor
     * listener can find the next field.
     */
    public static final int USERNAME = 0;
    public static final int EMAIL = 1;
    public static final int PASSWORD = 2;
    public static final int CONFIRM_PASSWORD = 3;
    public static final int AGE = 4;
    public static final int USERNAME_UNAVAILABLE = 10;
    /**
     * Holds the three username suggestion buttons; hidden until the server reports the chosen
     * username as unavailable.
     */
    private RelativeLayout mOptionsLayout;
    private Button[] mUsernameOptionsButtons;

    /**
     * Device country, read once when the view is created and sent with the account data.
     */
    private String mCountry;
    /**
     * Built once in onCreateView and shown for the whole validate-and-create round trip; every
     * exit of that path dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Null until a legal opt-ins fetch returns a value; createAccount fetches again if it is still
     * null, and its key is sent with the account data.
     */
    private LegalOptins mLegalOptIns;

    private TOSorPPHelper mTOSorPPHelper;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);


        // setting view fields:
        setViewFields(view);

        // Prefetches legal opt-ins only when the network is reachable; if this fetch has not
        // returned a value by submit time, createAccount fetches again.
        if (SharedMethods.isReachable(getActivity())) {
            TOSService tosService = new TOSService();
            tosService.setTOSServiceCallback(new TOSServiceResponse() {
                @Override
                public void onTaskComplete(String string, Object legalOptins) {
                    mLegalOptIns = (LegalOptins)legalOptins;
                    // The helper gets the same object through a static setter, so later helper
                    // instances can use it.
                    TOSorPPHelper.setLegalOptins(mLegalOptIns);
                }
            });

            tosService.getLegalOptins();
        }

        mCountry = UplayData.INSTANCE.getDeviceCountry();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.incrementProgressBy(0);
        // Not cancelable, so the user cannot dismiss it while a request is in flight.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.ip_Loading));
        return view;
    }

    /**
     * Wires every view the form uses; it must run before any validation, because all other methods
     * read mViewFields, mOptionsLayout and the option buttons.
     */
    private void setViewFields(View view) {
        // initialize the mViewFields
        mViewFields = new ViewFields[5];
        mViewFields[USERNAME] = new ViewFields(view, R.id.o_username_lbl, R.id.o_err_username, R.string.ip_UsernameWrongFormatMessage, R.string.ip_FieldIsEmptyMessage,
                                               R.id.o_username_form, R.id.o_username, R.id.o_chk_username, true);
        mViewFields[EMAIL] = new ViewFields(view, R.id.o_email_lbl, R.id.o_err_email, R.string.ip_EmailWrongFormatMessage, R.string.ip_FieldIsEmptyMessage,
                                            R.id.o_email_form, R.id.o_email, R.id.o_chk_email, true);
        mViewFields[PASSWORD] = new ViewFields(view, R.id.o_password_lbl, R.id.o_err_password, R.string.ip_PasswordWrongFormatMessage,
                R.string.ip_FieldIsEmptyMessage, R.id.o_password_form, R.id.o_password, R.id.o_chk_password, true);
        mViewFields[CONFIRM_PASSWORD] = new ViewFields(view, R.id.o_confirm_password_lbl, R.id.o_err_not_match,
                R.string.ip_PasswordAndConfirmPasswordNotIdenticalMessage, R.string.ip_FieldIsEmptyMessage,
                R.id.o_confirm_password_form, R.id.o_confirm_password, R.id.o_chk_confirm, true);
        mViewFields[AGE] = new ViewFields(view, R.id.o_age_lbl, R.id.o_err_age, R.string.ip_EmailWrongFormatMessage, R.string.ip_FieldIsEmptyMessage,
                                          R.id.o_age_form, R.id.o_age, R.id.o_chk_age, true);

        // looping through all fields and set their tags, back and editor action listeners
        for (int i = 0; i <= AGE; i++) {
            EditTextView editTextView = (EditTextView)view.findViewById(mViewFields[i].mEditTextId);
            editTextView.setTag(i);
            editTextView.setOnBackListener(this);
            // Set the action listener
            editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Next on fields 0 to 3 moves focus to the field at tag + 1 (tag 1, email,
                    // moves to password). Focusable-in-touch-mode is set again because
                    // onBackPressed turns focusability off.
                    if ((Integer)v.getTag() < AGE && actionId == EditorInfo.IME_ACTION_NEXT) {
                        EditTextView editTextView = (EditTextView)view.findViewById(mViewFields[((Integer)v.getTag()) + 1].mEditTextId);
                        editTextView.setFocusableInTouchMode(true);
                        editTextView.requestFocus();
                        hideUsernameOptions();
                        return true;
                    }
                    else if ((Integer)v.getTag() == AGE && actionId == EditorInfo.IME_ACTION_DONE) {
                        if (validateForm()) {
                            createAccount();
                        }
                        else {
                            toggleErrSubmit();
                        }
                    }

                    return false;
                }
            });
        }

        // set listeners
        EditTextView editTextView;
        editTextView = (EditTextView)view.findViewById(R.id.o_username);
        editTextView.setFocusable(true);
        editTextView.setOnFocusChangeListener(this);

        editTextView = (EditTextView)view.findViewById(R.id.o_email);
        editTextView.setFocusable(true);
        editTextView.setOnFocusChangeListener(this);

        editTextView = (EditTextView)view.findViewById(R.id.o_password);
        editTextView.setFocusable(true);
        editTextView.setOnFocusChangeListener(this);

        editTextView = (EditTextView)view.findViewById(R.id.o_confirm_password);
        editTextView.setFocusable(true);
        editTextView.setOnFocusChangeListener(this);

        editTextView = (EditTextView)view.findViewById(R.id.o_age);
        editTextView.setFocusable(true);
        editTextView.setOnFocusChangeListener(this);

        // set text view listener
        TextFontView textFontView = (TextFontView)view.findViewById(R.id.o_chk_tos_and_policy);
        // Set as spannable so the custom movement method can find and highlight the link spans in
        // it.
        textFontView.setText(new TOSorPPHelper(getActivity(), getResources(), null).getTOSandPPText(), TextView.BufferType.SPANNABLE);
        textFontView.setMovementMethod(new LinkTouchMovementMethod());

        // set button listeners
        ButtonView buttonView = (ButtonView)view.findViewById(R.id.o_submit);
        buttonView.setOnClickListener(this);

        // set optional listeners
        mOptionsLayout = (RelativeLayout)view.findViewById(R.id.o_username_options);
        mOptionsLayout.setVisibility(View.GONE);

        // Three suggestion slots; all start hidden and are filled by showUsernameOptions.
        mUsernameOptionsButtons = new ButtonView[3];

        mUsernameOptionsButtons[0] = (ButtonView)view.findViewById(R.id.o_username_option1);
        mUsernameOptionsButtons[0].setOnClickListener(this);
        mUsernameOptionsButtons[0].setVisibility(View.GONE);

        mUsernameOptionsButtons[1] = (ButtonView)view.findViewById(R.id.o_username_option2);
        mUsernameOptionsButtons[1].setOnClickListener(this);
        mUsernameOptionsButtons[1].setVisibility(View.GONE);

        mUsernameOptionsButtons[2] = (ButtonView)view.findViewById(R.id.o_username_option3);
        mUsernameOptionsButtons[2].setOnClickListener(this);
        mUsernameOptionsButtons[2].setVisibility(View.GONE);
    }

    /**
     * Suggestion buttons copy their text into the username field. Submit validates all fields,
     * then either creates the account or shows the error look on the submit button.
     */
    @Override
    public void onClick(View v) {
        View view = getView();

        int id = v.getId();
        if (id == R.id.o_username_option1) {
            EditTextView editTextView = (EditTextView)view.findViewById(R.id.o_username);
            // Nothing is checked here; the new username is checked on the next focus loss or on
            // submit.
            editTextView.setText(((ButtonView)v).getText().toString());
        }
        else if (id == R.id.o_username_option2) {
            EditTextView editTextView = (EditTextView)view.findViewById(R.id.o_username);
            editTextView.setText(((ButtonView)v).getText().toString());
        }
        else if (id == R.id.o_username_option3) {
            EditTextView editTextView = (EditTextView)view.findViewById(R.id.o_username);
            editTextView.setText(((ButtonView)v).getText().toString());
        }
        else if (id == R.id.o_submit) {
            if (validateForm()) {
                createAccount();
            }
            else {
                toggleErrSubmit();
            }
        }
    }

    /**
     * Uses &= rather than && so every field is checked and shows its own error even after one
     * fails; each call also refreshes the field's cached mFieldText, which performCreateAccount
     * sends.
     */
    public boolean validateForm() {
        boolean valid;

        valid = checkAndToggleField(USERNAME);
        valid &= checkAndToggleField(EMAIL);
        valid &= checkAndToggleField(PASSWORD);
        valid &= checkAndToggleField(CONFIRM_PASSWORD);
        valid &= checkAndToggleField(AGE);

        return valid;
    }

    @Override
    public void onBackPressed() {
        // Called when the edit text reports a back press: hides the keyboard and drops focus from
        // the focused view. The view is made unfocusable; the Next handler restores focusability
        // in touch mode on the field it moves to.
        final View currentFocus = getActivity().getCurrentFocus();

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // reset
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            currentFocus.clearFocus();
            currentFocus.setFocusable(false);

        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus triggers a check. The field is found by matching the view id against
        // each entry's edit text id.
        if (!hasFocus) {
            boolean allValid = true;

            // validate the field that lost the focus and display its error, if any
            int id = v.getId();
            for (int i = 0; i <= AGE; i++) {
                if (mViewFields[i].mEditTextId == id) {
                    allValid &= checkAndToggleField(i);
                }
            }

            // the checked field is valid - reset the submit button
            if (allValid) {
                toggleNormalSubmit();
            }
        }
    }

    /**
     * Returns which link (terms of services or privacy policy) contains the word at the given text position, or null
     */
    private String getSpannableText(String str, int position) {
        // Space positions in order; the slot after the last space holds -1 and the unfilled slots
        // stay 0.
        int[] index = new int[150];

        int j;
        int count = 0;
        // collect the positions of the spaces in the text
        index[count] = str.indexOf(" ", 0);
        while (index[count] != -1 && count < 150) {
            count++;
            index[count] = str.indexOf(" ", index[count - 1] + 1);
        }

        for (j = 0; j < 150 && index[j] <= position; j++);

        if (j > 0 && j < 150) {
            String temp = str.substring(index[j - 1], index[j]).replace(" ", "");

            String terms = getResources().getString(R.string.mob_Terms_of_Services).toUpperCase();
            String privacy = getResources().getString(R.string.mob_Privacy_Policy).toUpperCase();

            // contains is case-sensitive and both titles are upper-cased, so the word matches only
            // in upper case. Any part of a title counts, and terms is tried before privacy.
            if (terms.contains(temp))
                return "TermsOfServices";
            if (privacy.contains(temp))
                return "PrivacyPolicy";
        }

        return null;
    }

    /**
     * Follows one pressed span through a touch gesture: it is highlighted on down and dropped if
     * the finger moves off it. On up or cancel the event reaches LinkMovementMethod only if a span
     * is still pressed.
     */
    private class LinkTouchMovementMethod extends LinkMovementMethod {
        /**
         * Span hit by the current gesture's down event, or null when none was hit or the finger
         * moved away.
         */
        private TOSorPPHelper.TouchableSpan mPressedSpan;

        @Override
        public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPressedSpan = getPressedSpan(textView, spannable, event);
                if (mPressedSpan != null) {
                    mPressedSpan.setPressed(true);
                    Selection.setSelection(spannable, spannable.getSpanStart(mPressedSpan), spannable.getSpanEnd(mPressedSpan));
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                TOSorPPHelper.TouchableSpan touchedSpan = getPressedSpan(textView, spannable, event);
                // Moving onto another span or onto plain text drops the press, so the ending event
                // is not passed on.
                if (mPressedSpan != null && touchedSpan != mPressedSpan) {
                    mPressedSpan.setPressed(false);
                    mPressedSpan = null;
                    Selection.removeSelection(spannable);
                }
            }
            else {
                if (mPressedSpan != null) {
                    mPressedSpan.setPressed(false);
                    super.onTouchEvent(textView, spannable, event);
                }
                mPressedSpan = null;
                Selection.removeSelection(spannable);
            }
            // Always reports the event as consumed, whether or not a span was hit.
            return true;
        }

        private TOSorPPHelper.TouchableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
            // Turns the touch point into a character offset: subtract the padding, add the scroll,
            // then find the line and the offset within it.
            int x = (int)event.getX();
            int y = (int)event.getY();

            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();
            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();

            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // The span is chosen by the word under the offset, not by span bounds: terms takes the
            // first TouchableSpan and privacy the second, so the text must hold them in that
            // order.
            TOSorPPHelper.TouchableSpan[] link = spannable.getSpans(0, spannable.length(), TOSorPPHelper.TouchableSpan.class);
            TOSorPPHelper.TouchableSpan touchedSpan = null;
            String textSelected = getSpannableText(textView.getText().toString(), off);
            if (textSelected != null) {
                if (textSelected.equalsIgnoreCase("TermsOfServices")) {
                    touchedSpan = link[0];
                    // The flag tells the span which of the two documents was pressed.
                    touchedSpan.SetIsTermsOfServicesClicked(true);
                }
                else if (textSelected.equalsIgnoreCase("PrivacyPolicy")) {
                    touchedSpan = link[1];
                    touchedSpan.SetIsTermsOfServicesClicked(false);
                }
            }
            return touchedSpan;
        }
    }

    /**
     * Checks one field in this order: empty, then format through isValid, then ASCII only. It
     * shows the first failure or resets the field to its normal look, and returns whether the
     * field passed.
     */
    private boolean checkAndToggleField(int i) {
        boolean fieldValid = true;
        View view = getView();

        // The user hits on this field - let's check the string:
        EditTextView editTextView = (EditTextView)view.findViewById(mViewFields[i].mEditTextId);
        // Cached text is what performCreateAccount and checkFields later read, so this is the only
        // place it gets set.
        mViewFields[i].mFieldText = editTextView.getText().toString();

        // Check if field is empty:
        if (Utils.isStrEmpty(mViewFields[i].mFieldText)) {
            // Empty fields show the shared field-is-empty message, prefixed with the field's
            // label.
            toggleErrorField(mViewFields[i].mLabelId, mViewFields[i].mErrorLabelId, mViewFields[i].mErrorEmptyStringId, mViewFields[i].mLinearLayoutId,
                    mViewFields[i].mCheckImageId, true);
            fieldValid = false;
        }
        else if (!isValid(mViewFields[i].mEditTextId)) {
            toggleErrorField(mViewFields[i].mLabelId, mViewFields[i].mErrorLabelId, mViewFields[i].mErrorStringId, mViewFields[i].mLinearLayoutId,
                    mViewFields[i].mCheckImageId, true);
            fieldValid = false;
        }
        else {
            // Check for non-Latin characters:
            if (!Utils.isPureAscii(((EditTextView)view.findViewById(mViewFields[i].mEditTextId)).getText().toString())) {

                // This message takes the label as a format argument instead of a prefix, hence
                // useLabel false below.
                String fullErrorStr = getFullErrorString(mViewFields[i].mLabelId, R.string.mob_latinCharsetOnly);
                toggleErrorField(mViewFields[i].mLabelId, mViewFields[i].mErrorLabelId, fullErrorStr, mViewFields[i].mLinearLayoutId, mViewFields[i].mCheckImageId, false);
                fieldValid = false;
            } else {
                // Field is ok - set the field as normal
                toggleNormalField(mViewFields[i].mLabelId, mViewFields[i].mErrorLabelId, mViewFields[i].mLinearLayoutId, mViewFields[i].mCheckImageId,
                        mViewFields[i].mShowCheckImage);

                // A valid username also removes any server suggestions still on screen.
                if (i == USERNAME) {
                    // Valid username - remove all the options
                    hideUsernameOptions();
                }
            }
        }

        return fieldValid;
    }

    /**
     * Fails on the first field whose cached text is empty or whose current text fails isValid. A
     * field never passed through checkAndToggleField has null cached text and counts as empty.
     */
    private boolean checkFields() {
        for (int i = 0; i <= AGE; i++) {
            if (Utils.isStrEmpty(mViewFields[i].mFieldText) || !isValid(mViewFields[i].mEditTextId)) {
                return false;
            }
        }
        return true;
    }

    /***
     * Show the error by the data as specifies in the ErrorInfo
     * @param infoArray The error information about the cause of the error
     */
    private void showCreateAccountErrors(ArrayList<AccountInfoError> infoArray) {
        AccountInfoErrorCode errorInfo;

        // One flag per field index; the first error shown on a field blocks later errors for that
        // same field.
        boolean errorsReported[] = new boolean[5];

        for (int i = 0; i <= 4; i++) {
            errorsReported[i] = false;
        }

        int fieldIndex;
        boolean useLabel;
        Resources res = getResources();
        for (AccountInfoError info : infoArray) {
            // Null entries in the server list are skipped.
            if (info == null) {
                continue;
            }

            String message = null;
            errorInfo = info.getErrorCode();

            useLabel = true;
            switch (errorInfo) {
                case UsernameWrongFormat:
                    fieldIndex = USERNAME;
                    useLabel = true;
                    message = res.getString(mViewFields[USERNAME].mErrorStringId);
                    break;

                case EmailRequired:
                    fieldIndex = EMAIL;
                    useLabel = true;
                    message = res.getString(mViewFields[EMAIL].mErrorEmptyStringId);
                    break;

                case EmailWrongFormat:
                    fieldIndex = EMAIL;
                    useLabel = true;
                    message = res.getString(mViewFields[EMAIL].mErrorStringId);
                    break;

                case PasswordTooWeak:
                case PasswordWrongFormat:
                    fieldIndex = PASSWORD;
                    useLabel = true;
                    message = res.getString(mViewFields[PASSWORD].mErrorStringId);
                    break;
                case PasswordRequired:
                    fieldIndex = PASSWORD;
                    useLabel = true;
                    message = res.getString(mViewFields[PASSWORD].mErrorEmptyStringId);
                    break;

                case UserUnderAge:
                    fieldIndex = AGE;
                    useLabel = false;
                    message = res.getString(R.string.ip_UserUnderAgeMessage);
                    break;

                // If the username already shows an error, both the suggestion message and the
                // buttons are skipped; message stays null and nothing further is shown.
                case UsernameNotAvailable:
                    fieldIndex = USERNAME;
                    useLabel = true;
                    if (!errorsReported[fieldIndex]) {
                        message = generateUsernameNotAvailableError(info.getValueSuggestion());

                        // Show the suggested usernames as options:
                        showUsernameOptions(info.getValueSuggestion());
                    }
                    break;

                case UsernameWithinPassword:
                    fieldIndex = PASSWORD;
                    useLabel = false;
                    message = res.getString(R.string.mob_Error_passwordusername);
                    break;

                case EmailNotAvailable:
                    fieldIndex = EMAIL;
                    useLabel = false;
                    message = res.getString(R.string.ip_ProfileEmailLabel) + " " + res.getString(R.string.ip_EmailNotAvailableMessage);
                    break;

                case UseOfRestrictedWord:
                    fieldIndex = USERNAME;
                    useLabel = true;
                    message = res.getString(R.string.ip_RestrictedWordMessage);
                    break;

                default:
                    fieldIndex = INVALID;
                    break;
            }

            // Each unknown error code raises its own alert; known codes never raise one.
            if (fieldIndex != INVALID) {
                if (!errorsReported[fieldIndex] && message != null) {
                    toggleErrorField(mViewFields[fieldIndex].mLabelId, mViewFields[fieldIndex].mErrorLabelId, message, mViewFields[fieldIndex].mLinearLayoutId,
                            mViewFields[fieldIndex].mCheckImageId, useLabel);

                    errorsReported[fieldIndex] = true;
                }
            }
            else { // Unknown error code
                SharedMethods.showAlertError(getActivity(), getString(R.string.Title_Error), getString(R.string.ip_ParsingErrorMessage), false);
            }
        }
    }

    /**
     * @param value
     *            the comma separated suggested values
     */
    public String generateUsernameNotAvailableError(String value) {
        String firstOfferedValue = "";
        String secondOfferedValue = "";
        String thirdOfferedValue = "";

        // Takes at most three comma-separated tokens; missing ones stay empty. Example:
        // "ann1,ann_2" gives "ann1", "ann_2" and "" as the three format arguments.
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        int offeredValuesCount = 0;
        for (offeredValuesCount = 0; offeredValuesCount < 3; offeredValuesCount++) {
            if (tokenizer.hasMoreElements()) {
                String offeredValue = (String)tokenizer.nextElement();
                switch (offeredValuesCount) {
                    case 0:
                        firstOfferedValue = offeredValue;
                        break;
                    case 1:
                        secondOfferedValue = offeredValue;
                        break;
                    case 2:
                        thirdOfferedValue = offeredValue;
                        break;
                    default:
                        break;
                }
            }
            else {
                break;
            }
        }

        return getActivity().getString(R.string.ip_UsernameNotAvailableMessage, new Object[] { firstOfferedValue, secondOfferedValue, thirdOfferedValue });
    }

    private void showUsernameOptions(String value) {
        // Shows one button per suggestion, up to three. If there is no suggestion at all the
        // container is hidden again, and buttons beyond the last suggestion keep their earlier
        // visibility.
        StringTokenizer tokenizer = new StringTokenizer(value, ",");

        mOptionsLayout.setVisibility(View.VISIBLE);
        int i = 0;
        int totalChars = 0;
        for (i = 0; i < 3; i++) {
            if (tokenizer.hasMoreElements()) {
                String offeredValue = (String)tokenizer.nextElement();
                if (offeredValue != null) {
                    // Total suggestion length, used below to decide whether three buttons fit on
                    // one row.
                    totalChars += offeredValue.length();
                }
                mUsernameOptionsButtons[i].setText(offeredValue);
                mUsernameOptionsButtons[i].setVisibility(View.VISIBLE);
            }
            else {
                if (i == 0) {
                    mOptionsLayout.setVisibility(View.GONE);
                }
            }
        }

        // The loop always runs all three passes, so this block runs after every call.
        if (i == 3) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mUsernameOptionsButtons[2].getLayoutParams();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            float width = metrics.widthPixels;
            float density = metrics.density;

            // With more than 36 characters on a screen narrower than 540 dp, the third button
            // moves under the first. Example: 14 + 13 + 12 = 39 characters on a 1080 px screen at
            // density 3 (360 dp) wraps, while the same on 600 dp stays beside the second. Passing
            // 0 to addRule turns the other rule off.
            if (totalChars > 36 && width < (540 * density)) {
                params.addRule(RelativeLayout.RIGHT_OF, 0);
                params.addRule(RelativeLayout.BELOW, R.id.o_username_option1);
                params.topMargin = (int)getActivity().getResources().getDimension(R.dimen.c_suggestion_middle);
            }
            else {
                params.addRule(RelativeLayout.RIGHT_OF, R.id.o_username_option2);
                params.addRule(RelativeLayout.BELOW, 0);
                params.topMargin = 0;
            }
        }
    }

    private void hideUsernameOptions() {
        // Hides the container and every button; called when focus moves on, when the username
        // passes, and before an account is created.
        mOptionsLayout.setVisibility(View.GONE);
        for (int i = 0; i < mUsernameOptionsButtons.length; i++) {
            mUsernameOptionsButtons[i].setVisibility(View.GONE);
        }
    }

    /** Change the Submit button indication for error */
    private void toggleErrSubmit() {
        View view = getView();
        Resources res = getResources();

        ButtonView buttonView = (ButtonView)view.findViewById(R.id.o_submit);
        // Only the colour differs from toggleNormalSubmit; both set the same text.
        buttonView.setTextColor(res.getColor(R.color.o_err));
        buttonView.setText(R.string.ip_AcceptConfirm);
    }

    /**
     * Enable the form - when all fields are valid
     */
    private void toggleNormalSubmit() {
        View view = getView();
        Resources res = getResources();

        ButtonView buttonView = (ButtonView)view.findViewById(R.id.o_submit);
        buttonView.setTextColor(res.getColor(R.color.dark));
        buttonView.setText(R.string.ip_AcceptConfirm);
    }

    /**
     * Set a field as erroneous, with the error text taken from a string resource
     */
    private void toggleErrorField(int labelId, int errorLabelId, int errorStringId, int linearLayoutId, int checkImageId, boolean useLabel) {
        Resources res = getResources();
        String message;

        // Matched by resource id, so this message is recognised wherever it is passed; it takes
        // the two password field names as format arguments.
        if (errorStringId == R.string.ip_PasswordAndConfirmPasswordNotIdenticalMessage) {
            // This message names both password fields itself - no label prefix
            message = res.getString(errorStringId, res.getString(R.string.ip_LoginPassword), res.getString(R.string.mob_Textbox_Confirmpassword));
            useLabel = false;
        }
        else {
            message = res.getString(errorStringId);
        }

        toggleErrorField(labelId, errorLabelId, message, linearLayoutId, checkImageId, useLabel);
    }

    /**
     * Set a field as erroneous and its content to be a specific given string
     * @param labelId
     *            The id of the label which describes the field
     * @param errorLabelId
     *            the id of the label with the error description
     * @param message
     *            The text set as the error
     * @param linearLayoutId
     *            the linear layout that contains field
     * @param checkImageId
     *            the image that displays the check sign or no on the field
     * @param useLabel
     *            whether the field's label is prefixed to the error message
     */
    private void toggleErrorField(int labelId, int errorLabelId, String message, int linearLayoutId, int checkImageId, boolean useLabel) {
        View view = getView();

        // In case the field has a label - add it to the error message
        // as a prefix to the error message:

        if (useLabel) {
            // The label text is read from the view each time, e.g. label "Email" makes the shown
            // text "Email " followed by the message.
            message = ((TextFontView)view.findViewById(labelId)).getText().toString() + " " + message;
        }

        TextFontView textFontView = (TextFontView)view.findViewById(labelId);
        if (textFontView != null) {
            textFontView.setTextColor(getResources().getColor(R.color.o_err));
            textFontView.setTypeface(null, Typeface.BOLD);
        }

        // The error label becomes visible with the final message; a null lookup is skipped rather
        // than failing.
        textFontView = (TextFontView)view.findViewById(errorLabelId);
        if (textFontView != null) {
            textFontView.setVisibility(View.VISIBLE);
            textFontView.setText(message);
        }

        LinearLayout linearLayout = ((LinearLayout)view.findViewById(linearLayoutId));
        if (linearLayout != null) {
            // Error frame around the field; toggleNormalField puts back the normal box drawable.
            linearLayout.setBackgroundResource(R.drawable.o_err_box);
        }
    }

    /**
     * Create an error string, combined of: The error and the input field text
     * @param labelId
     *            The id of the label which describes the field
     * @param errorStringId
     *            the id of the error string resource
     * @return The complete error string
     */
    private String getFullErrorString(int labelId, int errorStringId) {
        String fullText = "";
        View view = getView();
        TextFontView textFontView = null;
        // Get the label of the field we want to describe in the error
        if (view != null) {
            textFontView = (TextFontView)view.findViewById(labelId);
        }

        // Combine the two pieces:
        if (textFontView != null) {
            // The label text plus a trailing space is the single format argument.
            fullText = getActivity().getString(errorStringId, textFontView.getText().toString() + " ");
        }
        else {
            fullText = getActivity().getString(errorStringId);
        }

        return fullText;
    }

    /** Set the field as normal -> reset previous error indication */
    private void toggleNormalField(int labelId, int errorLabelId, int linearLayoutId, int checkImageId, boolean useCheckImage) {
        View view = getView();

        // Set normal field
        TextFontView textFontView = (TextFontView)view.findViewById(labelId);
        if (textFontView != null) {
            textFontView.setTextColor(getResources().getColor(R.color.o_text));
            textFontView.setTypeface(null, Typeface.NORMAL);
        }

        // Remove label error
        textFontView = (TextFontView)view.findViewById(errorLabelId);
        if (textFontView != null) {
            // The error label is hidden rather than cleared; its old text stays until the next
            // error replaces it.
            textFontView.setVisibility(View.GONE);
        }

        // Remove error field
        LinearLayout linearLayout = ((LinearLayout)view.findViewById(linearLayoutId));
        if (linearLayout != null) {
            linearLayout.setBackgroundResource(R.drawable.o_box);
        }

        if(labelId == 0){
            hideUsernameOptions();
        }
    }

    /**
     * Returns the validity of the given field
     * @param editTextId
     */
    private boolean isValid(int editTextId) {
        View view = getView();

        String str = ((EditTextView)view.findViewById(editTextId)).getText().toString();

        boolean valid = true;

        if (editTextId == R.id.o_username) {
            valid = Utils.isValidUsername(str);
        }
        else if (editTextId == R.id.o_email) {
            valid = Utils.isValidEmail(str);
        }
        else if (editTextId == R.id.o_password) {
            valid = isValidPassword(str);
        }
        else if (editTextId == R.id.o_confirm_password) {
            EditTextView passEditTextView = (EditTextView)view.findViewById(mViewFields[PASSWORD].mEditTextId);
            String passStr = passEditTextView.getText().toString();
            valid = str.equals(passStr);
        }
        else if (editTextId == R.id.o_age) {
            valid = isValidAge(str);
        }

        return valid;
    }

    /**
     * Accepts only a positive integer: "25" passes, while "0", "-3" and "25y" fail, the last
     * through NumberFormatException, as does a number too large for an int.
     */
    private boolean isValidAge(String age) {
        boolean validAge = false;

        try {
            if (age != null && Integer.parseInt(age) > 0) {
                validAge = true;
            }
        }
        catch (NumberFormatException e) {
            validAge = false;
        }

        return validAge;
    }

    /**
     * Only the length is checked: 8 to 16 characters inclusive, so "abcdefgh" passes and a
     * 17-character password fails.
     */
    public static boolean isValidPassword(String password) {
        boolean valid = false;

        if (password != null && password.length() >= 8 && password.length() <= 16) {
            valid = true;
        }

        return valid;
    }

    /**
     * Resets the submit look and stops when alertNetworkNotReachable reports no network. Otherwise
     * it shows the progress dialog and proceeds at once if opt-ins are loaded, or after a fresh
     * fetch.
     */
    private void createAccount() {
        toggleNormalSubmit();

        if (SharedMethods.alertNetworkNotReachable(getActivity())) {
            return;
        }

        if (progressDialog != null) {
            progressDialog.show();
        }

        hideUsernameOptions();

        if (mLegalOptIns != null) {
            performCreateAccount();
        }
        else {
            final TOSService tosService = new TOSService();
            tosService.setTOSServiceCallback(new TOSServiceResponse() {

                @Override
                public void onTaskComplete(String string, Object legalOptins) {

                    mLegalOptIns = (LegalOptins)legalOptins;
                    if (mLegalOptIns != null) {
                        performCreateAccount();
                    }
                    else {
                        // A fetch that still returns null only dismisses the dialog; no message is
                        // shown.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }

            });
            tosService.getLegalOptins();
        }
    }

    /**
     * Two-step server round trip: validateCreateAccount is sent first and its callback sends
     * createAccount with the same parameters. Values come from the mViewFields cache, so
     * validateForm must run just before, and mLegalOptIns must not be null here.
     */
    private void performCreateAccount() {
        final CreateAccountService createAccountService = new CreateAccountService();

        final String email = mViewFields[EMAIL].mFieldText;
        final String password = mViewFields[PASSWORD].mFieldText;

        // The parameters:
        final String username = mViewFields[USERNAME].mFieldText;
        final String country = mCountry;
        final String age = mViewFields[AGE].mFieldText;
        final String legalOptInsKey = mLegalOptIns.getLegalOptinsKey();
        // Both new-consent flags are sent as the string "false".
        final String newPrivacy = "false";
        final String newTermsOfService = "false";
        final HashMap parameters = createAccountService.buildCreateAccountParamters(email, username, password, country, age, legalOptInsKey,
                newPrivacy, newTermsOfService);

        createAccountService.setCreateAccountServiceCallback(new CreateAccountServiceResponse() {

            @Override
            public void onCreateAccountTaskComplete(String string, Map<String, Object> createAccResponse) {

                // Any result other than success with a non-null response only dismisses the
                // dialog.
                if (createAccResponse != null) {
                    if (string.equals("CREATE_ACCOUNT_SUCCESS")) {
                        // Forces a logout first so the new account's values replace the stored
                        // session.
                        InGameSharedMethods.forceUplayLogout();

                        FragmentActivity activity = getActivity();

                        SharedPreferences.Editor editor = activity.getSharedPreferences("UPLAY", Context.MODE_PRIVATE).edit();

                        String tokenByteStr = null;

                        // An exception skips the remaining puts, but finally still commits
                        // whatever was already put.
                        try {

                            String tokenBase64Str = createAccResponse.get("token").toString();

                            if (tokenBase64Str != null) {
                                // Both the decoded token and its base64 form are stored.
                                tokenByteStr = AuthenticationService.decodeTokenBase64Str(tokenBase64Str);
                            }

                            editor.putString("userEmail", email);
                            editor.putString("password", SharedMethods.encryptPassword(password));
                            editor.putString("userGUID", (String)createAccResponse.get("userId"));
                            editor.putString("userTokenByte", tokenByteStr);
                            editor.putString("userToken", tokenBase64Str);
                            editor.putString("userName", (String)createAccResponse.get("username"));
                            editor.putString("Ticket", (String)createAccResponse.get("ticket"));
                            editor.putString("nameOnPlatform", (String)createAccResponse.get("nameOnPlatform"));

                        }
                        catch (Exception e) {
                        }
                        finally {
                            editor.commit();
                        }

                        // Hands a result to the launching activity and finishes it; the dialog is
                        // dismissed afterwards.
                        Intent createIntent = new Intent();
                        activity.setResult(666, createIntent);
                        activity.finish();

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }


            }

            @Override
            public void onValidationTaskComplete(String validationStatus, ArrayList<AccountInfoError> validationError) {

                // Create runs on success, and also on failure when the error list is empty. A
                // non-empty list is shown on the fields instead, and any other status only
                // dismisses the dialog.
                if (validationStatus.equals("VALIDATION_SUCCESS")) {
                    // call Create Account
                    createAccountService.createAccount(parameters);
                }
                else if (validationStatus.equals("VALIDATION_FAILED")) {
                    // display the errors caught by the Validate
                    if (validationError.isEmpty()) {
                        // call Create Account
                        createAccountService.createAccount(parameters);
                    }
                    else {
                        showCreateAccountErrors(validationError);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

        // Starts the chain; the callbacks above do the rest.
        createAccountService.validateCreateAccount(parameters);
    }

    /**
     * Per-field bundle of view and string resource ids plus the last text read. mLabelString is
     * taken from the label view once, at construction, and only when a view is given.
     */
    class ViewFields {
        public int mLabelId;
        public String mLabelString;
        public int mErrorLabelId;
        public int mErrorStringId;
        public int mLinearLayoutId;
        public int mEditTextId;
        public int mErrorEmptyStringId;
        public int mCheckImageId;
        public boolean mShowCheckImage;
        public String mFieldText;

        public ViewFields(View view, int labelId, int errorLabelId, int errorStringId, int errorEmptyStringId, int linearLayoutId, int editTextId, int checkImageId,
                boolean showCheckImage) {
            this.mLabelId = labelId;
            if (view != null) {
                this.mLabelString = ((TextFontView)view.findViewById(this.mLabelId)).getText().toString();
            }
            this.mErrorLabelId = errorLabelId;
            this.mErrorStringId = errorStringId;
            this.mErrorEmptyStringId = errorEmptyStringId;
            this.mLinearLayoutId = linearLayoutId;
            this.mEditTextId = editTextId;
            this.mCheckImageId = checkImageId;
            this.mShowCheckImage = showCheckImage;
            this.mFieldText = null;
        }
    }
}
