/*
 * Hosts a color picker that shows either a tabbed pager with an ARGB picker page and a color mixer
 * page, or only the ARGB picker when the "showMixer" argument is false. Every page shares one
 * ColorData object. onViewCreated takes the active color, previous color, hue, pager page and
 * palette id from arguments, saved state and the default SharedPreferences, and looks child
 * fragments up by tag before creating new ones. Finished color changes arrive in
 * onColorChangeEnded and are persisted, and tab switches copy colors between the two pages. A
 * palette-groups child fragment reports back through paletteChangeListener, which updates both
 * pages, the preferences and the outside listeners.
 */
package garteto.picker;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlenex.color_picker_lib.colorpicker.ColorData;
import com.renlenex.color_picker_lib.util.AnimatorUtils;
import com.renlenex.color_picker_lib.util.PaletteStore;
import com.renlenex.color_picker_lib.util.PreferenceUtils;
import com.renlenex.color_picker_lib.view.LockableResizeableViewPager;

import garteto.resources.R;
import garteto.tabs.TabSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a listener on colorPicker in setupColorPicker, so finished edits from any
 * page end up in onColorChangeEnded.
 */
public class ColorPickerFragment extends Fragment implements ColorData.ColorListener
{
    private ColorData.ColorChangeListener colorListener;
    private ColorData colorPicker;

    /**
     * If an arguments bundle exists, readArguments overwrites these values, and Bundle getters
     * return 0 for missing keys. So the blue and 240 defaults only apply when there are no
     * arguments.
     */
    private int activeColor;
    private int previousColor = Color.BLUE;
    private float activeColorHue = 240;
    /**
     * 0 is the ARGB picker page and 1 the mixer page when both are shown. It is persisted under
     * "colorPickerPagerPosition".
     */
    private int pagerPosition;

    private PaletteGroupsFragment paletteGroupsFragment;
    private ArgbPickerFragment argbPickerFragment;
    private ColorMixerFragment colorMixerFragment;

    private SharedPreferences prefs;
    private PaletteStore paletteManager;
    private String paletteSource;
    private String selectedPaletteId;
    private boolean showPicker = true;
    private boolean showArgbPicker = true;
    private boolean showColorMixer = true;
    /**
     * colorMixerLocked is set by setMixerLocked and cleared by syncColors. restoringColors is set
     * when the view is rebuilt on page 1 and makes the next syncColors read colors from
     * preferences. resumed gates child fragment removals.
     */
    private boolean colorMixerLocked;
    private boolean restoringColors;
    private boolean resumed;

    private CloseListener closeListener;
    private PaletteChangeListener paletteSelectionListener;
    private DoneListener doneListener;
    private PaletteCallback paletteCallback;
    private ColorData.StringListener pickerSettings;

