package com.dalvolio.oner.lifa.plugin;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.dalvolio.oner.lifa.helper.ResourceManager;

/**
 * Abstract activity that gives access to the ResourceManager.
 */
public abstract class ThemedActivity extends Activity {

    /**
     * Holds the polling thread; a non-null value means polling has already started, which keeps
     * repeat calls from starting a second thread.
     */
    private Thread m_waitOnResourceManager;

    /**
     * gives you DB access.
     */
    public DB getDb()
    {
        return ResourceManager.getInstance(this).getDb();
    }

    public IBinder getDbBinder()
    {
        DB db = ResourceManager.getInstance(this).getDb();
        if(db != null)
            return db.asBinder();
        else
            return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startWaitForResMan();
    }

    private void startWaitForResMan()
    {
        if(m_waitOnResourceManager != null)
            return;

        // getInstance is called first so that initialization is started before polling begins.
        ResourceManager.getInstance(this);

        // wait for the res manager initialisation on a separate thread
        m_waitOnResourceManager = new Thread(){
            @Override
            public void run() {
                boolean bFailed = false;
                // Polls every 200 ms without a time limit. An interrupt, for example from
                // onDestroy, ends the loop through the failure flag.
                while(!bFailed && !ResourceManager.getIsInitialized()){
                    try {
                        sleep(200l);
                    }
                    catch(Exception e){ bFailed = true;}
                }

                //call onResManReady on ui thread
                if(ResourceManager.getIsInitialized()) {
                    runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onResManagerReady();
                                    }
                                });
                }

            }
        };

        m_waitOnResourceManager.start();
        return;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Stops a wait that is still running so it does not call back into a destroyed activity.
        // Clearing the field lets a later startWaitForResMan start a new thread.
        if(m_waitOnResourceManager != null && m_waitOnResourceManager.isAlive())
            m_waitOnResourceManager.interrupt();
        m_waitOnResourceManager = null;
    }

    /**
     * Called once on the UI thread when the resource manager becomes ready, but only if it was not
     * ready earlier in onCreate.
     */
    public void onResManagerReady() {

        // to override.
    }

    /**
     * tell whether the resource manager is ready. Does not trigger an async initialisation.
     */
    public boolean isResManReady()
    {
        return ResourceManager.getIsInitialized();
    }

    /**
     * return string value by name. If you get ressource ID values on runtime you can translate them using {@link ThemedActivity#translateResId(String, int)}
     * and giving the plugin name.
     */
    public String getString(String strPlugin, int resID)
    {
        return ResourceManager.getInstance(this).getString(strPlugin, resID);
    }

    public CharSequence getText(String strPlugin, int resID)
    {
        return  ResourceManager.getInstance(this).getText(strPlugin, resID);
    }

    public int getColor(String strPlugin, int resID)
    {
        return  ResourceManager.getInstance(this).getColor(strPlugin, resID);
    }

    public int getDimensionPixelOffset(String strPlugin, int resID)
    {
        return  ResourceManager.getInstance(this).getDimensionPixelOffset(strPlugin, resID);
    }

    public Drawable getDrawable(String strPlugin, int resID)
    {
        return  ResourceManager.getInstance(this).getDrawable(strPlugin, resID);
    }

    public Drawable getPluginIcon(String strPluginPackage)
    {
        return  ResourceManager.getInstance(this).getPluginIcon(strPluginPackage);
    }

    /**
     *  get a possibly themed layout out of another plugin
     *
     * @param pluginName
     * @param layoutName
     * @param container
     * @param attachToRoot
     */
    public View inflateLayout(String pluginName, int layoutName, ViewGroup container, boolean attachToRoot){
        return ResourceManager.getInstance(this).inflateLayout(pluginName, layoutName, container, attachToRoot);
    }

    /**
     * get possibly themed identifiers of another plugin by name
     *
     * @param name
     * @param type
     * @param plugin
     */
    public int[] getIdentifier(String name, String type, String plugin){
        return ResourceManager.getInstance(this).getIdentifier(name, type, plugin);
    }

    /**
     * translate a resource id of the given package.
     */
    public int[] translateResId(String strPackage, int iResId){
        return ResourceManager.getInstance(this).translateResourceId(strPackage, iResId);
    }

    /**
     * only to override
     */
    public void switchFragment(String name){}

    /**
     * only to override
     */
    public void switchFragment(String name, Bundle extras){}


}
