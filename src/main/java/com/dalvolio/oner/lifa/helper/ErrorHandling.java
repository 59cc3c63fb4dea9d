/*
 * Logs error messages and can write error text to a timestamped file in a "w4n" folder on external
 * storage. The constructor only logs the message at error level and stores the context in a static
 * field. writeToExternalStoragePublic depends on that field, so it needs an instance built earlier
 * with a valid context. Every failure inside the write path is printed and never rethrown.
 */
package com.dalvolio.oner.lifa.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dalvolio.oner.lifa.services.AppService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
 * Use this Class to handle Errors
 * 
 * Usage:
 * Replace this: 
 * try {
 * 		//code 
 * }
 * catch(Exception e){
 * 		e.printStackTrace();
 * }
 * 
 * with this:
 * try {
 * 			//code 
 * }
 * catch(Exception e){
 * 			 ErrorHandling err = new ErrorHandling(this, e.toString(), true);
 * }
 * 
 */

public class ErrorHandling {

	static String TAG ="ErrorHandling";
	/**
	 * Static, so every write uses the context of the most recently constructed instance.
	 */
	private static Context cntxt;
	/**
	 * Computed once, when the class loads, from the external storage root.
	 */
	static String PATH = Environment.getExternalStorageDirectory()
			+ "/w4n/";
	static String IMEI = "";
	boolean mail=false;
	
	
	public ErrorHandling(Context context, String string, boolean b){

	Log.e(TAG, string);
	cntxt = context;

	}


	public void writeToExternalStoragePublic(String string) {
		String stacktrace=string;
		String deviceInfo="";
		// The file name comes from sdf below, which has no zone set and therefore formats in the
		// device's default time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.setTime(new Date());
		// The pattern gives day, month, hour and minute, then the seconds padded to four digits.
		// Example: 9 seconds becomes "0009".
		SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_HH_mm_ssss", Locale.getDefault());
		 Date currentLocalTime = new Date(calendar.getTimeInMillis());


		 if(AppService.dhelp!=null){
				try {
					AppService.dhelp.getStringSetting("w4n_lizenz_auth", "nicht in db gespeichert");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			   // The getPackageInfo calls in this chain throw NameNotFoundException if the package
			   // is not found, which skips the file write entirely.
			   try {  deviceInfo = new StringBuffer()
		       .append("VERSION.RELEASE = "+android.os.Build.VERSION.RELEASE)
		       .append("\n"+"VERSION.INCREMENTAL = "+android.os.Build.VERSION.INCREMENTAL)
		       .append("\n"+"VERSION.SDK = "+android.os.Build.VERSION.SDK_INT)
		       .append("\n"+"BOARD = "+android.os.Build.BOARD)
		       .append("\n"+"BRAND = "+android.os.Build.BRAND)
		       .append("\n"+"DEVICE = "+android.os.Build.DEVICE)
		       .append("\n"+"FINGERPRINT = "+android.os.Build.FINGERPRINT)
		       .append("\n"+"HOST = "+android.os.Build.HOST)
			   .append("\n"+"IMEI = "+IMEI)
		     	.append("\n"+"Name = "+"kein db zugriff")
			   .append("\n"+"Version = "+cntxt.getPackageManager().getPackageInfo("com.dalvolio.oner.lifa", 0).versionCode+"."+cntxt.getPackageManager().getPackageInfo("com.dalvolio.oner.lifa", 0).versionName)
			   .append("\n"+"Datum: "+sdf.format(currentLocalTime)+"\n\n")
		       .toString()
			   
			   +stacktrace+"\n";

				   
			   // Creates the folder and any missing parents on first use.
			   if(!new File(PATH ).exists()){
				     new File(PATH).mkdirs();
				 }

		        // Opened in append mode, so errors written within the same second go into one
		        // file.
		        FileOutputStream fos  = new FileOutputStream(PATH+sdf.format(currentLocalTime)+"_err.txt",true);
		        fos.write(stacktrace.getBytes());
		        fos.flush();
		        fos.close();

	} catch (IOException e) {
		e.printStackTrace();
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}

}


}
