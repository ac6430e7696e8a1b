/*
 * Shows chips in a RecyclerView and turns taps into selection changes. Available chips are drawn
 * outlined, and a tap selects them in place. Selected chips are drawn filled with a close icon,
 * and a tap goes through toggleChip, which removes the chip or makes it available again depending
 * on removeMode. In both cases toggleChip also drops the chip's children from the list, and the
 * listener, if set, is told of each change.
 */
package app.filter.chips;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.showcase.framework.ThemeUtils;
import com.zendelix.showcase.framework.views.ChipView;
import app.common.ColorUtils;
import app.display.DisplayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChipAdapter
  extends
  RecyclerView.Adapter<ChipAdapter.ChipViewHolder> {

  public ChipListener listener;
  public final List<Chip> chips = new ArrayList<>();
  /**
   * Chooses what tapping a selected chip does: true removes it from the list, false returns it to
   * available.
   */
  public boolean removeMode;

  public interface ChipListener {
    void onChipSelected(Chip chip);

    void onChipRemoved(Chip chip);
  }

  public ChipAdapter(boolean removeMode) {
    this.removeMode = removeMode;
  }

  @Override
  public int getItemCount() {
    return chips.size();
  }

  public int countSelected() {
    int count = 0;

    for (Chip chip : chips) {
      count += chip.isAvailable() ? 0 : 1;
    }

    return count;
  }

  public final void onChipClick(Chip chip, ChipViewHolder vh, View view) {
    chip.setAvailable(false);

    // Uses the holder's current position so the redraw hits the right row even after earlier
    // inserts or removals.
    notifyItemChanged(vh.getBindingAdapterPosition());

    if (listener != null) {
      listener.onChipSelected(chip);
    }
  }

  public final void onCloseClick(ChipViewHolder vh, View view) {
    // getBindingAdapterPosition is -1 when the holder is no longer bound; toggleChip then does
    // nothing.
    toggleChip(vh.getBindingAdapterPosition());
  }

  @Override
  public void onBindViewHolder(ChipViewHolder holder, int position) {
    Chip chip = chips.get(position);
    ChipView chipView = holder.chipView;
    chipView.setHtmlText(chip.getLabel());

    String color = chip.getColor();

    // For stars
    if (chip instanceof ParameterChip
      && "recommends".equals(((ParameterChip) chip).getParameter().getValue())) {
      chipView.setIcon(R.drawable.ic_star_full_40dp);
    } else {
      // Clears any star left from a chip previously bound to this recycled view.
      chipView.setIcon(null, 0);
    }

    if (chip.isAvailable()) {
      if (chip.hasSubtitle()) {
        // For example label Tours and subtitle 12 show as Tours (12); selected chips never show
        // the subtitle.
        chipView.setHtmlText(chip.getLabel().concat(" (").concat(chip.getSubtitle()).concat(")"));
      }
      // Listeners are reset on every bind because the view may be reused for a chip in the other
      // state.
      chipView.setOnClickListener(view -> ChipAdapter.this.onChipClick(chip, holder, view));
      chipView.setOnCloseClickListener(null);
      chipView.setCloseable(false);

      boolean darkMode = ThemeUtils.isDarkMode(holder.itemView.getContext());
      // A colored available chip keeps the neutral fill and shows its color only as the outline.
      if (color != null) {
        if (darkMode) {
          chipView.setTextColorRes(com.zendelix.navigation.R.color.oa_white);
          chipView.setColorRes(R.color.oa_gray_27);
        } else {
          chipView.setTextColorRes(R.color.oa_gray_27);
          chipView.setColorRes(com.zendelix.navigation.R.color.oa_white);
        }
        chipView.setOutlineColor(ColorUtils.parseColor(color));
      } else {
        if (darkMode) {
          chipView.setTextColorRes(com.zendelix.navigation.R.color.oa_white);
          chipView.setColorRes(R.color.oa_gray_27);
        } else {
          chipView.setTextColorRes(R.color.oa_gray_27);
          chipView.setColorRes(com.zendelix.navigation.R.color.oa_white);
        }
        chipView.setOutlineColorRes(R.color.oa_gray_c7);
      }
    } else {
      // A selected chip reacts the same way to taps on its body and on its close icon.
      View.OnClickListener closeClickListener = view -> ChipAdapter.this.onCloseClick(holder, view);

      chipView.setOnClickListener(closeClickListener);
      chipView.setOnCloseClickListener(closeClickListener);
      chipView.setCloseable(true);

      // Selected chips are filled with their own color and white text, or with gray when no color
      // is set.
      if (color != null) {
        chipView.setTextColorRes(com.zendelix.navigation.R.color.oa_white);
        chipView.setColor(ColorUtils.parseColor(color));
      } else {
        chipView.setTextColorRes(R.color.oa_gray_27);
        chipView.setColorRes(R.color.oa_gray_b7);
      }
    }
  }

  @Override
  public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ChipView cv = new ChipView(parent.getContext());
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cv.setLayoutParams(lp);
    // 8 dp converted to pixels for the screen density, applied left and right only.
    int margin = DisplayUtils.dpToPx(parent.getContext(), 8.0f);
    // Set margins
    cv.setMargins(margin, 0, margin, 0);
    return new ChipViewHolder(cv);
  }

  /**
   * Position -1 is ignored. In remove mode the chip leaves the list; otherwise it becomes
   * available and stays. Children are removed either way, each looked up afresh with indexOf
   * because every removal shifts later indexes.
   */
  public final void toggleChip(int position) {
    Chip toToggle;
    if (removeMode) {
      toToggle = position != -1 ? chips.remove(position) : null;
      if (toToggle != null) {
        notifyItemRemoved(position);

        for (Chip child : toToggle.getChildren()) {
          int index = chips.indexOf(child);
          if (index != -1) {
            chips.remove(index);
            notifyItemRemoved(index);
          }
        }

        if (listener != null) {
          listener.onChipRemoved(toToggle);
        }
      }
    } else {
      toToggle = position != -1 ? chips.get(position) : null;
      if (toToggle != null) {
        toToggle.setAvailable(true);
        notifyItemChanged(position);

        for (Chip child : toToggle.getChildren()) {
          int index = chips.indexOf(child);
          if (index != -1) {
            chips.remove(index);
            notifyItemRemoved(index);
          }
        }

        if (listener != null) {
          listener.onChipSelected(toToggle);
        }
      }
    }
  }

  /**
   * Keeps only the selected chips and redraws the whole list.
   */
  public void clearAvailable() {
    List<Chip> selected = new ArrayList<>();

    for (Chip chip : chips) {
      if (!chip.isAvailable()) {
        selected.add(chip);
      }
    }

    setChips(selected);
  }

  /**
   * Refills the existing final list and redraws everything, so earlier positions are no longer
   * valid.
   */
  public void setChips(Collection<? extends Chip> newChips) {
    chips.clear();
    chips.addAll(newChips);

    notifyDataSetChanged();
  }

  public void setListener(ChipListener listener) {
    this.listener = listener;
  }

  public static class ChipViewHolder
    extends
    RecyclerView.ViewHolder {
    public final ChipView chipView;

    public ChipViewHolder(ChipView chipView) {
      super(chipView);
      this.chipView = chipView;
    }
  }
}
