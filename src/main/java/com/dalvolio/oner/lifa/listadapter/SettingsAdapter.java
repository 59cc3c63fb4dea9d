/*
 * Shows the static LifaSettings.listData and only reads it; the fragment is used just to reach its
 * activity's layout inflater. A null list gives zero rows.
 */
package com.dalvolio.oner.lifa.listadapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.fragment_settings.LifaSettings;
import com.dalvolio.oner.lifa.plugin.SharedSettingsObject;

/**
 * The rows of the settings screen: each setting's display name, value and description.
 */
public class SettingsAdapter extends BaseAdapter {

	private final LifaSettings fragment;

	public SettingsAdapter(LifaSettings fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return LifaSettings.listData == null ? 0 : LifaSettings.listData.size();
	}

	@Override
	public Object getItem(int position) {
		return LifaSettings.listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as it is; only its two texts are set again.
		if (view == null)
			view = fragment.getActivity().getLayoutInflater().inflate(R.layout.settings_lv_text, parent, false);
		SharedSettingsObject setting = LifaSettings.listData.get(position);
		((TextView) view.findViewById(R.id.text1)).setText(setting.strDisplayName);
		((TextView) view.findViewById(R.id.text2)).setText(setting.strDescription == null || setting.strDescription.isEmpty()
				? setting.strValue : setting.strValue + "  (" + setting.strDescription + ")");
		return view;
	}
}
