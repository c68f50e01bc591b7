/*
 * Builds the editor's horizontal icon menu and turns icon taps into panel changes. IconAdapter
 * gets this fragment and calls back onMenuItemClick with the tapped position. That method reaches
 * into the host EditImageActivity and moves its bottom pager to the panel's page. It then puts
 * that panel's fragment into its mode.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.editor.editimage.EditImageActivity;

/**
 * The image editor's first bottom page: one icon for each panel.
 */
public class MainMenuFragment extends Fragment {

    public static MainMenuFragment newInstance() {
        return new MainMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_image_main_menu, container, false);
        RecyclerView menuList = view.findViewById(R.id.menu_list);
        menuList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        menuList.setAdapter(new IconAdapter(this, getContext()));
        return view;
    }

    /** Opens the panel of the icon at position, in the order of the editor_menu_icons array. */
    public void onMenuItemClick(int position) {
        // The cast throws ClassCastException if the host is not EditImageActivity, and getActivity
        // is null once the fragment is detached.
        EditImageActivity activity = (EditImageActivity) getActivity();
        // Panel pages sit one past the icon index, e.g. icon 0 moves the pager to page 1, icon 4
        // to page 5.
        activity.bottomPager.setCurrentItem(position + 1);
        // Positions above 4 only change the pager page; no fragment is put into a mode.
        switch (position) {
            case 0:
                activity.stickerFragment.showStickerMode();
                break;
            case 1:
                activity.textStickerFragment.enterStickerMode();
                break;
            case 2:
                activity.brightnessFragment.enterBrightnessMode();
                break;
            case 3:
                activity.saturationFragment.resetToOriginal();
                break;
            case 4:
                activity.beautyFragment.enterBeautyMode();
                break;
            default:
                break;
        }
    }
}
