/*
 * Runs as a bound Android service that, on a background handler thread, sends device actions
 * stored in the local database to a SOAP delivery server and then fetches new, changed or
 * cancelled tours, saving them locally and acknowledging each one back to the server. Startup
 * binds two other services, the database binder and the GPS binder; onBothDbReady, which sets the
 * running flag and starts the cyclic runnable, is only reached once both binders are held. Each
 * cycle calls reportActionsThenGetTours2, which walks the unreported actions and then calls
 * fetchTours, and reposts itself after the configured period on success or after 30 seconds on
 * failure. Imported tours are summarized as HTML in a system overlay window with a sound, and a
 * finish broadcast can stop the cycle and the service. The last contact time, running flag, GPS
 * binder, overlay view and cycle length are static and so shared by every instance.
 */
package com.dalvolio.oner.lifa.delivery.deliverydataprovider;

import tools.DeviceIdentity;
import tools.ConnectionStatus;
import tools.ChatMessages;
import tools.TourFiles;

import status.DbStatus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dalvolio.oner.lifa.MainActivity;
import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.delivery.shared.DBAction;
import com.dalvolio.oner.lifa.delivery.shared.DBTour;
import com.dalvolio.oner.lifa.delivery.soap.FleetAction;
import com.dalvolio.oner.lifa.delivery.soap.FleetActionImportResult;
import com.dalvolio.oner.lifa.delivery.soap.GetTourResultType;
import com.dalvolio.oner.lifa.delivery.soap.TourWithOpRemarks;
import com.dalvolio.oner.lifa.delivery.soap.SoapClient;
import com.dalvolio.oner.lifa.services.GpsService;
import com.dalvolio.oner.lifa.services.Way4FleetControlService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mapping.Convert;

import ui.ChatFragment;
import tourdata.TourDataHolder;
import documents.DocumentSettings;

import types.PositionStatus;
import types.ErrorCode;
import types.InterruptionType;

public class DeliverySoapService extends Service
{
	/**
	 * Milliseconds of the last successful getTours response. A value of zero or below means unset:
	 * fetchTours then seeds it with the current time before calling the server, so the failure
	 * thresholds count from the first attempt instead of from an old contact.
	 */
	private static long lastContactTime;
	/**
	 * Reports the static running flag. onBothDbReady sets it true; stopSoapCycle, onDestroy and
	 * the finish receiver set it false.
	 */
	public static boolean isRunning()
	{		
		if(running)
			return running;
		else
		{
			return running;
		}
	}
	public static long getLastContactMillis()
	{
		return lastContactTime;
	}
	/**
	 * Setting -1 makes the next fetchTours restart its failure clock at that call's own start
	 * time.
	 */
	public static void resetLastContactTime()
	{
		lastContactTime = -1;
	}
	
