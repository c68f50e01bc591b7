/*
 * A bottom sheet with four sort buttons that pass the chosen order to a SortListener and then
 * close the sheet. The listener comes through the constructor. When the framework uses the
 * no-argument constructor, the sheet dismisses itself as soon as its view is created.
 */
package app.chat;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarex.dev.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SortBottomSheetFragment extends BottomSheetDialogFragment {

    private final SortListener listener;

    public SortBottomSheetFragment(SortListener listener) {
        this.listener = listener;
    }

    /**
     * Used by the framework when recreating the sheet; no listener is available then, so the sheet closes.
     */
    public SortBottomSheetFragment() {
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the dialog with the app's bottom sheet theme.
        return new BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bottom_sheet_sort, container, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no listener, returning straight after dismiss keeps the buttons from being wired.
        if (listener == null) {
            dismiss();
            return;
        }

        final Button btnNewest = view.findViewById(R.id.btn_newest);
        final Button btnOldest = view.findViewById(R.id.btn_oldest);
        final Button btnLargest = view.findViewById(R.id.btn_largest);
        final Button btnSmallest = view.findViewById(R.id.btn_smallest);

        // Every button calls its listener method first, then dismiss().
        btnNewest.setOnClickListener(v -> {
            listener.onNewestSelected();
            dismiss();
        });

        btnOldest.setOnClickListener(v -> {
            listener.onOldestSelected();
            dismiss();
        });

        btnLargest.setOnClickListener(v -> {
            listener.onLargestSelected();
            dismiss();
        });

        btnSmallest.setOnClickListener(v -> {
            listener.onSmallestSelected();
            dismiss();
        });

    }

}
