/*
 * Feeds a ViewPager with pages built from a list of Fragment classes: each page is a fresh
 * instance made by reflection, and FaultFragment stands in when the list is empty, the position is
 * past its end or construction fails. The list can be replaced, appended to or inserted into, and
 * every change that refreshes calls notifyDataSetChanged first and then the registered
 * DataSetChangedListeners, in that order. Because getItemPosition always answers POSITION_NONE,
 * each refresh makes the pager drop and rebuild all its pages rather than matching old fragments
 * to new positions.
 */
package com.dalvolio.oner.lifa.plugin;

import android.app.Fragment;
import android.app.FragmentManager;
import androidx.legacy.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MessagingPagerAdapter extends FragmentStatePagerAdapter {

    private FragmentManager m_manager =null;
    private static String TAG="MessagingPagerAdapter";
    /**
     * Defines page order: position n in the pager is the class at index n. setDataSource stores
     * the caller's list itself, so outside edits to that list change the pages without any
     * refresh.
     */
    private ArrayList<Class<? extends Fragment>> m_fragmentList=new ArrayList<Class<? extends Fragment>>();
    public MessagingPagerAdapter(FragmentManager fm) {
        super(fm);
        m_manager=fm;
        Log.e(TAG,TAG+" new MessagingPagerAdapter");
    }

    public FragmentManager getFragmentManager() {
        return m_manager;
    }

    public void printStackTrace() {
        StackTraceElement[] list =Thread.currentThread().getStackTrace();
        for (int i=0; i<list.length; i++) {
            StackTraceElement ste = list[i];
            Log.e(TAG,TAG+" class="+ste.getClassName()+" method="+ste.getMethodName()+" line="+ste.getLineNumber());
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object result =  super.instantiateItem(container, position);
        if (result==null) {
            Log.e(TAG,TAG+" instantiateItem error: fragment returned is null for position = "+position);
        } else {
            Log.e(TAG,TAG+" instantiateItem returns "+result.getClass().getName());
        }
        return result;
    }

    /**
     * A null list is replaced with an empty one and counts as not ready; otherwise ready means at
     * least one page class.
     */
    public boolean isReady() {
        if (m_fragmentList==null) {
            m_fragmentList=new ArrayList<Class<? extends Fragment>>();
            return false;
        }
        return m_fragmentList.size() > 0;
    }



    /**
     * A null src is turned into an empty list so getCount and isReady keep working. With
     * do_refresh false the pager is not told, so its pages stay as they were until some later
     * refresh.
     */
    public void setDataSource(
            ArrayList<Class<? extends Fragment>> src,
                                boolean do_refresh) {
        if (src==null) {
            m_fragmentList=new ArrayList<Class<? extends Fragment>>();
        } else {
            m_fragmentList = src;
        }

        if (do_refresh) {
            this.notifyDataSetChanged();
            m_handleDatasetChanged();
        }
    }


    public void addFragment(Class<?extends Fragment> fr) {
        m_fragmentList.add(fr);
        this.notifyDataSetChanged();
        m_handleDatasetChanged();
    }

    public ArrayList<Class<? extends Fragment>> getDataSource() {
        return m_fragmentList;
    }

    public int getFragmentIndex(Class<?> fr_item)
    {
        if (!isReady()) {
            return -1;
        }
        return m_fragmentList.indexOf(fr_item);
    }

    public void addFragment(int position, Class<? extends Fragment> cls) {
        m_fragmentList.add(position,cls);
        this.notifyDataSetChanged();
        m_handleDatasetChanged();
    }

    public Class<? extends Fragment> getItemClass(int position) {
        if (m_fragmentList==null) {
            throw new IllegalStateException("MessageingPagerAdapter.getItemClass is called with empty dataSet!");
        }
        if ((m_fragmentList.size()+1)<position) {
            throw new IndexOutOfBoundsException("MessageingPagerAdapter.getItemClass index out of range!");
        }

        return m_fragmentList.get(position);
    }

    @Override
    public Fragment getItem(int position) {

        // Both guards return a placeholder page instead of throwing, so an empty list or a
        // position past the end still yields a Fragment.
        if (!isReady()) {
            return new FaultFragment();
        }

        if (position>=m_fragmentList.size()) {
            return new FaultFragment();
        }

        Fragment result=null;

        try {
                // Needs an accessible no-argument constructor; a class without one lands in a
                // catch below and is replaced by FaultFragment.
                result = m_fragmentList.get(position).newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                result=null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                result = null;
            }
        if (result==null) {
            return new FaultFragment();
        }

        return result;
    }

    @Override
    public int getCount() {
        if (m_fragmentList == null) return 0;
        return m_fragmentList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /****** DataSetChanged Event Implementation *****/
    private void m_handleDatasetChanged() {
        try {
            for (int i = 0; i < m_dataSetChangedList.size(); i++) {
                m_dataSetChangedList.get(i).onDataSetChanged();
            }
        } catch (Exception E) {}
    }

    public static abstract class DataSetChangedListener {
        public abstract void onDataSetChanged();
    }

    private ArrayList<DataSetChangedListener> m_dataSetChangedList
            = new ArrayList<DataSetChangedListener>();

    public void addDataSetChangedListener(final DataSetChangedListener handler) {
        m_dataSetChangedList.add(handler);
    }
    public void removeDataSetChangedListener(final DataSetChangedListener handler) {
        m_dataSetChangedList.remove(handler);
    }
    /**** end  DataSetChangedEvent Implementation****/
}
