/*
 * Keeps the most recent ETA report in static fields, optionally mirrors it as a "Text4" text
 * through TextSender, and forwards it to a SOAP endpoint. A bound client gets EtaServiceBinder and
 * calls sendEtaNow, which stores tour number, serial number and ETA, then calls
 * conditionalSendToMappingText4, then updateEtaStatus on a lazily created SoapClient.
 * conditionalSendToMappingText4 loads the mapping flag and GPS interval from DBShare on first use,
 * skips sending while GPS fixes are recent, and otherwise sends a tour-state text or the text
 * built by getEtaText4 from the static state. Because the ETA fields are static, they are shared
 * by every caller until resetEtaState clears them.
 */
package com.dalvolio.oner.lifa.delivery.deliverydataprovider;

import mapping.TextSender;

import status.DbStatus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;
import com.dalvolio.oner.lifa.delivery.soap.ErrorReturn;
import com.dalvolio.oner.lifa.delivery.soap.SoapClient;
import com.dalvolio.oner.lifa.services.GpsService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tourdata.TourDataHolder;

import types.ErrorCode;
import types.PositionStatus;

public class W4fEtaService extends Service {

    /**
     * Returned by every onBind call; its methods reach this instance's URL and SOAP client.
     */
    final EtaServiceBinder binder = new EtaServiceBinder();
    /**
     * Used only when obtainSoapClient first creates the client, so a URL set through setServiceUrl
     * after the first SOAP call does not change the existing client.
     */
    private String soapUrl = "https://portal.example/Services/Delivery2Fleet.asmx";

    private SoapClient soapClient = null;

    /**
     * Static ETA state: sendEtaNow writes it and getEtaText4 reads it; etaTimeSec holds seconds
     * since the epoch, which getEtaText4 multiplies by 1000.
     */
    public static String tourNr = "";
    public static int serialNr = -1;
    public static long etaSentMillis = 0;
    public static long etaTimeSec = 0;
    
    /**
     * Null means the setting has not been loaded yet; once a read succeeds, the value is cached
     * for the life of the process.
     */
    private static Boolean etaMappingEnabled = null;
    /**
     * Milliseconds, from a setting stored in seconds; with the default 0 the GPS freshness check
     * never returns early, so the text is always sent.
     */
    private static long positionIntervalMillis = 0;

    public W4fEtaService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The "caller" extra is only logged; it does not change which binder is returned.
        if (intent != null && intent.hasExtra("caller")) {
            Log.d("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService onBind from " + intent.getStringExtra("caller") );
        }

