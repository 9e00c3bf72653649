/*
 * Shows the drawing engine's layers above a background item in a vertical list. Layers can be
 * reordered by dragging and removed through the list's touch callback. A popup adds an empty layer
 * or a photo layer, and a merge of a locked layer needs confirmation. The engine is fetched from
 * the DrawingActivity in onStart, together with a layer listener and the adapter attachment, and
 * it is released in onStop. Taps on layers and on the background are routed to the parent
 * DrawingMainFragment. Adapter position 0 is the background, so engine layer index = adapter
 * position - 1 throughout. Whether the merge dialog is open is saved and restored across
 * recreation.
 */
package garteto.brushpanel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.EventLogger;
import com.telnevia.artboard.view.MaxHeightRecyclerView;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.FileUtils2;
import garteto.background.LayerListAdapter;
import garteto.drawui.ConsumeTouchListener;
import garteto.drawui.PreferenceUtils;
import garteto.drawui.ReorderTouchCallback;
import garteto.drawui.ValueListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.List;

public class LayerListFragment  extends Fragment implements DrawingEngine.LayerListener  , LayerOptionsFragment.LayerOptionsListener
{

    /**
     * Callbacks the adapter raises for taps on the background item and on layer items.
     */
    public interface LayerItemListener
    {
        void onBackgroundClick();

        void onLayerClick(LayerInfo layerInfo, View anchor);

        void onLayerLongClick(LayerInfo layerInfo, View anchor);
    }
    /**
     * Gates drag and swipe handling through canHandle, and controls whether the add button is
     * clickable.
     */
    private boolean                 interactive;
    /**
     * True while the locked-merge dialog is showing; it is saved in onSaveInstanceState so the
     * dialog reappears after recreation.
     */
    private boolean                 mergeDialogOpen = false;
    private DrawingEngine           engine;
    private LayerListAdapter        layerAdapter;
    private View                    addLayerButton;
    private MaxHeightRecyclerView   layerList;
    private PopupWindow tooltipPopup;
    private ListPopupWindow         addLayerPopup;
    /**
     * The drawing session id and the project id, read in onActivityCreated and attached to
     * add-layer analytics events.
     */
    private String                  projectId, sourceId;



     @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
         if (savedInstanceState != null) {
             mergeDialogOpen = savedInstanceState.getBoolean("isMergeAlertDialogOpen");
         }
        layerAdapter = new LayerListAdapter(getActivity());
        // Stable ids let the RecyclerView keep item identity across moves and removals.
        layerAdapter.setHasStableIds(true);

        layerAdapter.setListener(new LayerItemListener()
        {
            @Override
            public void onBackgroundClick()
            {
                // The parent, when present, must be a DrawingMainFragment for this cast to
                // succeed.
                DrawingMainFragment mainFragment = (DrawingMainFragment) getParentFragment();
                if (mainFragment != null)
                {
                    mainFragment.showBackgroundOptions(layerAdapter.getBackgroundInfo());
                }
            }

            @Override
            public void onLayerClick(LayerInfo layerInfo, View anchor)
            {
                DrawingMainFragment mainFragment = (DrawingMainFragment) getParentFragment();
                if (mainFragment != null)
                {
                    mainFragment.showLayerOptions(layerAdapter.getLayers(), layerInfo.id,LayerListFragment.this);
                }
            }

            @Override
            public void onLayerLongClick(LayerInfo layerInfo, View anchor)
            {
                if (engine != null)
                {
                    // A long press selects the layer by its engine index (layerInfo.position),
                    // with no adapter offset.
                    engine.applyCommand(Command.selectLayer(layerInfo.position));
                }
            }
        });

         if (mergeDialogOpen) {
                // Restores the dialog after recreation; showMergeDialog sets the flag to true
                // again.
                showMergeDialog();
         }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        projectId = ((DrawingActivity) getActivity()).getDrawSessionId();
        sourceId = ((DrawingActivity) getActivity()).getConfiguration().getProject().getId();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The engine is fetched again on every start because onStop clears it.
        refreshEngine();

