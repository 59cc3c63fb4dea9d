package com.dalvolio.oner.lifa.plugin;

import android.app.Fragment;

/**
 * Stands in the pager where a fragment class could not be built; it shows nothing.
 */
public class FaultFragment extends Fragment {
}