        return binder;
    }

    /**
     * Creates the client on first use and then reuses it for this service instance.
     */
    private SoapClient obtainSoapClient() {
        if (soapClient == null) {
            Log.d("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService starting soap connection. Url=" + this.soapUrl);
            soapClient = new SoapClient(soapUrl);
        }

        return soapClient;
    }

    /**
     * Leaves tourNr unchanged, but getEtaText4 still returns "" afterwards because etaTimeSec is
     * 0.
     */
    public static void resetEtaState()
    {
    	etaSentMillis = 0;
        etaTimeSec = 0;
    	serialNr = -1;
    }
    
    /**
     * Writes a Text4 text only when the mapping setting is true and no recent GPS fix exists; the
     * text is the tour-state text when the call comes from an intent and the position is being
     * loaded or unloaded, and the ETA text otherwise.
     */
    public static void conditionalSendToMappingText4(DBShare.DbBinder dbBinder, boolean originatedFromIntent) {
        // If dbBinder is null before the setting has been loaded, etaMappingEnabled stays null and
        // mapping is treated as disabled for this call.
        if (etaMappingEnabled == null && dbBinder != null)
        {
            try {
                etaMappingEnabled = dbBinder.getBoolean("delivery_eta_mapping", false);
                Log.d("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService ETA Text4 mapping is " + (etaMappingEnabled ? "enabled" : "disabled"));
                
                // The 1000L literal makes the multiplication run in long arithmetic, so a large
                // seconds value cannot overflow int.
                positionIntervalMillis = dbBinder.getInt("w4n_position_intervall_sec", 0) * 1000L;
            }
            catch (Throwable ex) {
                Log.e("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService cannot read eta_mapping: " + ex.getMessage());
                // If getBoolean throws, etaMappingEnabled stays null, so the next call tries to
                // load it again.
                return;
            }
        }

        // Boolean.TRUE.equals treats a null flag as disabled and avoids unboxing null.
        if (Boolean.TRUE.equals(etaMappingEnabled)) {
            // A fix younger than twice the interval ends the call. Example: with a 30 s interval
            // (30000 ms), a fix 50 s old is below 60000 ms, so nothing is sent here.
            if (GpsService.lastFix != null)  {
                long currentTime = System.currentTimeMillis();
                try{
                    // Uses the DbStatus clock where it is available and keeps the system clock if
                    // that call throws.
                    currentTime = DbStatus.getCurrentTimeMillis();
                }
                catch (Throwable ex) {}

                // wenn wir ein gutes GPS haben, müssen wirs hier nicht machen
                if ((currentTime - GpsService.lastFix.getTime() ) < (2*positionIntervalMillis)) {
                    Log.d("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService GpsService seems to run good - let it send Text4 ETA (NOP)");
                    return;
                }
            }

            String text4 = null;
            // Only intent-originated calls check tour state; sendEtaNow passes false and always
            // falls through to the ETA text.
            if (originatedFromIntent) {
                try {
                    DBTourposition activePosition = TourDataHolder.getInstance().getActivePosition();
                    if (activePosition == null) {
                        text4 = "Keine Tour gestartet";
                    }
                    else {
                        // Arrived and unloading positions get a load or unload text without an
                        // ETA; in any other state text4 stays null and the ETA text is used later.
                        if (activePosition.getStatusCode() == PositionStatus.POSITION_ARRIVED
                        || activePosition.getStatusCode() == PositionStatus.POSITION_UNLOADING)
                        {
                            text4 = "Tour " + activePosition.TourNr + "(" + activePosition.SerialNr + "):" + activePosition.City;
                            if (activePosition.isLoadingPosition)
                                text4 += " einladen..";
                            else
                                text4 += " entladen..";

                            Log.d("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService text4 laden/entladen ohne ETA");
                        }
                    }
                }
                catch (Throwable ex) {
                    Log.e("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService conditionalSendToMappingText4 error checking tour/pos state: " + ex.getMessage());
                }
            }

            try{
                // With a null dbBinder nothing is sent, even if a tour-state text was already
                // built.
                if (dbBinder != null) {
                    if (text4 == null)
                        text4 = getEtaText4();
                       // An empty result comes from getEtaText4 when there is no ETA or no tour
                       // number.
                       if (text4 == null || text4.isEmpty()) {
                            Log.e("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService no eta text4 avail");
                       }
                       else {
                            TextSender.insertText("Text4", text4);
                        }                        
                }
            }
            catch (Throwable ex) {
                Log.e("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService error conditionalSendToMappingText4 (insert to db): " + ex.getMessage());
            }
        }
    }

    /**
     * Returns "" unless both an ETA and a tour number are set. Example: tour "T1", serial 3, an
     * ETA today at 14:05 gives "Tour T1(3): <city>; ETA 14:05 Uhr", and an ETA on another day
     * gives "dd.MM. HH:mm" in its place.
     */
    public static String getEtaText4()
    {
        if (etaTimeSec > 0 && tourNr != null && !tourNr.isEmpty()) {
            String cityName = "";
            try {
                // When there is no active position, the null dereference is caught and the city
                // stays "".
                DBTourposition activePos = TourDataHolder.getInstance().getActivePosition();
                cityName = activePos.City;
            }
            catch (Throwable exx) {
                Log.e("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService getEtaText4: cannot get city by TourDataHolder active Pos: " + exx.getMessage());
            }

            // Converts seconds to milliseconds so the value can be compared with today's date and
            // then formatted.
            boolean isSameDay = DbStatus.isToday(etaTimeSec * 1000);
            Date etaTime = new Date(etaTimeSec * 1000);

            SimpleDateFormat formatSameDy = new SimpleDateFormat("HH:mm", Locale.GERMANY);
            SimpleDateFormat formatOtherDay = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY);

            return "Tour " + tourNr + "(" + serialNr + "): " + cityName + "; ETA " + (isSameDay?formatSameDy.format(etaTime):formatOtherDay.format(etaTime)) + " Uhr";
        }
        else
            return "";
    }
    
    /**
     * Gives bound clients access to the endpoint URL and to the ETA send path of the owning
     * service instance.
     */
    public class EtaServiceBinder extends Binder {

        public String getServiceUrl() {
            return W4fEtaService.this.getSoapUrl();
        }

        public void setServiceUrl(String url) {
            W4fEtaService.this.setSoapUrl(url);
        }

        /**
         * Stores the new state before the Text4 step so that getEtaText4 sees this ETA, then sends
         * it over SOAP; failures are logged, not thrown.
         */
        public void sendEtaNow(String imeiNr, String tourNr, int serialNr, long eta, DBShare.DbBinder dbBinder) {
            Log.d("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService sendEtaNow called");

            try{
            	// Records the send time from the DbStatus clock and falls back to the system clock
            	// if that call throws.
            	W4fEtaService.etaSentMillis = DbStatus.getCurrentTimeMillis();
            }
            catch (Throwable ex) {
            	W4fEtaService.etaSentMillis = System.currentTimeMillis();
            }
            
            W4fEtaService.etaTimeSec = eta;
            W4fEtaService.tourNr = tourNr;
            W4fEtaService.serialNr = serialNr;
            
            if (dbBinder != null) {
                try {
                    // Passing false skips the load and unload texts, so the newly stored ETA is
                    // what gets mapped.
                    conditionalSendToMappingText4(dbBinder, false);
                }
                catch(Throwable ex) {
                    Log.e("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService exception on sendEtaNow - conditionalSendToMappingText4:" + ex.getMessage());
                }
            }
            
            ErrorReturn rval = null;
            try{
                // Any exception ends the call after logging; a null reply is ignored without a log
                // entry.
                rval = W4fEtaService.this.getSoapClient().updateEtaStatus(imeiNr, tourNr, serialNr, eta);
            }
            catch (Throwable ex) {
                Log.e("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService exception on sendEtaNow - updateEtaStatus:" + ex.getMessage());
                return;
            }

            if (rval != null) {
                if (rval.ErrorCode != ErrorCode.OK) {
                    Log.e("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService sendEtaNow: updateEtaStatus returned an Error: " + rval.ErrorDescription);
                }
                else {
                    Log.d("w4f2:DeliveryEtaService", "w4f2:DeliveryEtaService sendEtaNow: update ETA status success!");
                }
            }
        }
    }

    /**
     * Package-private accessors that the binder uses to reach the outer instance.
     */
    String getSoapUrl() {
        return this.soapUrl;
    }

    void setSoapUrl(String soapUrl) {
        this.soapUrl = soapUrl;
    }

    SoapClient getSoapClient() {
       return this.obtainSoapClient();
    }
}
