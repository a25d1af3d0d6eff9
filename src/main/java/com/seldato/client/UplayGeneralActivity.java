/*
 * Hosts one full-screen fragment picked by the "actionState" string in the launching intent:
 * onCreate reads it and calls the matching load method, and each load method adds a new fragment
 * to R.id.fragment_container and commits. The same state picks the action bar menu, which is
 * either the terms menu or a lone close item. onOptionsItemSelected finishes, finishes with code
 * 333 for accepted terms, or opens another instance of this activity for settings. Results from
 * child screens reach onActivityResult, which closes this screen with the same code or hands terms
 * acceptance to the Facebook create-account form. The UplayData singleton is told this activity is
 * current on creation and on each returned result.
 */
package com.seldato.client;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.seldato.client.createAccount.CreateAccountFragment;
import com.seldato.client.friends.profile.FriendProfileFragment;
import com.seldato.client.friends.search.FriendsSearchFragment;
import com.seldato.client.linkFB.CreateAccountWithFBFragment;
import com.seldato.client.linkFB.CreateAndLinkFragment;
import com.seldato.client.linkFB.LinkData;
import com.seldato.client.linkFB.LinkFragment;
import com.seldato.client.profile.Profile;
import com.seldato.general.UplayData;
import com.seldato.general.WebViewFragment;
import com.seldato.general.faq.FaqAFragment;
import com.seldato.general.faq.FaqListFragment;
import com.seldato.general.settings.AboutViewFragment;
import com.seldato.general.settings.SettingsListFragment;
import com.seldato.general.tos.TOSFragment;
import com.seldato.general.units.UnitHistoryListFragment;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UplayGeneralActivity extends SherlockFragmentActivity{
    /**
     * Set once in onCreate from the intent and never changed; it decides both the fragment shown
     * and which menu onCreateOptionsMenu builds.
     */
    private String mActionState;
    /**
     * True only when the terms screen was opened with subState "CreateAccount"; it gates the
     * accept item that finishes with code 333.
     */
    private boolean mCreateAccount;


    /**
     * Returns "" in place of null so the equals check in onCreateOptionsMenu cannot throw when the
     * state is missing.
     */
    private String getActionState(){
        return mActionState == null ? "" : mActionState;
    }
    /**
     * Finishes and then relaunches with the same intent, so onCreate runs again with the same
     * actionState and subState.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    /**
     * Like the other load methods, this adds a fragment rather than replacing one, so the
     * container's current fragment is the most recently added.
     */
    public void loadAbout(){
        FragmentManager fm = getSupportFragmentManager();
        AboutViewFragment aboutview = new AboutViewFragment();
        fm.beginTransaction().add(R.id.fragment_container, aboutview).commit();
    }
    public void loadFAQ(){
        FragmentManager fm = getSupportFragmentManager();
        FaqListFragment FAQView = new FaqListFragment();
        fm.beginTransaction().add(R.id.fragment_container, FAQView).commit();
    }
    public void loadFAQA(){
        FragmentManager fm = getSupportFragmentManager();
        FaqAFragment FAQAView = new FaqAFragment();
        fm.beginTransaction().add(R.id.fragment_container, FAQAView).commit();
    }
    public void loadFriendProfile(Profile prof){
        FragmentManager fm = getSupportFragmentManager();
        FriendProfileFragment nf = new FriendProfileFragment(prof);
        fm.beginTransaction().add(R.id.fragment_container, nf).commit();
        // Rebuilds the action bar menu through onCreateOptionsMenu once the profile fragment is
        // added.
        supportInvalidateOptionsMenu();
    }
    public void loadFriendSearch(ArrayList<HashMap<String, Object>>  friendList){
        // The title is set here because onCreate clears it for every other state.
        getSupportActionBar().setTitle(R.string.ip_searchUplayUser);
        FragmentManager fm = getSupportFragmentManager();
        FriendsSearchFragment nf = new FriendsSearchFragment(friendList);
        fm.beginTransaction().add(R.id.fragment_container, nf).commit();
    }
    public void loadLinkAccount(LinkData linkData){
        FragmentManager fm = getSupportFragmentManager();
        LinkFragment nf = new LinkFragment(linkData);
        fm.beginTransaction().add(R.id.fragment_container, nf).commit();
    }
    public void loadLinkAndCreateNewAccount(LinkData linkData){
        FragmentManager fm = getSupportFragmentManager();
        CreateAndLinkFragment nf = new CreateAndLinkFragment(linkData);
        fm.beginTransaction().add(R.id.fragment_container, nf).commit();
    }
    public void loadLinkNewAccount(LinkData linkData){
        FragmentManager fm = getSupportFragmentManager();
        CreateAccountWithFBFragment nf = new CreateAccountWithFBFragment(linkData);
        fm.beginTransaction().add(R.id.fragment_container, nf).commit();
    }
    public void loadSettingsView(){
        FragmentManager fm = getSupportFragmentManager();
        SettingsListFragment settings = new SettingsListFragment();
        fm.beginTransaction().add(R.id.fragment_container, settings).commit();
    }
    public void loadTOS(){
        FragmentManager fm = getSupportFragmentManager();
        TOSFragment tosFrag = new TOSFragment();
        fm.beginTransaction().add(R.id.fragment_container, tosFrag).commit();
    }
    public void loadUnitHistory(){
        FragmentManager fm = getSupportFragmentManager();
        UnitHistoryListFragment unit = new UnitHistoryListFragment();
        fm.beginTransaction().add(R.id.fragment_container, unit).commit();
    }
    public void loadWebView(String weburlString, boolean availableSelection){
        FragmentManager fm = getSupportFragmentManager();
        WebViewFragment webview = new WebViewFragment();
        // URL and selection flag are set on the fragment before the commit, so they are in place
        // before it is attached.
        webview.setUrl(weburlString);
        webview.isUserSelectionEnable = availableSelection;
        fm.beginTransaction().add(R.id.fragment_container, webview).commit();
    }

    /**
     * A child screen, such as the settings screen opened from the menu, registers itself as
     * current activity in its own onCreate, so this screen registers again on return.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        UplayData.INSTANCE.setCurrentActivity(UplayGeneralActivity.this);

        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 122, 311, 322, 444 and 666 are passed up to the caller with an empty intent
        // and close this screen; 333 (terms accepted) reaches the Facebook create form; any other
        // code keeps it open.
        if(resultCode == 122){
            setResult(resultCode, new Intent());
            finish();
        }
        else if(resultCode == 311
                || resultCode == 322
                || resultCode == 444){
            setResult(resultCode, new Intent());
            finish();
        }
        else if(resultCode == 666){
            setResult(resultCode, new Intent());
            finish();
        }
        else if(resultCode == 333 && getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CreateAccountWithFBFragment){
            ((CreateAccountWithFBFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).acceptTOS();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale is reset before the default configuration handling runs.
        UplayData.INSTANCE.setLocale();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setIcon(R.drawable.t0_uplay_logo_image);
        //Action bar background color (API level 11+)
        if(Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
        }
        getSupportLoaderManager();
        // This layout supplies R.id.fragment_container, so it must be set before any load method
        // adds a fragment to it.
        this.setContentView(R.layout.module_view);
        UplayData singleton = UplayData.INSTANCE;
        singleton.setCurrentActivity(UplayGeneralActivity.this);
        Bundle extras = getIntent().getExtras();
        // The launching intent needs extras carrying an "actionState" string; the chain below
        // compares it to fixed state names, and a name that matches none shows no fragment.
        mActionState = extras.getString("actionState");
        if(savedInstanceState != null){
            // On recreation the fragment manager restores the screen's fragment, so no state adds
            // one again; only the terms screen's accept mode is read again.
            mCreateAccount = "CreateAccount".equals(extras.getString("subState"));
        }
        else if(mActionState.equals("LOAD_WEBVIEW")){
            if (savedInstanceState == null) {
                String weburlString = extras.getString("args0");
                // Text selection is on for every URL except the credits URL; opening credits gives
                // availableSelection false.
                boolean availableSelection = !weburlString.equals(singleton.creditsUrlString);
                loadWebView(weburlString, availableSelection);
            }
        }
        else if(mActionState.equals("LOAD_SETTINGS")){
            loadSettingsView();
        }
        else if(mActionState.equals("LOAD_UNITHISTORY")){
            loadUnitHistory();
        }
        else if(mActionState.equals("LOAD_FAQ")){
            loadFAQ();
        }
        else if(mActionState.equals("LOAD_FAQANSWER")){
            loadFAQA();
        }
        else if(mActionState.equals("LOAD_ABOUT")){
            loadAbout();
        }
        else if(mActionState.equals("LOAD_TOS")){
            String subState = extras.getString("subState");
            // Checked for null because a terms screen opened without subState is plain viewing,
            // not account creation.
            mCreateAccount = subState != null && subState.equals("CreateAccount");
            loadTOS();
        }
        else if(mActionState.equals("LOAD_LINKACCOUNT")){
            // The three link states each read the same serializable "fbObject" extra and differ
            // only in which fragment receives it.
            LinkData linkData = (LinkData) getIntent().getSerializableExtra("fbObject");
            loadLinkAccount(linkData);
        }
        else if(mActionState.equals("LOAD_LINKNEW")){
            LinkData linkData = (LinkData) getIntent().getSerializableExtra("fbObject");
            loadLinkNewAccount(linkData);
        }
        else if(mActionState.equals("LOAD_LINKANDCREATE")){
            LinkData linkData = (LinkData) getIntent().getSerializableExtra("fbObject");
            loadLinkAndCreateNewAccount(linkData);
        }
        else if(mActionState.equals("LOAD_FRIENDPROFILE")){
            // A friend profile arrives as a Parcelable under "object", while the search state
            // below reads a serializable list under the same key.
            Profile profileObj = getIntent().getParcelableExtra("object");
            loadFriendProfile(profileObj);
        }
        else if(mActionState.equals("LOAD_SEARCHFRIENDS")){
            ArrayList<HashMap<String, Object>> friendList  = (ArrayList<HashMap<String, Object>> ) getIntent().getSerializableExtra("object");
            loadFriendSearch(friendList);
        }
        else if(mActionState.equals("LOAD_CREATE_ACCOUNT")){
            // Added inline rather than through a load method, then the menu is rebuilt so the
            // close item shows.
            FragmentManager fm = getSupportFragmentManager();
            CreateAccountFragment nf = new CreateAccountFragment();
            fm.beginTransaction().add(R.id.fragment_container, nf).commit();
            supportInvalidateOptionsMenu();
        }
    }
    /**
     * The terms state inflates tos_menu and returns the superclass result; every other state gets
     * a single close item with no resource id, so selecting it falls to the final finish branch in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean toReturn = false;
        if(getActionState().equals("LOAD_TOS")){
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.tos_menu, menu);
            toReturn = super.onCreateOptionsMenu(menu);
        }
        else{
            MenuItem closeItem = menu.add(getString(R.string.ip_CloseButton));
            closeItem.setIcon(R.drawable.t0_close_icon);
            closeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            toReturn = true;
        }
        return toReturn;
    }
    /**
     * Because mCreateAccount is set again from the extras on recreation, the accept item still
     * returns 333 after a rotation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        //TOS Menu
        if (mCreateAccount && menuItemId == R.id.tos_accept) {
            // Code 333 is the value onActivityResult of the launching screen checks to call
            // acceptTOS on the Facebook create form.
            setResult(333, new Intent());
            finish();
        }
        //Settings
        else if (menuItemId == R.id.settings) {
            // Opens a new instance of this same activity in the settings state; its result comes
            // back through onActivityResult with request code 0.
            Intent in = new Intent (UplayGeneralActivity.this, UplayGeneralActivity.class);
            in.putExtra("actionState", "LOAD_SETTINGS");
            startActivityForResult(in, 0);
        }
        //generic menu finish
        else{
            // Any other item, including the close item and tos_accept outside create-account mode,
            // just closes the screen.
            finish();
        }
        // The superclass is called after the item is handled, whatever branch ran.
        return super.onOptionsItemSelected(item);
    }
}
