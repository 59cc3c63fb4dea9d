package com.dalvolio.oner.lifa.helper;

/**
 * Priorities of overlay dialogs; a lower value means a more important dialog.
 */
public class OverlayDialogPriority {

    /**
     * The order is not alphabetical: a connection loss (11) ranks below a serious error (10).
     */
    public static int PRIO_SOS =0;
    public static int PRIO_CONNECTION_LOSS =11;
    public static int PRIO_SERIOUS_ERROR =10;
    public static int PRIO_GENERAL_ERROR=20;
    public static int PRIO_NORMAL_MESSAGE=99;
    /**
     * Negative, so any real dialog priority is greater than this value.
     */
    public static int PRIO_NO_DIALOG_OPEN=-1; // no overlay dialog is currently shown
}