        DrawingMainFragment mainFragment = (DrawingMainFragment) getParentFragment();
        if (mainFragment != null)
        {
            mainFragment.registerLayerListFragment(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (engine != null)
        {
            // The listener is removed before the reference is dropped, so the engine stops calling
            // back into a stopped fragment.
            engine.removeLayerListener(this);
            engine = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("isMergeAlertDialogOpen", mergeDialogOpen);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final View rootView = getView();
        if (rootView != null) {
            // Waits for the first layout after the configuration change and then re-shows any open
            // popups so they are placed against the new layout; the listener removes itself, so
            // this runs only once.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (addLayerPopup != null && addLayerPopup.isShowing()) {
                        addLayerPopup.dismiss();
                        addLayerPopup.show();
                    }
                    if (tooltipPopup != null && tooltipPopup.isShowing()) {
                        tooltipPopup.dismiss();
                        tooltipPopup.showAsDropDown(layerList, (int) getResources().getDimension(R.dimen.background_tooltip_x),
                                (int) getResources().getDimension(R.dimen.background_tooltip_y));
                    }
                }
            });
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        setInteractive(true);
    }

    private void refreshEngine()
    {
        // The activity may not have an engine yet; in that case neither the listener nor the
        // adapter is attached.
        engine = ((DrawingActivity) getActivity()).getDrawingEngine();
        if (engine != null)
        {
            engine.addLayerListener(this);
            layerAdapter.attachEngine(engine);
        }
    }

    /**
     * Both targets are null-checked because this can run before the view or the adapter exists.
     */
    public void setInteractive(boolean interactive)
    {
        this.interactive = interactive;
        if (addLayerButton != null)
        {
            addLayerButton.setClickable(interactive);
        }
        if (layerAdapter != null)
        {
            layerAdapter.setInteractive(interactive);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_layer_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Consumes touches on the panel so they do not fall through to the views beneath it.
        view.setOnTouchListener(new ConsumeTouchListener());

        addLayerButton = view.findViewById(R.id.btn_new_layer);
        addLayerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // addLayerPopup is built by setupAddLayerPopup at the end of onViewCreated.
                addLayerPopup.show();
            }
        });


        // With reverse layout, position 0 (the background) is drawn at the bottom and higher
        // layers are stacked above it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

        layerList = (MaxHeightRecyclerView) view.findViewById(R.id.layer_list);
        layerList.setLayoutManager(layoutManager);
        layerList.setAdapter(layerAdapter);
        layerList.setItemAnimator(itemAnimator);
        layerList.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.layer_list_panel_max_height));


        new ItemTouchHelper(new ReorderTouchCallback(new ValueListener()
        {
            @Override
            public void onPositionChanged(int oldPosition, int newPosition)
            {
                // +- 1 with each position is to account for background layer
                int target = newPosition == 0 ? 0 : newPosition - 1;
                // Example: dragging from adapter position 3 to 1 calls moveLayer(2, 0). A drop on
                // position 0 is clamped to index 0 instead of -1, so a layer cannot take the
                // background's slot.
                layerAdapter.moveLayer(oldPosition - 1, target);
                if (engine != null)
                {
                    // Only a preview move is sent while dragging; onRangeChanged sends the final
                    // move.
                    engine.applyCommand(Command.moveLayerPreview(oldPosition - 1, target));
                }
            }

            @Override
            public void onValueChanged(int position)
            {
                // A swipe at adapter position 2 removes engine layer 1 from both the adapter and
                // the engine.
                layerAdapter.removeLayer(position - 1);
                if (engine != null)
                {
                    engine.applyCommand(Command.removeLayer(position - 1));
                }
            }

            @Override
            public boolean canHandle()
            {
                // Drag and swipe are accepted only while the panel is interactive.
                return interactive;
            }


            @Override
            public void onRangeChanged(int oldPosition, int newPosition)
            {
                if (engine != null) {
                    if (newPosition == 0) {
                        // target 0 is the background slot, so the layer goes to index 0 instead of -1
                        engine.applyCommand(Command.moveLayerFinal(oldPosition - 1, newPosition));
                    } else {
                        // Example: a drag from position 4 to 2 commits moveLayerFinal(3, 1).
                        engine.applyCommand(Command.moveLayerFinal(oldPosition - 1, newPosition - 1));
                    }
                }
            }

        })).attachToRecyclerView(layerList);

        // Must run after addLayerButton is assigned, because the button is the popup's anchor.
        setupAddLayerPopup();
        showBackgroundTooltip();
    }

    private void showBackgroundTooltip()
    {
        // The preference flag limits the background tooltip to a single showing.
        boolean tooltipAlreadyShown = PreferenceUtils.getBoolean(getContext(), "showTooltipForChangingBackground", false);
        if (!tooltipAlreadyShown) {

            View tooltipView  =  LayoutInflater.from(getActivity()).inflate(R.layout.tooltip_top, null, false);

            final Handler tooltipHandler = new Handler();

            tooltipPopup = new PopupWindow(tooltipView, WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT, true);
            tooltipPopup.setTouchable(true);
            tooltipPopup.setOutsideTouchable(true);
            tooltipPopup.setBackgroundDrawable(new BitmapDrawable());

            final Runnable showBackgroundTooltipRunnable = new Runnable() {
                @Override
                public void run() {
                    // The show runs 400 ms later, so it is skipped if the fragment has been
                    // detached or its view destroyed in the meantime.
                    if (!isAdded() || getView() == null) {
                        return;
                    }
                    tooltipPopup.showAsDropDown(layerList, (int) getResources().getDimension(R.dimen.background_tooltip_x),
                                        (int) getResources().getDimension(R.dimen.background_tooltip_y));
                }
            };

            tooltipHandler.postDelayed(showBackgroundTooltipRunnable, 400);

            EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.BackgroundTooltipOpen
                    (((DrawingActivity) getActivity()).getDrawSessionId(), ((DrawingActivity) getActivity())
                            .getConfiguration().getProject().getId()));

            final Runnable dismissBackgroundTooltipRunnable = new Runnable() {
                @Override
                public void run() {
                    // Hides the tooltip 10 seconds after it was scheduled.
                    tooltipPopup.dismiss();
                }
            };

            tooltipHandler.postDelayed(dismissBackgroundTooltipRunnable, 10000);
            // The flag is stored as soon as the tooltip is scheduled, so it is not offered again
            // even if it never became visible.
            PreferenceUtils.putBoolean(getContext(), "showTooltipForChangingBackground", true);
        }
    }

    private void setupAddLayerPopup()
    {
        addLayerPopup = new ListPopupWindow(getActivity());
        addLayerPopup.setContentWidth(getResources().getDimensionPixelSize(R.dimen.popup_add_layer_width));
        addLayerPopup.setAdapter(new AddLayerMenuAdapter(getActivity()));
        addLayerPopup.setAnchorView(addLayerButton);
        addLayerPopup.setDropDownGravity(Gravity.TOP);
        // The negative offset shifts the popup to the left of the anchor's start edge.
        addLayerPopup.setHorizontalOffset(-getResources().getDimensionPixelOffset(R.dimen.popup_add_layer_horizontal_offset));
        addLayerPopup.setModal(true);
        addLayerPopup.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Row 0 adds an empty layer and row 1 opens the image picker, matching the row
                // order in AddLayerMenuAdapter.
                if (position == 0)
                {
                    if (engine != null)
                    {
                        engine.applyCommand(Command.addEmptyLayer(0, new Callback2<Void>()
                        {
                            @Override
                            public void accept(Void aVoid) {
                                // Once the engine has added the layer, the list scrolls to its
                                // last adapter position and the blank-layer event is logged.
                                scrollToBottom();
                                EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.AddLayerEvent(projectId, sourceId, "blank"));
                            }
                        }));
                    }
                }
                else if (position == 1)
                {
                    openImagePicker();
                }
                addLayerPopup.dismiss();
            }
        });
    }

    private void openImagePicker()
    {
        Intent pickImage = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(pickImage, "Select Picture");
        // Request code 0 is the one onActivityResult handles.
        startActivityForResult(chooser, 0);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
        // onStop cleared the engine while the picker was in front, so it is fetched again here,
        // which also re-adds the layer listener.
        refreshEngine();
        switch (requestCode)
        {
            case 0: {
                // A Uri that does not resolve to a file path gets the invalid-file toast, and no
                // layer is added.
                if (!TextUtils.isEmpty(FileUtils2.getFilePath(getActivity(), data.getData()))) {
                    if (engine != null) {
                        engine.applyCommand(Command.emptyCall(new Callback2<Void>() {
                            @Override
                            public void accept(Void aVoid) {
                                // The callback runs through the engine, so the engine and the view
                                // are checked again before any work.
                                if (engine == null || getView() == null) {
                                    return;
                                }

                                // Only the image bounds are decoded here; a zero or negative size
                                // means the file cannot be read, and the add is silently dropped.
                                BitmapFactory.Options options = BitmapUtils.readImageBounds(FileUtils2.getFilePath(getActivity(),data.getData()));
                                int width = options.outWidth;
                                int height = options.outHeight;
                                if (width <= 0 || height <= 0) {
                                    return;
                                }
                                // Sizing the target to the image's own bounds makes Glide deliver
                                // the bitmap at its full size.
                                SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(width, height) {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> ignore) {
                                        if (engine != null) {
                                            engine.applyCommand(Command.addPhotoLayer(data.getData(), bitmap, new Callback2<Integer>() {
                                                @Override
                                                public void accept(Integer res) {
                                                    // The engine reports -1 when it could not add the
                                                    // photo layer.
                                                    if (res != null && res == -1) {
                                                        Toast.makeText(LayerListFragment.this.getActivity(), "Can't add photo layer, please try again", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }));
                                        }
                                    }
                                };
                                // Both the memory cache and the disk cache are bypassed, and
                                // ARGB_8888 is requested, so each pick decodes a fresh full-color
                                // bitmap.
                                Glide.with(LayerListFragment.this.getActivity())
                                        .fromMediaStore()
                                        .asBitmap()
                                        .skipMemoryCache(true)
                                        .format(DecodeFormat.PREFER_ARGB_8888)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .load(data.getData())
                                        .into(target);
                            }
                        }));
                    }
                    // The photo event is logged as soon as the path resolves, before the
                    // asynchronous load and add finish.
                    EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.AddLayerEvent(projectId, sourceId, "photo"));
                } else {
                    Toast.makeText(getActivity(), R.string.invalid_file, Toast.LENGTH_LONG).show();
                }
            }
            break;

        }
    }
    }
    /**
     * Popup menu with exactly two rows whose positions match the click handling in
     * setupAddLayerPopup.
     */
    private static class AddLayerMenuAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        AddLayerMenuAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public Object getItem(int position)
        {
            // No item objects are used; the click handler works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (position == 0)
            {
                return inflater.inflate(R.layout.item_popup_add_empty_layer, parent, false);
            }
            else if (position == 1)
            {
                return inflater.inflate(R.layout.item_popup_add_photo_layer, parent, false);
            }
            return null;
        }
    }

    @Override
    public void onLayersChanged(List<LayerInfo> layers, BackgroundLayerInfo bgLayer, LayerInfo selectedLayer)
    {
        if (addLayerButton != null)
        {
            // Adding is enabled only while there are fewer than 15 layers; at 15 the button is
            // disabled.
            addLayerButton.setEnabled(layers.size() < 15);
        }
    }

    @Override
    public void onLayerAdded(LayerInfo layer)
    {
        // +1 accounts for the background item
        if (layerList != null && isAdded() && layer != null)
        {
            // Example: a new layer at engine index 2 scrolls to adapter position 3.
            layerList.getLayoutManager().scrollToPosition(layer.position + 1);
        }
    }

    @Override
    public void onLayerRemoved(LayerInfo layer)
    {
    }

    public void scrollToBottom()
    {
        // Requires onViewCreated to have run, because layerList is dereferenced without a check.
        layerList.scrollToPosition(layerAdapter.getItemCount() - 1);
    }

    @Override
    public void onMergeRequested()
    {
      // Selected index 0 is the background, which cannot be merged. Otherwise, for example, index
      // 3 checks layers.get(2). A locked layer needs confirmation; an unlocked one merges at once.
      if (layerAdapter.getSelectedIndex() != 0) {
          if (layerAdapter.getLayers().get(layerAdapter.getSelectedIndex()-1).locked) {
              showMergeDialog();
          } else {
              if (engine != null)
              {
                  engine.applyCommand(Command.mergeLayer());
              }
          }
      }

    }

    private void showMergeDialog() {
        // The dialog cannot be cancelled, so only its two buttons close it and reset
        // mergeDialogOpen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(getResources().getString(R.string.layers_locked_permission))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.layers_merge),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (engine != null) {
                            engine.applyCommand(Command.mergeLayer());
                        }
                        mergeDialogOpen = false;
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.gen_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mergeDialogOpen = false;
                        dialog.dismiss();
                  }
              });
        builder.show();
        // The flag is set once the dialog is shown, so onSaveInstanceState records it and onCreate
        // reopens the dialog after recreation.
        mergeDialogOpen = true;
    }
}
