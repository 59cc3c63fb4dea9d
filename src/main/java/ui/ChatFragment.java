/*
 * Shows incoming chats in one scrollable TextView built from the shared DB's msg_in rows, reading
 * every second entry from index 1 and keeping one text field of each.
 */
package ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvolio.oner.lifa.db.DBShare;

import java.util.List;

/**
 * The chats from the gate, newest first; MainActivity opens it for a new tour.
 */
public class ChatFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        StringBuilder chats = new StringBuilder();
        List<String> rows = DBShare.dhelp.selectAll("msg_in", 98);
        // Example: an entry x::[17]Please call the office::no splits into at most three parts, and
        // the second, [17]Please call the office, is shown.
        for (int i = 1; i < rows.size(); i += 2)
            chats.append(rows.get(i).split("::", 3)[1]).append("\n\n");
        text.setText(chats);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(text);
        return scroll;
    }
}