	/**
	 * Copied into the DeleteOldActions field of every FleetAction sent; loaded from the setting
	 * delivery_overwrite_actions.
	 */
	public boolean deleteOldActions = false;
	/**
	 * Non-null means the GPS service is bound. Together with dbBinder it gates onBothDbReady, and
	 * the cycle unbinds it on deep slumber.
	 */
	public static GpsService.GpsBinder gpsBinder;
	/**
	 * The single overlay window currently on screen. showOverlay closes an earlier one before
	 * adding a new one, and closeOverlay and onDestroy set this back to null.
	 */
	public static LinearLayout overlayView;
	static WindowManager.LayoutParams overlayParams;
	/**
	 * Returned by onBind; replaced with a fresh LocalBinder when it is no longer alive.
	 */
	LocalBinder binder = new LocalBinder();
	private BroadcastReceiver finishReceiver = null;
	private DBShare.DbBinder dbBinder = null;
	public ServiceConnection dbConnection = null;
	public boolean overlayEnabled = true;
	public boolean autoTextEnabled = false;
	/**
	 * Chat text queued when a TOUR_FINISHED action is reported and automatic texts are enabled.
	 */
	public String finishedText = "LKW leer";
	public boolean settingsLoaded = false;
	/**
	 * True between the DB bindService call and its onServiceConnected callback, so repeated
	 * getDbService calls don't issue more bind requests. Cleared on connect, when both bind
	 * attempts throw, and in onDestroy.
	 */
	private boolean dbBindPending = false;
	/**
	 * Used as SerialNo on the tour acknowledgement sent by fetchTours; incremented after every
	 * successful cycle and reset to 0 in onDestroy.
	 */
	public long actionSerial = 0;
	private static boolean running=false;
	Runnable tourCycle = null;
	/**
	 * Static cycle length in seconds. The default of 300 applies until initSettings replaces it
	 * with the stored setting (default 180), which is clamped to at least 60. It drives the
	 * reschedule delay, the failure thresholds through getTourCycleMillis, and the time budget in
	 * reportActionsThenGetTours2.
	 */
	private static int tourCycleSeconds = 60*5;
	/**
	 * Requires a bound DB; it is called from the DB connection callback. If a read throws, the
	 * values read before it keep their new contents and settingsLoaded stays false.
	 */
	public void initSettings()
	{
		if(dbBinder == null)
		{
			Log.d("w4f2:SoapService", "w4f2:SoapService initSettings: no DB yet. NOP.");
			return;
		}
		try {
			tourCycleSeconds = dbBinder.getInt("delivery_tour_cycle",60*3);
			// Example: a stored value of 30 becomes 60 seconds.
			if(tourCycleSeconds < 60)
				tourCycleSeconds = 60;
			// Only affects a SOAP client created afterwards, because getSoapClient keeps its first
			// client until the finish receiver sets it back to null.
			soapUrl = dbBinder.getString("delivery_fleet_url","https://portal.delivery.example/Services/Delivery2Fleet.asmx");
			deleteOldActions = dbBinder.getBoolean("delivery_overwrite_actions", false);
			overlayEnabled = dbBinder.getBoolean("delivery_new_tour_overlay", true);
			autoTextEnabled = dbBinder.getBoolean("delivery_auto_text", true);
			finishedText = dbBinder.getString("delivery_finished_text", "LKW leer");
			
			// With automatic texts on, an empty or null stored text falls back to the default, so
			// finished tours still produce a chat message.
			if(autoTextEnabled && (
					( finishedText == null|| finishedText.isEmpty())))
				finishedText = "LKW leer";
			
			settingsLoaded = true;
		} catch (Throwable e1) {
			Log.e("w4f2:SoapService", "w4f2:SoapService initSettings failed with exception: "+e1.getMessage());
		}
	
	}
	/**
	 * Returns true only when the server returned a result object, whatever its error field holds
	 * and whether or not any tour could be saved. It returns false on unchecked time, a null IMEI
	 * or an exception during the call. Each returned tour is converted and then handled as a
	 * cancel, a server-side change, the tour already running, or a new tour. Each handled tour
	 * gets a local DBAction and a FleetAction acknowledgement sent back through addAction. A
	 * tours-changed broadcast and an overlay summary follow.
	 */
	private boolean fetchTours()
	{
		// Returning false here means the server is not contacted at all until the time is checked.
		if(DbStatus.isTimeUnchecked())
		{
			Log.e("w4f2:SoapService", "w4f2:SoapService time is unchecked. No delivery interacton without time checked.");
			return false;
		}
		
		Log.w("w4f2:SoapService", "w4f2:SoapService getTours soap method is now being called..");
		GetTourResultType gtr = null;
		StringBuilder errorMsgFmt = new StringBuilder();
		try {
			// The tours field is reused as a scratch list, so after this call it holds only the
			// tours converted from the latest response.
			if(tours == null)
				tours = new ArrayList<DBTour>();
			else 
				tours.clear();
			
			getSoapClient();//make sure soapClient is loaded
			String imei = getImei2();
			if(imei == null)
			{
				Log.e("w4f2:SoapService", "w4f2:SoapService getTours getImei() returned null");
				return false;
			}
			// Seeding here makes the failure thresholds below count from the first attempt when no
			// contact has been recorded yet.
			if(lastContactTime <= 0)
			{
				lastContactTime = System.currentTimeMillis();
				if(!DbStatus.isTimeUnchecked())
					lastContactTime = DbStatus.getTime();
			}
			gtr = getSoapClient().getTours(imei);
			if(gtr != null)
				ConnectionStatus.clearProblem(ConnectionStatus.State.SOAP_NO_CONTACT_SHORT);
		} catch (Throwable e) {
			try {
				long now = System.currentTimeMillis();
				if(!DbStatus.isTimeUnchecked())
					now = DbStatus.getTime();
				
				// forceFetch is set by forceCycle; only in that case does a failure show a toast,
				// and the flag is consumed here.
				if(forceFetch)//opened by user
				{
					forceFetch = false;
					// Connection states ordered after NET_OK in the enum mean no usable network.
					if(ConnectionStatus.getInstance().currentState.ordinal() > ConnectionStatus.State.NET_OK.ordinal())//no or blank network
					{
						Toast.makeText(this, R.string.err_no_net_try_again, Toast.LENGTH_LONG).show();
					}
					// Example with a 180 s cycle: 5 cycles is 900,000 ms, 2 cycles is 360,000 ms.
					// A forced fetch reports SHORT for anything up to 900,000 ms and LONG beyond
					// it.
					if(now - lastContactTime > getTourCycleMillis() * 5)//5 cycles failing
						ConnectionStatus.reportProblem(ConnectionStatus.State.SOAP_NO_CONTACT_LONG);
					else 
						ConnectionStatus.reportProblem(ConnectionStatus.State.SOAP_NO_CONTACT_SHORT);
				} 
				else//not manually forced -> no message boxes on errors
				{
					// Without force, a gap of 400,000 ms is above 360,000 and reports SHORT. A gap
					// of 300,000 ms reports nothing, and above 900,000 ms reports LONG.
					if(now - lastContactTime > getTourCycleMillis() * 5)//5 cycles failing
						ConnectionStatus.reportProblem(ConnectionStatus.State.SOAP_NO_CONTACT_LONG);
					else if(now - lastContactTime > getTourCycleMillis() * 2)//2 cycles failing
						ConnectionStatus.reportProblem(ConnectionStatus.State.SOAP_NO_CONTACT_SHORT);
				}

				Log.e("w4f2:SoapService", "w4f2:SoapService getTours exception calling getTours on url="+soapUrl+": " +e.getMessage());
				if(e.getCause()!=null)
					Log.e("w4f2:SoapService", "w4f2:SoapService getTours cause of getTours exception: " +e.getCause().getMessage());
			} catch (Throwable e1) {
				Log.e("w4f2:SoapService", "w4f2:SoapService getToursexception logging exceptions on getTours!"+e1.getMessage());
			}
		}		
		
		//first check errors
		if(gtr != null)
		{
			try {
				// When the time source returns zero or less, the last-response setting is not
				// written but lastContactTime still takes that value, so the next fetchTours seeds
				// it again.
				long dt = DbStatus.getTime();
				if(dt > 0)
					getDbService().putLong("delivery_last_soap_response", dt/1000);
				lastContactTime = dt;
				
				ConnectionStatus.clearProblem(ConnectionStatus.State.SOAP_NO_CONTACT_SHORT);//connection succeeded -> erase message			
			} catch (Throwable e) {
				Log.e("w4f2:SoapService", "w4f2:SoapService getTours exception getting delivery_last_soap_response: "+e.getMessage());
			} 
			
			// Server-side errors are only logged; any tours in the same result are still
			// processed.
			if(gtr.error != null)
			{
				if(gtr.error.ErrorMethod == null)
					gtr.error.ErrorMethod = "getTours";
				if(gtr.error.ErrorDescription == null)
					gtr.error.ErrorDescription = " unknown error";				
				Log.e("w4f2:SoapService", "w4f2:SoapService getTours error in "+gtr.error.ErrorMethod+": "+gtr.error.ErrorDescription);
			}
		
			// An empty list is normal. Only on a forced fetch does it queue a fixed chat request
			// to the office and show a toast at the right edge.
			if(gtr.tours.isEmpty())
			{
				Log.w("w4f2:SoapService", "w4f2:SoapService getTours returned no new tours (no need to worry)");
				if(forceFetch)
				{
					forceFetch = false;
					getDbService().insertToSend(ChatMessages.format("Erbitte neuen Auftrag!",new Date()), 3, false);
					Toast toast = Toast.makeText(this,R.string.soapservice_emptyGetTours,Toast.LENGTH_LONG);
					toast.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}
			else
			{
				forceFetch = false;
				Log.w("w4f2:SoapService", "w4f2:SoapService getTours returned "+gtr.tours.size()+" tours. Now converting..");
				
				//convert results to preliminary tour list				
				for(int i=0;i<gtr.tours.size();++i)
				{
					TourWithOpRemarks newTour = gtr.tours.get(i);
					try {
						// A tour that fails to convert is skipped and gets a red line in the
						// overlay HTML; it receives no local action and no acknowledgement.
						DBTour dbtour = Convert.toDB(newTour.Tour);
						dbtour.OperatorRemarks = newTour.OperatorRemarks;
						tours.add(dbtour);
						Log.w("w4f2:SoapService", "w4f2:SoapService tour "+dbtour.TourNr+" has "+dbtour.Positions.size()+" Positions:");
					}
					catch(Throwable e)
					{
						Log.w("w4f2:SoapService", "w4f2:SoapService getTours: exception on Convert.toDB: "+e.getClass());
						errorMsgFmt.append("<font color=#CF2000>Tour ").append(newTour.Tour.TourNr).append(" ").append(getText(R.string.soapservice_failed_on_convert)).append("<br></font>");								
					}
				}
				
				if(!tours.isEmpty())
				{
					Log.w("w4f2:SoapService", "w4f2:SoapService received "+tours.size()+" tours. ");

					//init failedNaviTourNr for differentiation between updated failed tours and already read canceled tours:
					String failedNaviTourNr = "";
					try {
						failedNaviTourNr = getDbService().getString("failed_navi_tournr", "");
					} catch (Throwable e2) {					}
					if(failedNaviTourNr == null)
						failedNaviTourNr = "";

					{
						Log.w("w4f2:SoapService", "w4f2:SoapService soap delivered "+tours.size()+" new tours. Saving to db..");
						// Loaded lazily, at most once per fetch, and only when a cancel arrives
						// for a tour whose last local action already ended it.
						List<DBAction> lastActions = null;
						for(int newTourNr=0; newTourNr< tours.size(); ++newTourNr)
						{
							DBTour dbtour = tours.get(newTourNr);

							//die aktualisierte tour aus failedNaviTourNr wird dann wieder auf nicht gescheitert zurückgesetzt:
							if(!failedNaviTourNr.isEmpty() && (dbtour.TourNr != null && failedNaviTourNr.equals(dbtour.TourNr)))
								try {
									getDbService().putString("failed_navi_tournr", "");
									getDbService().putInt("failed_navi_serialnr", -1);
									getDbService().putFloat("failed_navi_lat", 0.0f);
									getDbService().putFloat("failed_navi_lon", 0.0f);
									Log.w("w4f2:SoapService", "w4f2:SoapService getTours reset failed_navi_tournr for tour "+dbtour.TourNr+" OK.");
								} catch (Throwable e1) {
									Log.e("w4f2:SoapService", "w4f2:SoapService getTours failed navi reset for updated tour "+dbtour.TourNr+" run into exception: "+e1.getMessage()+":"+e1.getMessage());
								}
								
							
							if(dbtour == null)
							{
								Log.w("w4f2:SoapService", "w4f2:SoapService getTours skipping null tour..");
								continue;
							}

							// Last action of the tour when it already exists on the device; null
							// when it doesn't or when the lookup failed.
							DBAction lastAction = null;
							try {
								DBTour existingTour = getDbService().getTour(dbtour.TourNr);
								Log.d("w4f2:SoapService", "w4f2:SoapService getTours IMPORT_CHECK tour "+dbtour.TourNr+" is already on device old tour or update??");
								if(existingTour != null)
									lastAction = getDbService().getLastActionOfTour(dbtour.TourNr, -1);
							} catch (Throwable e1) {
								Log.e("w4f2:SoapService", "w4f2:SoapService getTours error loading tour or last action of tour to check if newly send tour has already been saved: "+e1.getMessage());
								lastAction = null;
							}


							// tourImportAction is the acknowledgement sent to the server, and
							// newAction is the local record of the same event, stored with
							// SerialNo -1. Both start as TOUR_AT_VEHICLE with the same timestamp
							// and tour number. The branches below change the code or set newAction
							// to null, and a null newAction means nothing is stored or sent for
							// this tour.
							FleetAction tourImportAction = new FleetAction();

							tourImportAction.IMEI = getImei2();

							DBAction newAction = new DBAction();
							newAction.SerialNo = -1;
							tourImportAction.SerialNo = actionSerial;
							newAction.setActionCode(PositionStatus.TOUR_AT_VEHICLE);
							tourImportAction.ActionCode = PositionStatus.TOUR_AT_VEHICLE;
							tourImportAction.Timestamp =  newAction.Timestamp = ( currentTime() );
							tourImportAction.TourNr = newAction.TourNr = dbtour.TourNr;
							newAction.setInterruption(InterruptionType.INTERRUPT_NO_INTERRUPT);

							// The three cancel statuses are treated alike. A tour already ended
							// locally is only answered with TOUR_CANCEL_AT_VEHICLE. Otherwise its
							// files and database entry are deleted first.
							if (dbtour.getStatusCode() == PositionStatus.TOUR_CANCEL_AT_SERVER
									|| dbtour.getStatusCode() == PositionStatus.TOUR_CANCELED
									|| dbtour.getStatusCode() == PositionStatus.TOUR_CANCEL_AT_VEHICLE
									)
							{
								if ( lastAction!= null && ( lastAction.getActionCode() == PositionStatus.TOUR_FINISHED
									|| lastAction.getActionCode()== PositionStatus.TOUR_CANCELED
									|| lastAction.getActionCode()== PositionStatus.TOUR_CANCEL_AT_VEHICLE
										))
								{
									if(lastActions == null)
									{
										try {
											lastActions = getDbService().getUnreportedActions();
										} catch (Throwable e1) {
											Log.d("w4f2:SoapService", "w4f2:SoapService getTours: error loading unreported actions to look up if tour cancelCallback action is already awaiting sending: "+e1.getMessage());
										}
									}
									boolean cancelPending = false;
									if(lastActions != null)
										for(DBAction pendingAction : lastActions)
										{
											// A cancel counts as pending only for the same tour
											// number, SerialNo -1 and one of the three cancel
											// codes.
											if(pendingAction != null && pendingAction.TourNr.equals(dbtour.TourNr) && (pendingAction.SerialNo == -1
													&& (pendingAction.getActionCode() == PositionStatus.TOUR_CANCEL_AT_SERVER
													|| pendingAction.getActionCode() == PositionStatus.TOUR_CANCELED
													|| pendingAction.getActionCode() == PositionStatus.TOUR_CANCEL_AT_VEHICLE)))
											{
												cancelPending = true;
												break;
											}
										}
									// continue skips storing and sending anything for this tour,
									// so the queued cancel is not duplicated.
									if(cancelPending)//cancel action is already waiting to be sent
										continue;

									Log.d("w4f2:SoapService", "w4f2:SoapService getTours IMPORT_CHECK tour "+dbtour.TourNr+" tour cancel arrived but tour not found (already canceled?). Send TOUR_CANCEL_AT_VEHICLE");
									newAction.TourNr = dbtour.TourNr;
									newAction.setActionCode(PositionStatus.TOUR_CANCEL_AT_VEHICLE);
									newAction.SerialNo = -1;
									tourImportAction.ActionCode = PositionStatus.TOUR_CANCEL_AT_VEHICLE;
									if(autoTextEnabled)
									{
										try {											
											String chatMessage =  ChatMessages.format("Tour "+dbtour.TourNr+" wurde auf Anweisung der Zentrale im Fahrzeug abgebrochen", currentTime());
											getDbService().insertToSend(chatMessage, 3, false);
										} catch (Throwable e1) {
											Log.e("w4f2:SoapService", "w4f2:SoapService getTours error insertToSend text for receive tour");
										}
									}
								}
								else
								{
									// Photos and waybill files of the tour are removed before the
									// database entry.
									try {
										TourFiles.deleteTourDirectory(dbtour.TourNr);
									} catch (Throwable e1) {
										Log.e("w4f2:SoapService", "w4f2:SoapService getTours getting tour cancel: error deleting tour directory (fotos, waybill)");
									}
									
									try {
										// deleteTour returning true means a tour existed and was
										// removed, which adds a red overlay line. A tour that was
										// never on the device adds no line but is still answered
										// with a cancel.
										if (getDbService().deleteTour(dbtour.TourNr))
											errorMsgFmt.append("<font color=#CF2000>Tour ").append(dbtour.TourNr).append(" ").append(getText(R.string.soapservice_refuse_was_dup)).append("</font><br>");
									} catch (Throwable e1) {
										Log.e("w4f2:SoapService", "w4f2:SoapServicegetTours exception: tour is in canceled status, error on deleteTour (maybe it was deleted already?): "+e1.getMessage());
									}
									newAction.setActionCode(tourImportAction.ActionCode = PositionStatus.TOUR_CANCEL_AT_VEHICLE);
								}
							}
							else
							{
								boolean newTourSaved = false;

								// All local actions of the changed tour are deleted before the
								// replacement is saved, so it starts without local history. It is
								// then acknowledged as TOUR_AT_VEHICLE.
								if(dbtour.getStatusCode() == PositionStatus.TOUR_CHANGE_AT_SERVER)
								{	
									//force new tour from server:
									Log.d("w4f2:SoapService", "w4f2:SoapService getTours on received changed tour "+dbtour.TourNr);
									try {
										newAction.setActionCode(PositionStatus.TOUR_AT_VEHICLE);
										tourImportAction.ActionCode = PositionStatus.TOUR_AT_VEHICLE;
										int deletedActions = getDbService().deleteAllTourActions(dbtour.TourNr);
										if(deletedActions == -1)
											Log.e("w4f2:SoapService", "w4f2:SoapService getTours deleteAllTourActions("+dbtour.TourNr+") encounterd an error: "+ getDbService().getLastError());
										if(deletedActions > 0)
											Log.w("w4f2:SoapService", "w4f2:SoapService getTour: there where old actions for this tour. "+deletedActions+" actions were deleted");
									} catch (Throwable e1) {
										Log.e("w4f2:SoapService", "w4f2:SoapService getTour: error deleting old actions before importing tourchanges: "+e1.getMessage());
									}
										
									try {
										newTourSaved = getDbService().saveTour(dbtour);
										if(newTourSaved)
										{
											Log.d("w4f2:SoapService", "w4f2:SoapService getTours TOUR_CHANGE_AT_SERVER: success saving tour! ");
											errorMsgFmt.append("<font color=#CF2000>Tour ").append(dbtour.TourNr).append(" ").append(this.getText(R.string.soapservice_already_on_device)).append("</font><br>");
											if(autoTextEnabled)
											{
												try {
													String chatMessage = ChatMessages.format("Änderungen an der Tour "+dbtour.TourNr+" wurden vom Fahrzeug empfangen und gespeichert",currentTime());
													getDbService().insertToSend(chatMessage, 3, false);
												} catch (Throwable e1) {
													Log.e("w4f2:SoapService", "w4f2:SoapService getTours error insertToSend text for receive tour");
												}
											}
											try {
												if (DocumentSettings.getHasDocuments(getDbService()))
													DocumentSettings.createTourDirectory(dbtour.TourNr);
											} catch (Throwable e) {
												Log.e("w4f2:SoapService", "w4f2:SoapService getTours on tour change error on createTourDir: "+e.getMessage());
											}
										}
										else
										{
											newAction = null; //does not matter if database save fail. will be reimported by server
											errorMsgFmt.append("<font color=#CF2000>Tour ").append(dbtour.TourNr).append(" ").append(getText(R.string.soapservice_failed_on_save)).append("</font>");
											if(getDbService() != null)
												Log.w("w4f2:SoapService", "w4f2:SoapServicegetTours  IMPORT_CHECK saveTour error: "+getDbService().getLastError());
											else
											{
												Log.e("w4f2:SoapService", "w4f2:SoapService getTours IMPORT_CHECK saveTour error: dhelp (db) is null. Tour will be fetched in next cycle");
												// Clearing the pending flag lets the getDbService
												// call that follows start a fresh bind instead of
												// waiting on a lost one.
												dbBindPending = false;
												getDbService();
											}
										}
									} catch (Throwable e) {
										Log.e("w4f2:SoapService", "w4f2:SoapService getTour: error saving changes for tour: "+e.getMessage());
									}
								}
								else
								{
									//check if running tour gets sent again. this would lead to several instances of some actions on planboard provided by server
									DBTour tour  = null;
									try {
										tour = TourDataHolder.getInstance().getActiveTour();
									} catch (Throwable e1) {
										Log.e("w4f2:SoapService", "w4f2:SoapService getTour: error getting active tour from dataholder: "+e1.getMessage());
									}
									
									// A tour equal to the active tour in TourDataHolder is not
									// imported again. Instead the latest local action is re-sent
									// so the server sees the current state. The continue skips the
									// normal acknowledgement, and if no action is found or an
									// exception occurs, newAction becomes null so nothing is sent.
									if(tour!=null && tour.TourNr.equals(dbtour.TourNr))//received tour is already running
									{
										DBAction lastActionOfTour;
										try {
											lastActionOfTour = getDbService().getLatestTourAction(tour.TourNr);
											if(lastActionOfTour != null)
											{
											// When the latest action is POSITION_STARTED with
											// SerialNo 1, a TOUR_STARTED action is synthesized and
											// sent first. Example: a first-position timestamp of
											// 1,000,000 ms gives a tour start at 999,000 ms.
											if(lastActionOfTour.SerialNo == 1 && lastActionOfTour.getActionCode() == PositionStatus.POSITION_STARTED)
											{
												FleetAction reconstructTourStarted = new FleetAction();
												reconstructTourStarted.TourNr = tour.TourNr;
												reconstructTourStarted.ActionCode = PositionStatus.TOUR_STARTED;
												reconstructTourStarted.SerialNo = actionSerial;
												reconstructTourStarted.IMEI = getImei2();
												tourImportAction.Interruption = InterruptionType.INTERRUPT_NO_INTERRUPT;
												tourImportAction.DeviceActionID = lastActionOfTour.android_action_no - 1;

												//reconstruct time of Start from time if first pos started minus 1 second
												long rt = lastActionOfTour.Timestamp.getTime();
												rt-=1000;
												reconstructTourStarted.Timestamp = new Date(rt);
												reconstructTourStarted.Remarks = "debug: getTours already started tour. Reconstructing tour start";
												getSoapClient().addAction(reconstructTourStarted);
												Log.w("w4f2:SoapService", "w4f2:SoapService already started tour "+tourImportAction.TourNr+": not imported. State is POSITION_STARTED of first Position. Reconstruction TOUR_STARTED 1 Second before.");
											}

											// Fields of the acknowledgement are overwritten with
											// the latest local action, including its SerialNo and
											// local id.
											tourImportAction.TourNr = tour.TourNr;
											tourImportAction.IMEI = getImei2();
											tourImportAction.ActionCode = lastActionOfTour.getActionCode();
											tourImportAction.Timestamp = lastActionOfTour.Timestamp;				
											tourImportAction.SerialNo = lastActionOfTour.SerialNo;
											tourImportAction.Interruption = lastActionOfTour.getInterruption();
											tourImportAction.DeviceActionID = lastActionOfTour.android_action_no;
											tourImportAction.Remarks = " debug: getTours already started tour latest state";
											getSoapClient().addAction(tourImportAction);
											Log.w("w4f2:SoapService", "w4f2:SoapService already started tour "+tourImportAction.TourNr+": not imported. Send state to server: "+tourImportAction.ActionCode+" at "+tourImportAction.Timestamp+". DeviceActionID = "+tourImportAction.DeviceActionID);
											continue;
										} } catch (Throwable e) {
											Log.e("w4f2:SoapService", "w4f2:SoapService on arrival of already started tour error sending last tour state to server: "+e.getMessage());
										}								
										newAction = null;
									}									
									else //completely new tour
									{
										Log.d("w4f2:SoapService", "w4f2:SoapService on received new tour "+dbtour.TourNr);
										try {
											// Leftover actions stored under the same tour number
											// are deleted before the new tour is saved.
											int deletedActions = getDbService().deleteAllTourActions(dbtour.TourNr);
											if(deletedActions == -1)
												Log.e("w4f2:SoapService", "w4f2:SoapService deleteAllTourActions("+dbtour.TourNr+") encounterd an error: "+ getDbService().getLastError());
											if(deletedActions > 0)
												Log.w("w4f2:SoapService", "w4f2:SoapService getTour: there where old actions for this tour. "+deletedActions+" actions were deleted");

										} catch (Throwable e1) {
											Log.e("w4f2:SoapService", "w4f2:SoapService getTour: error deleting old actions before importing tourchanges: "+e1.getMessage());
										}
										newTourSaved = false;
										try {
											newTourSaved = getDbService().saveTour(dbtour);
										} catch (Throwable e1) {
											Log.e("w4f2:SoapService", "w4f2:SoapService getTour: saving new tour: "+e1.getMessage());
										}
										if(newTourSaved)
										{
											Log.d("w4f2:SoapService", "w4f2:SoapService getTours new tour "+dbtour.TourNr+" saved successfully.");
											try {
												if (DocumentSettings.getHasDocuments(getDbService()))
													DocumentSettings.createTourDirectory(dbtour.TourNr);
											} catch (Throwable e) {
												Log.e("w4f2:SoapService", "w4f2:SoapService getTours on tour change error on createTourDir: "+e.getMessage());
											}
											// Example: position 0 is a loading point in city A and
											// position 1 a delivery in city B, giving "A->B". If
											// both are in the same city, the streets are shown. If
											// position 0 is a loading point but position 1 is
											// missing or also a loading point, only the heading
											// line appears.
											errorMsgFmt.append("<font color=black>").append(getString(R.string.new_tour)).append("<br>");
											// The first position of a saved tour is checked; an
											// empty Positions list shows only the tour number.
											if(!dbtour.Positions.isEmpty() && dbtour.Positions.get(0).isLoadingPosition)
											{
												if (dbtour.Positions.size() >= 2  && !dbtour.Positions.get(1).isLoadingPosition){
													if(!dbtour.Positions.get(0).City.equals(dbtour.Positions.get(1).City))
														errorMsgFmt.append(dbtour.Positions.get(0).City).append("->").append(dbtour.Positions.get(1).City);
													else
														errorMsgFmt.append(dbtour.Positions.get(0).Street).append("->").append(dbtour.Positions.get(1).Street);
												}
											}
											else
												errorMsgFmt.append(dbtour.TourNr);
											errorMsgFmt.append("</font><br>");										
											if(autoTextEnabled)
											{
												try {
													String chatMessage = ChatMessages.format("Neue Tour "+dbtour.TourNr+" wurde vom Fahrzeug empfangen und gespeichert",currentTime());
													getDbService().insertToSend(chatMessage, 3, false);
												} catch (Throwable e1) {
													Log.e("w4f2:SoapService", "w4f2:SoapService getTours error insertToSend text for receive tour");
												}
											}
										}
										else
										{
											errorMsgFmt.append("<font color=#CF2000>Tour ").append(dbtour.TourNr).append(" ").append(getText(R.string.soapservice_failed_on_save)).append("</font>");
											newAction = null;
										}
									}
								}
							}

							// Local database id of the stored action, or -1 when nothing was
							// stored. When set, it travels to the server as DeviceActionID.
							long deviceActionId=-1;
							if(newAction != null)
							{
								try{
									Log.d("w4f2:SoapService", "w4f2:SoapService add action(to DB). Tour = "+newAction.TourNr+" action= "+newAction.getActionCode());
									deviceActionId = getDbService().addAction(newAction);
								} catch (Throwable e) {
									deviceActionId =-1;
									Log.e("w4f2:SoapService", "w4f2:SoapService getTours report received: Exception on getDb().addAction: "+e.getMessage()+": "+e.getMessage());
								}
							}
							if(deviceActionId > -1)
							{
								Log.d("w4f2:SoapService", "w4f2:SoapService tour impor action for "+newAction.TourNr+" has been saved to DB for later sending dbId="+deviceActionId);
								tourImportAction.DeviceActionID=deviceActionId;
							}

							FleetActionImportResult result = null;
							if(newAction !=null)
							{
								try {
									Log.w("w4f2:SoapService", "w4f2:SoapService getTours added action to DB "+newAction.getActionCode()+" for tourNr = "+dbtour.TourNr +" android_action_no="+deviceActionId);
	
									// inform server on successful tour import / update:
									if(tourImportAction.IMEI ==  null || tourImportAction.IMEI.length() < 4)
									{
										Log.d("w4f2:SoapService", "w4f2:SoapService soapAction.IMEI unset.. getImei()");
										tourImportAction.IMEI = getImei2();
									}
									if(tourImportAction.IMEI ==  null || tourImportAction.IMEI.length() < 4)									
										Log.e("w4f2:SoapService", "w4f2:SoapService setting imei to soap action failed for "+tourImportAction.TourNr+":"+tourImportAction.ActionCode);
	
									tourImportAction.DeleteOldActions = deleteOldActions;
									
									result = getSoapClient().addAction(tourImportAction);
								} catch (Throwable e) {
									Log.e("w4f2:SoapService", "w4f2:SoapService getTours: exception on getSoap().addAction: "+e.getMessage());
								}
							}
	
							// With no result, the stored local action is not marked reported here.
							if(result == null)
								Log.w("w4f2:SoapService", "w4f2:SoapService getTours warning: no return from soap.addAction. NOT saving db Action. Skipping this tour.");
							else{
								if(result.Error != null)
									Log.d("w4f2:SoapService", "w4f2:SoapService getTours soapReturn for tourImport: Tour="+tourImportAction.TourNr+
										(result.Error.ErrorCode == ErrorCode.OK? 
												" no errors. Server has saved the action under id="+result.ServerActionNo
												: "Error:"+result.Error.ErrorCode+" "+result.Error.ErrorDescription
									));
								else
									Log.d("w4f2:SoapService", "w4f2:SoapService soap.addAction returns server_action_nr = "+result.ServerActionNo);

								// Example: the server reports 41 as its action number, so local
								// numbering continues at 42. This is skipped when the number is
								// negative.
								if(result.Error!=null && result.Error.ErrorCode == ErrorCode.CHANGE_ACTION_ID)
								{
									if(result.ServerActionNo>=0) //set: 0 actions may exist on server.
									{
										boolean setActOK = false;
										try {
											setActOK = getDbService().setActionsID(result.ServerActionNo+1);
										} catch (Throwable t) {
											Log.e("w4f2:SoapService", "w4f2:SoapService getTours exception on setActionsID: "+t.getMessage());
										}
										
										long deliveryTimeOfPositionReached = -1;
										boolean errTime = false;
										try {
											deliveryTimeOfPositionReached = getDbService().getLong("delivery_time_position_reached", -1);
										} catch (Throwable ep) {
											errTime =true;
										}
										//reset delivery_time_position_reached if it is earlier than the imported action
										if(!errTime && tourImportAction.Timestamp.getTime() > deliveryTimeOfPositionReached)
										{
											try {
												getDbService().putLong("delivery_time_position_reached", -1);
											} catch (Throwable ep) {
												Log.e("w4f2:SoapService", "w4f2:SoapService getTours error resetting delivery_time_position_reached after DB_EMPTY:"+ep.getMessage());
											}
										}
										
										if(! setActOK)
											Log.e("w4f2:SoapService", "w4f2:SoapService getTours da fuq! setActionsID failed. Big time. It failed completely. It failed failed and it failed again just from one time failing it failed multiple times on multiple levels because it is pure shit");
									}
								}
								else if(result.Error!=null && result.Error.ErrorCode == ErrorCode.ERR_ILLEGAL_STATUS_CHANGE)
								{
									//trotzdem setReporterd -> endlos-wiederholung verhindern
									newAction.server_action_no = result.ServerActionNo;
									try {
										getDbService().setReported(newAction);
									} catch (Throwable t) {
										Log.e("w4f2:SoapService", "w4f2:SoapService getTours ERR_ILLEGAL_STATUS_CHANGE error on setReported "+t.getMessage());
									}
									Log.e("w4f2:SoapService", "w4f2:SoapService getTours ACHTUNG! ILLEGALER STATUSÜBERGANG! Annahme des Status "+newAction.TourNr+" = "+newAction.getActionCode()+" wurde vom Server abgelehnt!");
								}					
								else if(result.ServerActionNo > -1)
								{
									Log.d("w4f2:SoapService", "w4f2:SoapService getTours setReported for Action " + newAction.TourNr +" = "+ newAction.getActionCode() +" server_action_no = "+ result.ServerActionNo);
									newAction.server_action_no = result.ServerActionNo;
									try {
										getDbService().setReported(newAction);
									} catch (Throwable t) {
										Log.e("w4f2:SoapService", "w4f2:SoapService getTours error on setReported(2) "+t.getMessage());
									}
								}
							}					
						}

						try {
						// setPackage limits delivery of the tours-changed broadcast to receivers
						// in this app.
						this
								.sendBroadcast(new Intent(
										"com.dalvolio.delivery.on_tours_changed")
										.setPackage(getPackageName()));
						} catch (Throwable e) {
							Log.e("w4f2:SoapService", "w4f2:SoapService getTours error sending tourlist change broadcast. UI will scan in the new data anyway later. Err: "+e.getMessage());
						}
					
						// errorMsgFmt collects both red error lines and black new-tour lines, so
						// any handled tour with a message shows the overlay.
						if (errorMsgFmt.length() > 0) {
							Log.d("w4f2:SoapService", "w4f2:SoapService getTours show overlay or toast for new tour..");
							try {
								showNewTourOverlay(errorMsgFmt.toString());
							} catch (Throwable e) {
								Log.e("w4f2:SoapService", "w4f2:SoapService getTours error on showOverlay: "+e.getMessage());
							}
						}
					}
				}
			}
		}		
		return (gtr != null);
	}
	/**
	 * Set while reportActionsThenGetTours2 walks actions; a second call during that time returns
	 * true at once. It is cleared before fetchTours runs, so sending can begin again while tours
	 * are fetched.
	 */
	boolean sendingActions  = false;
	boolean gpsBindPending = false;
	private ServiceConnection gpsConnection = null;

	/**
	 * Returns true when fetchTours succeeded, when any addAction returned no result, or when
	 * another run is already sending. It returns false otherwise, including when the DB is not
	 * bound. fetchRet starts null: a successful send sets it to FALSE if unset, a send without
	 * result forces TRUE, and a successful fetchTours also forces TRUE.
	 */
	public boolean reportActionsThenGetTours2(boolean doFetchTours)
	{
		Boolean fetchRet = null;
		// getDbService starts a bind if none is pending. Returning false makes the cycle retry in
		// 30 seconds.
		if(getDbService() == null)
		{
			Log.e("w4f2:SoapService", "w4f2:SoapService sendActions: db is null, waiting for bind..");
			sendingActions = false;
			return false;
		}
		
		if(sendingActions)
		{
			Log.d("w4f2:SoapService", "w4f2:SoapService already running reportActionsThenGetTours. 2nd thread is not allowed.");
			return true;
		}
		Log.d("w4f2:SoapService", "w4f2:SoapService now running reportActionsThenGetTours.");
		sendingActions = true;

		List<DBAction> newActions = null;
		try {						
			newActions = getDbService().getUnreportedActions();
			if(newActions == null)
				newActions = new ArrayList<>();				
			Log.d("w4f2:SoapService", "w4f2:SoapService reportActions: "+newActions.size()+" actions to report to soap.");
		} catch (Throwable e1) {
			Log.e("w4f2:SoapService", "w4f2:SoapService reportActions error on getUnreportedActions:"+e1.getMessage());
		}



		if(newActions != null)
		{
			// Start time of this run; checked time when valid, otherwise the system clock.
			long timeOfStart;
			if(DbStatus.isTimeValid())
				timeOfStart = DbStatus.getTime();
			else
				timeOfStart = -1;
			
			if(timeOfStart <= 0)
				timeOfStart = System.currentTimeMillis();			
			for (DBAction dbAction : newActions) 
			{
				long timeOfProcessing;
				if(DbStatus.isTimeValid())
					timeOfProcessing = DbStatus.getTime();
				else
					timeOfProcessing = -1;			
				if(timeOfProcessing <= 0)
					timeOfProcessing = System.currentTimeMillis();
				
				//stop when this run takes too long; the rest of the list is processed in the next cycle
				long timeDiffMillis = timeOfProcessing - timeOfStart;
				// Example: with a 180 s cycle and a 30,000 ms SOAP timeout, sending stops once
				// 149,000 ms have passed, leaving room for one more timed-out call before the next
				// cycle.
				if(timeDiffMillis > tourCycleSeconds* 1000L - SoapClient.getTimeout() - 1000) //cycle time - timeout - 1sec 
				{
					break;
				}				
				// Chat texts are queued when the action is reported, not when it was created, and
				// carry the action's own timestamp.
				if(autoTextEnabled)
				{
					if(dbAction.getActionCode() == PositionStatus.TOUR_FINISHED && 
							finishedText != null && !finishedText.isEmpty())
						{
							try {							
								String chatMessage =  ChatMessages.format(finishedText,dbAction.Timestamp);
								getDbService().insertToSend(chatMessage, 3, false);
							} catch (Throwable e) {
								Log.e("w4f2:SoapService", "w4f2:SoapService error on creating auto chat text: "+e.getMessage());
							}
						}
					if(dbAction.getActionCode() == PositionStatus.TOUR_CANCELED)
					{
						try {							
							String chatMessage =  ChatMessages.format("Fahrer hat Tour "+dbAction.TourNr+" abgebrochen. Grund: "+dbAction.Remarks,dbAction.Timestamp);
							getDbService().insertToSend(chatMessage, 3, false);
						} catch (Throwable e) {
							Log.e("w4f2:SoapService", "w4f2:SoapService error on creating auto chat text: "+e.getMessage());
						}
					}
					if(dbAction.getActionCode() == PositionStatus.TOUR_STARTED)
					{
						try {							
							String chatMessage =  ChatMessages.format( "Fahrer hat Tour "+dbAction.TourNr+" gestartet.", dbAction.Timestamp);
							getDbService().insertToSend(chatMessage, 3, false);
						} catch (Throwable e) {
							Log.e("w4f2:SoapService", "w4f2:SoapService error on creating auto chat text: "+e.getMessage());
						}
					}
				}//autotext
				
				//delete finished tour locally
				if(dbAction.getActionCode() == PositionStatus.TOUR_FINISHED || dbAction.getActionCode() == PositionStatus.TOUR_CANCEL_AT_VEHICLE || dbAction.getActionCode() == PositionStatus.TOUR_CANCELED || dbAction.getActionCode() == PositionStatus.TOUR_CANCEL_AT_SERVER)
				{										
					// The local tour is deleted as soon as an ending action is seen, before the
					// send and whatever its outcome.
					try {
						boolean deleted = getDbService().deleteTour(dbAction.TourNr);
						Log.d("w4f2:SoapService", "w4f2:SoapService tour "+dbAction.TourNr+" was "+(deleted ? " deleted (status was "+dbAction.getActionCode()+")" : " has alredy been deleted no need to do again"));
					} catch (Throwable e) {
						Log.e("w4f2:SoapService", "w4f2:SoapService actions reporting: finished or canceled tour: db error on deleteTour: "+e.getMessage());
					}
				}

				FleetActionImportResult result = null;
				try {
					// Converts the stored action into the SOAP form with the device IMEI; an IMEI
					// shorter than 4 characters is retried once and otherwise the send is skipped.
					FleetAction ftmp = Convert.toFleetAction(dbAction, getImei2());
					if(ftmp.IMEI == null || ftmp.IMEI.length() < 4)
					{
						Log.w("w4f2:SoapService", "w4f2:SoapService IMEI not set in fleet action! retry..");
						ftmp.IMEI = getImei2();
					}						
					if(ftmp.IMEI == null || ftmp.IMEI.length() < 4)
					{
						Log.e("w4f2:SoapService", "w4f2:SoapService 2nd try: IMEI not set in fleet action! action cannot go to soap!!!");
					}
					else
					{
						ftmp.DeleteOldActions = deleteOldActions;
						result = getSoapClient().addAction(ftmp);
					}
				}catch(Throwable e){
					Log.e("w4f2:SoapService", "w4f2:SoapService actionsReporting thread: error calling soapmethod addAction:"+(e.getCause()!=null? e.getCause().getMessage(): e.getMessage()));
				}

				// A stored last-response time is written only when the server answered.
				if(result != null)
				{
					if(fetchRet == null)
						fetchRet = Boolean.FALSE;
					if(timeOfProcessing > 0)
					{
						try {
							getDbService().putLong("delivery_last_soap_response", timeOfProcessing/1000);
						} catch (Throwable e1) {
							Log.e("w4f2:SoapService", "w4f2:SoapService reportActions error set delivery_last_soap_response:"+e1.getMessage());
						}
					}
				}
				else
					fetchRet = Boolean.TRUE;
					
				// With a positive ServerActionNo, local numbering is set to that value and this
				// action is marked reported. With zero, nothing changes and the action stays
				// unreported. Both paths skip the normal result handling below.
				if(result!=null && result.Error != null && (result.Error.ErrorCode == ErrorCode.CHANGE_ACTION_ID))
				{
					try {
						if(result.ServerActionNo > 0)//server has actions e.g. from prior unwiped device..
						{
							Log.w("w4f2:SoapService", "w4f2:SoapService reportActionsThenGetTours: CHANGE_ACTION_ID: server has actions from wiped device. Now importing device_action_no from server: "+result.ServerActionNo);
							getDbService().setActionsID( result.ServerActionNo);
							result.ServerActionNo = -1L;		
							getDbService().setReported(dbAction);
							continue;
						}
						Log.w("w4f2:SoapService", "w4f2:SoapService reportActionsThenGetTours: CHANGE_ACTION_ID: result ActionNo = 0 -> no actions on Server side. No need to setActionsID");
						continue;
					} catch (Throwable e1) {
						Log.e("w4f2:SoapService", "w4f2:SoapService error on setActionsID after wipe: "+e1.getMessage());
						continue;
					}
				}
				
				if(result != null && (result.Error == null || result.Error.ErrorCode == ErrorCode.OK))
				{
					// A non-negative server number is stored on the action before it is marked
					// reported.
					if(result.ServerActionNo >= 0)//-1 is an error, 0 or more is OK
					{
						dbAction.server_action_no = result.ServerActionNo;							
						try{
							Log.d("w4f2:SoapService", "w4f2:SoapService actionsReporting thread setReported for Action "+ dbAction.TourNr+" = "+dbAction.getActionCode());
							getDbService().setReported(dbAction);
						}catch(Throwable e){
							Log.e("w4f2:SoapService", "w4f2:SoapService actionsReporting error in setReported: ", e);
						}
					}
					else
						Log.e("w4f2:SoapService", "w4f2:SoapService Error: addAction soapmethod returned negative ServerActionNo!");
				}
				else if(result == null)
					Log.e("w4f2:SoapService", "w4f2:SoapService actionsReporting thread: error calling soapmethod addAction: result is null!");
				else//errorcode != 0
					Log.e("w4f2:SoapService", "w4f2:SoapService actionsReporting thread: soapmethod addAction returned an error: "+result.Error.ErrorCode+":"+result.Error.ErrorDescription);
			}
			// Cleared before fetching tours so that onNewAction can start another sending run
			// meanwhile.
			sendingActions = false;
			if(doFetchTours)
			{
				if(fetchTours())
					fetchRet = Boolean.TRUE;
				else
				{
					if(fetchRet == null)
						fetchRet = Boolean.FALSE;
				}
			}
		}		//sending actions is stopped here
		else
		{
			sendingActions = false;
			if(doFetchTours && fetchTours())
				fetchRet = Boolean.TRUE;
		}
		
		if(fetchRet == null)
			fetchRet=Boolean.FALSE;
		return fetchRet.booleanValue();
	}	

	
	
	/**
	 * Prefers the checked time from DbStatus when it is positive and falls back to the system
	 * clock otherwise or on any exception.
	 */
	private Date currentTime()
	{
		Date now = new Date();
		try {
			long gpsTime = DbStatus.isTimeUnchecked()?-1: DbStatus.getTime();
			if(gpsTime > 0)
				now = new Date(gpsTime);
		} catch (Throwable t) {
			Log.e("w4f2:SoapService", "w4f2:SoapService exception getting time from gpsservice: "+t.getMessage());
			now = new Date();
		}
		return now;
	}
	public static long getTourCycleMillis()
	{
		return tourCycleSeconds * 1000L;
	}
	/**
	 * Creates and posts a new cycle only when there is none or the service is not running;
	 * otherwise it does nothing. The first run is posted at once on the background handler thread.
	 */
	public void startCyclicGetTours() {
		if(tourCycle == null || !isRunning())
		{
			Log.w("w4f2:SoapService", "w4f2:SoapService starting getTours cycle to run every "+tourCycleSeconds+" seconds.");
			if(tourCycleSeconds < 60)
				tourCycleSeconds = 60;
		
			tourCycle = new Runnable() 
			{
				// Counts consecutive false results and resets on success. Both failure paths
				// repost after 30 seconds, so this only changes the log text.
				int failCount=0;
				@Override
				public void run() 
				{
					// In deep slumber the runnable does not repost itself, clears tourCycle and
					// unbinds GPS, which stops the cycle. The DB stays bound.
					if(Way4FleetControlService.fullDeepSlumber)
					{
						Log.w("w4f2:SoapService", "w4f2:SoapService cyclicGetTours: full deep slumber detected. Terminate self!");
						tourCycle = null;
						if(gpsBinder != null)
						{
							try {
								unbindService(gpsConnection);
							} catch (Throwable t) {
							}
							gpsBinder = null;
						}
						Log.e("w4f2:SoapService", "w4f2:SoapService cyclicGetTours deep slumber alert you should not be seeing this! Soap Service is NOT getting tours or sending actions.");
					}
					else
					{
					boolean success = false;
					try {
						getGpsBinder();//binds gps and db if needed; the cycle is started when both are bound
						
						success = reportActionsThenGetTours2(true);
						if(success)
						{
							failCount=0;
							// A new serial is used for the next cycle's tour acknowledgements.
							actionSerial++;

							// Reposts the tourCycle field, so stopSoapCycle clearing it and
							// removing callbacks ends the cycle.
							getHandler().postDelayed(tourCycle, tourCycleSeconds * 1000L);
							Log.v("w4f2:SoapService", "w4f2:SoapService cyclicGetTours is alive and well :) success on reporting/get tours. Next in "+tourCycleSeconds+" sec");
						}
						else
						{
							++failCount;
							getHandler().postDelayed(tourCycle, 30 * 1000);
							Log.v("w4f2:SoapService", "w4f2:SoapService cyclicGetTours is alive and well but reporting/getTours returned false: next in 30 sec");
						}
					} catch (Throwable e1) 
					{
						Log.e("w4f2:SoapService", "w4f2:SoapService cyclicGetTours error on reportActionsThenGetTours: "+e1.getMessage());
						getHandler().postDelayed(tourCycle, 30 * 1000);
						Log.v("w4f2:SoapService", "w4f2:SoapService cyclicGetTours due to error next cycle in 30 sec");
					}
					}

					if(failCount > 0)
					{
						if(failCount < 10)
							Log.w("w4f2:SoapService", "w4f2:SoapService getTours and reportActions did not get answered. Next try in 30Sec regardless of normal cycle! failcount="+failCount);
						else Log.w("w4f2:SoapService", "w4f2:SoapService getTours and reportActions did not get answered for at least 10 times. Use normal cycle.failcount="+failCount);
					}						
				}
			};		
			getHandler().post(tourCycle);
		}
	}
	/**
	 * Created lazily by getHandler. Every cycle and its network calls run on this background
	 * thread instead of the main thread; onDestroy quits it.
	 */
	Handler handler;
	HandlerThread handlerThread = null;
	/**
	 * Removes any pending run; a run already executing still completes.
	 */
	public void stopSoapCycle() 
	{
		Log.w("w4f2:SoapService", "w4f2:SoapService stopSoapCycle called. Halting cyclicGetTours. isRunning set false.");
		if(tourCycle != null)
			getHandler().removeCallbacks(tourCycle);
		tourCycle = null;
		running = false;
	}
	/**
	 * Volatile because forceCycle sets it from a binder call while fetchTours reads and clears it
	 * on the handler thread.
	 */
	public volatile boolean forceFetch = false;
	/**
	 * Shows nothing when overlays are disabled or the text is empty. On Android M and later
	 * without overlay permission, only the sound plays.
	 */
	public void showNewTourOverlay(String htmlText) 
	{
		if(!overlayEnabled || htmlText == null || htmlText.isEmpty())
			return;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
		{
			playNotificationSound();
			return;			
		}
		try {
			Log.d("w4f2:SoapService", "w4f2:SoapService show overlay for new tour");
			playNotificationSound();
			postOverlay(htmlText);
		} catch (Throwable e) {
			Log.e("w4f2:SoapService", "w4f2:SoapService error showing overlay for new tour(s): "+e.getMessage());
		}
	}
	/**
	 * The raw intro resource is played as a Ringtone on its own thread; failures are only logged.
	 */
	private void playNotificationSound() 
	{

		new Thread()
		{
			public void run()
			{
				try {						
					Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
					android.media.Ringtone soundReminder = android.media.RingtoneManager.getRingtone(DeliverySoapService.this, notification);
					soundReminder.play();
				} catch (Throwable e) {
					Log.d("w4f2:SoapService", "w4f2:SoapService chatOverlay playing Sound EXEPTION: ");
				}
				Log.d("w4f2:SoapService", "w4f2:SoapService"  + "playing Sound: ");
			}
		}.start();
	}
	/**
	 * Also the close button's click handler. It prefers the static overlayView and falls back to
	 * the root view of the clicked button. The window manager comes from this service, or from the
	 * view's context if that lookup throws. overlayView is cleared after removeView, whether or
	 * not it threw.
	 */
	public void closeOverlay(View buttonHelper)
	{
		View w2remove = null;
		if(DeliverySoapService.overlayView != null)
		{
			Log.d("w4f2:SoapService", "w4f2:SoapService closeOverlay: overlay var present use this for closing.");
			w2remove = DeliverySoapService.overlayView;
		}
		else if(buttonHelper != null)
		{
			Log.d("w4f2:SoapService", "w4f2:SoapService closeOverlay: overlay var null: use button.getRootView for closing.");
			w2remove = buttonHelper.getRootView();
		}
		
		if (w2remove == null)
		{
			Log.e("w4f2:SoapService", "w4f2:SoapService closeOverlay: unable to get overlay view. Let's hope its already removed!");
			return;
		}
		WindowManager wm;
		try {
			wm = getWindowManager();
		} catch (Throwable T) {
			try {
				wm = (WindowManager) w2remove.getContext().getSystemService(Context.WINDOW_SERVICE);
			} catch (Throwable T2) {				
				Log.e("w4f2:SoapService", "w4f2:SoapService closeOverlay: failed to get windowmanager using context callback and views context, letzs hope its already removed");
				return;
			}
		}
		try {
			wm.removeView(w2remove);
		} catch (Throwable e) {
			try {
				Log.w("w4f2:SoapService", "w4f2:SoapService closeOverlay: error on windowmanager.removeView. View probably already removed. "+e.getMessage());
			} finally {
				DeliverySoapService.overlayView = null;
			}
		}
		DeliverySoapService.overlayView = null;
	}
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. The goto
	 * extra names the chat fragment for MainActivity to open, and the overlay closes afterwards.
	 */
	private void openChatApp(View v) 
	{
		Log.d("w4f2:SoapService", "w4f2:SoapService floating chat: open w4f to show");
						
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName("com.dalvolio.oner.lifa",
				MainActivity.class.getName() 
				));				
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("goto", "fragment:"+ ChatFragment.class.getName());
		try
		{
			startActivity(intent);
		}
		catch(Throwable e)
		{
			Log.e("w4f2:SoapService", "w4f2:SoapService exceptin starting Haulbook from chat overlay");
		}
		
		closeOverlay(v);		
	}
	/**
	 * Views must be created and added on the main thread, while fetchTours runs on the background
	 * handler thread, so the overlay is posted to the main looper.
	 */
	private void postOverlay(String htmlText)
	{
		Log.d("w4f2:SoapService", "w4f2:SoapService show overlay for new tour outside Cargoline");
		Runnable r = () -> showOverlay(htmlText); 
		new Handler(Looper.getMainLooper()).post(r);
	}	

