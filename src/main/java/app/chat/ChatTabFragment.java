package app.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.dev.R;

import X.wd;

public class ChatTabFragment extends wd {

    private static final String TAG = "X.gkz";

    @Override
    public void b(final Bundle savedInstanceState) {
        super.b(savedInstanceState);
        Log.d("!!!", "CHAT FRAGMENT CREATED !!!!!");
    }

    @Override
    public View b(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_tab_chat, container, false);

        e(false);

        // The inflated layout must contain a view with id container, because that id is handed to
        // AppStateManager here.
        ChatActions.getInstance().attachTo(C(), R.id.container);


        return view;
    }

}
