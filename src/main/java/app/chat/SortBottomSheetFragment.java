package app.chat;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarex.dev.R;

import X.eso;
import X.esp;

/**
 * Bottom sheet offering four sort orders, each reported to the listener.
 */
public class SortBottomSheetFragment extends esp {

    private final SortListener listener;

    /**
     * The listener is called on every tap without a null check, so it must be supplied.
     */
    public SortBottomSheetFragment(SortListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        return new eso(v(), R.style.BottomSheetDialogTheme);
    }

    @Override
    public View b(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true and a non-null container, inflate returns the container, not the
        // sheet's own root view.
        return inflater.inflate(R.layout.fragment_bottom_sheet_sort, container, true);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        final Button btnNewest = view.findViewById(R.id.btn_newest);
        final Button btnOldest = view.findViewById(R.id.btn_oldest);
        final Button btnLargest = view.findViewById(R.id.btn_largest);
        final Button btnSmallest = view.findViewById(R.id.btn_smallest);

        // Every button calls its listener method first, then a().
        btnNewest.setOnClickListener(v -> {
            listener.onNewestSelected();
            a();
        });

        btnOldest.setOnClickListener(v -> {
            listener.onOldestSelected();
            a();
        });

        btnLargest.setOnClickListener(v -> {
            listener.onLargestSelected();
            a();
        });

        btnSmallest.setOnClickListener(v -> {
            listener.onSmallestSelected();
            a();
        });

    }

}
