/*
 * Builds a dialog with a text field and a horizontal colour list. Picking a colour recolours the
 * text at once, and the done button hands the text and the last picked colour to the listener,
 * then closes the dialog. show returns the dialog already on screen, so setOnConfirmListener is
 * called on the returned object afterwards.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

/**
 * Asks for the text of a text sticker and its colour.
 */
public class TextInputDialog {
    private final Dialog dialog;
    private final EditText input;
    /**
     * Starts as the given colour and is replaced by each pick; this is the value reported on
     * confirm.
     */
    private int color;
    private OnConfirmListener listener;

    public interface OnConfirmListener {
        void onConfirm(String text, int color);
    }

    public static TextInputDialog show(Activity activity) {
        // Starts with an empty field and white text.
        return show(activity, "", Color.WHITE);
    }

    public static TextInputDialog show(Activity activity, String text, int color) {
        TextInputDialog textInput = new TextInputDialog(activity, text, color);
        textInput.dialog.show();
        return textInput;
    }

    private TextInputDialog(Activity activity, String text, int textColor) {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_text_input);
        input = dialog.findViewById(R.id.text_input);
        input.setText(text);
        color = textColor;
        input.setTextColor(color);

        ColorPickerAdapter colorAdapter = new ColorPickerAdapter(activity);
        colorAdapter.setListener(picked -> {
            color = picked;
            input.setTextColor(picked);
        });
        RecyclerView colorList = dialog.findViewById(R.id.color_list);
        colorList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        colorList.setAdapter(colorAdapter);

        // The listener is read at click time, not at build time, so a listener set after show is
        // still called.
        dialog.findViewById(R.id.text_input_done).setOnClickListener(v -> {
            // With no listener set, done only closes the dialog and the text is dropped.
            if (listener != null) {
                listener.onConfirm(input.getText().toString(), color);
            }
            dialog.dismiss();
        });
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }
}
