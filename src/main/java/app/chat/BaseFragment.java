package app.chat;

import androidx.fragment.app.Fragment;

/**
 * Common base of the app's fragments (contact lists, media pages).
 */
public class BaseFragment extends Fragment {
}
