/*
 * Backs a RecyclerView of color swatches. The constructor loads a fixed list of colors from
 * resources, and each row paints its view's background with one of them. Tapping a row reports
 * that row's color to the optional ColorPickerListener.
 */
package app.chat;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter {

  /**
   * Filled once in the constructor and never changed, so the item count stays fixed.
   */
  private List<Integer> colors;
  private LayoutInflater inflater;
  /**
   * Optional; while it is null, taps on swatches do nothing.
   */
  private ColorPickerListener listener;

  public ColorPickerAdapter(Context context) {
    inflater = LayoutInflater.from(context);
    colors = loadColors(context);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindColor((ColorViewHolder) holder, position);
  }

  public ColorViewHolder createHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.color_picker_item_list, parent, false);
    return new ColorViewHolder(view);
  }

  public void bindColor(ColorViewHolder holder, int position) {
    holder.colorView.setBackgroundColor(colors.get(position));
  }

  @Override
  public int getItemCount() {
    return colors.size();
  }

  public void setListener(ColorPickerListener listener) {
    this.listener = listener;
  }

  public interface ColorPickerListener {
    void onColorPickerClickListener(int color);
  }

  /**
   * Inner (non-static) class so its click handler can reach the adapter's colors and listener.
   */
  class ColorViewHolder extends RecyclerView.ViewHolder {

      View colorView;

    ColorViewHolder(View view) {
      super(view);
      colorView = view.findViewById(R.id.color_picker_view);

      view.setOnClickListener(v -> {
        if (listener != null) {
          // The position is read at click time, not when the holder was created, so a recycled
          // holder reports the color it currently shows.
          listener.onColorPickerClickListener(colors.get(getAdapterPosition()));
        }
      });
    }
  }

  // Colors are the resources kelly_1 .. kelly_22.
  private List<Integer> loadColors(Context context) {
    Resources resources = context.getResources();
    List<Integer> colors = new ArrayList<>();
    for (int i = 0; i <= 21; i++) {
      colors.add(resources.getColor(resources.getIdentifier("kelly_" + (i + 1), "color", context.getPackageName())));
    }
    return colors;
  }
}
