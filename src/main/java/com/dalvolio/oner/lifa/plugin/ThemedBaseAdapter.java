package com.dalvolio.oner.lifa.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalvolio.oner.lifa.resources.ResourceHelper;

/**
 * All themed getters use m_resHelp, so one of the init overloads must be called before them;
 * otherwise they throw NullPointerException.
 */
public abstract class ThemedBaseAdapter extends BaseAdapter {

    private ResourceHelper m_resHelp = null;

    public abstract void setDataSource(Object...dataSource);

    /**
     * Initialize a new resource helper for the given plugin.
     *
     * @param ctx
     * @param pluginName
     */
    public void init(Context ctx, String pluginName){
        // Replaces any earlier helper without calling onDestroy on it.
        m_resHelp = new ResourceHelper(ctx, pluginName);
    }

    /**
     * Can be called to pass an already initialized resource helper to the adapter.
     * @param resHelp resource helper, must not be null and must be ready
     */
    public void init(ResourceHelper resHelp){
        if(resHelp == null)
            throw new IllegalArgumentException(" argument ResourceHelper must not be null!");
        if(!resHelp.isReady())
            throw new IllegalArgumentException(" argument ResourceHelper must be initialized before passing here.");

        // The adapter's onDestroy will later destroy this helper too, even though the caller
        // passed it in, so a shared helper ends with the adapter.
        m_resHelp = resHelp;
    }


    /**
     * release all resources
     */
    public void onDestroy()
    {
        if(m_resHelp != null)
            m_resHelp.onDestroy();
    }

    /**
     * inflates a themed layout into a view.
     * see {@link android.view.LayoutInflater#inflate(int, android.view.ViewGroup, boolean)}
     *
     * @param resID
     * @param root
     * @param attachToRoot
     */
    public android.view.View inflateLayout(int resID, android.view.ViewGroup root, boolean attachToRoot)  {
        return m_resHelp.inflateLayout(resID, root, attachToRoot);
    }

    /**
     * Get a themed string by resource ID
     *
     * @param resID id as resource handle. See {@link #translateResId(int)}
     * @return The themed string
     */
    public java.lang.String getThemedString(int resID)  {
        return m_resHelp.getString(resID);
    }

    /**
     * gets a themed string together with its style.
     */
    public java.lang.CharSequence getThemedText(int resID)  {
        return m_resHelp.getText(resID);
    }

    /**
     * get a themed drawable by id
     */
    public android.graphics.drawable.Drawable getThemedDrawable(int resID)  {
        return m_resHelp.getDrawable(resID);
    }

    /**
     * get a themed color by id
     */
    public int getThemedColor(int resID)  {
        return m_resHelp.getColor(resID);
    }

    /**
     * get a themed dimension as pixel offset by id
     *
     * @param resID
     */
    public int getThemedPixelOffset(int resID)  {
        return m_resHelp.getDimensionPixelOffset(resID);
    }

    /**
     * translate the id using the resource helper. Returning an array because
     * multiple types of resources could have been found.
     *
     * @param resID
     */
    public int[] translateResId(int resID)  {
        return m_resHelp.translateId(resID);
    }

    @Override
    public int getCount() {
        // The base version reports an empty list and no views; subclasses are expected to override
        // these.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
