/*
 * A RecyclerView adapter offering canvas sizes. The list starts with the screen size, followed by
 * the fixed presets that fit the maximum canvas size, then the sizes from PreviewSizes, and ends
 * with a custom slot. selectedIndex tracks the chosen item. A tap on a regular item reports its
 * size to the CanvasSizeListener, while a tap on the custom slot asks the listener for a size,
 * which comes back through setCustomSize. The rotate button turns the card 90 degrees, and when
 * the animation ends the item's width and height are swapped and the row is rebound. Each card is
 * sized from the item's reduced aspect ratio and itemWidth, which must be set before binding.
 */
package garteto.background;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.util.FileUtils2;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.MathUtils;
import garteto.drawui.PreferenceUtils;
import garteto.drawui.PreviewSizes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CanvasSizeAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<CanvasSizeItem> items;
    /**
     * The row width in pixels, from which bindItem subtracts the margins to get the card's inner
     * width.
     */
    private float itemWidth;

    /**
     * -1 is treated as no selection where it is read, but the constructor starts at 0, the screen
     * item.
     */
    private int selectedIndex;

    /**
     * Holds the running rotation per holder, so a second tap cannot start another rotation on the
     * same card.
     */
    private Map<CanvasSizeViewHolder, ViewPropertyAnimator> animators;

    private CanvasSizeListener listener;

    public CanvasSizeAdapter(Context context) {
        this.context = context;
        animators = new HashMap<>(4);
        inflater = LayoutInflater.from(context);
        selectedIndex = 0;
        loadItems();
    }

    public void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * The first item equal to size is selected. Failing that, an item whose width and height are
     * swapped takes the new size and orientation: a 1920x1080 item asked for 1080x1920 becomes
     * 1080x1920 with aspect 9:16, and its rotated flag is left unchanged. No change notification
     * is sent here.
     */
    public void selectSize(Size size) {
        boolean replaced = false;
        for (int i = 0; i < items.size(); i++) {
            CanvasSizeItem item = items.get(i);
            if (item.size != null) {
                if (item.size.equals(size)) {
                    selectedIndex = i;
                    replaced = true;
                    break;
                } else if (item.size.width == size.height && item.size.height == size.width) {
                    item.setSize(size);
                    selectedIndex = i;
                    replaced = true;
                    break;
                }
            }
        }
        if (!replaced) {
            // No match puts the size into the custom slot, which is always the last item.
            selectedIndex = items.size() - 1;
            items.set(selectedIndex, new CanvasSizeItem(size, null, context.getString(R.string.select_canvas_size_custom)));
        }
    }

    public void setListener(CanvasSizeListener listener) {
        this.listener = listener;
    }

    /**
     * Stores a size for the custom slot, moves the selection there, refreshes both the old and new
     * rows, and reports the size to the listener.
     */
    public void setCustomSize(Size size) {
        int index = items.size() - 1;
        CanvasSizeItem item = new CanvasSizeItem(size, null, context.getString(R.string.select_canvas_size_custom));
        items.set(index, item);
        if (selectedIndex >= 0) {
            notifyItemChanged(selectedIndex);
        }
        notifyItemChanged(index);
        selectedIndex = index;
        if (listener != null) {
            listener.onSizeSelected(size);
        }
    }

    public Size getCustomSize() {
        int customIndex = items.size() - 1;
        // Null when no custom size has been saved or set.
        return items.get(customIndex).size;
    }

    public Size getSelectedSize() {
        // Also null when the selected item is the custom slot without a size.
        return selectedIndex == -1 ? null : items.get(selectedIndex).size;
    }

    public String getSelectedType() {
        // The type follows the list layout: index 0 is the screen, the last index is custom, and
        // everything in between is a template.
        if (selectedIndex == 0) {
            return "screen";
        } else if (selectedIndex < items.size() - 1) {
            return "template";
        }
        return "custom";
    }

    public CanvasSizeViewHolder createItemViewHolder(final ViewGroup parent, int position) {
        final CanvasSizeViewHolder holder = new CanvasSizeViewHolder(inflater.inflate(R.layout.item_canvas_size, parent, false));
        holder.rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_ID) {
                    CanvasSizeItem item = items.get(position);
                    // Animating to -90 or 90 follows the rotated flag. Because bindItem resets the
                    // rotation to 0, the card always starts from upright.
                    animateRotation(holder, item.rotated ? -90F : 90F);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_ID) {
                    // A tap on the custom slot does not change the selection. The size comes back
                    // through setCustomSize.
                    if (position == items.size() - 1) {
                        if (listener != null) {
                            listener.onCustomSizeRequested();
                        }
                    } else {
                        int oldIndex = selectedIndex;
                        selectedIndex = position;
                        // The previous row is refreshed so it loses its activated state and rotate
                        // button.
                        if (oldIndex != -1) {
                            notifyItemChanged(oldIndex);
                        }
                        notifyItemChanged(position);
                        if (listener != null) {
                            listener.onSizeSelected(items.get(selectedIndex).size);
                        }
                    }
                }
            }
        });
        // The card has the same click handling as the row, but bindItem makes it clickable only on
        // the selected item.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_ID) {
                    if (position == items.size() - 1) {
                        if (listener != null) {
                            listener.onCustomSizeRequested();
                        }
                    } else {
                        int oldIndex = selectedIndex;
                        selectedIndex = position;
                        if (oldIndex != -1) {
                            notifyItemChanged(oldIndex);
                        }
                        notifyItemChanged(position);
                        if (listener != null) {
                            listener.onSizeSelected(items.get(selectedIndex).size);
                        }
                    }
                }
            }
        });
        return holder;
    }

    public void bindItem(CanvasSizeViewHolder holder, int position) {
        CanvasSizeItem item = items.get(position);
        // A recycled holder or a finished rotation may leave the card turned, so binding restores
        // upright. After a rotation the card's shape changes instead, because the size was
        // swapped.
        holder.card.setRotation(0F);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.card.getLayoutParams();
        Resources res = context.getResources();
        float horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.6F, res.getDisplayMetrics());
        float verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.6F, res.getDisplayMetrics());
        float horizontalMargins = res.getDimensionPixelOffset(R.dimen.canvas_size_item_horizontal_margin);
        float itemInnerWidth = itemWidth - (2F * horizontalMargins);
        // The longer side of the aspect takes the full inner width. With inner width 160, a 16:9
        // card is 160 plus horizontal padding wide and 90 plus vertical padding high, and 9:16
        // gives the reverse. A square aspect takes the else branch.
        if (item.aspect.x > item.aspect.y) {
            layoutParams.width = (int) (itemInnerWidth + 2F * horizontalPadding);
            layoutParams.height = (int) (itemInnerWidth * item.aspect.y / item.aspect.x + 2F * verticalPadding);
        } else {
            layoutParams.height = (int) (itemInnerWidth + 2F * verticalPadding);
            layoutParams.width = (int) (itemInnerWidth * item.aspect.x / item.aspect.y + 2F * horizontalPadding);
        }

        // Every item built here has a null label, so the primary text comes from the size as WxH
        // or, when there is no size, from the subtitle. In that second case the secondary text is
        // cleared; otherwise it shows the subtitle, or the aspect ratio when there is none.
        boolean noSubtitle = true;
        if (TextUtils.isEmpty(item.label)) {
            if (item.size != null) {
                holder.primaryText.setText(context.getString(R.string.canvas_size_arbitrary, item.size.width, item.size.height));
                noSubtitle = true;
            } else if (!TextUtils.isEmpty(item.subtitle)) {
                holder.primaryText.setText(item.subtitle);
                noSubtitle = false;
            }
        } else {
            holder.primaryText.setText(item.label);
        }
        if (noSubtitle) {
            if (TextUtils.isEmpty(item.subtitle)) {
                if (item.size != null) {
                    holder.secondaryText.setText(context.getString(R.string.canvas_size_aspect_ratio, item.aspect.x, item.aspect.y));
                }
            } else {
                holder.secondaryText.setText(item.subtitle);
            }
        } else {
            holder.secondaryText.setText(null);
        }

        // The rotate button, the card click and the activated state all exist only on the selected
        // row.
        holder.rotateButton.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
        holder.card.setClickable(selectedIndex == position);
        holder.itemView.setActivated(selectedIndex == position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void animateRotation(final CanvasSizeViewHolder holder, float rotation) {
        // Taps made while this holder's rotation is still running are ignored.
        if (!animators.containsKey(holder)) {
            final float oldRotation = holder.card.getRotation();
            ViewPropertyAnimator animator = holder.card.animate();
            animator.rotation(rotation);
            animator.setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removing the entry first lets the next tap start a new rotation.
                    animators.remove(holder);
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_ID) {
                        CanvasSizeItem item = items.get(position);
                        // The custom slot without a size keeps its data, so its card stays turned
                        // until it is next bound.
                        if (item.size != null) {
                            // Swapping gives 1920x1080 with aspect 16:9 becoming 1080x1920 with
                            // aspect 9:16. notifyItemChanged then rebinds the row, which resets
                            // the rotation and reshapes the card.
                            item = new CanvasSizeItem(item.size.transposed(), item.label, item.subtitle, !item.rotated);
                            items.set(position, item);
                            notifyItemChanged(position);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled rotation snaps the card back to the angle it had before the
                    // animation and frees the holder for another rotation.
                    holder.card.setRotation(oldRotation);
                    animators.remove(holder);
                }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
            animator.start();
            animators.put(holder, animator);
        }
    }

    private static Point computeAspect(Size size) {
        // Dividing both sides by their gcd reduces the ratio: 1920x1080 has a gcd of 120 and gives
        // 16:9, while 851x315 has a gcd of 1 and stays 851:315.
        int gcd = MathUtils.gcd(size.width, size.height);
        return new Point(size.width / gcd, size.height / gcd);
    }

    private void loadItems() {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The maximum canvas size is derived from the display metrics, and it limits both the
        // fixed presets and the fitted sizes.
        Size maxSize = FileUtils2.getMaxCanvasSize(dm);
        List<Size> ratios = PreviewSizes.fitPresetSizes(maxSize, 5);

        String customSizeStr;

        items = new ArrayList<>();
        // The screen item always comes first, using the display's pixel size.
        items.add(new CanvasSizeItem(new Size(dm.widthPixels, dm.heightPixels), null, context.getString(R.string.select_canvas_size_screen)));
        // Fixed presets are added only if they fit maxSize, so the number of items between the
        // screen and custom entries varies.
        addIfFits(new Size(851, 315), null, context.getString(R.string.select_canvas_size_facebook), maxSize);
        addIfFits(new Size(1920, 1080), null, context.getString(R.string.select_canvas_size_full_hd), maxSize);
        for (Size size : ratios) {
            CanvasSizeItem item = new CanvasSizeItem(size, null, null);
            items.add(item);
        }
        Size customSize = new Size(dm.widthPixels, dm.heightPixels);
        // A saved size is stored as a comma string and parsed over the screen dimensions. With
        // nothing saved, the custom slot has no size and shows the 3:4 placeholder shape.
        customSizeStr = PreferenceUtils.getString(context, "defaultCustomSize", null);
        if (!TextUtils.isEmpty(customSizeStr)) {
            customSize.parseCommaString(customSizeStr);
        }
        // The last item is the user-defined size, the one saved last if any.
        items.add(new CanvasSizeItem(
                TextUtils.isEmpty(customSizeStr) ? null : customSize,
                null,
                context.getString(R.string.select_canvas_size_custom)));
    }

    private void addIfFits(Size requestedSize, String label, String subtitle, Size maxSize) {
        // Both the area and the longer side must fit. Against 1280x720, with an area of 921600,
        // 1920x1080 (area 2073600) is skipped, while 851x315 (area 268065, longer side 851) is
        // added.
        if (requestedSize.area() <= maxSize.area() && requestedSize.maxSide() <= maxSize.maxSide()) {
            items.add(new CanvasSizeItem(requestedSize, label, subtitle));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((CanvasSizeViewHolder) viewHolder, i);
    }

    public interface CanvasSizeListener {
        void onCustomSizeRequested();
        void onSizeSelected(Size size);
    }

    /**
     * One entry in the list. Its size can change through setSize, which recomputes the aspect, and
     * a null size gets a 3:4 aspect so the card still has a shape.
     */
    private static class CanvasSizeItem {
        final String label;
        final String subtitle;
        final boolean rotated;
        Size size;
        Point aspect;

        private CanvasSizeItem(Size size, String label, String subtitle) {
            this(size, label, subtitle, false);
        }

        private CanvasSizeItem(Size size, String label, String subtitle, boolean rotated) {
            this.size = size;
            this.label = label;
            this.subtitle = subtitle;
            this.rotated = rotated;
            setSize(size);
        }

        public void setSize(Size size) {
            this.size = size;
            if (size != null) {
                aspect = computeAspect(this.size);
            } else {
                aspect = new Point(3, 4);
            }
        }
    }

    public static class CanvasSizeViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        View guide;
        View rotateButton;
        TextView primaryText;
        TextView secondaryText;

        public CanvasSizeViewHolder(View view) {
            super(view);
            card = (CardView) view.findViewById(R.id.card);
            guide = view.findViewById(R.id.squareGuide);
            rotateButton = view.findViewById(R.id.btn_rotate);
            primaryText = (TextView) view.findViewById(R.id.primaryText);
            secondaryText = (TextView) view.findViewById(R.id.secondaryText);
        }
    }
}
