package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("Registered")
public class TabsFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener 
{
	public FragmentTabHost tabHost; 
	private HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
	private TabInfo currentTab = null;
	private HashMap<String, ArrayList<Fragment>> tabFragmentStacks = new HashMap<String, ArrayList<Fragment>>();
	private boolean suppressTabCallback;
	private ContentObserver mSettingsContentObserver;
	
	private void restoreSession()
	{
		AppState appState = AppState.getInstance();
		// Looked up by the tag given in setupTabs, so this must run after setupTabs.
		final TabInfo settingsTab = tabInfos.get("Settings");
		final ProtocolSet defSet = Util.getDefaultSet();
		
		// Nothing is restored when login is disabled.
		if (appState.isLoginEnabled())
		{
			// The default set is reset before any login attempt, whether or not that attempt
			// succeeds.
			if (defSet != null)
				defSet.reset();
			
			ApiResultHandler.LoginCallback success = (loginSuccessful, resultMessage) -> onLoginResult(defSet, settingsTab, loginSuccessful, resultMessage);
			ApiResultHandler.FailureCallback failure = () -> signOutAndRefresh(defSet, settingsTab);
			
			if (UserAccount.isLoggedIn())
			{
				UserAccount.fetchMyInfo(success);
			}
			else
			{
				// Without a stored token, try to restore one from the block store.
				SecurePrefs.PrefsHelper.retrieveStoredBytes().addOnSuccessListener(blockStoreData -> onBlockStoreBytes(success, failure, blockStoreData)).addOnFailureListener(exception -> onBlockStoreError(failure, exception));
			}
		}
	}	
	
	private static void addTab(TabsFragmentActivity form, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo info, boolean selected)
	{
	    // Attach a Tab view factory to the spec
		tabSpec.setContent(form.new EmptyTabContentFactory(form));
	    String tag = tabSpec.getTag();
	 
	    // Reuse a fragment already registered under this tag, e.g. from a previously saved state.
	    info.fragment = form.getSupportFragmentManager().findFragmentByTag(tag);
	    
	    FragmentTransaction ft = form.getSupportFragmentManager().beginTransaction();
	    if (info.fragment == null) {
	        // No fragment was found under this tag, so a new one is created from the tab's class
	        // and args.
	        info.fragment = Fragment.instantiate(form, info.fragmentClass.getName(), info.args);
	        ft.add(android.R.id.tabcontent, info.fragment, info.tag);
	        // Hide it unless this tab starts out selected
	        if (!selected) ft.hide(info.fragment);
	    } else if (!selected && !info.fragment.isHidden()){
	    	// An existing fragment that should be hidden at the tab select
	        ft.hide(info.fragment);
	    } else if (selected && info.fragment.isHidden()) {
	    	// An existing fragment that should be visible at the tab select
	    	ft.show(info.fragment);
	    }
	    
	    // The transaction is run at once so info.fragment is in place before it is tagged and
	    // stored below.
	    ft.commit();
        form.getSupportFragmentManager().executePendingTransactions();
        
        ((BaseTabFragment)info.fragment).setTabTag(info.tag);
	    
	    // Create a new stack for this tab and add the main fragment to it.
	    form.tabFragmentStacks.put(tag, new ArrayList<Fragment>());
	    form.tabFragmentStacks.get(tag).add(info.fragment);
	    
	    tabHost.addTab(tabSpec);
	}
	
	private void setupTabs(Bundle savedInstanceState)
	{
        // The layout must provide a FragmentTabHost with android.R.id.tabhost and
        // android.R.id.tabcontent.
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this,getSupportFragmentManager(),android.R.id.tabcontent);
        
        if (savedInstanceState == null)
        {
        	// Every TabInfo shares this Bundle as its fragment args, so args is never null.
        	savedInstanceState = new Bundle();
        }
        
		ActionBar a=getActionBar();
		if (a != null)  a.setTitle(R.string.appFriendlyName);

