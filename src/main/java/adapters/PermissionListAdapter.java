/*
 * Backs the list of permission rows and leaves grant state, display texts, row views and the real
 * permission requests to the host. Rows arrive through setItems and until then the list has no
 * rows. getUngranted checks each row with host.isGranted on every call, so both the state shown on
 * the "all" row and the request made by setStage(0) use fresh grant state. Tapping one row
 * requests only that row's permission, and tapping the BringThemAll row requests every missing one
 * at once.
 */
package adapters;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvolio.oner.lifa.LiFaPermissions;
import com.dalvolio.oner.lifa.R;

import java.util.ArrayList;

import common.PermissionItem;

/**
 * The rows of the permission screen. A click on a row asks for its permission; the first row
 * (BringThemAll) asks for all that are missing, and setStage(0) starts that round again.
 */
public class PermissionListAdapter extends BaseAdapter {

    private final LiFaPermissions.PermissionAdapterHost host;
    /**
     * Null until setItems is called; getCount and getUngranted treat null as no rows.
     */
    private ArrayList<PermissionItem> items = null;

    public PermissionListAdapter(LiFaPermissions.PermissionAdapterHost host) {
        this.host = host;
    }

    public void setItems(ArrayList<PermissionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * An empty list counts as not ready, the same as no list.
     */
    public boolean isReady() {
        return items != null && !items.isEmpty();
    }

    public int getUngrantedCount() {
        return getUngranted().size();
    }

    private ArrayList<PermissionItem> getUngranted() {
        ArrayList<PermissionItem> ungranted = new ArrayList<>();
        if (items != null)
            for (PermissionItem item : items)
                if (!LiFaPermissions.BringThemAll.equals(item.permission) && !host.isGranted(item))
                    ungranted.add(item);
        return ungranted;
    }

    /** stage 0: ask for all missing permissions */
    public void setStage(int stage) {
        // Any stage but 0 does nothing, not even a redraw.
        if (stage != 0)
            return;
        ArrayList<PermissionItem> ungranted = getUngranted();
        // Each missing fine-location row reports to the host before the request is sent.
        for (PermissionItem item : ungranted)
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(item.permission))
                host.onFineLocationDenied();
        // With nothing missing no request is sent, but the list still redraws so the states are
        // refreshed.
        if (!ungranted.isEmpty())
            host.requestPermissions(ungranted);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = host.inflateItemView(R.layout.permission_item, parent, false);
        final PermissionItem item = items.get(position);
        final boolean all = LiFaPermissions.BringThemAll.equals(item.permission);
        // The all row shows granted only when no other row is missing; for example, 3 permission
        // rows of which 2 are granted make it show missing.
        boolean granted = all ? getUngrantedCount() == 0 : host.isGranted(item);
        ((TextView) view.findViewById(R.id.permission_name)).setText(host.getDisplayName(item.permission));
        ((TextView) view.findViewById(R.id.permission_detail)).setText(host.getText(item.detailStringRes));
        TextView state = (TextView) view.findViewById(R.id.permission_state);
        state.setText(granted ? R.string.permission_granted : R.string.permission_missing);
        // A new listener is set on every bind, because a recycled view would otherwise keep acting
        // for the row it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (all) {
                    setStage(0);
                } else if (!host.isGranted(item)) {
                    ArrayList<PermissionItem> one = new ArrayList<>();
                    one.add(item);
                    host.requestPermissions(one);
                }
            }
        });
        return view;
    }
}
