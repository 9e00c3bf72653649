/*
 * Lets the user pick a grain texture for the active brush from a grid of previews. The grain names
 * are loaded once in onCreate. The brush manager is fetched in onStart and cleared in onStop. The
 * grid adapter puts a "no texture" item at position 0, so grain name i appears at position i + 1.
 * Done writes the chosen name, or an empty string for position 0, to the active brush and then
 * pops the parent fragment's child back stack. Back, and on tablets a click on the root view, pop
 * the back stack without applying anything.
 */
package garteto.brushpanel;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import garteto.databinding.GrainTextureBaseBinding;
import garteto.drawui.AppUtils;
import garteto.drawui.BrushResources;
import garteto.drawui.SpacingItemDecoration;
import garteto.drawable.CanvasBackgroundDrawable;
import garteto.library.BrushManager;

import java.util.ArrayList;
import java.util.List;

public class GrainListFragment extends Fragment
{

    private GrainTextureBaseBinding binding;
    /**
     * Fixed list of grain names; the same list object is handed to the adapter, so indices here
     * and adapter positions always differ by exactly one.
     */
    private List<String> grainNames;
    /**
     * Only non-null between onStart and onStop, which lets Done skip applying the texture while
     * the fragment is stopped.
     */
    private BrushManager grainSelector;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        grainNames = new ArrayList<>(BrushResources.loadGrainNames(getContext()));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The cast requires the host activity to be a DrawingActivity.
        grainSelector = ((DrawingActivity) getActivity()).getProjectStorage();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        grainSelector = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        binding = DataBindingUtil.inflate(inflater, R.layout.grain_list_fragment, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);

        // The argument lookup can leave this empty or set it to null when the key is absent;
        // TextUtils.isEmpty below treats both as "no texture".
        String selectedGrain = "";
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            selectedGrain = arguments.getString("selectedGrain");
        }
        int listColumnCount = getResources().getInteger(R.integer.grain_texture_list_column_count);
        rootView.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes the picker by popping the parent's child back stack, so this fragment
                // must be hosted as a child fragment.
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });

        // On tablets the panel gets the zigzag canvas background, and a tap on the root view
        // dismisses the picker like Back does.
        if (AppUtils.isTablet(getResources()))
        {
            if (binding.textureLayout != null)
            {
                ViewCompat.setBackground(binding.textureLayout, new CanvasBackgroundDrawable(getActivity(),
                        R.drawable.zigzag_bottom, R.drawable.zigzag_top));
            }
            rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getParentFragment().getChildFragmentManager().popBackStack();
                }
            });
        }

        final GrainAdapter adapter = new GrainAdapter(getContext());
        adapter.setNames(grainNames);
        // Maps the name to an adapter position: with names [a, b, c] and "b" selected, indexOf
        // gives 1 and the position is 2. An unknown name gives indexOf -1, so the position is 0
        // and "no texture" is preselected.
        adapter.setSelectedPosition(TextUtils.isEmpty(selectedGrain) ? 0 : grainNames.indexOf(selectedGrain) + 1);

        // Change animations are turned off so that the two notifyItemChanged calls on a selection
        // change rebind instantly instead of cross-fading.
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.grain_texture_list);
        list.setLayoutManager(new GridLayoutManager(getContext(), listColumnCount, GridLayoutManager.VERTICAL, false));

        int spacing = getResources().getDimensionPixelOffset(R.dimen.background_texture_list_margin);
        list.addItemDecoration(new SpacingItemDecoration(spacing, spacing, spacing, 0));
        list.setItemAnimator(itemAnimator);
        list.setAdapter(adapter);

        rootView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the fragment is stopped, the selection is dropped but the picker still
                // closes.
                if (grainSelector != null)
                {
                    int selected = adapter.getSelectedPosition();
                    // Reverses the +1 offset: position 2 reads names.get(1), and position 0 yields
                    // "" to clear the texture.
                    String grainName = selected == 0 ? "" : grainNames.get(selected - 1);

                    grainSelector.getActiveBrush()
                            .setTextureName(grainName);
                }
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });
    }

    private static class GrainViewHolder extends RecyclerView.ViewHolder
    {
        ImageView preview;

        public GrainViewHolder(View itemView)
        {
            super(itemView);
            preview = (ImageView) itemView.findViewById(R.id.grain_preview);
        }
    }

    /**
     * Grid adapter that keeps a single selected position and highlights it through the item view's
     * selected state.
     */
    private static class GrainAdapter extends RecyclerView.Adapter<GrainViewHolder>
    {
        private Context context;
        private List<String> names;
        private int selectedPosition;

        public GrainAdapter(Context context)
        {
            this.context = context;
        }

        public void setSelectedPosition(int position)
        {
            selectedPosition = position;
        }

        public int getSelectedPosition()
        {
            return selectedPosition;
        }

        /**
         * Keeps the caller's list reference; this must be called before the adapter is attached,
         * because getItemCount and onBindViewHolder dereference names.
         */
        public void setNames(List<String> names)
        {
            this.names = names;
        }

        // position 0 is the "no texture" item, the grains follow it
        @Override
        public int getItemViewType(int position)
        {
            return position == 0 ? 1 : 2;
        }

        @Override
        public GrainViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final GrainViewHolder holder;
            // View type 1 (position 0) inflates the no-texture layout; every other position uses
            // the grain preview layout.
            if (viewType == 1)
            {
                holder = new GrainViewHolder(LayoutInflater.from(context).inflate(
                        R.layout.grain_list_no_texture_item, parent, false));
            }
            else
            {
                holder = new GrainViewHolder(LayoutInflater.from(context).inflate(
                        R.layout.grain_list_item, parent, false));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The holder can report NO_POSITION while a layout pass is pending; that case,
                    // and clicks on the already selected item, are ignored.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && position != selectedPosition)
                    {
                        // Both the old and the new position are rebound, so that exactly one item
                        // shows as selected.
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                        notifyItemChanged(selectedPosition);
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(GrainViewHolder holder, int position)
        {
            // Position 0 only updates its selected state; it has no preview image to load.
            holder.itemView.setSelected(position == selectedPosition);
            if (position > 0)
            {
                // Previews are read from the app's assets under grains/; position 3, for example,
                // loads names.get(2).
                String url = "file:///android_asset/grains/" + names.get(position - 1);
                Glide.with(context).load(Uri.parse(url))
                        .fitCenter()
                        .into(holder.preview);
            }
        }

        @Override
        public int getItemCount()
        {
            // One more than the number of names, because of the leading "no texture" item.
            return names.size() + 1;
        }
    }
}