		final TabInfo protocolsTab = new TabInfo("Protocols", ChapterFragment.class, savedInstanceState);
		addTab(this, this.tabHost, this.tabHost.newTabSpec("Protocols").setIndicator("", getResources().getDrawable(R.drawable.protocols_tab)), protocolsTab, true);
		tabInfos.put(protocolsTab.tag,protocolsTab);
		// Widget child indexes follow the order of the addTab calls. Reordering the tabs breaks
		// these listeners.
		tabHost.getTabWidget().getChildAt(0).setOnTouchListener(new View.OnTouchListener() 
		{
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                // Pop back to the root fragment
                final FragmentManager fm = getSupportFragmentManager();
                // Pops this tab back to its root when it is touched while already current.
                // Returning false lets the tap still change tabs.
                if (currentTab == protocolsTab && fm.getBackStackEntryCount() > 0)
                	fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return false;
            }
        });

        AppState appState = AppState.getInstance();
    	
        // Read after addTab, which is where protocolsTab.fragment is assigned.
        appState.protocolListView=(ChapterFragment) protocolsTab.fragment;
        
        Util.setActivity(this);
        Util.onTabsCreated();
                
		final TabInfo favoritesTab = new TabInfo("Favorites", FavoritesFragment.class,savedInstanceState);
		addTab(this,this.tabHost, this.tabHost.newTabSpec("Favorites").setIndicator("",getResources().getDrawable(R.drawable.favorites_tab)), favoritesTab,false);
		tabInfos.put(favoritesTab.tag,favoritesTab);
        tabHost.getTabWidget().getChildAt(1).setOnTouchListener(new View.OnTouchListener() 
		{
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                // Pop back to the root fragment
                final FragmentManager fm = getSupportFragmentManager();
                if (currentTab == favoritesTab && fm.getBackStackEntryCount() > 0)
                	fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return false;
            }
        });
		
		appState.protocolSetView=(FavoritesFragment) favoritesTab.fragment;
		
		final TabInfo contactsTab = new TabInfo("Contacts", ContactsFragment.class, savedInstanceState);
		TabHost.TabSpec spec = this.tabHost.newTabSpec("Contacts");
        spec.setIndicator("",getResources().getDrawable(R.drawable.contacts_tab));
		addTab(this,this.tabHost, spec, contactsTab,false);
		tabInfos.put(contactsTab.tag,contactsTab);
		appState.protocolStatusView=(ContactsFragment) contactsTab.fragment;    	
		
		final TabInfo settingsTab = new TabInfo("Settings", SettingsFragment.class, savedInstanceState);
		TabHost.TabSpec spec2 = this.tabHost.newTabSpec("Settings");
        spec2.setIndicator("",getResources().getDrawable(R.drawable.settings_tab));
		addTab(this, this.tabHost, spec2, settingsTab,false);
		tabInfos.put(settingsTab.tag,settingsTab);
		appState.protocolAdapter=(SettingsFragment) settingsTab.fragment;		        

        this.tabHost.setOnTabChangedListener(this);
            
	    // Default to first tab
	    appState.load();
	    // This call is made directly because currentTab is still null, so no tab has been shown
	    // yet.
	    onTabChanged("Protocols");
	}    

	private static void refreshSettings(final TabInfo settingsTab)
	{
		((SettingsFragment)settingsTab.fragment).tryStartDownloadManager();
	}

	private void refreshSettingsOnUi(final TabInfo settingsTab, Boolean loginSuccessful)
	{
		runOnUiThread(() -> refreshSettings(settingsTab));
	}

	private static void refreshSettingsTab(final TabInfo settingsTab)
	{
		((SettingsFragment)settingsTab.fragment).tryStartDownloadManager();
	}

	private void onLoginResult(ProtocolSet defSet, final TabInfo settingsTab, Boolean loginSuccessful, String resultMessage)
	{
		// After a successful login, refresh the user data and then the settings tab on the UI thread
		if (loginSuccessful && defSet != null)
		{
			UserAccount.submitDownloadLog(defSet, false, null);
			UserAccount.promptAcknowledgeReceipt(defSet, success -> refreshSettingsOnUi(settingsTab, success));
		}
		else
		{
			runOnUiThread(() -> refreshSettingsTab(settingsTab));
		}
	}

	private static void reloadSettingsAfterSignOut(final TabInfo settingsTab)
	{
		((SettingsFragment)settingsTab.fragment).tryStartDownloadManager();
	}

	private void signOutAndRefresh(ProtocolSet defSet, final TabInfo settingsTab)
	{
		UserAccount.getInstance().resetAccount();

		// Built-in sets are kept after sign-out. Only other sets are removed.
		if (defSet != null && !defSet.isBuiltIn())
		{
			ProtocolRemover pr = new ProtocolRemover(defSet);
			pr.start();
		}

		runOnUiThread(() -> reloadSettingsAfterSignOut(settingsTab));
	}

	private static void onBlockStoreBytes(ApiResultHandler.LoginCallback onLoginSuccess, ApiResultHandler.FailureCallback onLoginFailure, byte[] tokenBytes)
	{
		// A null or empty block store result counts as a failed login.
		if (tokenBytes != null && tokenBytes.length > 0)
		{
			// Decoded with the platform default charset.
			String token = new String(tokenBytes);

			UserAccount.storeToken(token);
			UserAccount.fetchMyInfo(onLoginSuccess);

			// Let the user know how they just logged in
			Util.showAlert(R.string.loginRestoredSubject, R.string.restoredFromBlockStore, null, false, false, false, false);
		}
		else
		{
			// Nothing to restore from the block store
			ApiResultHandler.handleFailure(onLoginFailure);
		}
	}

	private static void onBlockStoreError(ApiResultHandler.FailureCallback onLoginFailure, Exception e)
	{
		ApiResultHandler.handleFailure(onLoginFailure);
	}

	/**
	 * Keeps the first size+1 entries, so size 0 leaves only the root. A list of 4 trimmed with
	 * size 1 keeps 2 entries.
	 */
	private static void trimToSize(ArrayList<?> list, int size)
	{
		while (list.size() - 1 > size)
		{
			list.remove(list.size()-1);
		}
	}
	
	/**
	 * Removes all but the root fragment from a specific tab's stack
	 * @param tag The tag of the specific tab to clear.
	 */
	public void clearTabStack(String tag)
	{
		trimToSize(tabFragmentStacks.get(tag), 0);
	}

	/**
	 * Pushes a tab's stacked fragments again on top of its root fragment, after the back stack
	 * was popped.
	 * @param tag The tag of the tab to rebuild.
	 */
	private void rebuildTabStack(String tag)
	{
		ArrayList<Fragment> tabFragments = new ArrayList<Fragment>(tabFragmentStacks.get(tag));
		clearTabStack(tag);
		for (int stackIndex = 1; stackIndex < tabFragments.size(); stackIndex++)
		{
			pushTabFragment(tabFragments.get(stackIndex), tag);
		}
	}
	 
	/**
	 * Pushes a new fragment on top of the given tab's stack. The
	 * current tab's fragment gets hidden and the new fragment is shown.
	 * @param fragment The new fragment to be shown.
	 * @param tag The tab's tag.
	 */
	public void pushTabFragment(Fragment fragment, String tag)
	{
	    // Now hide the current fragment
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    // Assumes currentTab is set and is the tab named by tag. Only currentTab.fragment is
	    // hidden.
	    ft.hide(currentTab.fragment);
	    // The tag includes the stack position, e.g. "Favorites1" for the first fragment pushed on
	    // the Favorites tab.
	    ft.add(android.R.id.tabcontent, fragment, tag + tabFragmentStacks.get(tag).size());
	    ft.show(fragment);
	    // This back stack entry is what onBackStackChanged counts to find the fragment to show.
	    ft.addToBackStack(null); // Only add fragments to backstack when changing within a tab and not just from tab to tab
	    tabFragmentStacks.get(tag).add(fragment);
	    ft.commit();
	    getSupportFragmentManager().executePendingTransactions();
	}

	public void selectTab(String tag) { tabHost.setCurrentTabByTag(tag); }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		AppState.create(this);
		    
		// Respect autorotate setting if present...
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
	    {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	    }
	    else
	    {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	    }

		// Follow later changes to the autorotate setting
		final Handler handler = new Handler();
		mSettingsContentObserver = new ContentObserver(handler)
		{
		    @Override
		    public void onChange(boolean selfChange)
		    {
		        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
			    {
			        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			    }
			    else
			    {
			        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			    }
		    }
		};
		// The observer is registered on every onCreate, even when the activity then finishes
		// because it is not the task root, and unregistered in onDestroy.
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),true, mSettingsContentObserver);		

        Util.logTrace();
        
        // AppState and the orientation observer are set up before super.onCreate, so they are
        // ready before any fragment is restored.
        super.onCreate(savedInstanceState);
        
        // Any extra instance that is not the task root closes right away, before any tabs are set
        // up.
        if(!isTaskRoot())
        {
            finish();
            return;
        }
        
		setContentView(R.layout.tabs_layout);
		setupTabs(savedInstanceState);

	    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
	    {
	        @Override
	        public void onBackStackChanged()
	        {
	        	// Set while onTabChanged pops the back stack, so leaving a tab keeps its stack
	        	// list intact for it to be replayed later.
	        	if (suppressTabCallback)
	        		return;
	        	
	        	// Keep the current tab's fragment and stack in line with the back stack depth
	        	final int backStackIndex=getSupportFragmentManager().getBackStackEntryCount();
			    // The back stack depth is also this tab's stack index, because the root sits at
			    // index 0 and each push adds one back stack entry. A depth of 2 selects the
			    // fragment at index 2 and trims the list to 3 entries.
			    ArrayList<Fragment> tabFragments = tabFragmentStacks.get(currentTab.tag);
			    
			    currentTab.fragment = tabFragments.get(backStackIndex);
			    trimToSize(tabFragments, backStackIndex);
	        	
	        	Util.log("Set fragment to that at index "+backStackIndex);
	        }
	    });	    	
	    
		if (savedInstanceState == null)
		{
			Util.log("savedInstanceState is null");
			// With no saved state, launch code 24 opens the Settings tab.
			if (Util.getLaunchCode()==24)
				tabHost.setCurrentTabByTag("Settings");
		}
		else
		{
			Util.log("savedInstanceState: tab = "+savedInstanceState.getString("tab"));
			// Reads the tag that onSaveInstanceState stored under "tab".
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	    
	    restoreSession();
    }
	
	@Override
	protected void onDestroy()
	{
		Util.logTrace();
		Util.onTabsDestroyed();
		getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		super.onDestroy();
	}
	
    @Override
    public void onPause()
    {
        super.onPause();
        Util.logTrace();
        // The activity is cleared here and set again in onRestart and onResume.
        Util.setActivity(null);
        // Every tab fragment is released on pause, not just the visible one.
        for (TabInfo info : tabInfos.values())
        {  
            ((BaseTabFragment)info.fragment).release();
        }
        AppState.getInstance().saveState();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	Util.logTrace();
    	Util.setActivity(this);
    	
    	restoreSession();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	Util.logTrace();
    	AppState appState = AppState.getInstance();
    	Util.setActivity(this);
		// Refreshes only when a key is set and differs from the one last loaded.
		if (appState.currentKey != null && !appState.currentKey.equals(appState.loadedKey))
			Util.refresh(null, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle out)
    {
    	Util.log("Saving tab with tag "+tabHost.getCurrentTabTag());
    	out.putString("tab",tabHost.getCurrentTabTag());
        super.onSaveInstanceState(out);
    }

	@Override
	public void onTabChanged(String tag) 
	{
		// An unknown tag gives null here, which then fails below.
		TabInfo newTab = this.tabInfos.get(tag);
	    FragmentManager fm = getSupportFragmentManager();

	    // If the new tab is the same as the current tab, do nothing.
	    if (currentTab == newTab)
	    {
	    	return;
	    }
	    
	    // The previous tab may have a back stack of multiple fragments. All that need removal first.
	    final int backStackIndex=fm.getBackStackEntryCount();
	    if (backStackIndex > 0)
	    {
	    	// Pops every back stack entry without letting the listener trim the tab stack being
	    	// left.
	    	suppressTabCallback = true;
	    	fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    	suppressTabCallback = false;
	    	
	    	// And in the UI the remaining fragment will be the first in the tab stack
	    	if (currentTab != null)
	    		currentTab.fragment = tabFragmentStacks.get(currentTab.tag).get(0);
	    	else
	    		newTab.fragment = tabFragmentStacks.get(tag).get(0);
	    }

	    FragmentTransaction ft = fm.beginTransaction();
		if (currentTab != null && currentTab.fragment != null)
		{
			ft.hide(currentTab.fragment);
		}
		
		if (newTab.fragment == null) {
			newTab.fragment = Fragment.instantiate(this, newTab.fragmentClass.getName(), newTab.args);
			ft.add(android.R.id.tabcontent, newTab.fragment, newTab.tag);
			Util.log("Added fragment "+newTab.fragment);
		} else {
		    ft.show(newTab.fragment);
		}

		// When the new tab refuses selection, the transaction is never committed and the host is
		// switched back to the current tab. That switch re-enters onTabChanged. The current tab's
		// stack, popped above, is then rebuilt on top of its root fragment.
		if (currentTab != null && !((BaseTabFragment)newTab.fragment).canBeSelected())
		{
			this.selectTab(currentTab.tag);
			rebuildTabStack(currentTab.tag);
		}
		else
		{
			currentTab = newTab;
			ft.commit();
			// A failure to run pending transactions is only logged, and the stack rebuild below
			// still runs.
			try {
				getSupportFragmentManager().executePendingTransactions();
			} catch (IllegalStateException e1) {
				Util.log("Ignoring exception for executing pending transaction: "+e1.getMessage());
			}
			
			// Rebuild the new tab's stack on top of its root fragment
			rebuildTabStack(newTab.tag);
			
			// Opening the settings tab prompts to add a protocol.
			if (newTab.fragment == AppState.getInstance().protocolAdapter)
			{
				((SettingsFragment)newTab.fragment).promptAddProtocol();
			}		
		}
	}

	/**
	 * TabInfo holds all the data required for the tab. It is added using
	 * addTab(). The Fragment can be null and will be set when selected. args
	 * holds the Bundle arguments for the Fragment.
	 */
	private class TabInfo
	{
		private String tag;
		private Class fragmentClass;
	    private Bundle args;
	    private Fragment fragment;

	    /**
	     * The fragment field stays null until addTab or onTabChanged assigns it.
	     */
	    TabInfo(String tag, Class frgClass, Bundle args)
	    {
	        this.tag = tag;
	        this.fragmentClass = frgClass;
	        this.args = args;
	    }
	}

	/**
	 * Supplies empty tab content views; the tab fragments are shown separately
	 */
	class EmptyTabContentFactory implements TabHost.TabContentFactory
	{
		private final Context context;

		EmptyTabContentFactory(Context c)
		{
			context = c;
		}

		@Override
		public View createTabContent(String tag)
		{
			// A zero-size placeholder, since the tab content is shown by fragments placed in
			// tabcontent.
			View emptyView = new View(context);
			emptyView.setMinimumWidth(0);
			emptyView.setMinimumHeight(0);
			return emptyView;
		}
	}	
}
