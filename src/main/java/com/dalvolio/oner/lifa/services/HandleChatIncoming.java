/*
 * Processes chat lines that arrive from the gate server and alerts the user to new ones.
 * handleReceive parses lines ending in the server marker and skips chats whose leading [..] block
 * is already stored. New chats go into the incoming table, and follow-up commands plus a return
 * command are queued in the to-send table before the listener is signalled. For new non-warning
 * chats, conditionalShowChatOverlay plays a sound, broadcasts to the main activity, and shows a
 * draggable window-manager overlay when the app is not in front or the screen is off. Context, DB,
 * overlay view and last overlay position are static, so every instance uses whatever the most
 * recent constructor and drag stored.
 */
package com.dalvolio.oner.lifa.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TreeMap;

public class HandleChatIncoming {
	
	private static boolean isDebugOn = true;
	private static final String TAG = "w4nChatHandler ";
	private static final String SEND = "com.dalvolio.oner.lifa.commu.gate.SEND";
	public static final String MAINACTIVITY_CHAT_INTENT = "com.dalvolio.oner.lifa.gate.incoming_msg";
	private static Timer chatWiedervorlage;
	
    /**
     * Static and overwritten by every constructor, so all instances use the context passed most
     * recently.
     */
    private static Context cntxt;
	
