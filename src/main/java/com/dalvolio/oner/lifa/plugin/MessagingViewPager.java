/*
 * Extends ViewPager so that pages backed by MessagingPagerAdapter can be switched by class name
 * and can exchange key-value messages. setDataSource or addFragment create that adapter on first
 * use, or reuse it if already set, and the listener and lookup methods insist on it. A message
 * aimed at the pager itself goes to the MessagingPagerListener; a message for a page is handed to
 * the ThemedFragment at that page only when the page lies within the offscreen page limit of the
 * current item, and is posted to the shared messageHandler instead of being delivered during the
 * call. onDestroy tears pages down differently for an orientation change than for a final
 * teardown.
 */
package com.dalvolio.oner.lifa.plugin;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;

public class MessagingViewPager extends ViewPager {
    /**
     * Static, so one handler serves every instance; each constructor replaces it with a handler on
     * the constructing thread's looper, and the last pager built decides where messages run.
     */
    public static Handler messageHandler;

    private MessagingPagerListener m_receiveDataListener;
    private FragmentManager m_manager=null;
    private boolean m_allowDynamicLoading=false;
    public static String TAG="MessagingViewPager";

    public MessagingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.messageHandler = new Handler(Looper.myLooper());
        Log.w(TAG,TAG+" CONSTRUCTOR. handler set? " + (messageHandler!=null) );
    }

    public MessagingViewPager(Context context) {
        super(context);
        this.messageHandler = new Handler(Looper.myLooper());
        Log.w(TAG,TAG+" CONSTRUCTOR. handler set? " + (messageHandler!=null) );
    }

    public void setPagerDataListener(MessagingPagerListener l) {
        m_receiveDataListener=l;
    }

    /**
     * fm only replaces the stored manager when non-null, but a new adapter is built with fm as
     * passed. An existing adapter must be MessagingPagerAdapter or a subclass, else
     * IllegalStateException.
     */
    public void setDataSource(ArrayList<Class<? extends Fragment>> src,
                              FragmentManager fm,
                              boolean do_refresh) {
        if (fm!=null) {
            m_manager=fm;
        }

        if (getAdapter()!=null) {
            if (!MessagingPagerAdapter.class.isAssignableFrom(getAdapter().getClass())) {
                throw new IllegalStateException("MessagingViewPager.setDataSource must be called without an adapter set or with MessagingPagerAdapter set.");
            }
            ((MessagingPagerAdapter)getAdapter()).setDataSource(src,do_refresh);
        } else {
            // The refresh, if requested, runs before setAdapter, so no listener can yet have been
            // registered through addDataSetChangedListener and none are called.
            MessagingPagerAdapter adapt=new MessagingPagerAdapter(fm);
            adapt.setDataSource(src,do_refresh);
            setAdapter(adapt);
        }
    }

    public void addFragment(Class<?extends Fragment> fr,FragmentManager fm) {
        if (fm!=null) {
            m_manager=fm;
        }

        if (getAdapter()!=null) {
            if (!MessagingPagerAdapter.class.isAssignableFrom(getAdapter().getClass())) {
                throw new IllegalStateException("MessagingViewPager.setDataSource must be called without an adapter set or with MessagingPagerAdapter set.");
            }
            ((MessagingPagerAdapter)getAdapter()).addFragment(fr);
        } else {
            MessagingPagerAdapter adapt=new MessagingPagerAdapter(fm);
            ArrayList<Class<? extends Fragment>> ds=new ArrayList<Class<? extends Fragment>>();
            ds.add(fr);
            adapt.setDataSource(ds,true);
            setAdapter(adapt);
        }
    }

    public void allowDynamicLoading(boolean allowed) {
        m_allowDynamicLoading=allowed;
    }

    /**
     * Routes a message: a null receiver_class sends it only to the pager listener, the pager's own
     * class sends it to the listener first and then continues, and any other class must name a
     * ThemedFragment page in the adapter. Throws FragmentNotActiveException when no such page
     * exists, and returns silently when the page is outside the offscreen window or its fragment
     * is not yet added.
     */
    public void onReceiveData(final Class<?> sender_class, final String key, final Object value, Class<?> receiver_class)
            throws FragmentNotActiveException,IllegalArgumentException{
        if (key==null) {
            throw new IllegalArgumentException("key must not be null or empty.");
        }

        /* at first try own handling */
        if (receiver_class==null || receiver_class.equals(MessagingViewPager.class)) {
            onReceiveData(sender_class,key,value);
            if (receiver_class==null) {
                return;
            }
        }

        // A null value skips the lookup, so the index stays -1 and the call ends in
        // FragmentNotActiveException.
        int fr_index=-1;
        if (value!=null) {
            fr_index=findIndexByClass(receiver_class);
        }

        // A null receiver_class never reaches here; it returns above, after the pager listener
        // has been called.
        Log.w(TAG,TAG+"onReceiveData: class= "+receiver_class.getName()+", target index ="+fr_index+" (-1 is not found)");
        if (value!=null && value.getClass().equals(String.class)) {
            String arg=(String)value;
            Log.w(TAG,TAG+"onReceiveData: "+arg);
        }

        /* not an active page / fragment */
        if (fr_index<0) {
            /* fragment is not an active page */
            throw new FragmentNotActiveException(receiver_class.getName()+" is not running. Message cannot be delivered. Use requestSwitchFragment first!");
        }

        /* check if this fragment is in range of active interactions. If not,
        * we cannot deliver messages */
        if (!MessagingPagerAdapter.class.isAssignableFrom(getAdapter().getClass())) {
            return ;
        }

        // Pages outside the kept window are skipped without error; isTargetActive defines the
        // window.
        if (!isTargetActive(receiver_class)) {
            return ;
        }

        // For a position whose fragment the adapter already holds, instantiateItem returns that
        // fragment rather than building a new one via getItem.
        Fragment f = (Fragment)((MessagingPagerAdapter)getAdapter()).instantiateItem(this,fr_index);
        if (f==null) {
            Log.e(TAG,TAG+" didnt find target fragment in pager! "+receiver_class.getName()+". No message will be delivered");
            return ;
        }



            Log.w(TAG,TAG+" found target fragment. ID="+f.getId());
            if (f.getId()==0) {
                Log.e(TAG,TAG+" target fragment id is 0, it may not have been added to the fragment manager. No message will be delivered");
                return;
            }


            /** only ThemedFragments can receive messages **/
            if (!ThemedFragment.class.isAssignableFrom(f.getClass())) {
            } else {
                if (messageHandler!=null) {
                    final Fragment finalF = f;
                    final Class<?> finalReceiver_class = receiver_class;
                    // Posting defers delivery to the handler's looper, so m_onReceiveData runs
                    // after this method returns, with sender_class, key and value captured by
                    // reference.
                    messageHandler.post(new Runnable() {
                        public void run() {
                            Log.w(TAG,TAG+" onReceiveData(runnable): fragment found. Sending data..");
                            ((ThemedFragment) finalF).m_onReceiveData(sender_class, key, value, finalReceiver_class);
                        }
                    });
                } else {
                    Log.w(TAG,TAG+" onReceiveData: messageHandler is null. Cannot send data..");
                }
            }
    }

    /****** DataSetChanged Event Implementation *****/
    public void addDataSetChangedListener(final MessagingPagerAdapter.DataSetChangedListener handler) {
        if (getAdapter()==null) {
            throw new IllegalStateException("addDataSetChangedListener: can only be called after an MessagingPagerAdapter is set as Adapter!");
        }
        if (!MessagingPagerAdapter.class.isAssignableFrom(getAdapter().getClass())) {
            throw new IllegalStateException("addDataSetChangedListener: can only be called after an MessagingPagerAdapter is set as Adapter!");
        }
        ((MessagingPagerAdapter)getAdapter()).addDataSetChangedListener(handler);
    }
    public void removeDataSetChangedListener(final MessagingPagerAdapter.DataSetChangedListener handler) {
        if (getAdapter()==null) {
            throw new IllegalStateException("addDataSetChangedListener: can only be called after an MessagingPagerAdapter is set as Adapter!");
        }
        if (!MessagingPagerAdapter.class.isAssignableFrom(getAdapter().getClass())) {
            throw new IllegalStateException("addDataSetChangedListener: can only be called after an MessagingPagerAdapter is set as Adapter!");
        }
        ((MessagingPagerAdapter)getAdapter()).removeDataSetChangedListener(handler);
    }
    /**** end  DataSetChangedEvent Implementation****/

    public boolean requestSwitchFragment(final  String      class_name)
            throws ClassNotFoundException {
        final int index=findIndexByClass(class_name);

        /* pager already has the fragment attached.
        * => go to the page if requested
        * */

        if (index>=0) {
            if (index!=getCurrentItem()) {
                setCurrentItem(index);
            }
            return true;
        }

        /* not attached yet: look it up in the adapter or add it dynamically if allowed */
        if (!getAdapter().getClass().equals(MessagingPagerAdapter.class)) {
            return false;
        }

        final MessagingPagerAdapter ad =(MessagingPagerAdapter)getAdapter();
        if (!ad.isReady()) {
            return false;
        }

        Class<?> cls = null;
        try {
            cls=Class.forName(class_name);
        }catch (Exception E) {
            cls=null;
        }
        if (cls==null || !Fragment.class.isAssignableFrom(cls)) {
            return false;
        }
        int test_index=ad.getFragmentIndex((Class<? extends Fragment>)cls);
        if (test_index>=0) {
            setCurrentItem(test_index);
            return true;
        }

        if (!m_allowDynamicLoading) {
            return false;
        }

        ad.addFragment((Class<? extends Fragment>)cls);
        // The class was appended, so it sits at the last index: with three pages it becomes page
        // 3.
        final int new_index=ad.getCount()-1;
        if (new_index<0) {
            return false;
        }
        setCurrentItem(new_index);
        return true;
    }

    public void onReceiveData(Class<?> sender_class, String key, Object value) {

        if (m_receiveDataListener!=null) {
            m_receiveDataListener.onReceiveData(sender_class,key,value);
        }
    }

    public int getPageCount() {
        if (getAdapter()==null) {
            return 0;
        }
        return getAdapter().getCount();
    }


    /**
     * Returns -1 for null, for classes that are not ThemedFragment subclasses and for an adapter
     * that is not MessagingPagerAdapter, so plain Fragment pages are never found here.
     */
    private int findIndexByClass(Class<?> class_to_find) {
        if (class_to_find==null) {
            return -1;
        }
        if (!ThemedFragment.class.isAssignableFrom(class_to_find)) {
            return -1;
        }

        if (!MessagingPagerAdapter.class.isAssignableFrom(getAdapter().getClass())) {
            return -1;
        }

        return ((MessagingPagerAdapter)getAdapter()).getFragmentIndex(class_to_find);
    }

    /**
     * A page counts as active when its index lies within the offscreen page limit on either side
     * of the current item: with current item 3 and limit 1, indices 2 to 4 are active and 5 is
     * not.
     */
    private boolean isTargetActive(Class<?> target) {
        int fr_index = findIndexByClass(target);
        if (fr_index<0) return false;

        int current_index = getCurrentItem();
        int active_range = getOffscreenPageLimit();

        if (fr_index<(current_index-active_range)) {
            return false;
        }

        if (fr_index>(current_index+active_range)) {
            return false;
        }

        return true;
    }

    private int findIndexByClass(String class_name)
    throws ClassNotFoundException {
        Class<?> cls=Class.forName(class_name);
        return findIndexByClass(cls);
    }

    /**
     * Always turns dynamic loading off. On an orientation change it destroys the pages around the
     * current item, from the highest index to the lowest; otherwise, when the adapter is exactly
     * MessagingPagerAdapter, it empties the adapter's list with a refresh, which also notifies its
     * listeners, and then detaches the adapter. Exceptions in either branch are swallowed.
     */
    public void onDestroy(boolean isOrientationChangeNow) {
        m_allowDynamicLoading=false;

        if (isOrientationChangeNow) {
            try {
                if (getAdapter() != null) {
                    int pageCount=getOffscreenPageLimit();
                    int currIndex = getCurrentItem();
                    if (currIndex<0 || getAdapter().getCount()<=0) {
                        return;
                    }
                    // Window clamped to the page range: current 2, limit 1 and 3 pages give
                    // firstPage min(3, 2) = 2 and lastPage max(0, 1) = 1, so pages 2 and 1 are
                    // destroyed.
                    int firstPage = Math.min(currIndex+pageCount,getAdapter().getCount()-1);
                    int lastPage = Math.max(0,currIndex-pageCount);
                    for (int i=firstPage; i>=lastPage; i--) {
                        // instantiateItem fetches the fragment held for page i so destroyItem
                        // receives the object it expects.
                        getAdapter().destroyItem(this,i,getAdapter().instantiateItem(this,i));
                        Log.e(TAG,TAG+" orientation-change: destroying item "+i);
                    }
                }
            } catch (Exception e) {};
        } else {
            try {
                if (getAdapter().getClass().equals(MessagingPagerAdapter.class)
                        || MessagingViewPager.class.isAssignableFrom(getAdapter().getClass())) {
                    ((MessagingPagerAdapter) getAdapter()).setDataSource(null, true);
                }
            } catch (Exception E) {}
            try {
                setAdapter(null);
            } catch (Exception e) {}
        }
    }
}