    public ColorPickerFragment()
    {
        // Keeps this instance and its fields, notably colorPicker, across host recreation, which
        // is why setupColorPicker may find colorPicker already set.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_color_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only a starting value; saved instance state overrides it below.
        pagerPosition = prefs.getInt("colorPickerPagerPosition", 0);
        readArguments();
        paletteManager = new PaletteStore(getContext(), paletteSource);
        // The argument palette id is replaced by the stored "lastSelectedPaletteID" when it is
        // null or when isIdAvailable returns true for it. The store's first id is the fallback,
        // and the outside listener is told which id was chosen.
        if (selectedPaletteId == null || paletteManager.isIdAvailable(selectedPaletteId)) {
            selectedPaletteId = prefs.getString("lastSelectedPaletteID", paletteManager.getFirstPaletteId());
            if (paletteSelectionListener != null) {
                paletteSelectionListener.onPaletteChanged(selectedPaletteId);
            }
        }
        // Saved state takes precedence over arguments. The values are also written to preferences,
        // because syncColors reads "activeColor" and "previousColor" from there while
        // restoringColors is set.
        if (savedInstanceState != null) {
            activeColor = savedInstanceState.getInt("activeColor");
            previousColor = savedInstanceState.getInt("previousColor");
            activeColorHue = savedInstanceState.getFloat("activeColorHue");
            pagerPosition = savedInstanceState.getInt("colorPickerPagerPosition");
            PreferenceUtils.saveIntPreference(getContext(), "activeColor", savedInstanceState.getInt("activeColor"));
            PreferenceUtils.saveIntPreference(getContext(), "previousColor", savedInstanceState.getInt("previousColor"));
            PreferenceUtils.saveIntPreference(getContext(), "colorPickerPagerPosition", savedInstanceState.getInt("colorPickerPagerPosition"));

        }
        final View pagerPickerRoot = view.findViewById(R.id.pager_picker_root);
        final View rgbPicker = view.findViewById(R.id.rgb_picker);
        if (showPicker) {
            pagerPickerRoot.setVisibility(View.VISIBLE);
            rgbPicker.setVisibility(View.GONE);
            setupPager(view);
            setupColorPicker();
            // setupColorPicker leaves the secondary color untouched on page 1, so previousColor is
            // read back from it here. The restore flag makes the next syncColors pull colors from
            // preferences.
            if (pagerPosition == 1 && colorMixerFragment != null) {
                restoringColors = true;
                colorMixerFragment.setNeedRedraw(!colorMixerLocked);
                previousColor = colorPicker.getSecondaryColor();
            }
            // The child fragment manager may already hold a restored instance under this tag, and
            // reusing it avoids a duplicate.
            paletteGroupsFragment = ((PaletteGroupsFragment) getChildFragmentManager().findFragmentByTag("paletteGroupsFragment"));
            if (paletteGroupsFragment == null) {
                paletteGroupsFragment = new PaletteGroupsFragment();
            }
            paletteGroupsFragment.setPaletteManager(paletteManager);
            // paletteChangeListener is initialised at its declaration, so it is non-null here.
            paletteGroupsFragment.setCloseListener(paletteChangeListener);
            if (paletteCallback != null) {
                paletteGroupsFragment.setChangeListener(paletteCallback);
            }
        } else {
            pagerPickerRoot.setVisibility(View.GONE);
            rgbPicker.setVisibility(View.VISIBLE);
            // attachArgbPicker must run before setupColorPicker so the new picker receives the
            // shared ColorData.
            attachArgbPicker("argbPickerFragment");
            setupColorPicker();
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.rgb_picker, argbPickerFragment, "argbPickerFragment")
                    .commit();
        }
        // The done button is wired only on screens that AnimatorUtils does not report as large.
        if (!AnimatorUtils.isLargeScreen(getResources())) {
            view.findViewById(R.id.color_done).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    closeRequested();
                }
            });
        }
        view.findViewById(R.id.palette_list_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPalettes();
            }
        });
    }

    private void readArguments()
    {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            activeColor = arguments.getInt("activeColor");
            previousColor = arguments.getInt("previousColor");
            activeColorHue = arguments.getFloat("activeColorHue");
            // The "showMixer" key decides between pager mode and single picker mode, defaulting to
            // pager mode.
            showPicker = arguments.getBoolean("showMixer", true);
            selectedPaletteId = arguments.getString("paletteID");
            paletteSource = arguments.getString(PaletteStore.paletteFilePath);
        }
    }

    /**
     * The first call builds ColorData from activeColor and previousColor. Later calls on the
     * retained instance only update its main color.
     */
    private void setupColorPicker()
    {
        if (colorPicker == null) {
            colorPicker = new ColorData(activeColor);
            colorPicker.setSecondaryColor(previousColor);
        } else {
            colorPicker.setColor(activeColor);
        }
        // The saved hue is applied only when ColorData reports a hue of 0.
        if (colorPicker.getHue() == 0) {
            colorPicker.setHue(activeColorHue);
        }
        colorPicker.addListener(this);

        // Outside the mixer page, the old previous color becomes the secondary color and the field
        // then holds the current color. For example, active red and previous blue give a blue
        // secondary and a red previousColor.
        if (pagerPosition != 1) {
            colorPicker.setSecondaryColor(previousColor);
            previousColor = colorPicker.getColor();
        }
        // Children must be attached first: setupPager in pager mode, attachArgbPicker otherwise.
        if (colorMixerFragment != null) {
            colorMixerFragment.setColorPicker(colorPicker);
        }
        if (argbPickerFragment != null) {
            argbPickerFragment.setColorPicker(colorPicker);
        }
    }

    /**
     * Requires colorMixerFragment to be set, which only happens in pager mode with the mixer page
     * shown.
     */
    public void setMixerLocked(boolean locked)
    {
        colorMixerLocked = locked;
        colorMixerFragment.setNeedReset(locked);
    }

    private void attachArgbPicker(@NonNull final String tag)
    {
        argbPickerFragment = ((ArgbPickerFragment) getChildFragmentManager().findFragmentByTag(tag));
        if (argbPickerFragment == null) {
            argbPickerFragment = new ArgbPickerFragment();
        }
        argbPickerFragment.setChangeListener(colorListener);
        argbPickerFragment.setPaletteStore(paletteManager);
        argbPickerFragment.setPaletteId(selectedPaletteId);
        argbPickerFragment.setActionListener(pickerSettings);
    }

    private void attachColorMixer(final int pagerId)
    {
        // Position 1 in the tag matches the tag the pager adapter gives its second page.
        colorMixerFragment = ((ColorMixerFragment) getChildFragmentManager().findFragmentByTag(pagerFragmentTag(pagerId, 1)));
        if (colorMixerFragment == null) {
            colorMixerFragment = new ColorMixerFragment();
        }
        colorMixerFragment.setColorSelectedListener(colorListener);
        colorMixerFragment.setPaletteListener(paletteManager);
        colorMixerFragment.setPaletteName(selectedPaletteId);
        colorMixerFragment.setEyedropperListener(pickerSettings);
    }

    private void setupPager(@NonNull final View view)
    {
        final LockableResizeableViewPager pager = ((LockableResizeableViewPager) view.findViewById(R.id.picker_pager));
        // Swiping is disabled, so pages change only through the tab layout below.
        pager.setAllowedSwipeDirection(LockableResizeableViewPager.SwipeDirection.NONE);
        pager.setAdapter(new PickerPagerAdapter(getChildFragmentManager()));
        if (showArgbPicker) {
            // Position 0 is the ARGB picker page, found under the adapter's tag for its first
            // page.
            attachArgbPicker(pagerFragmentTag(pager.getId(), 0));
        }
        if (showColorMixer) {
            attachColorMixer(pager.getId());
        }
        final TabLayout layout = (TabLayout) view.findViewById(R.id.picker_pager_indicator);
        layout.setupWithViewPager(pager);
        layout.addOnTabSelectedListener(new TabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Going to page 0 makes the mixer's color both active and previous, then refreshes
                // the ARGB picker with the current palette. Any other tab, with a mixer present,
                // goes through syncColors.
                pagerPosition = tab.getPosition();
                pager.setPagerVisibleChildPosition(pagerPosition);
                prefs.edit().putInt("colorPickerPagerPosition", pagerPosition).apply();
                if (argbPickerFragment != null && pagerPosition == 0) {
                    final int color = colorMixerFragment.getColor();
                    activeColor = color;
                    previousColor = color;
                    colorPicker.setColorAndSecondary(color, color);
                    argbPickerFragment.setPaletteId(selectedPaletteId);
                    argbPickerFragment.refreshColors();
                } else if (colorMixerFragment != null) {
                    syncColors();
                }
                // Lets the resizeable pager remeasure for the child it now shows.
                pager.requestLayout();
                pager.invalidate();
            }
        });
    }


    /**
     * While restoring, and unless the mixer is locked, colors come from preferences, with the
     * fields as fallback; otherwise the fields are used.
     */
    private void syncColors()
    {
        final int active = (restoringColors && !colorMixerLocked) ? prefs.getInt("activeColor", activeColor) : activeColor;
        int previous = (restoringColors && !colorMixerLocked) ? prefs.getInt("previousColor", previousColor) : previousColor;
        // Equal colors give nothing to compare, so previous takes the ARGB picker's current color.
        // For example, leaving page 0 with both set to red keeps red as active and the picker's
        // color as previous.
        if (active == previous) {
            previous = argbPickerFragment.getCurrentColor();
        }
        previousColor = previous;
        activeColor = active;
        // If the mixer is not yet added, the colors are handed over to be applied once it is
        // added, rather than set now.
        if (colorMixerFragment.isAdded()) {
            colorMixerFragment.setColors(previous, active);
            colorMixerFragment.resetMixer();
            colorMixerFragment.setPaletteName(selectedPaletteId);
        } else {
            colorMixerFragment.markRestorePending(previous, active);
        }
        // Both flags are one-shot, so later tab switches use the fields.
        restoringColors = false;
        colorMixerLocked = false;
    }

    public void closeRequested()
    {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    public void showPalettes()
    {
        // Nothing happens in single picker mode, because the palette-groups fragment is only
        // created in pager mode.
        if (paletteGroupsFragment == null) {
            return;
        }
        // An existing bundle is updated in place, because the arguments are only set when there
        // are none yet.
        final Bundle pgArgs = paletteGroupsFragment.getArguments();
        final Bundle args = pgArgs != null ? pgArgs : new Bundle();
        args.putString("paletteID", selectedPaletteId);
        if (paletteGroupsFragment.getArguments() == null) {
            paletteGroupsFragment.setArguments(args);
        }
        // Replacing only when not added avoids committing the same fragment twice when the list is
        // already open.
        if (!paletteGroupsFragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.palette_groups_frame, paletteGroupsFragment, "paletteGroupsFragment")
                    .commit();
        }
        if (doneListener != null) {
            doneListener.onDone();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys match the ones onViewCreated reads back.
        outState.putInt("activeColor", activeColor);
        outState.putInt("previousColor", previousColor);
        outState.putFloat("activeColorHue", activeColorHue);
        outState.putInt("colorPickerPagerPosition", pagerPosition);
        // Cleared so palette callbacks do not commit fragment removals after state has been saved.
        resumed = false;
        outState.putInt("activeColor", activeColor);
        outState.putInt("previousColor", previousColor);
        outState.putFloat("activeColorHue", activeColorHue);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // The view may be restored before onResume, so removals are allowed again from this point.
        resumed = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onColorChanged(int newColor)
    {

    }

    @Override
    public void onColorChangeEnded(int newColor, boolean keyboardEvent, boolean secondScale)
    {
        // The secondary color of ColorData becomes the previous color.
        previousColor = colorPicker.getSecondaryColor();
        activeColor = newColor;
        // Only pager mode persists colors; these are the keys syncColors reads when restoring.
        if (showPicker) {
            prefs.edit()
                    .putInt("activeColor", this.activeColor)
                    .putInt("previousColor", previousColor)
                    .apply();
        }
    }

    public interface CloseListener
    {
        void onClose();
    }

    /**
     * Called with the chosen id at startup, on palette selection and when a dismissal resets the
     * selection.
     */
    public interface PaletteChangeListener
    {
        void onPaletteChanged(@NonNull final String paletteId);
    }

    /**
     * Only handed to the palette-groups fragment; this class never calls it.
     */
    public interface PaletteCallback
    {
        void onPaletteSelected(@NonNull final String paletteId);

        void onPaletteRenamed(@NonNull final String paletteId);

        void onPaletteDeleted(@NonNull final String paletteId);

        void onPaletteDuplicated(@NonNull final String paletteId);
    }

    /**
     * Called from showPalettes after the palette list is requested.
     */
    public interface DoneListener
    {
        void onDone();
    }

    /**
     * pageIds holds the title string resources in page order, and pageCount always equals its
     * size.
     */
    private class PickerPagerAdapter extends FragmentPagerAdapter
    {
        int pageCount = 0;
        List<Integer> pageIds = new ArrayList<>();

        PickerPagerAdapter(final FragmentManager fm)
        {
            super(fm);
            if (showArgbPicker) {
                pageIds.add(R.string.picker);
                pageCount++;
            }
            if (showColorMixer) {
                pageIds.add(R.string.color_mixer);
                pageCount++;
            }
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;
            // Falls through so that a hidden page shifts the following page to its position.
            switch (position) {
                case 0:
                    if (showArgbPicker) {
                        fragment = argbPickerFragment;
                        break;
                    }
                case 1:
                    if (showColorMixer) {
                        fragment = colorMixerFragment;
                        break;
                    }
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles are upper-cased with the default locale.
            return getString(pageIds.get(position)).toUpperCase();
        }
    }

    // Tag under which FragmentPagerAdapter stores its page fragments.
    public String pagerFragmentTag(final int id, final int position)
    {
        // For example, pager id 7 and position 1 give "android:switcher:7:1".
        return "android:switcher:" + id + ":" + position;
    }

    public void setColorListener(@NonNull final ColorData.ColorChangeListener listener)
    {
        this.colorListener = listener;
    }

    public void setPickerSettings(@NonNull final ColorData.StringListener pickerSettings)
    {
        this.pickerSettings = pickerSettings;
    }

    public void setCloseListener(@NonNull final CloseListener closeListener)
    {
        this.closeListener = closeListener;
    }

    public void setDoneListener(@NonNull final DoneListener doneListener)
    {
        this.doneListener = doneListener;
    }

    public void setPaletteCallback(@NonNull final PaletteCallback paletteCallback)
    {
        this.paletteCallback = paletteCallback;
    }

    public void setPaletteChangeListener(PaletteChangeListener paletteSelectionListener)
    {
        this.paletteSelectionListener = paletteSelectionListener;
    }

    /**
     * Both argbPickerFragment and colorMixerFragment are dereferenced, so this listener assumes
     * pager mode with both pages attached.
     */
    private PaletteSelectionListener paletteChangeListener = new PaletteSelectionListener()
    {
        @Override
        public void onPaletteSelected(String paletteId, boolean noTransition)
        {
            argbPickerFragment.setPaletteId(paletteId);
            colorMixerFragment.setPaletteName(paletteId);
            selectedPaletteId = paletteId;
            paletteManager.save();
            prefs.edit().putString("lastSelectedPaletteID", paletteId).apply();
            if (paletteSelectionListener != null) {
                paletteSelectionListener.onPaletteChanged(paletteId);
            }
            // The palette list is closed only when the fragment is resumed and the caller passes
            // true for noTransition.
            if (resumed && noTransition) {
                getChildFragmentManager().beginTransaction().remove(paletteGroupsFragment).commit();
            }
        }

        @Override
        public void onPaletteDismissed()
        {
            // When isIdAvailable returns true for the current id, the store is saved and selection
            // falls back to the first palette, which is then stored and reported.
            if (paletteManager.isIdAvailable(selectedPaletteId)) {
                paletteManager.save();
                selectedPaletteId = paletteManager.getFirstPaletteId();
                argbPickerFragment.setPaletteId(selectedPaletteId);
                colorMixerFragment.setPaletteName(selectedPaletteId);
                prefs.edit().putString("lastSelectedPaletteID", selectedPaletteId).apply();
                if (paletteSelectionListener != null) {
                    paletteSelectionListener.onPaletteChanged(selectedPaletteId);
                }
            }
            // Unlike selection, dismissal removes the palette list whenever the fragment is
            // resumed.
            if (resumed) {
                getChildFragmentManager().beginTransaction().remove(paletteGroupsFragment).commit();
            }
        }
    };

    public interface PaletteSelectionListener
    {
        void onPaletteDismissed();

        /**
         * The implementation above receives this flag as noTransition.
         */
        void onPaletteSelected(@NonNull final String paletteId, boolean commit);
    }
}