	/**
	 * Notified once at the end of each successfully processed server chat.
	 */
	private ConnectionServiceSignalListener m_listener = null;
	private String comes = "", address = "";
	/**
	 * Static like the context; the latest constructor's DB is used by every instance.
	 */
	public static DB db_service;
	/**
	 * Cached by getGateAddress once it holds a non-empty value.
	 */
	private String gateAddress = null;
	/**
	 * Besides storing the collaborators, restores a saved overlay position into prevParams. The
	 * saved values are fractions of the screen size, and the -1 defaults mean nothing was saved.
	 */
	public HandleChatIncoming(Context ctx, DB db_single, ConnectionServiceSignalListener listener) {
		cntxt = ctx;
		db_service = db_single;
		m_listener = listener;
		// Any failure here (settings read, window manager, display) is swallowed, so construction
		// always succeeds and prevParams simply keeps its previous value.
		try {
			float lastX = db_service.getFloatSetting("gate_overlay_pos_x", -1),
					lastY   = db_service.getFloatSetting("gate_overlay_pos_y", -1);
			Log.w(TAG, "w4nChatHandler  from db: lastX=" + lastX + "; lastY=" + lastY);
			// Only restores when no overlay is showing, so a live overlay's position is not
			// replaced.
			if (lastX >= 0 && lastY >= 0 && overlay==null) {
				if (screenSize == null) {
					screenSize = new Point();
				}
				getWindowManager().getDefaultDisplay().getSize(screenSize);
				// Same type and flags as the parameters built while dragging, so a restored
				// position behaves like a dragged one.
				prevParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
						PixelFormat.TRANSLUCENT);
				// Fraction to pixels, e.g. lastX 0.25 on a 1080-pixel-wide screen gives x = 270.
				prevParams.x = (int) (lastX * screenSize.x);
				prevParams.y = (int) (lastY * screenSize.y);
				Log.w(TAG, "w4nChatHandler  savedPos to Pixels: x = " + prevParams.x);
				Log.w(TAG, "w4nChatHandler  savedPos to Pixels: y = " + prevParams.y);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * delete chat to_send
	 * @param invoked_cmd
	 * @return true on deleting some chat
	 */
	private boolean tryDeleteByContains(String addressToMatch, String invoked_cmd){
		// Maps each matching to-send id to its sent flag. A RemoteException leaves the map null,
		// which is reported as nothing deleted.
		HashMap<Integer,Boolean> listOfMatchedCmds = null;
		try {
			listOfMatchedCmds = (HashMap<Integer, Boolean>) db_service.getToSendByContains(addressToMatch, invoked_cmd);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
		if( listOfMatchedCmds==null || listOfMatchedCmds.size()==0){
			return false;
			}
		
		// With exactly one match it is deleted whatever its flag says.
		if (listOfMatchedCmds.size()==1) {
			Iterator<Integer> it = listOfMatchedCmds.keySet().iterator();
			try {
				db_service.deleteFromSendById(it.next());
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return false;
		}

		// With several matches, exactly one must carry the sent flag. For example, flags
		// {true,false,false} delete the flagged id, while {true,true,false} count 2, log an error
		// and delete nothing.
		int wasSendCount = 0;
		for (int id:listOfMatchedCmds.keySet()) {
			if (listOfMatchedCmds.get(id))
				wasSendCount++;
		}
		if (wasSendCount!=1){
			Log.e(TAG, "w4nChatHandler  ERROR: es gibt" + wasSendCount+ " Nachrichten fuer die die send_flag gesetzt ist! Es darf nur 0 oder 1 sein!!");
			return false;
		}else{
			for (int id:listOfMatchedCmds.keySet()) {
				if (listOfMatchedCmds.get(id)) {
					// If this delete throws, the loop moves on, but no other entry is flagged, so
					// the method ends at the final false.
					try {
						db_service.deleteFromSendById(id);
						Log.d(TAG, "w4nChatHandler  tryDeleteByContains deleting to_send id=" + id);
						return true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return false;
	}//tryDeleteByContains()

	/**
	 * Returns the third comma-separated field cut at its first '*', or null when there are fewer
	 * than three fields. "A,B,CMD*12,X" gives "CMD". Because the test is > 0, a field starting
	 * with '*' such as "*X" is returned whole.
	 */
	private String getCommandFromString( String toRemove){
		String erg = "";
	
		String[] splitArray = toRemove.split(",");
		if(splitArray.length < 3){
			return null;
		}
		int astrXpos = splitArray[2].indexOf("*");
		if(astrXpos > 0){
			erg = splitArray[2].substring(0, astrXpos);
		}else{
			erg = splitArray[2];
		}

		return erg;
	}//getCommandFromString()

	/**
	 * set button click overwrite on way4fleet home screen
	 * @param resend_prev
	 *    true resend the currently active button
	 */
	private void chatResponseHomeQuickButtons(boolean resend_prev) {
		// A missing or failing setting leaves -1, and then nothing is written or broadcast.
		int currBtn = -1;
		try {
			currBtn = db_service.getIntSetting("w4n_home_last_quickchat_btn", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (currBtn >= 0) {
			int toOverwrite = currBtn;
			// Lifts a plain button number into the hundreds, e.g. 5 becomes 105. Values of 100 or
			// more are kept.
			while (toOverwrite < 100) {
				toOverwrite = toOverwrite+100;
			}
			// Resending adds another hundred to numbers below 200. So 5 and 105 both become 205,
			// while 205 stays 205.
			if (resend_prev && currBtn<200) {
				toOverwrite = toOverwrite+100;
			}
			try {
				// The new value is stored first and then broadcast under the same key, so
				// listeners and the setting agree.
				db_service.setIntSetting("w4n_home_last_quickchat_btn", toOverwrite);
				if (cntxt!=null) {
					Log.d(TAG, "w4nChatHandler  broadcasting com.dalvolio.oner.lifa.home.quickanswer");
					Intent intent = new Intent("com.dalvolio.oner.lifa.home.quickanswer");
					intent.putExtra("w4n_home_last_quickchat_btn", toOverwrite);
					cntxt.sendBroadcast(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the server URL setting lazily and keeps it once non-empty. If the read throws, the
	 * previous value (possibly null) is returned and the read is retried on the next call.
	 */
	public String getGateAddress(){
		if (this.gateAddress == null || this.gateAddress.length()==0) {
			try {
				this.gateAddress = db_service.getStringSetting("w4n_server_url", "portal.fleetgate.example:30175");
			} catch (Throwable e) {
				Log.e(TAG, "w4nChatHandler  error getting w4n_server_url setting");
				e.printStackTrace();
			}
		}
		return this.gateAddress;
	}

	/**
	 * Shows the sent confirmation and clears the chat connection-error alert flag. Without a
	 * context neither happens.
	 */
	private void chatResponseToast() {
		if (cntxt == null) {
			return;
		}

		Toast.makeText(cntxt, cntxt.getResources().getString(R.string.msg_did_send),
				Toast.LENGTH_LONG).show();
		if (db_service!=null) {
			try {
				db_service.setBoolSetting("alert_chat_con_err", false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	   * Handle Receive.
	   * @param chat
	   */
	  public void handleReceive(String chat) {
		// Strings not ending in the server marker fall through silently; null returns at once.
		if (chat==null) {
			return;
		}
		String StringToCheck = chat;
		try {
			if (StringToCheck.endsWith("**CS") || StringToCheck.endsWith("**CSI")) {//chat from server
				// At least four comma parts are required; the third part is taken as the imei.
				String[] commaParts = StringToCheck.split(",");
				if (commaParts==null || commaParts.length<4) {
					Log.e(TAG, "w4nChatHandler  chat with wrong format? cannot have less then " +
							"4 comma seperated parts! Chat is ignored.");
					return;
				}
				String imei = commaParts[2];
				// The chat text starts one character (the comma) after the first occurrence of the
				// imei. For "X,Y,123,[t]hi,**CS" the imei is "123" and purechat is "[t]hi,**CS",
				// which the marker stripping below reduces to "[t]hi".
				String purechat = StringToCheck.substring(StringToCheck.indexOf(imei)+1+imei.length());

				// Removes the trailing marker with or without its preceding comma. indexOf cuts at
				// the first occurrence of the marker text.
				if (purechat.endsWith(",**CSI")) {
					purechat = purechat.substring(0, purechat.indexOf(",**CSI"));
				} else if (purechat.endsWith("**CSI")) {
					purechat = purechat.substring(0, purechat.indexOf("**CSI"));
				}
				if (purechat.endsWith(",**CS")) {
					purechat = purechat.substring(0, purechat.indexOf(",**CS"));
				} else if (purechat.endsWith("**CS")) {
					purechat = purechat.substring(0, purechat.indexOf("**CS"));
				}

				Log.w(TAG, "w4nChatHandler  chat from imei = " + imei);
				Log.w(TAG, "w4nChatHandler chat without cs=" + purechat);

				// getTimeInMillis is epoch milliseconds, so the UTC zone does not change the
				// stored timestamp.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				calendar.clear();
				calendar.setTime(new Date());

				//do not store the chat again if a message with the same [..] prefix is already in the incoming table
				boolean alreadyThere = false;
				List<String> alreadyIn = null;
				// Only odd positions of the returned list are checked; each is split on "::" and
				// its second part is compared.
				alreadyIn = db_service.selectAll("msg_in", 98);
				for (int i=0;purechat.indexOf("]")>=0 && i<alreadyIn.size();++i) {
					if (i%2==0) continue;
					String string_e = alreadyIn.get(i);
					String[] split_data = string_e.split("::");
					// Both the log and the comparison expect purechat to contain ']'. Without one,
					// the loop is skipped and the chat is treated as new.
					Log.d(TAG, "w4nChatHandler wardrin: " + split_data[1] + " zum Vergleich: " + purechat.substring(0,purechat.indexOf("]")));
					// Compares the prefix up to and including the first ']'. For purechat
					// "[12:00]Hello" and a stored entry "x::[12:00]Old", the chat counts as
					// already there.
					if (split_data[1].startsWith(purechat.substring(0,purechat.indexOf("]") + 1))) {
						alreadyThere = true;
						break;
					}
				}//for msg_in
				// Tour change and new-tour texts queue the WDtour ,,1 command. This runs before
				// the duplicate check, so it happens for repeated chats too.
				if (purechat.contains("------\n\u00c4nderung") || (purechat.contains("------\nNeuer"))) {
					try {
						db_service.insertToSend(HelperFunctions.finishGateCmd("FRCMD," + imei +",WDtour,,1"), 0, 3, 0,0,getGateAddress());
					} catch (Throwable e) {
						Log.e(TAG,"w4nChatHandler  error on inserting WDtour into DB: " + e.getClass().getSimpleName());
						e.printStackTrace();
					}//catch
				}
				if (!alreadyThere) {
					// Warning chats keep the leading [..] block plus the text after the first ';'
					// that follows "warning=". "[t]warning=5;Text" is stored as "[t]Text", and no
					// sound or overlay follows. Without a ';', indexOf returns -1 and the whole
					// warning part is kept.
					if (purechat.contains("]warning=")) {
						String timestamp_and_warning_part = purechat.substring(0, purechat.indexOf("]") + 1);
						String chat2 = purechat.substring(purechat.indexOf("warning="));
						db_service.insertMsgIn("msg_in", timestamp_and_warning_part + chat2.substring(chat2.indexOf(";")+1), "", calendar.getTimeInMillis(), "no", 98);
						Log.d(TAG, "w4nChatHandler  inserting timed chat into incoming table: " + chat2.substring(chat2.indexOf(";")+1));
					} else {
						Log.d(TAG, "w4nChatHandler  inserting normal chat into incoming table: " + purechat);
						db_service.insertMsgIn("msg_in", purechat, "", calendar.getTimeInMillis(), "no", 98);
						String chat_without_prefix = null;
						// Drops a leading [..] block for display. If there is no ']' or nothing
						// follows it, the whole chat is shown.
						if (purechat.startsWith("[")) {
							int end_of_first=purechat.indexOf("]");
							if (end_of_first>0 && purechat.length()>end_of_first+1) {
								chat_without_prefix = new String(purechat.substring(end_of_first+1));//without leading [..] block
							} else {
								chat_without_prefix = new String(purechat);
							}
						} else {
							chat_without_prefix = new String(purechat);
						}
						// The overlay preview is limited to 80 characters; the broadcast gets the
						// full text.
						String short_chat = chat_without_prefix.length()>80 ? chat_without_prefix.substring(0, 80) : chat_without_prefix;

						try {
							conditionalShowChatOverlay(short_chat, chat_without_prefix);
						} catch (Exception e1) {
							// Any overlay failure is reported with the no_imei string as a toast;
							// storing and the return command still go ahead.
							Toast.makeText(cntxt, R.string.no_imei, Toast.LENGTH_LONG).show();
							e1.printStackTrace();
						}
						// Storno chats queue the WDtour ,,5 command, but only when the chat is new
						// and not a warning.
						if (purechat.contains("------\nStorno")) {
							db_service.insertToSend(HelperFunctions.finishGateCmd("FRCMD," + imei + ",WDtour,,5"), 0, 3, 0,0,getGateAddress());
						}

					}
				}//alreadyThere ?

				// return FRRET to gate
				String ret = HelperFunctions.finishGateCmd("FRRET," + imei + ",MyChat");
				// The return command is queued for every processed server chat, duplicates
				// included. An exception in any earlier DB step skips it and the listener signal.
				Log.d(TAG, "w4nChatHandler  no errors occurred: chat saved. Now return FRRET for gate:" + ret);
				db_service.insertToSend(ret, 0, 2, 1, 0,getGateAddress() );

				// address is passed as it stands; nothing in this class assigns it a value beyond
				// the empty initial one.
				m_listener.signalNewMessage(address);
			}//if chat

		}catch (Exception e2) {
			Log.e(TAG, "w4nChatHandler  error processing chat: " + e2.getClass().getSimpleName());
			e2.printStackTrace();
		}//try
	}
    
	/**
	 * 
	 * @param secs
	 * 		seconds string
	 * @return
	 * 		output in format hh:mm
	 */
	private String secToStd(String secs) {
		// Formats signed seconds as hh:mm. "-3725" gives 1 h 2 min, so "-01:02". Hours of 100 or
		// more print with three digits, and non-numeric input throws NumberFormatException to the
		// caller.
		boolean isNegativ = false;
		if (secs.startsWith("-")) {
			secs = secs.substring(1);
			isNegativ = true;
		}
		int in_secs = Integer.parseInt(secs);
		int hours = in_secs/3600;
		int minutes = (in_secs - (hours * 3600))/60;
		int secs_rest = in_secs % 60;
		String hours_str = String.valueOf(hours);
		String minutes_str = String.valueOf(minutes);
		String secs_str = String.valueOf(secs_rest);
		if (hours_str.length()==1) {
			hours_str = "0"+hours_str;
		}
		if (minutes_str.length()==1) {
			minutes_str = "0"+minutes_str;
		}
		if (secs_str.length()==1) {
			secs_str = "0"+secs_str;
		}
		String ret = "";
		if (!isNegativ) {
			ret =  hours_str+":"+minutes_str;
		} else {
			ret =  "-"+hours_str+":"+minutes_str;
		}
		return ret;
	}

	/**
	 * Only logs; the time argument is ignored.
	 */
	public static void SetAlarm(long when) {
		Log.e(TAG, "w4nChatHandler  setAlarm: alarmanzeige entfernt! Nachrichten werden alle bei Eintreffen angezeigt.");
	}
	
	/**
	 * On API 20 and up, any display not in the OFF state counts as on, and no displays at all
	 * counts as off. Older versions ask PowerManager. Any exception reports the screen as on.
	 */
	public boolean checkScreenOn(){
		try {
			boolean ergScreenOn = true;
			
			if (Build.VERSION.SDK_INT >= 20) {
				DisplayManager dm = (DisplayManager) cntxt.getSystemService(Context.DISPLAY_SERVICE);
				ergScreenOn = false;
				for (Display display : dm.getDisplays()) {
					if (display.getState() != Display.STATE_OFF) {
						ergScreenOn = true;
						break;
					} else {
						ergScreenOn = false;
					}
				}
			} else {
				PowerManager powManager = (PowerManager) cntxt.getSystemService(Context.POWER_SERVICE);
				ergScreenOn = powManager.isScreenOn();
			}
			return ergScreenOn;
		} catch (Exception e) {
			Log.e(TAG, "w4nChatHandler  checkScreenOnOff: error checking screen state: " + e.getClass().getSimpleName());
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Sound and the main-activity broadcast happen for every call. The overlay itself needs
	 * draw-over permission on M and later; a failing permission check is logged and the code
	 * carries on.
	 */
	public void conditionalShowChatOverlay(String chat_trunc, String chat_all){

		playChatSound();

		//anyway we send the intent to main activity so the red bar at the top can be shown!
		Intent ii = new Intent(MAINACTIVITY_CHAT_INTENT);
		ii.putExtra("chat_msg", chat_all);
		try {
			cntxt.sendBroadcast(ii);
		} catch (Throwable e) {
			Log.e(TAG, "w4nChatHandler  error sending broadcast for MainActivity red bar: " + e.getClass().getSimpleName());
			e.printStackTrace();
		}

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			try {
				if (!Settings.canDrawOverlays(cntxt)) {
					Toast.makeText(cntxt, "Neue Nachricht eingetroffen. Fehlende Berechtigung über anderen Apps zu zeichnen (overlays)",
							Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				Log.e(TAG, "w4nChatHandler  conditionalShowChatOverlay Version>=M check canDrawOverlays failed: " + e.getClass().getSimpleName());
				e.printStackTrace();
			}
		}

		String[] frontAr = getFrontPackage();

		if (frontAr==null || frontAr.length==0) {
			frontAr = new String[]{""};
		}

		Log.d(TAG, "w4nChatHandler  conditionalShowChatOverlay front is " + frontAr[0]);
		// The overlay appears when a foreground package is known and does not end with this app's
		// package, or whenever the screen is off. An empty front package with the screen on shows
		// nothing.
		if (frontAr[0].length()>0 && !frontAr[0].endsWith("com.dalvolio.oner.lifa") || !checkScreenOn()) {
			startFloatingAlert( chat_trunc );
		}
	}

	/**
	 * Plays the bundled chat sound on its own thread so the caller is not held up. Failures are
	 * only logged.
	 */
	private void playChatSound() {
		Thread t = new Thread() {
			public void run() {
				try {
					Uri notification = Uri.parse("android.resource://"+ cntxt.getPackageName() + "/" + R.raw.chat_in);
					Ringtone r = RingtoneManager.getRingtone(cntxt, notification);
					r.play();
				} catch (Exception e) {
					Log.d(TAG, "w4nChatHandler  chatOverlay playing Sound EXEPTION: ");
				}
				Log.d(TAG, "w4nChatHandler playing Sound: ");
			}
		};
		t.start();
	}

	/**
	 * Cached by getWindowManager; stays null if the lookup throws.
	 */
	WindowManager wm = null;
	/**
	 * Static, so at most one overlay is tracked across all instances; closeSelf clears it.
	 */
	public static LinearLayout overlay;
	/**
	 * Raw touch coordinates at ACTION_DOWN; viewXY holds the overlay's screen position at that
	 * moment.
	 */
	int[] startXY = {0, 0};
	int[] viewXY = {0, 0};
	Point screenSize = null;
	/**
	 * Last overlay position, shared by the constructor restore, each drag and each new overlay.
	 */
	static WindowManager.LayoutParams prevParams;

	private WindowManager getWindowManager() {
		if (wm==null) {
			try {
				wm = (WindowManager) (cntxt.getSystemService(Context.WINDOW_SERVICE));
			} catch (Exception e) {
			}
		}
		return wm;
	}

	/**
	 * The Thread object is only posted as a Runnable to the main looper and is never started, so
	 * run executes on the main thread as window and view calls need.
	 */
	private void startFloatingAlert(final String toShow) {
		Log.d(TAG, "w4nChatHandler  show overlay for new chat outside dalvolio");

		//in case we have two floatingchatbuttons show around, close all!:
		Thread createShower = new Thread() {
			@SuppressLint("NewApi")
			public void run() {
				// Asks any other listening overlays to close before this one is built.
				Intent ig = new Intent("com.dalvolio.oner.lifa.gate.close_chat_overlays");
				try {
					cntxt.sendBroadcast(ig);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				final LayoutInflater inflater = (LayoutInflater) cntxt
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A still-visible overlay is removed first. Its params become the remembered
				// position only when none is saved.
				if (overlay != null) {
					//still up?  Remove from window
					if (prevParams== null) {
						prevParams = (WindowManager.LayoutParams) overlay.getLayoutParams();
					}
					closeSelf(overlay);
				}
				overlay = (LinearLayout) inflater.inflate(
						R.layout.floating_chatnotifier, null);

				overlay.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int currX, currY;
						currX = (int) event.getRawX();
						currY = (int) event.getRawY();
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN:
								startXY = new int[]{currX, currY};
								if(viewXY ==null) {
									viewXY = new int[]{0,0};
								}
								overlay.getLocationOnScreen(viewXY);
								if(screenSize ==null) {
									screenSize = new Point();
								}
								getWindowManager().getDefaultDisplay().getSize(screenSize);
								break;
							case MotionEvent.ACTION_UP:
								break;
							case MotionEvent.ACTION_MOVE:
								try {
									WindowManager.LayoutParams new_params = new WindowManager.LayoutParams(
											WindowManager.LayoutParams.WRAP_CONTENT,
											WindowManager.LayoutParams.WRAP_CONTENT,
											WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
											WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
											PixelFormat.TRANSLUCENT);
									// location of floating view is the current position of the
									// view on the screen + the difference in the location of the
									// touch
									new_params.x = viewXY[0] + currX - startXY[0] - (screenSize.x/2) + overlay.getWidth()/2;
									new_params.y = viewXY[1] + currY - startXY[1] - (screenSize.y/2) + overlay.getHeight()/2;
									// Saved so the next overlay opens where this one was dragged.
									prevParams = new_params;
									getWindowManager().updateViewLayout(overlay,new_params);
								} catch (Exception e) {
								}
								break;
							default:
								break;
						}

						// Every touch on the overlay is consumed, including up and unknown
						// actions.
						return true;
					}
				});

				Button ok = (Button) overlay.findViewById(R.id.close_button);
				Button read = (Button) overlay.findViewById(R.id.show_button);
				TextView tv = (TextView) overlay.findViewById(R.id.textpreview);
				tv.setText(toShow);
				tv.setClickable(false);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeSelf(v);
					}
				});
				read.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "w4nChatHandler  floating chat: open w4f to show");
						// Opens the app's main activity with a goto extra pointing to incoming
						// chats. The overlay closes even if the launch fails.
						Intent LaunchIntent = new Intent(Intent.ACTION_MAIN);
						LaunchIntent.setComponent(new ComponentName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.LiFa"));
						LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LaunchIntent.putExtra("goto", "incoming_chat");
						try {
							cntxt.startActivity(LaunchIntent);
						} catch (Exception e) {
							Log.e(TAG, "w4nChatHandler  exceptin starting way4fleet from chat overlay");
						}
						closeSelf(v);
					}
				});

				// Unlike the drag parameters, these flags omit FLAG_NOT_FOCUSABLE; the first drag
				// replaces them.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,

						WindowManager.LayoutParams.WRAP_CONTENT,

						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
						PixelFormat.TRANSLUCENT);

				// A remembered position is reused; otherwise the overlay is placed vertically
				// centred at the left edge.
				if(prevParams != null) {
					params.x = prevParams.x;
					params.y = prevParams.y;
				} else {
					params.gravity = Gravity.CENTER_VERTICAL |Gravity.LEFT;
				}

				getWindowManager().addView(overlay, params);
			}

			// Removes the tracked overlay if there is one, or else the clicked view's parent. In
			// both cases the static reference is cleared.
			private void closeSelf(View v) {
				if (overlay!=null && getWindowManager()!=null) {
						try {
							getWindowManager().removeView(overlay);
						} catch (Exception e) {
							Log.w(TAG, "w4nChatHandler  Exception on removeView for floating button. It may have been removed before.");
						}
				} else {
					try {
						View toClose = (View) v.getParent();
						getWindowManager().removeView(toClose);
					} catch (Exception e) {
						Log.w(TAG, "w4nChatHandler  Exception on removeView for floating button. It may have been removed before.");
					}
				}
				overlay = null;
			}
		};//thread
		Handler h = new Handler(Looper.getMainLooper());
		h.post(createShower);
	}//startFloatingAlert()

	@SuppressLint("NewApi")
	public String[] getFrontPackage(){
		String ret = "";
		String ret2 = "";
		if (Build.VERSION.SDK_INT >= 21) {
			Log.d(TAG, "w4nChatHandler  getFrontPackage using usage stats (>=Lollypop)");
			try {
				if (Build.VERSION.SDK_INT >= 23) {
					if (cntxt.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) != PackageManager.PERMISSION_GRANTED) {
						Log.d(TAG, "w4nChatHandler  Android Version >= M; no permission for usage stats.. cannot determine who is in front");
						Toast.makeText(cntxt, "Chat eingetroffen. Fehler: Berechtigung für Appstatistik nicht vorhanden!", Toast.LENGTH_LONG).show();
						return new String[]{"", ""};
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "w4nChatHandler  error in getFrontPackage on check permission: " + e.getClass().getSimpleName());
				e.printStackTrace();
			}

			// When the one-minute window yields no stats, the query is retried over one hour and
			// then over twelve hours.
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) cntxt.getSystemService("usagestats");

			// widen the query window (1 minute, 1 hour, 12 hours) until some usage stats are found
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, -1);
			Calendar cal2 = Calendar.getInstance();
			List<UsageStats> queryUsageStats = null;
			queryUsageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, cal.getTimeInMillis(),cal2.getTimeInMillis());

			if (queryUsageStats==null || queryUsageStats.isEmpty()) {
				cal = Calendar.getInstance();
				cal.add(Calendar.HOUR, -1);
				cal2 = Calendar.getInstance();
				queryUsageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, cal.getTimeInMillis(),cal2.getTimeInMillis());
			}
			if (queryUsageStats==null || queryUsageStats.isEmpty()) {
				cal = Calendar.getInstance();
				cal.add(Calendar.HOUR_OF_DAY, -12);
				cal2 = Calendar.getInstance();
				queryUsageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, cal.getTimeInMillis(),cal2.getTimeInMillis());
			}

			if (queryUsageStats!= null && !queryUsageStats.isEmpty()) {
				// Keyed by last-used time, so the package used most recently wins. Equal times
				// overwrite each other, keeping the later list entry.
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : queryUsageStats) {
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				}
				if (mySortedMap != null && !mySortedMap.isEmpty()) {
					ret = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
				}
			} else {
				Log.w(TAG, "w4nChatHandler  usage stats empty!");
			}
		} else {
			Log.d(TAG, "w4nChatHandler  getFrontPackage using activitymanager runningtasks (<Lollypop)");

			ActivityManager mActivityManager = (ActivityManager) cntxt.getSystemService(cntxt.ACTIVITY_SERVICE);
			// Older versions read the top activity of the first running task.
			ret = mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
			ret2 = mActivityManager.getRunningTasks(1).get(0).topActivity.getClassName();
		}
		return new String[]{ret, ret2};
	}//getFrontPackage
}
