/*
 * Shows the files in a fixed folder under external storage as a list that can be opened for
 * printing or viewing, marked, and deleted. fillLists reads the folder, asks the database whether
 * each file was read, restores saved delete marks by name, sorts the items into msgs and sets a
 * new PrintAdapter. Rows report clicks back to onItemClicked and write delete marks into msgs, and
 * those marks enable or disable the delete button. While resumed, a broadcast receiver refreshes
 * the list when a download succeeds and greys the fetch button while one runs. A background thread
 * polls the tethering client count once a second to drive a printer status indicator.
 */
package com.dalvolio.oner.lifa.fragment_print;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.helper.TetheringHelper;
import com.dalvolio.oner.lifa.helper.ftp.FTPService;
import com.dalvolio.oner.lifa.plugin.ThemedBaseAdapter;
import com.dalvolio.oner.lifa.plugin.ThemedFragment;
import com.dalvolio.oner.lifa.resources.ResourceHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class Print extends ThemedFragment {
    PdfDocument mPdfDocument;
    /**
     * Backing list for PrintAdapter, cleared and refilled by fillLists. Positions stored in row
     * hints and in checkedStateInitializationArray index into this list in its sorted order.
     */
    public List<FileListDataItem> msgs = new ArrayList<>();
    /**
     * Ends with a slash so onItemClicked and fillLists can append a bare file name to it.
     */
    private static String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/w4n/DownToPrint/";
    static String fileToPrint = "";
    /**
     * Name of the last clicked file. onActivityResult marks it as read whatever activity returns.
     */
    private String remember = "";
    private static final String TAG = "Print ";
    /**
     * Static, so onDestroy sets it to null; setDelButtonByChecked checks for null before touching
     * it.
     */
    private static Button del = null;
    /**
     * Set when no print activity exists and reset in onActivityResult; it is only logged.
     */
    private boolean noPrintApp = false;
    private boolean isTethering = true;
    private boolean isTetheringVariableLoaded = false;
    private ListView missedList;

    /**
     * Null while unregistered. registerFtpSuccessReceiver uses this to avoid a second
     * registration, and onPause sets it back to null.
     */
    private BroadcastReceiver Ftp_Success = null;
    public static final String FTP_SUCCESS = "com.dalvolio.oner.lifa.service.down.SUCCESS";
    public static final String FTP_ACTIVE = "com.dalvolio.oner.lifa.service.down.RUNNING";

    /**
     * Delete marks saved by onSaveInstanceState, indexed by list position. fillLists maps them to
     * file names through the current msgs, applies them by name and then clears them.
     */
    boolean[] checkedStateInitializationArray = new boolean[0];

    private TextView printersOnlineText = null;
    private ImageView printersOnlineImage = null;
    private Button tryUpdate = null;
    private boolean isDlActive = false;
    private PrintAdapter adap = null;
    private Thread cyclicReadConnectedClients = null;
    /**
     * Counts consecutive polls that found zero clients, one per second. The offline state is shown
     * only once it exceeds five.
     */
    int secOffline = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so msgs and the saved delete marks
        // survive together.
        setRetainInstance(true);
        Log.d(TAG, "Print  onCreate() caled");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {

        super.onCreateView(inflater,container,savedInstanceState);
        // Runs on every view creation, before onResume or onDbReady fills the list.
        FTPService.moveFromTempToDown();

        Log.d(TAG, "Print  onCreateView()");

        setContentView(R.layout.print_list, container);

        missedList = (ListView) findViewById(R.id.lvPrint);
        tryUpdate = (Button) findViewById(R.id.try_fetch_docs);
        tryUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the download setting says none is running, sets the documents-available flag
                // and broadcasts a download request. Otherwise it only greys the button. Errors
                // from the database are printed and ignored.
                if(getDb()!=null){
                    try {
                        if(!getDb().getBoolSetting("w4n_ftp_dl_active",false)){
                            getDb().setBoolSetting("w4f_ftp_docs_avail", true);
                            Intent toFtpService = new Intent("com.dalvolio.oner.lifa.service.DOWNLOAD");
                            getActivity().sendBroadcast(toFtpService);
                        }else{
                            setUpdateButtonByDownloadActive(true);
                        }
                    }catch(Exception ex){ex.printStackTrace();}
                }
            }
        });
        del = (Button) findViewById(R.id.print_del);
        del.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View view) {

                // Walks the real files on disk, not msgs. A file is deleted, along with its
                // database record, only if its name is found in msgs and is marked. Files unknown
                // to msgs (position -1) are left alone.
                File dir = new File(PATH);
                File list[] = dir.listFiles();
                if(list!= null) {
                    try{
                        for (int i = 0; i < list.length; i++) {
                            int pos = getPositionByFileName(list[i].getName());
                            if ((pos > -1) && msgs.get(pos).getDel()) {
                                list[i].delete();
                                getDb().deleteFtpFile(list[i].getName());
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // Runs even when the loop stopped on an exception, so the list always reflects
                // what is left on disk.
                fillLists();
            }
        });
        printersOnlineImage = (ImageView) findViewById(R.id.printersOnlineImage);
        printersOnlineText = (TextView) findViewById(R.id.printersOnlineText);

        return getContentView();
    }


    /**
     * Enables the delete button only when at least one item in msgs is marked. An empty or null
     * list disables it.
     */
    public void setDelButtonByChecked() {
        if(msgs == null || (msgs.size()<=0) ){
            if (del != null) {
                del.setEnabled(false);
                del.setBackgroundColor(Color.GRAY);
            }
            return;
        }
        boolean toDel = false;
        for (int i = 0; i < msgs.size(); i++) {
            if (msgs.get(i).getDel())
                toDel = true;
        }
        if (toDel) {
            if (del != null) {
                del.setEnabled(true);
                del.setBackground(getThemedDrawable(R.drawable.way4fleet_button_green));
            }
        } else {
            if (del != null) {
                del.setEnabled(false);
                del.setBackgroundColor(Color.GRAY);
            }
        }
    }

    /**
     * A download in progress greys and disables the fetch button; otherwise it gets the green
     * background and is enabled. Does nothing before the view exists.
     */
    public void setUpdateButtonByDownloadActive(boolean dlActive) {
        try {
            if (tryUpdate == null) {
                return;
            }
            if(dlActive) {
                tryUpdate.setBackgroundColor(Color.GRAY);
                tryUpdate.setEnabled(false);
            }else {
                tryUpdate.setBackgroundResource(R.drawable.way4fleet_button_green);
                tryUpdate.setEnabled(true);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Linear search by exact file name. Returns the first match, or -1 when msgs is null or no
     * item matches.
     */
    private int getPositionByFileName (String filename){
        if (msgs == null) {
            return -1;
        }
        for (int i = 0; i < msgs.size();i++) {
            if (msgs.get(i).text.equals(filename)) {
                return i;
            }
        }
        return -1;
    }


    private void fillLists() {
        List<String> savedMarks = new ArrayList<>();
        // Converts the saved positional marks into file names through the current msgs before it
        // is cleared. Indices beyond the current size of msgs are ignored.
        for (int j = 0; checkedStateInitializationArray != null && j < checkedStateInitializationArray.length && j < msgs.size(); j++) {
            if (checkedStateInitializationArray[j]) savedMarks.add(msgs.get(j).getText());
        }
        // Reset so the saved marks are applied once: later refills find no saved names and start
        // every item unmarked.
        checkedStateInitializationArray = new boolean[0];
        msgs.clear();
        //search files in path
        Log.d(TAG, "Print Path: " + PATH);
        File f = new File(PATH);
        // listFiles returns null when the folder is missing or unreadable. msgs then stays empty
        // and the delete button is disabled.
        File file[] = f.listFiles();
        if (file != null) {
            for (int i = 0; i < file.length; i++) {
                Log.d(TAG, "Print Dateien: " + file[i].getName());
                FileListDataItem item = new FileListDataItem();
                item.text = file[i].getName();
                if(!item.setDate(file[i].lastModified())){
                    Log.w(TAG,"Print  illegal date from utc_ms = "+file[i].lastModified()+" file: "+file[i].getName());
                }
                try {
                    // A read flag of 1 gives "Yes", any other value gives "No". The sort and the
                    // row icon compare against these exact strings.
                    if (getDb().selectFileRead(file[i].getName()) == 1) {
                        item.icon = "Yes";
                    } else {
                        item.icon = "No";
                    }
                }catch(Exception ex){ex.printStackTrace();}
                // Restores saved delete marks by file name. Files without a saved mark start
                // unmarked.
                item.setDel(savedMarks.contains(item.text));
                msgs.add(item);
            }
            // Sorting happens after the marks are restored by name, so each restored
            // mark follows its item into the sorted order.
            Collections.sort(msgs, new SortBasedOnOpenedThenDate());
        }
        setDelButtonByChecked();

        // A new adapter is built on every refill, so the list always shows the current msgs.
        adap = new PrintAdapter(getResourceHelper());
        missedList.setAdapter(adap);
    }

    /**
     * Opens the file at a list position. It stores the name for onActivityResult and does nothing
     * if the file no longer exists on disk.
     */
    public void onItemClicked (int pos) {
        remember = msgs.get(pos).getText();
        Uri printUri;

        fileToPrint = msgs.get(pos).getText();
        printUri = null;
        Log.d(TAG, "Print printUri onClick: " + PATH + fileToPrint);
        File file = new File(PATH + fileToPrint);

        if(file.exists()){
            // Below API 24 a plain file Uri may be handed to another app. The print action is
            // tried first with request code 69. If no activity handles it, a view chooser with
            // request code 96 is started instead.
            if(Build.VERSION.SDK_INT<24) {
                Log.d(TAG, "Print  android version below P just give the file to the pdf view intent");
                printUri = Uri.fromFile(file);
                try {
                    Intent intent = new Intent("org.androidprinting.intent.action.PRINT");
                    Log.d(TAG, "Print PRINT printUri: " + PATH + fileToPrint);
                    intent.setDataAndType(printUri, getMimeType(fileToPrint));
                    startActivityForResult(intent, 69);
                } catch (ActivityNotFoundException e00) {
                    noPrintApp = true;
                    Log.d(TAG, "Print catch printUri: " + PATH + fileToPrint);
                    Intent mAppViewIntent = new Intent(Intent.ACTION_VIEW, printUri);
                    mAppViewIntent.setDataAndType(printUri, getMimeType(fileToPrint));
                    mAppViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mAppViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // now we can use the default application chooser
                    Intent myChooser = Intent.createChooser(mAppViewIntent, "Open File");
                    try {
                        startActivityForResult(myChooser, 96);
                    } catch (ActivityNotFoundException e01) {
                        // Toast für fehlende PDF App
                        Toast.makeText(getActivity(),getThemedText(R.string.no_activity), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // for N and above: use fileProvider to share files between differnt apps ( the originator and the app intended to use it )
                Log.w(TAG,"Print  android N and above: use FileProvider to share file with viewer intent");
                // On API 24 and above the file is shared as a content Uri from the FileProvider.
                // The authority string must match the provider declared in the manifest, and the
                // read grant lets the viewer open it.
                Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.dalvolio.oner.lifa.fileprovider", file);
                Intent myintent = new Intent(Intent.ACTION_VIEW, contentUri);
                myintent.setDataAndType(contentUri, getMimeType(fileToPrint));
                myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent myChooser = Intent.createChooser(myintent, "Open File");
                try {
                    startActivityForResult(myintent, 96);
                } catch (ActivityNotFoundException e01) {
                    // Toast für fehlende PDF App
                    Toast.makeText(getActivity(),getThemedText(R.string.no_activity), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Takes the text after the last dot and URL-encodes it. Intent.normalizeMimeType lowercases
     * it, and MimeTypeMap looks up the type. Example: "Report.PDF" gives "PDF", then "pdf", then
     * "application/pdf". With no dot the whole name is used, since lastIndexOf gives -1 and the
     * substring starts at 0. An unknown extension yields null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = null;
        try {
            extension = URLEncoder.encode(url.substring(url.lastIndexOf(".") + 1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (extension != null) {
            extension = Intent.normalizeMimeType(extension);

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return Intent.normalizeMimeType(type);
    }


    /**
     * Ignores the request and result codes. Any return from the print or view activity marks the
     * remembered file as read (value 1), so the next fillLists shows it as "Yes" and sorts it
     * below unread files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Print comes back remember: " + remember + " requestCode: " + requestCode +" noPrintApp" + noPrintApp);
        try {
            getDb().updateFtpFile(remember, 1);
        }catch(Exception ex){ex.printStackTrace();}
        noPrintApp = false;
    }
    /**
     * receiver for broadcasts by the Downloader in FTP class
     */
    public void registerFtpSuccessReceiver() {
        if(Ftp_Success!=null){
            Log.d(TAG,"Print  Ftp_Success already registered.");
            return;
        }
        // Both actions in the filter reach this receiver. FTP_SUCCESS refreshes the list, shows a
        // toast and re-enables the fetch button; FTP_ACTIVE only disables it.
        Ftp_Success = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equals(FTP_SUCCESS)) {
                        Log.d(TAG, "Print  downlad seccess comes");
                        if (getDb() != null) {
                            fillLists();
                        }
                        // The toast appears only when the sender put a file count in the extras. A
                        // count of 0 shows the "no new files" text.
                        if (intent.hasExtra("no_of_files")) {
                            int number = intent.getIntExtra("no_of_files", 0);
                            String toastText = "";
                            if (number == 0) {
                                toastText = getThemedString(R.string.noNewFiles);
                            } else {
                                toastText = number + " " + getThemedString(R.string.numberOfNewFiles);
                            }
                            Toast toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG);
                            // Shifts the toast from the bottom-left gravity point by the given
                            // pixel offsets.
                            toast.setGravity(Gravity.LEFT|Gravity.BOTTOM,-200,150);
                            toast.show();
                        }
                        setUpdateButtonByDownloadActive(false);
                    }else{
                        setUpdateButtonByDownloadActive(true);
                    }
                }catch(Exception ex){ex.printStackTrace();}
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(FTP_SUCCESS);
        filter.addAction(FTP_ACTIVE);
        getActivity().registerReceiver(Ftp_Success,filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Print ++ ON START ++");
    }

    @Override
    public void onResume(){
        super.onResume();

        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // fragment is resumed.
        registerFtpSuccessReceiver();

        // Polling starts only when tethering is wanted and online polling is enabled. Otherwise
        // the printer indicator is hidden.
        if(  TetheringHelper.shouldTether(getDb())  && TetheringHelper.pollOnlineStatus(getDb())){
            startCyclicReadClients();
        }else {
            printersOnlineImage.setVisibility(View.INVISIBLE);
            printersOnlineText.setVisibility(View.INVISIBLE);
        }

        // Without a database the list stays as it is; onDbReady fills it once the database is
        // ready.
        if(getDb()!=null) {
            fillLists();
            TetheringHelper.enableTetheringAutomatic(getActivity(),getDb());
            Log.d(TAG, "Print + ON RESUME +");
        }
    }

    private void startCyclicReadClients(){
        // Skips starting a second polling thread while one is still alive.
        if((cyclicReadConnectedClients!=null) && (cyclicReadConnectedClients.isAlive())){
            return;
        }
        cyclicReadConnectedClients = new Thread() {
            public void run() {
                boolean stopCyclic = false;
                do {
                    final int count = TetheringHelper.getClientCount();
                    try {
                        // getActivity may be null after detach. The resulting exception is
                        // swallowed and the loop keeps polling.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPrinterDisplayByNumber(count);
                            }
                        });
                    }catch (Exception e){
                    }
                    try {
                        // The interrupt from onPause normally lands here and ends the loop. If it
                        // arrives outside the sleep, the interrupt flag stays set and the next
                        // sleep throws at once, so the thread still stops.
                        Thread.sleep(1000);
                    }catch(Exception e){
                        stopCyclic = true;
                    }
                }while (!stopCyclic);
            }
        };
        cyclicReadConnectedClients.start();
    }
    /**
     * Called on the UI thread once per poll. Zero clients must be seen on seven polls in a row
     * before "offline" shows: secOffline goes 0 to 6 without a change, and on the next poll 6 > 5
     * holds. A count of 1 shows green, and a higher count shows orange with the number. Any
     * non-zero count resets the counter.
     */
    public void setPrinterDisplayByNumber(int connectedCount){
        switch(connectedCount) {
            case 0:
                if(secOffline > 5){
                    printersOnlineImage.setImageDrawable(getThemedDrawable(R.drawable.printer_red));
                    printersOnlineText.setText("offline");
                }else{
                    Log.w(TAG,"Print  0 devices connected? offlineCounter="+secOffline+" sek.");
                }
                // keep the counter from overflowing
                if(secOffline == Integer.MAX_VALUE) {
                    // Setting it back to 10 keeps it above the threshold, so the offline state
                    // stays shown instead of wrapping to a negative count.
                    secOffline = 10;
                }else{
                    secOffline++;
                }
                break;
            case 1:
                secOffline = 0;
                printersOnlineImage.setImageDrawable(getThemedDrawable(R.drawable.printer_green));
                printersOnlineText.setText("1 online");
                break;
            default:
                secOffline = 0;
                printersOnlineImage.setImageDrawable(getThemedDrawable(R.drawable.printer_orange));
                printersOnlineText.setText(connectedCount + " online");
                break;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        try{
            // An exception here is taken to mean the receiver was already unregistered. The field
            // is set to null either way so the next onResume registers again.
            if(Ftp_Success != null){
                getActivity().unregisterReceiver(Ftp_Success);
            }
            Ftp_Success = null;
        }catch(Exception ex){
            Log.d(TAG,"Print schon unregistert");
            Ftp_Success = null;
        }
        if((cyclicReadConnectedClients!=null) && (cyclicReadConnectedClients.isAlive())){
            try{
                // Stops the polling thread; its sleep throws and the loop ends. A new thread is
                // started on the next onResume.
                cyclicReadConnectedClients.interrupt();
                cyclicReadConnectedClients = null;
            }catch(Exception e){
                Log.e(TAG,"Print  unable to stop cyclicReadConnectedClients!");
            }
        }

        Log.d(TAG, "Print - ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "Print -- ON STOP --");
    }


    /**
     * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView filename;
        TextView filedate;
        LinearLayout name_and_date;
        ImageView icon;
        CheckBox chkDel;
    }

    /**
     * Reads msgs directly rather than a copy, so getCount and getItem follow each refill. Item ids
     * are simply positions.
     */
    public class PrintAdapter extends ThemedBaseAdapter {
        private static final String TAG = "PrintAdapter ";

        public PrintAdapter(Context context, String callerTag){
            init(context,callerTag);
        }
        public PrintAdapter(ResourceHelper res){
            init(res);
        }
        @Override
        public int getCount() {
            return msgs.size();
        }

        @Override
        public FileListDataItem getItem(int i) {
            return msgs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final View rowView;
            final ViewHolder viewHolder;

            if (view == null) {
                view = inflateLayout(R.layout.print_lv_text, viewGroup, false);
                rowView = view;
                viewHolder = new ViewHolder();
                viewHolder.filename = (TextView) view.findViewById(R.id.file_name);
                viewHolder.filedate = (TextView) view.findViewById(R.id.file_date);
                viewHolder.name_and_date = (LinearLayout) view.findViewById(R.id.text_area);
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                viewHolder.chkDel = (CheckBox) view.findViewById(R.id.mark_for_del);
                view.setTag(viewHolder);
            } else {
                rowView = view;
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.filename.setText(getItem(i).getText());
            // The position is stored as a hint with a transparent color. The touch and check
            // listeners read it back from the view, and because rows are recycled it is rewritten
            // on every bind.
            viewHolder.filename.setHint(i+"");
            viewHolder.filename.setHintTextColor(android.R.color.transparent);
            viewHolder.filename.setClickable(false);

            Date date = getItem(i).getDate();
            SimpleDateFormat df = (SimpleDateFormat)
                    SimpleDateFormat.getDateTimeInstance(
                            SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
            viewHolder.filedate.setText(df.format(date));
            viewHolder.filedate.setHintTextColor(android.R.color.transparent);
            viewHolder.filedate.setHint(i+"");
            viewHolder.filedate.setClickable(false);

            // A press highlights the row, a release clears the highlight and opens the item at the
            // position in the hint, and a cancel only clears it. Returning true consumes every
            // event, so the row click never reaches the ListView.
            viewHolder.name_and_date.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                        // v is the name-and-date area, and the file name view inside it carries
                        // the position hint.
                        String hint = (String) ((TextView) v.findViewById(R.id.file_name)).getHint();
                        int i = -1;
                        if(hint!=null){
                            i = Integer.parseInt(hint);
                        }
                        if (i>=0) {
                            onItemClicked(i);
                        }
                    } else if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                        rowView.setBackgroundColor(Color.argb(127, 173, 255, 47));
                    } else if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                }
            });

            // "Yes" (read) shows the green icon; anything else shows the red one.
            if(getItem(i).getIcon().equals("Yes")){
                viewHolder.icon.setImageResource(R.drawable.satgreen);
            }else{
                viewHolder.icon.setImageResource(R.drawable.satred);
            }
            // The previous listener is detached before setChecked, so it cannot write this
            // item's mark onto the old position.
            viewHolder.chkDel.setOnCheckedChangeListener(null);
            viewHolder.chkDel.setChecked(getItem(i).getDel());
            viewHolder.chkDel.setHintTextColor(android.R.color.transparent);
            viewHolder.chkDel.setHint(i+"");
            // Writes the new mark into msgs at the position taken from the hint, then re-evaluates
            // the delete button. A hint that is missing or not a number is logged and changes
            // nothing.
            viewHolder.chkDel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    String hint = (String)compoundButton.getHint();
                    if(hint!=null && hint.length()>0){
                        int i = -1;
                        try{
                            i = Integer.parseInt(hint);
                        }catch (Exception e){
                            // drop the message - not of interest if hint not indicating position !
                        }
                        if(i>-1) {
                            try {
                                getActivity();
                                msgs.get(i).setDel(checked);
                                setDelButtonByChecked();
                            }catch(Exception e){
                                Log.e(TAG,"PrintAdapter  print list item on checkedChanged: could not set Pring.msgs .setDel of positon"+i);
                            }
                        }else{
                            Log.e(TAG,"PrintAdapter  print list item on checkedChanged: could not set Pring.msgs .setDel of positon"+i);
                        }
                    }else{
                        Log.e(TAG,"PrintAdapter  print list item on checkedChanged: no pos in hint!");
                    }
                }
            });
            return view;
        }

        /**
         * Left empty, since the adapter always reads msgs directly.
         */
        @Override
        public void setDataSource(Object... values) {
        }
    }


    /**
     * One list row. text is the file name, icon holds "Yes" or "No" for read state, date comes
     * from the file's last-modified time, and delMark is the delete mark.
     */
    public static class FileListDataItem {
        private String text;

        private String icon;
        private Date date;
        boolean delMark = false;

        public Date getDate() {
            return date;
        }
        public void setDate(Date date) {
            this.date = date;
        }
        /**
         * Returns true when the Date was built and false if construction threw. fillLists only
         * logs a false result.
         */
        public boolean setDate(long utc_ms) {
            try {
                this.date = new Date(utc_ms);
                return true;
            }catch(Exception e){
                return false;
            }
        }
        public String getText() {
            return text;
        }
        public void setText(String text) {
            this.text = text;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
        public boolean getDel() { return delMark;}
        public void setDel(boolean del) { delMark = del;}
    }

    /**
     * Compares the read flag case-insensitively first. Because "No" sorts before "Yes", unread
     * files come first. Within the same flag, newer dates come first because b is compared to a.
     * Example: two unread files modified at 10:00 and 11:00 sort with the 11:00 file first.
     */
    public class SortBasedOnOpenedThenDate implements Comparator<FileListDataItem>
    {
        public int compare(FileListDataItem a, FileListDataItem b)
        {
            int result = a.icon.compareToIgnoreCase(b.icon);
            if(result == 0) {
                return(b.date.compareTo(a.date));
            }else{
                return  result;
            }
        }
    }

    /**
     * Saves the delete marks in msgs order, which is the sorted order. fillLists maps them back
     * to file names through msgs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int numOfFiles=0;
        if(msgs==null){
            numOfFiles  = 0;
        }else{
            numOfFiles = msgs.size();
        }
        // The array length always equals the current msgs size, and a null or empty msgs gives a
        // zero-length array.
        checkedStateInitializationArray = new boolean[numOfFiles];
        if(numOfFiles>0){
            for(int i=0; i<msgs.size(); i++){
                checkedStateInitializationArray[i] = msgs.get(i).getDel();
            }
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(adap!=null){
            adap.onDestroy();
            adap = null;
        }
        // The button is held in a static field, so clearing it here keeps the static from holding
        // the view after the fragment is gone.
        del = null;
        Log.d(TAG, "Print --- ON DESTROY ---");
    }

    /**
     * Called once the database is available. If reading the setting fails, isDlActive keeps its
     * previous value, which is false at first. The list is then filled and automatic tethering is
     * requested.
     */
    @Override
    public void onDbReady(){
        try {
            isDlActive = getDb().getBoolSetting("w4n_ftp_dl_active", false);
        }catch(Exception ex){}
        setUpdateButtonByDownloadActive(isDlActive);
        fillLists();
        TetheringHelper.enableTetheringAutomatic(getActivity(),getDb());
    }

    @Override
    public String getPluginMainPackage() {
        // Returns the main package name this plugin fragment belongs to.
        return "com.dalvolio.oner.lifa";
    }
}
