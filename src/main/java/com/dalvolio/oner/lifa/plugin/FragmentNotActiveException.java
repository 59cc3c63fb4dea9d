package com.dalvolio.oner.lifa.plugin;

/**
 * Thrown when data is sent to a fragment that the pager does not hold.
 */
public class FragmentNotActiveException extends Exception {

    /**
     * Checked, so a caller must handle data that could not be delivered.
     */
    public FragmentNotActiveException(String message) {
        super(message);
    }
}
