/*
 * Click handler that shows the fragment's themed msg_send_long string as a long toast, but only
 * while quickChatClickable is true; otherwise a click does nothing.
 */
package com.dalvolio.oner.lifa.fragment_home;

import android.view.View;
import android.widget.Toast;

import com.dalvolio.oner.lifa.R;

final class QuickChatHintListener implements View.OnClickListener {
	final StartupFragment fragment;

	QuickChatHintListener(StartupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.quickChatClickable)
			Toast.makeText(fragment.getActivity(), fragment.getThemedString(R.string.msg_send_long), Toast.LENGTH_LONG).show();
	}
}