	/**
	 * Uses TYPE_APPLICATION_OVERLAY on Android O and later and TYPE_SYSTEM_ALERT before that. An
	 * overlay still showing is removed first, so at most one exists. FLAG_NOT_TOUCH_MODAL passes
	 * touches outside the window to the windows behind it, and FLAG_TURN_SCREEN_ON wakes the
	 * screen.
	 */
	private void showOverlay(String htmlText)
	{
	
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		int LAYOUT_FLAG;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		
		if(overlayView != null)
		{
			//previous overlay is not closed: remove it first
			if(overlayParams == null)
				overlayParams = (WindowManager.LayoutParams)overlayView.getLayoutParams();
			
				closeOverlay(null);
		}
		
		overlayView = (LinearLayout)inflater.inflate(R.layout.overlay_sync, null);		
		
		Button buttonClose = overlayView.findViewById(R.id.chatclose);
		Button buttonOpen = overlayView.findViewById(R.id.chatopen);
		TextView openWV = overlayView.findViewById(R.id.chatoverlaytext);
		// Html.fromHtml renders the font color tags and line breaks built in fetchTours.
		openWV.setText(Html.fromHtml(htmlText));
		openWV.setClickable(false);
		buttonClose.setOnClickListener(this::closeOverlay);
		buttonOpen.setOnClickListener(this::openChatApp);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.CENTER ;
		getWindowManager().addView(overlayView, params);
	}
	WindowManager windowManager = null;
	/**
	 * Cached after the first lookup; stays null when the system service lookup threw.
	 */
	private WindowManager getWindowManager()
	{
		if(windowManager == null)
		try
		{
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);	
		}
		catch(Throwable e)
		{			
		}
		return windowManager;
	}
	/**
	 * Does nothing while a bind is pending or the GPS binder is held. On connection it starts the
	 * cycle if the DB is already bound, or otherwise starts the DB bind. A disconnect clears the
	 * binder and connection so a later call can bind again.
	 */
	public void bindGpsService()
	{		
		if(gpsBindPending || gpsBinder!=null)
		{
			return;
		}
		
		gpsConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) 
			{
				gpsBinder = (GpsService.GpsBinder) iBinder;				
				gpsBindPending = false;
				Log.d("w4f2:SoapService", "w4f2:SoapService GPS onServiceConnect");
				if(dbBinder!=null)
					onBothDbReady();
				else
					getDbService();
			}
			@Override
			public void onServiceDisconnected(ComponentName componentName) 
			{
				gpsBindPending = false;
				gpsBinder = null;
				gpsConnection = null;
			}			
		}; 
		gpsBindPending = true;
		Intent intent = new Intent();
		intent.setClass(this, GpsService.class);				
		intent.putExtra("caller", "DeliverySoapService");
		
		try {
			bindService(intent, gpsConnection , Context.BIND_AUTO_CREATE);
		} catch (Throwable e1) {
			Log.e("w4f2:SoapService", "w4f2:SoapService exception on bindService GPS: "+e1.getMessage());
		}
	}
	/**
	 * Reuses the binder while alive. When already running with that binder, a missing binder or an
	 * existing cycle leads to both bindings being requested again, each doing nothing if already
	 * held; otherwise onBothDbReady starts the cycle. A fresh or not-running service requests both
	 * bindings, and their callbacks start the cycle.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		boolean freshbinder = false;
		if(!binder.isBinderAlive())
		{
			binder = new LocalBinder();
			freshbinder = true;
		}
		if(arg0 != null && arg0.hasExtra("caller"))
			Log.d("w4f2:SoapService", "w4f2:SoapService onBind from "+arg0.getStringExtra("caller")+ (freshbinder?". New Binder is created": ". Using  existing binder."));
		else
			Log.d("w4f2:SoapService", "w4f2:SoapService onBind without extra caller set.. "+ (freshbinder?". New Binder is created": ". Using  existing binder."));
		
		Log.d("w4f2:SoapService", "w4f2:SoapService onBind: running? "+running);
		if(running && ! freshbinder)//sind gps und db schon gebunden?
		{						
			if(dbBinder == null
					|| gpsBinder == null
					|| tourCycle != null)
			{
				Log.w("w4f2:SoapService", "w4f2:SoapService isRunning was true BUT "+(dbBinder == null? " db was null ":"")+(gpsBinder == null? " gps was null ":"")+(tourCycle == null? " cyclicGetTours not started":""));
				//load if needed
				getDbService();
				getGpsBinder();									
			}
			else //gps, db gebunden, cyclic getTours nicht gestartet
			{				
				Log.d("w4f2:SoapService", "w4f2:SoapService all services bound, but cyclic tour loader is not started.. starting now.");
				onBothDbReady();
			}
		}
		else //Running false or just started now
		{
			Log.d("w4f2:SoapService", "w4f2:SoapService onBind: now starting up "+running);
			//load if needed
			getDbService();
			getGpsBinder();									
		}

		registerFinishReceiver();
		
		Log.d("w4f2:SoapService", "w4f2:SoapService DeliveryDataService is bound");
		return binder;
	}
	/**
	 * Registers once; the receiver is not exported, so broadcasts from other apps are not
	 * delivered to it.
	 */
	private void registerFinishReceiver()
	{
		if(finishReceiver != null)
			return;
		
		finishReceiver = new FinishReceiver();
		try {
			ContextCompat.registerReceiver(this,finishReceiver, new IntentFilter("com.dalvolio.oner.lifa.FINISH"), ContextCompat.RECEIVER_NOT_EXPORTED);
			Log.d("w4f2:SoapService", "w4f2:SoapService finishReceiver registered");
		} catch (Throwable e1) {
			Log.e("w4f2:SoapService", "w4f2:SoapService error registering finishReceiver: "+e1.getMessage());
			finishReceiver = null;
		}
	}
	private void unregisterFinishReceiver()
	{
		if(finishReceiver != null)
		{
			unregisterReceiver(finishReceiver);
		}
		finishReceiver = null;
	}
	/**
	 * The cycle is stopped before the services it uses are unbound. The static overlay, running
	 * flag and pending DB bind are reset so a new instance starts clean.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		actionSerial = 0;
		stopSoapCycle();
		unregisterFinishReceiver();
		if(gpsBinder!=null)
			try {
				unbindService(gpsConnection);
			} catch (Throwable t) {
			}
		if(dbConnection != null)
		{

			try {
				unbindService(dbConnection);
				dbBinder = null;
			} catch (Throwable t) {
			}
		}
		
		if(overlayView!= null && getWindowManager() != null)
		{			
			try {
				getWindowManager().removeView(overlayView);
			} catch (Throwable T) {
				Log.w("w4f2:SoapService", "w4f2:SoapService " + "Exception on removeView for floating button. It may have been removed before.");
			}
		}
		try
		{
			// handler may still be null if no cycle was ever started; the exception is swallowed.
			handler.removeCallbacksAndMessages(null);
		}
		catch(Throwable t) {		}	

		if(handlerThread != null)
		{
			handlerThread.quitSafely();
			handlerThread = null;
		}
		binder=null;
		overlayView = null;
		dbBindPending = false;		
		running = false;
	}
	/**
	 * Lazily starts the HandlerThread named DeliverySoapBg and binds a Handler to its looper.
	 */
	public Handler getHandler() {
		if (handler == null) {			
			if (handlerThread == null) {
				handlerThread = new HandlerThread("DeliverySoapBg");
				handlerThread.start();
			}
			handler = new Handler(handlerThread.getLooper());
		}
		return handler;
	}
	private SoapClient soapClient = null;
	/**
	 * Scratch list filled and cleared by each fetchTours call.
	 */
	ArrayList<DBTour> tours = new ArrayList<DBTour>();
	private String soapUrl = "https://portal.delivery.example/Services/Delivery2Fleet.asmx";
	/**
	 * The client is cached, so its URL is fixed at creation; only the finish receiver sets it back
	 * to null.
	 */
	private SoapClient getSoapClient() {		
		if (soapClient == null) {
			Log.d("w4f2:SoapService", "w4f2:SoapService starting soap connection. Url="+soapUrl);
			soapClient = new SoapClient(soapUrl);
		}
		return soapClient;
	}	
	/**
	 * Interface for bound clients: they notify it of new actions, poll its health and force an
	 * immediate cycle.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Sends stored actions at once on a new thread without fetching tours. If the service is
		 * not running, it tries to start it and returns while either binding is still missing,
		 * since those bindings start the cycle when they connect.
		 */
		public void onNewAction()
		{
			try {
				if(Way4FleetControlService.fullDeepSlumber)
				{
					Log.v("w4f2:SoapService", "w4f2:SoapService ignoring onNewAction while deep slumber is active");
					return;
				} 

				Log.d("w4f2:SoapService", "w4f2:SoapService onNewAction is called. currently sending? "+sendingActions);						
				if(!isRunning())
				{
					Log.w("w4f2:SoapService", "w4f2:SoapService Soap service not active. It will get new Actions from DB when init is finished");
					if(getDbService()==null || getGpsBinder() == null)
						return;
					else
						onBothDbReady();					
				}
				
				if(!sendingActions)
				{
					new Thread(){
						public void run() {
							reportActionsThenGetTours2(false);
						}
					}.start();
				}
			}catch(Throwable t)
			{
				Log.e("w4f2:SoapService", "w4f2:SoapService error in onNewAction (threaded reportActionsThenGetTours(false)): "+t.getMessage());
			}
		}
	    /**
	     * Returns -1 after restarting when the binder is dead, the service is not running or no
	     * cycle exists, -2 on an exception, and otherwise the last contact time in milliseconds.
	     */
	    public long checkLastGetTours()
	    {
	    	try {
				if(!binder.isBinderAlive() || isRunning()==false || tourCycle == null)
				{
					Log.w("w4f2:SoapService", "w4f2:SoapService checkLastGetTours: binder not ready or cyclicGetTours not active. Restart everything!");
					binder = new LocalBinder();
					if(isRunning() == false)
						onNewAction();
					return -1;
				}
				return lastContactTime;
			} catch (Throwable e) {
				Log.e("w4f2:SoapService", "w4f2:SoapService error on checkLastGetTours: "+e.getMessage());
				return -2;
			}
	    }
	    /**
	     * Removes the pending run and posts one immediately with forceFetch set, so this run's
	     * errors and empty results are shown to the user. Without a cycle it starts one instead.
	     */
	    public void forceCycle()
	    {
	    	if(tourCycle == null || !isRunning())
	    	{
	    		startCyclicGetTours();
	    		return;
	    	}
	    	getHandler().removeCallbacks(tourCycle);
	    	forceFetch = true;
	    	getHandler().post(tourCycle);
	    }
	}
	/**
	 * Binding is asynchronous, so the first call usually returns null and later calls return the
	 * binder once connected. On connection the settings are loaded, then the cycle starts if GPS
	 * is bound, or the GPS bind begins. If bindService throws, it is retried once with the same
	 * connection object.
	 */
	public DBShare.DbBinder getDbService() 
	{
		if (dbBinder == null && !dbBindPending)
		{
			dbBindPending = true;
			Intent intent = new Intent();
			
			intent.setClassName("com.dalvolio.oner.lifa", 
					DBShare.class.getName());
			intent.putExtra("caller", DeliverySoapService.class.getName());
			ServiceConnection dbcon = dbConnection = new ServiceConnection() 
			{
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder iBinder) 
				{
					dbBinder = (DBShare.DbBinder) iBinder;
					Log.w("w4f2:SoapService", "w4f2:SoapService lifa main DB is bound.");
					dbBindPending = false;
					initSettings();
					if(gpsBinder!=null)
						onBothDbReady();
					else
					{
						getGpsBinder();
						Log.w("w4f2:SoapService", "w4f2:SoapService waiting for Delivery DB binding..");
					}
				}
				@Override
				public void onServiceDisconnected(ComponentName componentName) 
				{
					dbBinder = null;
				}			
			}; 
			try{
				bindService(intent, dbcon, Context.BIND_AUTO_CREATE);
				
				Log.w("w4f2:SoapService", "w4f2:SoapService dhelp is null. Calling intent to start DeliveryDbService");
			}
			catch(Throwable e)			
			{
				Log.e("w4f2:SoapService", "w4f2:SoapService dhelp is null. Exception on intent to bind DeliveryDbService: "+e.getMessage());			
				try {
					bindService(intent, dbConnection , Context.BIND_AUTO_CREATE);
				} catch (Throwable e1) {
					dbBindPending = false;
					Log.e("w4f2:SoapService", "w4f2:SoapService dhelp is null. Exception2 (2nd try) on intent to bind DeliveryDbService.");
				}
			}
		}
		else
		{
			Log.w("w4f2:SoapService", "w4f2:SoapService main dhelp==null? "+ (dbBinder==null)+ " init ongoing?"+dbBindPending);
		}
		
		return this.dbBinder;
	}		
	public GpsService.GpsBinder getGpsBinder() 
	{		
		if (gpsBinder == null && !gpsBindPending)		
			bindGpsService();
		
		return gpsBinder;
	}
	/**
	 * Passes getDbService, so this call may also trigger a DB bind and then see a null binder.
	 */
	public String getImei2()
	{
		return DeviceIdentity.getImei(this, getDbService());
	}
	/**
	 * Only reached with both binders held; the cycle itself is created once by
	 * startCyclicGetTours.
	 */
	private void onBothDbReady()
	{
		running=true;
		Log.w("w4f2:SoapService", "w4f2:SoapService both DB ready. GO!");
		startCyclicGetTours();
	}
	
	
	
	/**
	 * An update request always stops the cycle, unbinds the DB and stops the service. Any other
	 * finish broadcast does so only when the setting w4n_permanent_services is false.
	 */
	class FinishReceiver extends BroadcastReceiver {
		@Override			
		public void onReceive(Context context, Intent intent) 
		{
			try {
				boolean updateStop = intent.getBooleanExtra("update", false);//check if binder requests to reconnect after update...
				Log.d("w4f2:SoapService", "w4f2:SoapService finish comes. update = "+updateStop);
				
				if(updateStop)
				{
					stopSoapCycle();
					
					// Dropping the client makes a restarted cycle create a new one with the URL
					// current at that time.
					soapClient = null;
					
					running = false;
					settingsLoaded = false;
					if(dbConnection != null)
						try {
							DeliverySoapService.this.unbindService(dbConnection);
						} catch (Throwable t) {
						}
					
					dbBinder  = null;
					dbConnection = null;
					stopSelf();
				}
				else
				{
					boolean wpnl = getDbService().getBoolean("w4n_permanent_services", true);
					if(!wpnl)
					{
						stopSoapCycle();
						
						soapClient = null;						
						running = false;
						settingsLoaded = false;
						if(dbConnection != null)
							try {
								DeliverySoapService.this.unbindService(dbConnection);
								dbBinder = null;
							} catch (Throwable t) {
							}
						dbBinder  = null;
						dbConnection = null;
						stopSelf();
					}
				}				
			} catch (Throwable t) {
				Log.e("w4f2:SoapService", "w4f2:SoapService finishReceiver.onReceive. Error on w4n_permanent_services false stopSoapCycle: "+t.getMessage());
			}
		}
	}
}
