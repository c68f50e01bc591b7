/*
 * Hosts the chat tab. It inflates the tab's layout and hands this fragment's child fragment
 * manager and the layout's container id to the ChatActions singleton.
 */
package app.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.dev.R;

import androidx.fragment.app.Fragment;

public class ChatTabFragment extends Fragment {

    private static final String TAG = "X.gkz";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("!!!", "CHAT FRAGMENT CREATED !!!!!");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_tab_chat, container, false);

        // The tab adds no options-menu items of its own.
        setHasOptionsMenu(false);

        ChatActions.getInstance().attachTo(getChildFragmentManager(), R.id.container);


        return view;
    }

}
