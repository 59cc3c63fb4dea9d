/*
 * Provides a base fragment for plugin screens that load layouts, strings, drawables, colors and
 * dimensions through a ResourceHelper built from the host activity and the subclass's package
 * name. After attach, a background thread polls the activity by reflection for a DB binder and
 * calls onDbReady on the UI thread once it appears. Incoming data is posted to one static Handler
 * shared by all instances. Until setContentView has run, that data is buffered per key and
 * replayed shortly after content is set. Fragment switches are handed to the host activity by
 * reflection, or to a MessagingViewPager container.
 */
package com.dalvolio.oner.lifa.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvolio.oner.lifa.resources.ResourceHelper;

import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class ThemedFragment extends Fragment {

	private static final String TAG = "ThemedFragment";

	public static Handler messageHandler;

	/**
	 * Counts views created and not yet destroyed across all instances.
	 */
	private static int s_activeViews = 0;
	
	private ViewGroup m_container = null;

	/**
	 * Keyed by the data key, so a later message with the same key replaces an earlier one before
	 * content is set; only the latest value per key is replayed.
	 */
	private HashMap<String, ReceivedDataSet> m_delayedReceivedData = null;

	/**
	 * Cached DB proxy; it is cleared in onDestroyView, so the next getDb call repeats the
	 * reflective lookup.
	 */
	private DB dbhelp = null;

	private boolean m_isContentSet = false;
	private boolean m_initialized = false;

	private Thread m_waitForDb = null;

	private View m_inflatedContent = null;

	private ResourceHelper m_resHelp = null;

	public ViewGroup getContainer() {
		return m_container;
	}

	/**
	 * Returns the container cast to MessagingViewPager when its runtime class is that type or a
	 * subclass, and null before any view has been created.
	 */
	public MessagingViewPager getPager() {
		if (getContainer() == null) return null;
		if (MessagingViewPager.class.isAssignableFrom(getContainer().getClass())) return (MessagingViewPager)getContainer();
		else {
			if (MessagingPagerAdapter.class.equals(getContainer())) return (MessagingViewPager)getContainer();
		}
		return null;
	}
	
	/**
	 * Uses exact class equality rather than isAssignableFrom as getPager does;
	 * requestPagerSwitchFragment relies on this check.
	 */
	public boolean isPaged () {
		if (m_container == null) return false;
		return (m_container.getClass().equals(MessagingViewPager.class));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		m_container = container;
		// The handler is static, so the last fragment to create its view owns it; every instance
		// posts to that one handler and it is cleared only when the last active view is destroyed.
		s_activeViews++;
		// Bound to the looper of the calling thread; view creation runs on the main thread, so
		// posted runnables run on the UI thread.
		ThemedFragment.messageHandler = new Handler(Looper.myLooper());
		// This base returns no view, so a subclass override has to return its own root view.
		return null;
	}

	public void m_onReceiveData(final Class<?> sender, final String key, final Object data, final Class<?> target) {
		Log.w(getClass().getName(), getClass().getName() + " m_onReceiveData from " + sender.getName() + " key=" + key);
		Log.w(getClass().getName(), getClass().getName() + " m_onReceiveData(NOT runnable). isContentSet?" + isContentSet());
		// When the handler is null (before onCreateView or after the last onDestroyView) the data is logged
		// and dropped, not buffered.
		if (ThemedFragment.messageHandler != null) {
			ThemedFragment.messageHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.e(getClass().getName(), getClass().getName() + " m_onReceiveData(runnable). isContentSet?" + isContentSet());
					// Content state is read when the runnable runs, not when it is posted, so data
					// posted just before setContentView is delivered directly.
					if (isContentSet()) {
						onReceiveData(sender, key, data, target);
					} else {
						if (m_delayedReceivedData == null) m_delayedReceivedData = new HashMap<String, ThemedFragment.ReceivedDataSet>();
						m_delayedReceivedData.put(key, new ReceivedDataSet(sender, data));
					}
				}
			});
		} else {
            Log.e(getClass().getName(), getClass().getName() + " m_onReceiveData messagehandler is null (fragment seems to be inactive)");
		}
	}

	/**
	 * Hook for subclasses that does nothing by default. It is called for live messages and for
	 * replayed ones; for replayed ones, target is the fragment's own class.
	 */
	public void onReceiveData(Class<?> sender, String key, Object data, Class<?> target) {
	}

	public HashMap<String, ReceivedDataSet> getDelayedData() {
		return m_delayedReceivedData;
	}

    /** Provide an DB interface to be retrieved or null if unavailable. */
    public DB getDb() {
    	// Looks up only while attached. Once cached, the proxy is returned even after detach,
    	// until onDestroyView clears it.
    	if (dbhelp == null && isAdded()) {
		    Method method = null;
		    try {
		    	// getMethod finds only public methods, declared or inherited, on the activity's
		    	// runtime class.
		    	method = getActivity().getClass().getMethod("getDbBinder");
		    } catch (NoSuchMethodException e1) {
			    e1.printStackTrace();
		    }
		    if (method == null) {
			    Log.e(TAG, "MainActivity.getDb() method not found.");
			    return null;
		    }
		    Object o = null;
		    try {
			    o = method.invoke(getActivity());
		    } catch (Exception e) {
			    Log.e(TAG, "ThemedFragment.getDb: invoke error.");
			    return null;
		    }
		    // A null result leaves dbhelp unset and returns null, so the polling thread keeps
		    // trying.
		    if (o != null) {
		    	try {
					// A returned object that is not an IBinder throws ClassCastException, which is
					// caught here.
					dbhelp = DB.Stub.asInterface((IBinder)o);
				} catch (Exception e) {
					Log.e(TAG, "ThemedFragment.getDb: cast error. getDb return type is:" + (o == null ? "null" : o.getClass()));
					Log.e(TAG, "ThemedFragment.getDb: DB.class:" + DB.class);
					return null;
				}
		    }
	    }
	    return dbhelp;
    }

    public boolean isContentSet() {
    	return m_isContentSet;
    }

    /**
     * Number of 500 ms polls, so the wait lasts at most about 20 × 0.5 = 10 seconds.
     */
    private static int MAX_DB_WAIT = 20;
    public void startWaitDb() {
    	// Skips when a poll thread is still alive, so if both onAttach overloads run, only one
    	// thread polls.
    	if (m_waitForDb != null && m_waitForDb.isAlive()) return;
    	m_waitForDb = new Thread() {
    		public void run() {
    			boolean isInterrupted = false;
    			int counter= 0;
    			// Stops on interrupt, when a DB becomes available, or after MAX_DB_WAIT sleeps;
    			// each getDb call may repeat the reflective lookup from this background thread.
    			while (!isInterrupted && getDb() == null && counter < MAX_DB_WAIT) {
    				try {
    					Thread.sleep(500);
    					counter++;
    				} catch (InterruptedException e) {
    					isInterrupted = true;
    				}
    			}
    			// Checked again after the loop, so a DB that arrives as the loop ends through
    			// interrupt or the count limit still triggers onDbReady.
    			if (getDb() != null) {
    				Activity activity = getActivity();
    				if (activity != null) {
    					// The Thread here only serves as a Runnable; runOnUiThread calls its run
    					// method and the thread is never started.
    					activity.runOnUiThread(new Thread() {
        					public void run() {
        						onDbReady();
        					}
        				});
    				} else {
    					Log.e(getClass().getName(), getClass().getName() + " waitForDb: getActivity() returned null!");
    				}
    			} else {
    				// counter/2 turns 500 ms ticks into whole seconds, e.g. 20 ticks gives 10;
    				// with integer division an odd count such as 7 reports 3.
    				Log.e(getClass().getName(), getClass().getName() + " waitForDb: no Db after waiting for " + (counter/2) + " seconds.");
    			}
    		}
    	};
    	m_waitForDb.start();
    }

    public abstract void onDbReady();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created once, so if the Context overload also fires, it reuses this helper.
		if (m_resHelp == null) m_resHelp = new ResourceHelper(activity, getPluginMainPackage());
		startWaitDb();
	}

	@SuppressLint("NewApi")
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// Builds the helper from getActivity rather than from the passed Context.
		if (m_resHelp == null) m_resHelp = new ResourceHelper(getActivity(), getPluginMainPackage());
		startWaitDb();
	}

	/**
	 * Asks the host activity to show the named target through a public switchFragment(String)
	 * method found by reflection; any exception from the invoke is caught and logged.
	 */
	protected void switchFragment(String target) {
	    Method method = null;
	    try {
	    	method = getActivity().getClass().getMethod("switchFragment", String.class);
	    } catch (NoSuchMethodException e1) {
		    e1.printStackTrace();
	    }
	    if (method == null) {
		    Log.e(TAG, "MainActivity.switchFragment(string) method not found.");
	    }
		try {
			method.invoke(getActivity(), target);
		} catch (Exception e) {
			Log.e(TAG, "switchFragment invoke error: target=" + target);
			e.printStackTrace();
		}
    }

	/**
	 * Same lookup and invoke as the one-argument form, but uses the switchFragment(String, Bundle)
	 * signature and forwards extra.
	 */
	protected void switchFragment(String target, Bundle extra) {
	    Method method = null;
	    try {
			method = getActivity().getClass().getMethod("switchFragment", String.class, Bundle.class);
	    } catch (NoSuchMethodException e1) {
		    e1.printStackTrace();
	    }
	    if (method == null) {
		    Log.e(TAG, "MainActivity.switchFragment(string) method not found.");
	    }
		try {
			method.invoke(getActivity(), target, extra);
		} catch (Exception e) {
			Log.e(TAG, "switchFragment invoke error: target=" + target);
			e.printStackTrace();
		}
    }

	public final View getContentView() {
		return m_inflatedContent;
	}
	
	public ResourceHelper getResourceHelper() {
		// Rebuilt lazily when missing and an activity is attached; without an activity it logs and
		// returns whatever is cached, possibly null.
		if (m_resHelp == null && getActivity() != null) {
			m_resHelp = new ResourceHelper(getActivity(), getPluginMainPackage());
		} else if (getActivity() == null) Log.e(TAG, "ThemedFragment error getting resource helper: getActivity returned null!");
		return m_resHelp;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clamping to zero keeps the count from going negative when destroy calls outnumber
		// creates.
		if (--s_activeViews <= 0) {
			s_activeViews = 0;
			messageHandler = null;
		}
		if (getResourceHelper() != null) m_resHelp.onDestroy();
		// The interrupt ends the poll loop at its next sleep; the thread still makes one final
		// getDb check before it exits.
		if (m_waitForDb != null && m_waitForDb.isAlive()) m_waitForDb.interrupt();
		m_waitForDb = null;
		m_resHelp = null;
		if (dbhelp != null) dbhelp = null;
	}
	
	/**
	 * The resource id is resolved through the ResourceHelper built for the plugin package.
	 */
	public View inflateLayout (int resourceId, ViewGroup container, boolean attachToContainer) {
		return getResourceHelper().inflateLayout(resourceId, container, attachToContainer);
	}
	
	/**
	 * Inflates without attaching, so the caller returns or attaches getContentView itself. The
	 * flag is set before the replay is scheduled, so messages arriving in the meantime go straight
	 * to onReceiveData.
	 */
	public void setContentView (int resourceId, ViewGroup container) {
		m_inflatedContent = getResourceHelper().inflateLayout(resourceId, container, false);
		m_isContentSet = true;
		//wait a fraction of a second, then handle saved messages (hoping UI is set up for received data)
		if (ThemedFragment.messageHandler != null) {
			ThemedFragment.messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					m_handleSavedMessages();
				}
			}, 150);
		}
		Log.w(getClass().getName(), getClass().getName() + " setContentView finished.");
	}
	
	/**
	 * Looks up the first element of the translated id pair in the inflated content; returns null
	 * when there is no content or the lookup throws.
	 */
	public View findViewById (int id) {
		int[] themedId = getResourceHelper().translateId(id);
		try {
			return getContentView().findViewById(themedId[0]);
		} catch (Exception e) { }
		return null; 
	}
	
	private void m_handleSavedMessages() {
		// The buffer is not cleared after replay, so another setContentView call replays the same
		// entries again.
		if (m_delayedReceivedData == null || m_delayedReceivedData.isEmpty()) return;
		for (String key : m_delayedReceivedData.keySet()) {
			ReceivedDataSet ds = m_delayedReceivedData.get(key);
			// The original target is not stored, so the fragment's own class is passed in its
			// place.
			onReceiveData(ds.sender, key, ds.data, getClass());
		}
	}

	public String getThemedString (int id) {
		String out = null;
		try {
			out = getResourceHelper().getString(id);
		} catch (Exception e) { 
			Log.e(TAG, "ThemedFragment exception on getThemedString:" + e.getClass().getSimpleName());
			e.printStackTrace();
		}
		return out;
	}

	public CharSequence getThemedText (int id) {
		CharSequence out = null;
		try {
			out = getResourceHelper().getText(id);
		} catch (Exception e) { 
			Log.e(TAG, "ThemedFragment exception on getThemedText:" + e.getClass().getSimpleName());
			e.printStackTrace();
		}
		return out;
	}

	public Drawable getThemedDrawable (int id) {
		Drawable out = null;
		try {
			out = getResourceHelper().getDrawable(id);
		} catch (Exception e) { 
			Log.e(TAG, "ThemedFragment exception on getThemedDrawable:" + e.getClass().getSimpleName());
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * -1 is returned on failure; as a color int, that is the same value as opaque white.
	 */
	public int getThemedColor (int id) {
		int out = -1;
		try {
			out = getResourceHelper().getColor(id);
		} catch (Exception e) { 
			Log.e(TAG, "ThemedFragment exception on getThemedColor:" + e.getClass().getSimpleName());
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Returns -1 when the lookup throws.
	 */
	public int getThemedPixelOffset (int id) {
		int out = -1;
		try {
			out = getResourceHelper().getDimensionPixelOffset(id);
		} catch (Exception e) { 
			Log.e(TAG, "ThemedFragment exception on getThemedPixelOffset:" + e.getClass().getSimpleName());
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * The default pair is the unchanged id with 0 as its second element; it is kept when
	 * translation throws.
	 */
	public int[] translateResId (int id) {
		int[] out = new int[]{id, 0};
		try {
			out = getResourceHelper().translateId(id);
		} catch (Exception e) { 
			Log.e(TAG, "ThemedFragment exception on translateResId:" + e.getClass().getSimpleName());
			e.printStackTrace();
		}
		return out;
	}

	public abstract String getPluginMainPackage();

	/**
	 * Static metadata for this base type; the subclasses are expected to supply their own.
	 */
	public static String getDescription() {
		return "ThemedFragment is not a working fragment but only a template to extend fragments from.";
	}

	public static int getIconResourceId() {
		return 0;
	}

	public static String getTitle() {
		return "ThemedFragment";
	}

	private boolean isInternalFragment() {
		return true;
	}

	public static boolean getIsNoFragmentPlugin() {
		return false;
	}
	
	public void requestPagerSwitchFragment (Class<?> clazz) throws IllegalAccessException, ClassNotFoundException {
		requestPagerSwitchFragment(clazz.getName(), null);
	}
	
	public void requestPagerSwitchFragment (Class<?> clazz, Bundle extra) throws IllegalAccessException, ClassNotFoundException {
		requestPagerSwitchFragment(clazz.getName(), extra);
	}
	
	public void requestPagerSwitchFragment (String className) throws IllegalAccessException, ClassNotFoundException {
		requestPagerSwitchFragment(className, null);
	}
	
	/**
	 * Returns without action unless the container is exactly a MessagingViewPager; only className
	 * is passed to the pager.
	 */
	public void requestPagerSwitchFragment (String className, Bundle extra) throws IllegalAccessException, ClassNotFoundException {
		if (!isPaged()) return;
		try {
			((MessagingViewPager)m_container).requestSwitchFragment(className);
		} catch (Exception e) { 
			Log.e(TAG, "ThemedFragment exception on requestPagerSwitchFragment:" + e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-static inner class, so each instance holds its enclosing fragment. m_onReceiveData
	 * fills only sender and data, and the key lives in the map.
	 */
	public class ReceivedDataSet {
		
		public Class<?> sender = null;
		public Object data = null;
		public String key = null;

		ReceivedDataSet (Class<?> sender, Object data) {
			this.sender = sender;
			this.data = data;
		}
	}
}
