package com.dalvolio.oner.lifa.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.SharedSettingsObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static checks of whether the kiosk package is installed and whether database settings expect it.
 */
public class KioskHelper
{
	public static final String KIOSK_PACKAGE = "com.dalvolio.oner.lifa.security.kiosk";
	public static final String KIOSK_FRAGMENT = ".Kiosk";

	/// simple algortihm to make a text string with any length to a fixed MD5 hash
	public static String md5(final String s)
	{
		try
		{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte [] dat = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<dat.length; i++)
			{
				// Masking turns the signed byte into 0..255. For example, byte -1 gives "ff"
				// rather than "ffffffff", and 0x0a is padded to "0a".
				String part = Integer.toHexString(0xff & dat[i]);
				if(part.length()<2)hexString.append('0');
				hexString.append(part);
			}
			return hexString.toString();
		}
		catch(NoSuchAlgorithmException exception)
		{
			exception.printStackTrace();
			return "";
		}
	}

	/** check if PackageManager is valid and its KIOSK-Packet is already installed on the device
	 * @param context Context to load PackageManager from
	 * @return true if valid
	 */
	public static boolean isInstalled(Context context)
	{
		if(context == null)
			throw new IllegalArgumentException("Context must be provided (was null)");

		return isInstalled(context.getPackageManager());
	}

	/** check if PackageManager is valid and its KIOSK-appinfo is available
	 * @param packageManager If valid, it's checked against its availability.
	 * @return true if valid
	 */
	public static boolean isInstalled(PackageManager packageManager)
	{
		if(packageManager == null)
			throw new IllegalArgumentException("PackageManager must be provided (was null)");

		try // we're checking by getting the kiosk app info, if exception than Kiosk is not installed
		{
			packageManager.getApplicationInfo(KIOSK_PACKAGE, 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}

		return true;
	}

	/** checks if there are any configurations pending that have provided the kiosk app (database entry exists)
	 * @param database If valid, it's checked against its availability.
	 * @return true if valid
	 * @throws RemoteException
	 */
	public static boolean shouldBeInstalled(DB database) throws RemoteException
	{
		if(database == null)
			throw new IllegalArgumentException("DB must be provided (was null)");

		// Logging only; it does not affect the result.
		for(String packageName : database.selectAllPackageNames())
			Log.d("PositionTimer", "PositionTimer package="+packageName);

		// The entry looked up is the package name plus ".Kiosk", not KIOSK_PACKAGE alone.
		return database.selectPackageID(KIOSK_PACKAGE+KIOSK_FRAGMENT) > -1;
	}

	/** check if data base are containing the flag to warn the user on missing dep. kiosk app
	 * @param database If valid, it's checked against its availability.
	 * @return true if valid
	 * @throws RemoteException
	 */
	public static boolean doWarnUninstalled(DB database) throws RemoteException
	{
		if(database == null)
			throw new IllegalArgumentException("DB must be provided (was null)");

		return database.getBoolSetting("kiosk_uninstall_warning", true);
	}

	/** checks if Kiosk was deinstalled (if there were any present configurations
	 * @param packageManager If valid, it's checked against its availability.
	 * @param database If valid, it's checked against its availability.
	 * @return true if valid
	 * @throws RemoteException
	 */
	public static boolean isDeinstalledViolation(PackageManager packageManager, DB database) throws RemoteException
	{
		// The database is checked first, so a null packageManager throws only when the kiosk is
		// expected.
		if(!shouldBeInstalled(database)) return false;
		return isInstalled(packageManager) == false;
	}

	/** logs the visible settings and returns the kiosk hot flag
	 * @param db database to read the settings from
	 * @return value of the kiosk_ishot setting
	 * @throws RemoteException
	 */
	public static boolean isKioskHot(DB db) throws RemoteException
	{
		boolean showAllVisibleSettings = db.getBoolSetting("w4n_debug_show_settings", false);

		// The flag changes only this header line; both branches list the same visible settings.
		if(showAllVisibleSettings)
			Log.w("PositionTimer", "PositionTimer debug on, show all settings:");
		else
			Log.w("PositionTimer", "PositionTimer debug off, show just visible settings:");

		for(SharedSettingsObject setting : db.getAllVisibleSettings())
		{
			// Settings whose id contains "hot" are logged at warn level, all others at debug
			// level.
			if(setting != null && setting.strID.contains("hot"))
				Log.w("PositionTimer", "PositionTimer kiosk hot var FOUND! actual name="+setting.strID+" value="+setting.strValue);
			else
				Log.d("PositionTimer", "PositionTimer setting name="+setting.strID+" value="+setting.strValue);
		}

		return db.getBoolSetting("kiosk_ishot", false);
	}

	/** checks if Kiosk warning is set
	 * @param db If valid, it's checked against its availability.
	 * @return true if valid
	 * @throws RemoteException
	 */
	public static boolean isKioskDeinstallationWatch(DB db) throws RemoteException
	{
		// Same lookup as doWarnUninstalled but without the null check. An unset value counts as
		// true.
		return db.getBoolSetting("kiosk_uninstall_warning", true);
	}
}
