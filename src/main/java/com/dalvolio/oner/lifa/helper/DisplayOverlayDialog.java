package com.dalvolio.oner.lifa.helper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;


public class DisplayOverlayDialog {
    public static String TAG ="DisplayOverlayDialog";

    private static int currentDisplayedPriority = -1;
    private BroadcastReceiver m_receiveDialog = null;
    private static AlertDialog currentDialog;
    private Context m_mainActivityContext = null;
   private static String m_currentDialogBroadcastID ;

    private boolean m_isPressedOk = false; // flag if positive button was pressed

    public DisplayOverlayDialog(Context context)
    {
        if(context == null)
            throw new NullPointerException("context must not be null");

        m_mainActivityContext = context;

        m_receiveDialog = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

                if(intent == null)
                {
                    Log.d(TAG, TAG +" onReceive: empty intent ignoring Broadcast.");
                    return;
                }

                // DEBUG
                Log.d(TAG, TAG+"onReceive. Extras:");
                // I will output what I receive
                if(intent.getExtras() != null)
                    for (String key : intent.getExtras().keySet())
                        Log.d(TAG, TAG+key + ":" + intent.getExtras().get(key) );

                final String broadcastID = intent.getStringExtra("broadcast_id");

                // close dialog if requested
                if(intent.hasExtra("dialog_close") && broadcastID!=null && broadcastID.equals(m_currentDialogBroadcastID))
                {
                    if(currentDialog != null)
                        currentDialog.dismiss();
                    return;
                }

                // determine if we have to show the dialog or block it
                int dialogPrio = intent.getIntExtra( "prio", OverlayDialogPriority.PRIO_NORMAL_MESSAGE );

                // if a dialog is already shown, replace it only by a valid priority below the displayed one
                if(currentDialog!=null)
                {
                    if(dialogPrio > -1 && dialogPrio < currentDisplayedPriority){
                        currentDialog.dismiss();
                    } else {
                        return;
                    }
                }

                // build the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(m_mainActivityContext);

                // set title
                String title = intent.getStringExtra("title");
                if(title != null && title.length() > 0)
                    builder.setTitle(title);

                // no message means: ignore the dialog
                String message = intent.getStringExtra("message");
                if(message != null && message.length() > 0)
                {
                    builder.setMessage(message);
                }
                else
                {
                   return;

                }

                m_currentDialogBroadcastID =broadcastID;
                m_isPressedOk = false;

                // keep track if we have at least one button
                boolean isAtLeastOneButton = false;

                // positive button
                String button = intent.getStringExtra("pos_btn");
                if(button != null && button.length() > 0)
                {
                    builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            m_isPressedOk=true;

                           dialog.dismiss();
                        }
                    });
                    isAtLeastOneButton = true;
                }

                // negative button
                String buttonNo = intent.getStringExtra("neg_btn");
                if(buttonNo != null && buttonNo.length() > 0)
                {
                    builder.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            m_isPressedOk=false;

                            dialog.dismiss();
                        }
                    });
                    isAtLeastOneButton = true;
                }

                // if no button given: add a cancel
                if(isAtLeastOneButton == false)
                {
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            m_isPressedOk=false;

                            dialog.dismiss();
                        }
                    });
                }

                // if dialog is Uncancelable then remove cancelable
                if(intent.hasExtra("uncancelable"))
                    builder.setCancelable(false);

                // finally show the dialog
                currentDialog = builder.show();
                currentDisplayedPriority = dialogPrio;
                currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                       if(broadcastID!=null && broadcastID.length()>0){

                           Intent intent =new Intent("com.dalvolio.lifa.dialogfeedback."+broadcastID).putExtra("closed_positive",m_isPressedOk);
                           m_mainActivityContext.sendBroadcast(intent);
                          }

                        if(dialog != currentDialog)
                            return;
                        currentDialog =null;
                        currentDisplayedPriority = -1;
                    }
                });



            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvolio.lifa.mainactivity.dialog");
        ContextCompat.registerReceiver(m_mainActivityContext, m_receiveDialog, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public boolean isDialogActive()
    {
        return currentDialog != null;
    }

    public int getCurrentPrio()
    {
        return currentDisplayedPriority;
    }

    public void onDestroy()
    {
        if(currentDialog != null)
            currentDialog.dismiss();

        if(m_mainActivityContext != null && m_receiveDialog != null)
        {
            try
            {
                m_mainActivityContext.unregisterReceiver(m_receiveDialog);
            }
            catch (Exception e)
            {
                // ignore
            }
        }
        else
            Log.w(TAG, TAG + " onDestoy: no mainActivityContext.. unable to deregister");
    }


    public void closeDialog(String dialogId){
        boolean isCurrent = dialogId == null ? m_currentDialogBroadcastID == null : dialogId.equals(m_currentDialogBroadcastID);
        if(isCurrent && currentDialog != null){
            currentDialog.dismiss();
        }

    }

    public boolean setDialog(AlertDialog.Builder builder, int prio)
    {
        if(currentDisplayedPriority >= 0 && currentDisplayedPriority <= prio)
            return false; // currently displayed priority is lower or same priority (so no reason to replace). blocked

        if(currentDialog != null)
            currentDialog.dismiss();
        currentDisplayedPriority = prio;
        currentDialog = builder.show();
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if(dialog != currentDialog)
                return;
            currentDisplayedPriority = -1;
			currentDialog = null;
        }
    });

        return true;
    }

    public void reShowCurrent()
    {
        if (currentDialog != null) {
            currentDialog.show();
            if(m_currentDialogBroadcastID == null || m_currentDialogBroadcastID.length() == 0)
            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    currentDisplayedPriority = -1;
                    currentDialog = null;
                }
            });
        }
    }
}
