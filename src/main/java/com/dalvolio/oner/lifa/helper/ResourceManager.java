/*
 * Keeps one shared ResourceManager that looks up strings, drawables, colors, dimensions, text and
 * layouts for the app and its installed plugins, and uses a theme package's resource of the same
 * type and name instead when a theme covers that plugin. getInstance(Context) builds the instance,
 * which binds to a DB service; when the binding connects, initResources matches the DB's plugin
 * list against installed packages, loads each package's Resources and registers theme packages
 * through addThemeResource. Lookups go through translateResourceId, which returns a pair {id,
 * kind} and caches id mappings per plugin in resIdTables. State is split between statics (the
 * instance, the DB handle, the init flags) and instance maps, and destroy or destroyInstance
 * clears them.
 */
package com.dalvolio.oner.lifa.helper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvolio.oner.lifa.plugin.DB;

import java.io.NotActiveException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceManager {

    /**
     * Der Application Context, der zum Resourcen Zugriff eine Referenz liefert
     */
    private Context appContext = null;
    public static String TAG = "w4fResourceManager";
    public final static String FINISH_SIGNAL = "com.dalvolio.oner.lifa.FINISH";

    // Liste aller verfügbaren Resourcesobjekte,
    // deren Schlüssel der Package- oder Klassen-Name des Plugins ist
    private HashMap<String, Resources> pluginResources;
    /**
     * Per plugin package, a cache from the plugin's resource id to the theme's id for the same
     * type and name; a stored 0 means the theme lacks that resource, and an absent entry reads as
     * -1 in translateResourceId.
     */
    private HashMap<String, SparseIntArray> resIdTables;
    /**
     * Error results of translateResourceId, shaped like its {id, kind} pair with a negative first
     * slot; their second slot is 0, equal to TRANSLATED_ID, so code that tests only slot 1 treats
     * them as untranslated and uses the caller's original id, as getString and getDrawable do.
     */
    public static int[] ERROR_EXCEPTION = {-3, 0};
    public static int[] ERROR_INIT = {-2, 0}; // Init Error
    public static int[] ERROR_NO_SUCH_ID = {-1, 0};
    // Dieselbe Id
    public static int TRANSLATED_ID = 0;
    // Eine translatierte id
    public static int GET_IS_THEME = 1;

    public static int IS_THEME = 1;

    public static int IS_ORIGINAL = 0;

    /**
     * Set by the Context constructor and cleared at the end of initResources or on its no-packages
     * path; while true, getInstance(Context) returns the existing, not yet loaded instance instead
     * of building another.
     */
    private static boolean initializationOnGoing;

    public static boolean getIsInitialized() {
        return isInitialized;
    }

    public static boolean getIsInitOngoing() {
        return initializationOnGoing;
    }

    public static String MINIMUM_INIT_PLUGINS_CSV = "lifa,gate";
    // Sobald die Plugin-Resourcen fertig geladen sind, wird diese Variable auf True gesetzt
    static boolean isInitialized = false;
    /**
     * The app's own package name, set by the Context constructor; its Resources are the first
     * entry put into pluginResources.
     */
    private static String W4F_PACKAGENAME = null;
    // DB-Verbindung
    static DB dhelp = null;

    /**
     * Builds an instance from a ready map, copying only entries with non-null Resources; it sets
     * no appContext, starts no DB binding and leaves the init flags untouched, so getInstance()
     * returns it only once isInitialized is true.
     */
    private ResourceManager(HashMap<String, Resources> resources){
        m_instance=this;
        pluginResources=new HashMap<String, Resources>();
        if(resources != null)
            for(Map.Entry<String, Resources> j : resources.entrySet()) {
                if(j.getValue() != null)
                    ((HashMap<String, Resources>) pluginResources).put(j.getKey(), j.getValue());
            }

    }

    // Liste aller installierter Theme-Packages
    private ArrayList<String> themePackageNames;

    //Liste aller installierter Themes (Resources)
    private ArrayList<Resources> themeResources;

    // Index der Theme in themeResources für alle PackageNames
    private HashMap<String, Integer> theme;

    /**
     * Pairs a theme package's Resources with its theme_plugins string, a comma-separated list of
     * plugin package names or "all"; initResources collects these before registering the themes.
     */
    public class ThemeObject {
        public Resources res;
        public String pluginsToTheme;
    }

    private static ResourceManager m_instance = null;

    /**
     * Erstellt die DB-Verbindung (falls nötig), erzeugt die Resource Liste
     * Ermittelt die Gleichnamigkeiten mit dem Theme und bildet den Index für die id's.
     */
    private ResourceManager(Context appContext) {
        // The instance is published before loading starts, so getInstance(Context) hands out this
        // same object while initializationOnGoing is true.
        m_instance = this;
        initializationOnGoing = true;
        Log.d(TAG, TAG + " initializing ResourceManager (should only happen once per Update/Startup)");
        this.pluginResources = new HashMap<String, Resources>();
        W4F_PACKAGENAME = appContext.getPackageName();
        Log.d(TAG, TAG + " adding main resource of " + W4F_PACKAGENAME);

        this.appContext = appContext;
        // The app's own Resources go in first, keyed by its package name, so they are present even
        // when no plugin loads.
        this.pluginResources.put(W4F_PACKAGENAME, appContext.getResources());
        if (resIdTables == null)
            resIdTables = new HashMap<String, SparseIntArray>();
        // Starts the asynchronous DB binding; loading of plugin resources continues in
        // svcDB.onServiceConnected, so the instance is not initialized when the constructor
        // returns.
        this.getDb();
    }

    /**
     * Returns the static DB handle and binds to the DB service only while the handle is null; the
     * binding completes later, so a call that starts it returns null.
     */
    public DB getDb() {
        if (dhelp == null) {
            // The intent names the DB service class explicitly, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent ib = new Intent("com.dalvolio.osk.DB");
            ib.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.db.DBShare");
            try {
                // A failed bind is ignored, which leaves dhelp null and the instance
                // uninitialized.
                this.appContext.bindService(ib, svcDB, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }

        }
        return dhelp;
    }

    /**
     * Callbacks of the DB binding: connecting stores the handle and starts loading, disconnecting
     * drops the handle and unbinds.
     */
    private ServiceConnection svcDB = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, TAG + " DB onServiceConnect");
            dhelp = DB.Stub.asInterface(service);
            startFinishReceiver();
            // The isInitialized check keeps a reconnect from loading resources again once they are
            // loaded.
            if (!isInitialized) {
                initResources();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // With dhelp null the next getDb() binds again, and the FinishBroadcastReceiver treats
            // a null handle as a reason to shut down.
            dhelp = null;
            try {
                appContext.unbindService(svcDB);
            } catch (Exception e) {
            }
        }

    };

    /**
     * Gibt die ResourceManager-Instanz zurück, sofern sie initialisiert ist.
     * Zum Erzeugen der Instanz muss getInstance(Context) verwendet werden.
     *
     * @return die initialisierte Instanz
     * @throws NotActiveException wenn keine initialisierte Instanz vorhanden ist
     */
    public static ResourceManager getInstance() throws NotActiveException {
        if (m_instance == null || !isInitialized)
            throw new NotActiveException("ResourceManager has not been initialized. Use getInstance(Context) to init");
        return m_instance;
    }

    /**
     * @param context
     * @return instance. Neue Instanz, wenn keine initialisierte vorhanden ist
     * und keine Initialisierung läuft.
     */
    public static ResourceManager getInstance(Context context) {
        // A new instance is built only when none is loaded and no load is running; during a
        // running load the instance being filled is returned, whose pluginResources may still hold
        // only the app's own entry.
        if ((m_instance == null || !isInitialized) && !initializationOnGoing)
            m_instance = new ResourceManager(context);
        return m_instance;
    }

    public static void destroyInstance() {
        destroyInstance("No reason given.");
    }

    /**
     * Unlike destroy(), this also clears m_instance, so the next getInstance(Context) can build a
     * fresh instance when no load is marked ongoing.
     */
    public static void destroyInstance(String reason) {
        if (m_instance != null) {
            m_instance.destroy();
            Log.d(TAG, TAG + " destroying instance: " + reason);
        }
        m_instance = null;
        isInitialized = false;
    }

    private BroadcastReceiver FinishReceiver = null;

    /**
     * Macht alles kaputt, was in den Speicher geladen wurde.
     * Aufrufen bei Bedarf hin.
     * <ul>
     * <li>pluginResources</li>
     * <li>resIdTables</li>
     * <li>theme</li>
     * <li>themeResources</li>
     * </ul>
     */
    final void destroy() {
        // destroy leaves m_instance and initializationOnGoing as they are; afterwards this
        // instance holds no Resources or theme data, and a new one comes from getInstance(Context)
        // after destroyInstance.
        pluginResources = null;
        resIdTables = null;
        theme = null;
        themeResources = null;
        try {
            // Unbinding or unregistering throws when nothing is bound or registered; the
            // exceptions are ignored so the remaining cleanup still runs.
            appContext.unbindService(svcDB);
        } catch (Exception e) {
        }
        try {
            if (FinishReceiver != null)
                appContext.unregisterReceiver(FinishReceiver);
        } catch (Exception e) {
        }
        // dhelp is static, so clearing it here is seen by every holder, including the
        // FinishBroadcastReceiver on its next broadcast.
        dhelp = null;
        themePackageNames = null;
        appContext = null;
        isInitialized = false;
    }

    /**
     * Runs once the DB is connected: it reads the plugin list from the DB, keeps the installed
     * packages it names, stores each one's Resources either as a plain plugin or, when it defines
     * a theme_plugins string, as a theme, then registers the themes and sets isInitialized.
     */
    private void initResources() {
        // Liste der Plugins
        HashMap<String, ThemeObject> themedPlugins = new HashMap<String, ResourceManager.ThemeObject>();

        List<PackageInfo> info = null;
        PackageManager pm = null;

        try {
            pm = appContext.getPackageManager();
            // GET_ACTIVITIES adds activity data to each PackageInfo; only packageName is read
            // below, and any failure leaves info null so loading ends on the error path.
            info = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
        }

        // Liste der installierten Plugins
        ArrayList<String> installedPlugins = new ArrayList<String>();

        // Speichert die Liste der Plugins aus der db
        List<String> instPackages = null;

        try {
            instPackages = getDb().selectAllPackageNames();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No answer from the DB or no packages installed. With no plugin registered yet (a
        // fresh install) only the app's own resources are used.
        if (instPackages == null
                || info == null || info.size() == 0) {
            Log.e(TAG, TAG + " initResources: no packages installed - error");
            // initializationOnGoing is cleared here, so later getInstance(Context) calls can
            // build a new instance.
            initializationOnGoing = false;
            destroyInstance();
            return;
        }

        Log.d(TAG, TAG + " initResources: NoOfPlugins: "
                + instPackages.size());

        // Each DB entry is cut at its last dot, turning a class name into a package name:
        // "a.b.Plugin" becomes "a.b"; an entry with no dot, or whose only dot is at position 0,
        // stays unchanged.
        for (int k = 0; k < instPackages.size(); k++) {
            try {
                String klasse = instPackages.get(k);
                int index = klasse.lastIndexOf(".");
                if (index > 0)
                    klasse = klasse.substring(0, index);
                // The list is rewritten in place, so the contains check below compares package
                // names with package names.
                instPackages.set(k, klasse);
            } catch (Exception e) {
                Log.e(TAG, TAG + " error beim ausschneiden des Klassennamens aus "
                        + instPackages.get(k));
            }
        }

        for (int i = 0; i < info.size(); i++) {
            // in instPackages steht der Package-Name des Plugins
            String name = info.get(i).packageName;
            // Only packages that are both installed and listed in the DB are loaded; a DB entry
            // with no installed package is dropped without a log.
            if (instPackages.contains(name)) {
                Log.d(TAG, TAG + " initResources: adding " + name + " to plugins");
                installedPlugins.add(name);
            } else if (info.get(i).packageName.startsWith("com.dalvolio")) {
                Log.w(TAG, TAG + " angeblich ist " + info.get(i).packageName
                        + " NICHT enthalten in: " + instPackages);
            }
        }


        if (installedPlugins.isEmpty())
        {
            Log.w(TAG, TAG + " no packages added to resources!!");
            Log.w(TAG, TAG + " packages laut db: " + instPackages);
        }
        for (int t = 0; t < installedPlugins.size(); t++) {
            // destroy() sets appContext to null; if that has happened, loading stops and the
            // instance is dropped.
            if (appContext == null)
            {
                Log.e(TAG, TAG + " initResources: appContext is null (gc)");
                destroyInstance();
                return;
            }
            Context pContext = null;
            try
            {
                // CONTEXT_IGNORE_SECURITY lets the app create a context for another package
                // without security restrictions; only its Resources are used here.
                pContext = appContext.createPackageContext(installedPlugins.get(t),
                        Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            Resources res = pContext.getResources();
            // A package counts as a theme exactly when it defines a string resource named
            // theme_plugins; getIdentifier returns 0 for an ordinary plugin.
            int hasTheme_plugins = res
                    .getIdentifier("theme_plugins", "string",
                            installedPlugins.get(t));
            if (hasTheme_plugins == 0)
            {
                Log.d(TAG, TAG + " adding " + installedPlugins.get(t) + " to plugins");
                // Ordinary plugins go into pluginResources keyed by package name; theme packages
                // are not added there, so "all" never covers another theme.
                pluginResources.put(installedPlugins.get(t), res);
                // kein Theme Package
            } else
            {

                // Theme resource
                String tplugs = res.getString(hasTheme_plugins);
                // A theme whose theme_plugins string is empty is logged and not registered.
                if (tplugs != null && tplugs.length() != 0)
                {
                    Log.d(TAG, TAG + " themed_plugins string of plugin " + installedPlugins.get(t)
                            + " is " + tplugs);
                    ThemeObject temp = new ThemeObject();
                    temp.pluginsToTheme = tplugs;
                    temp.res = res;
                    themedPlugins.put(installedPlugins.get(t), temp);
                } else
                {
                    Log.e(TAG, TAG + " initResources: themed_plugins is empty for Theme");
                }

            }
        }

        if (themedPlugins.size() == 0)
        {
            Log.d(TAG, TAG + " initResources: no theme is installed.");
        } else
        {
            Log.d(TAG, TAG + " initResources: installing " + themedPlugins.size()
                    + " theme(s)");
            // das tiean für jedes installierte Theme
            Iterator<Map.Entry<String, ThemeObject>> itr = themedPlugins.entrySet()
                    .iterator();
            while (itr.hasNext())
            {
                Map.Entry<String, ThemeObject> current = itr.next();
                ThemeObject temp = current.getValue();
                String tname = current.getKey();
                if (temp == null)
                    Log.e(TAG, TAG + " ThemeObject of " + tname + " is null!");
                else if (temp.pluginsToTheme == null
                        || temp.pluginsToTheme.length() == 0)
                    Log.e(TAG, TAG + " ThemeObject of " + tname
                            + ": pluginsToTheme is empty!");
                String[] packages;
                // "all" expands to the packages in pluginResources at this point: the app itself
                // plus every ordinary plugin loaded above.
                if (temp.pluginsToTheme.equals("all"))
                {
                    packages = pluginResources.keySet().toArray(
                            new String[pluginResources.size()]);
                } else
                {
                    packages = temp.pluginsToTheme.split(",");
                }
                addThemeResource(packages, temp.res, tname);
            }
        }
        // Set only after every theme is registered, so getInstance() does not hand out the
        // instance before loading is complete.
        isInitialized = true;
        initializationOnGoing = false;
    }

    /**
     * Fügt ein PLugin hinzu. Sollte ein plugin desinstalliert oder zusätzlich
     * geladen werden, kann mit dieser Methode das Resourceobjekt desselbigen
     * hinzugefügt werden.
     *
     * @param name
     * @param resources
     */
    public void addPluginResource(String name, Resources resources) {
        // A later call with the same name replaces the earlier Resources; theme mappings and the
        // id cache are left as they are, so a theme assigned to that name stays in force.
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("name must not be empty");
        if (resources == null)
            throw new IllegalArgumentException("resources object is null");
        if (pluginResources == null)
            pluginResources = new HashMap<String, Resources>();
        Log.w(TAG, TAG + " adding plugin " + name + " resources.");
        pluginResources.put(name, resources);
    }

    /**
     * Installiert eine Theme.
     * Nötige Infos sind:
     * - themePlugins: Für welche Plugins gilt dieser Resourceobjekt
     * - resources: Render-Resourceobjekt der Theme
     *
     * @param plugins Freilich, für welche Plugins das theme gilt.
     * @param res     Das Render-Resource-Objekt
     * @param themePackage Der Package-Name der Theme
     */
    public void addThemeResource(String[] plugins, Resources res,
                                 String themePackage)
    {
        // An empty list is only logged; the theme is still stored, with no plugin mapped to it.
        if (plugins == null || plugins.length == 0)
            Log.d(TAG, TAG + " addThemeResource: packageNames is empty");
        String packs = "";
        for (int i = 0; i < plugins.length; i++)
            packs += plugins[i] + ", ";
        Log.d(TAG, TAG + " addThemeResource for plugins=" + packs);
        if (themeResources == null)
            themeResources = new ArrayList<Resources>();
        if (theme == null)
            theme = new HashMap<String, Integer>();

        // The new theme's position in both themeResources and themePackageNames, which are
        // appended together so their positions match; with two themes stored, the third gets index
        // 2 and each listed plugin maps to 2, replacing any earlier mapping.
        int index = themeResources.size();
        themeResources.add(res);
        if (themePackageNames == null)
            themePackageNames = new ArrayList<String>();
        themePackageNames.add(themePackage);
        // resIdTables is not cleared here, so ids already cached for a plugin under an earlier
        // theme are still returned by translateResourceId.
        for (int i = 0; i < plugins.length; i++)
            theme.put(plugins[i], index);
    }

    /**
     * Zum Installieren von Theme Packages
     */
    public void putSingleTheme(Resources res, String themePackage)
    {
        // Applies the theme to every package currently in pluginResources; with none loaded it
        // does nothing.
        if (pluginResources == null || pluginResources.isEmpty())
            return;
        addThemeResource(
                pluginResources.keySet()
                        .toArray(new String[0]),
                res, themePackage);
    }

    /**
     * Returns, ob ein Theme installiert ist
     *
     * @return
     */
    public boolean hasTheme() {
        if (themeResources == null || themeResources.isEmpty())
            return false;
        return true;
    }

    /**
     * True only when at least one theme is stored and packageName is mapped to one of them.
     */
    public boolean hasTheme(String packageName) {
        if (hasTheme())
            return theme.containsKey(packageName);
        return false;
    }

    /**
     * Gets the theme Resource or the standard Resource.
     *
     * @param packageName
     * @return
     */
    public Resources getResources(String packageName) {
        // Returns the whole theme Resources for a themed package, so a resource absent from the
        // theme is not found through it; the id-based getters fall back to the plugin's own
        // resource per id instead.
        Resources res = null;
        if (hasTheme(packageName))
        {
            try
            {
                res = themeResources.get(theme.get(packageName));
            } catch (Exception e)
            {
                return null;
            }
        } else
            res = pluginResources.get(packageName);
        return res;
    }

    /**
     * Gibt je nach Plugin das dazu gehörige Resource Objekt oder entsprechendes
     * ThemPackageResource Objekt zurück
     *
     * @param packageName
     *            Der Package-Name des Plugins
     * @param id
     *            Die originale id
     * @return Der String
     */
    public String getString(String packageName, int id) {
        // A theme hit reads the translated id res[0] from the theme's Resources; every other kind
        // reads the caller's original id from the plugin's Resources.
        int res[] = translateResourceId(packageName, id);
        if (res[1] == ResourceManager.TRANSLATED_ID)
            return pluginResources.get(packageName).getString(id);
        else if (res[1] == ResourceManager.GET_IS_THEME)
        {
            int tr = theme.get(packageName);
            return themeResources.get(tr).getString(res[0]);
        } else
            try
            {
                return pluginResources.get(packageName).getString(id);
            } catch (Exception e)
            {
                Log.e(TAG, TAG + e.getMessage());
                e.printStackTrace();
            }

        return null;
    }

    /**
     * Gibt je nach Plugin das dazu gehörige Resource Objekt oder entsprechendes
     * ThemPackageResource Objekt zurück
     *
     * @param packageName Der Package-Name des Plugins
     * @param id          Die originale id
     * @return Das Drawable oder null
     */
    public Drawable getDrawable(String packageName, int id) {
        if (packageName == null || packageName.length() == 0)
        {
            Log.e(TAG, TAG + " getDrawable: packageName null or empty.");
            return null;
        }
        // getIdentifier returns 0 for a missing resource, so ids below 1 are rejected before
        // translation.
        if (id < 1)
        {
            Log.e(TAG, TAG + " getDrawable: resource id must be > 0!");
            return null;
        }
        Log.d(TAG, TAG + " getDrawable: resolve id..");
        int[] res = translateResourceId(packageName, id);
        if (res == null || res.length != 2)
        {
            Log.e(TAG, TAG + " getDrawable: id translation error!");
            return null;
        }

        if (res[1] == ResourceManager.TRANSLATED_ID)
        {
            Drawable drawable ;
            try {
                drawable =  pluginResources.get(packageName).getDrawable(id);
            } catch (Exception e) {
                Log.e(TAG, TAG + " exception loading drawable (unthemed): " + e.getMessage());
                Log.e(TAG, TAG + " packageName = " + packageName + " id=" + res[0] + "("+id+")");
                if (pluginResources.get(packageName) == null) {
                    Log.e(TAG, TAG + " plugin Resource is NOT set!");
                    Log.e(TAG, TAG + " resources are there for: " + pluginResources.keySet());
                } else if (((Resources) pluginResources.get(packageName)) == null)
                    Log.e(TAG, TAG + " plugin Resource has been garbage collected!");
                else
                    Log.e(TAG, TAG + " plugin Resource is set but does not contain the drawable!");
                e.printStackTrace();
                return null;
            }
            return drawable;
        } else if (res[1] == ResourceManager.GET_IS_THEME)
        {
            try {
                // theme.get returns an Integer that is unboxed here; a missing mapping throws and
                // is reported as null.
                int tr = theme.get(packageName);
                Resources r = themeResources.get(tr);
                return r.getDrawable(res[0]);
            } catch (Exception e) {
                Log.e(TAG, TAG + " exception loading drawable (Themed): " + e.getMessage());
                e.printStackTrace();
                return null;
            }

        } else
        {
            try {
                return pluginResources.get(packageName).getDrawable(id);
            } catch (Exception e) {
                Log.e(TAG, TAG + e.getMessage());
                e.printStackTrace();

                return null;
            }
        }
    }


    /** the theme's or the plugin's Resources, as translateResourceId's kind says */
    private Resources translatedResources(String packageName, int[] res) {
        return res[1] == ResourceManager.GET_IS_THEME ? themeResources.get(theme.get(packageName)) : pluginResources.get(packageName);
    }

    public CharSequence getText(String packageName, int id) {
        int[] res = translateResourceId(packageName, id);
        // Unlike getString there is no catch, so a missing plugin entry or resource reaches the
        // caller as an exception.
        return translatedResources(packageName, res).getText(res[1] == ResourceManager.GET_IS_THEME ? res[0] : id);
    }

    public int getColor(String packageName, int id) {
        int[] res = translateResourceId(packageName, id);
        // With a null Theme the color is resolved without Resources.Theme styling; this
        // two-argument getColor needs API level 23.
        return translatedResources(packageName, res).getColor(res[1] == ResourceManager.GET_IS_THEME ? res[0] : id, null);
    }

    /**
     * Asks the PackageManager for the package's application icon; a package that is not installed
     * yields null.
     */
    public Drawable getPluginIcon(String packageName) {
        try {
            return appContext.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public int[] getIdentifier(String name, String type, String packageName) {
        // The name is resolved in the plugin's own Resources and then translated, so the result is
        // a {id, kind} pair; a missing name gives id 0, which becomes {0, TRANSLATED_ID} without a
        // theme and ERROR_INIT {-2, 0} with one, since getResourceName(0) throws.
        return translateResourceId(packageName, pluginResources.get(packageName).getIdentifier(name, type, packageName));
    }

    /**
     * Diverse Forwarding-Methoden
     */

    public String getResourceName(String packageName, int id) {
        // These forward to the plugin's own Resources only, never to a theme, so the names
        // describe the untranslated id.
        return pluginResources.get(packageName).getResourceName(id);
    }

    public String getResourceEntryName(String packageName, int id) {
        return pluginResources.get(packageName).getResourceEntryName(id);
    }

    public int getDimensionPixelOffset(String packageName, int id)
    {
        int[] res = translateResourceId(packageName, id);
        if (res[1] == ResourceManager.TRANSLATED_ID) {
            return pluginResources.get(packageName).getDimensionPixelOffset(id);
        }
        else if (res[1] == ResourceManager.GET_IS_THEME)
        {
            int tr = theme.get(packageName);
            return themeResources.get(tr).getDimensionPixelOffset(res[0]);
        } else
        {
            try
            {
                return pluginResources.get(packageName).getDimensionPixelOffset(id);
            } catch (Exception e)
            {
                Log.e(TAG, TAG + e.getMessage());
                e.printStackTrace();
            }
        }

        // 0 is returned when the plugin lookup throws, the same value as a real zero offset.
        return 0;
    }

    public View inflateLayout(String packageName, int id, ViewGroup root, boolean attachToRoot)
    {
        int[] resId = translateResourceId(packageName, id);
        Context cont=null;
        if(resId[1] == ResourceManager.TRANSLATED_ID )
        {
            // The app's own layouts use appContext; other plugins get a package context with
            // CONTEXT_INCLUDE_CODE so custom view classes named in the layout can be loaded from
            // that package.
            if(packageName.equals(appContext.getPackageName()))
                cont=appContext;
            else try
            {
                cont=appContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        else if (resId[1] == ResourceManager.GET_IS_THEME)
        {
            // A themed layout is inflated in the theme package's context, found through the shared
            // index into themePackageNames, so its references resolve against the theme's
            // resources.
            int index=theme.get(packageName);
            String themePackage=themePackageNames.get(index);
            try
            {
                cont = appContext.createPackageContext(themePackage, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        View v = null;
        // Without a context, e.g. for a package that is not installed, null is returned; resId[0]
        // is the theme id for a theme hit and the original id otherwise.
        if(cont != null)
        v=LayoutInflater
                .from(cont).inflate(resId[0],
                        root, attachToRoot);
        return v;

    }

    /**
     * Maps a plugin resource id to the id to use and where to find it: {id, TRANSLATED_ID} means
     * the plugin's own id, {themeId, GET_IS_THEME} means the theme's id, and ERROR_INIT or
     * ERROR_EXCEPTION mark failures; theme ids are matched by type and name and cached in
     * resIdTables.
     */
    public int[] translateResourceId(String packageName, int id) {
        boolean hasTheme = hasTheme(packageName);

        try
        {
            if (!hasTheme)
            {
                Log.d(TAG, TAG + " translateResourceId: no theme is present");
                return new int[]{id, ResourceManager.TRANSLATED_ID};
            }
            if (resIdTables == null)
                resIdTables = new HashMap<String, SparseIntArray>();
            boolean has = resIdTables.containsKey(packageName);
            int nid = -1;
            if (has)
            {
                SparseIntArray list = resIdTables.get(packageName);
                // SparseIntArray.get returns the default -1 for an id not cached yet, 0 for a
                // cached miss and a positive theme id for a cached hit.
                nid = list.get(id, -1);
                Log.d(TAG,
                        TAG + " " + packageName + " resIds="
                                + resIdTables.get(packageName) + " newId =" + nid);
                // -1 heißt: noch nicht im Cache
            } else
            {
                SparseIntArray temp = new SparseIntArray();
                resIdTables.put(packageName, temp);
            }
            // A cached 0 means the theme has no resource of this type and name, so the original id
            // is used without a new lookup.
            if (nid == TRANSLATED_ID)
                return new int[]{id, TRANSLATED_ID};
            else if (nid < 0)
            {
                Resources res = null;
                try
                {
                    res = pluginResources.get(packageName);
                } catch (Exception e)
                {
                    return ERROR_INIT;
                }
                // Without the plugin's own Resources the name of the id cannot be read, so
                // ERROR_INIT is returned.
                if (res != null)
                {
                    try
                    {
                        int index = theme.get(packageName);

                        Resources themeRes = themeResources.get(index);
                        if (themeRes == null) // garbage collected
                        {
                            Log.e(TAG, TAG + " themeResources for "
                                    + packageName
                                    + " returned null.. garbage collected)");
                            return new int[]{id, TRANSLATED_ID};
                        }
                        Log.d(TAG, TAG
                                + " translateResourceId: es gibt eine theme für "
                                + packageName + " mit dem Index " + index
                                + " und einer Resource !=null");

                        // getResourceName gives "package:type/name"; "a.b:string/title" splits
                        // into package "a.b", type "string" and name "title", and the theme is
                        // then asked for "title" of type "string" in its own package.
                        String originalName = res.getResourceName(id);
                        String[] nameSplit = originalName.split(":");
                        String[] nameSplit2 = nameSplit[1].split("/");
                        // 3 Bestandteile:
                        // 0: der packagename
                        // 1: der Typ. z.B. string, layout, attr...
                        // 2: der Name in XML.
                        Log.d(TAG,
                                TAG + " translateResourceId: Namensauflösung: package="
                                        + nameSplit[0] + " typ=" + nameSplit2[0]
                                        + " name=" + nameSplit2[1]);
                        Log.d(TAG,
                                TAG
                                        + " translateResourceId: der packageName von der Theme lautet: "
                                        + themePackageNames.get(index));
                        // getIdentifier returns 0 when the theme has no resource of that type and
                        // name.
                        int originalId = themeRes.getIdentifier(nameSplit2[1],
                                nameSplit2[0], themePackageNames.get(index));
                        Log.d(TAG,
                                TAG + " translateResourceId: getIdentifier lieferte id="
                                        + originalId + " (0 = nicht vorhanden in Theme) originalId=" + id);
                        if (originalId == id)
                            if (originalId == 0)
                            {
                                int otest = pluginResources.get(packageName).getIdentifier(nameSplit2[1], nameSplit2[0], nameSplit[0]);
                                Log.d(TAG, TAG + " translateResourceId: zum Test originalId suchen: " + otest + " (" + id + ")");
                            }
                        if (resIdTables == null)
                            resIdTables = new HashMap<String, SparseIntArray>();
                        has = resIdTables.containsKey(packageName);
                        SparseIntArray temp = new SparseIntArray();
                        resIdTables.put(packageName, temp);
                        // The package's table is replaced by a new one holding only this id's
                        // result, so the cache keeps the most recent lookup for each package.
                        resIdTables.get(packageName).put(id, originalId);
                        if (originalId == 0)
                        {
                            Log.d(TAG,
                                    TAG + " Theme does not contain Res. returning original id");
                            return new int[]{id, ResourceManager.TRANSLATED_ID}; // Theme hat die Resource nicht
                        } else
                        {
                            Log.d(TAG,
                                    TAG
                                            + " Theme has this resource, returning Theme-Res-ID");
                            return new int[]{originalId,
                                    ResourceManager.GET_IS_THEME};
                        }
                    } catch (Exception e)
                    {
                        // Failures during the lookup, such as an id unknown to the plugin or a
                        // package with no theme index, return ERROR_INIT.
                        return ERROR_INIT;
                    }

                } else
                {
                    return ERROR_INIT;
                }
            } else
                // nid >= 0
                return new int[]{nid, ResourceManager.GET_IS_THEME};

        } catch (Exception e)
        {
            // Any other failure is logged with its stack trace and reported as ERROR_EXCEPTION,
            // {-3, 0}.
            Log.e(TAG, TAG, e);
            return ERROR_EXCEPTION;
        }

    }

    private void startFinishReceiver ()
    {
    }
}
