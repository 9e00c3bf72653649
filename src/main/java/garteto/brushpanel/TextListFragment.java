/*
 * Collapsed font-picker panel: it shows the FontLibrary from the DrawingActivity in a RecyclerView
 * and makes the tapped font the active one. The adapter is built in onCreate and attached in
 * onViewCreated. It only receives its data in onActivityCreated, which runs after the view exists.
 * Taps on a font, the expand button and swipes all delegate to the parent, which is cast to
 * DrawingMainFragment.
 */
package garteto.brushpanel;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import garteto.background.FontListAdapter;
import garteto.background.OnTextClickListener;
import garteto.library.FontLibrary;
import garteto.drawui.SwipeDismissTouchListener;

public class TextListFragment extends BaseToolFragment
{
    /**
     * Created once per fragment instance in onCreate, so the same adapter is reused when the view
     * is recreated.
     */
    private FontListAdapter adapter;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // Shared-element transitions exist only from API 21; older devices skip this setup.
        if (Build.VERSION.SDK_INT >= 21)
        {
            Transition transition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.image_transform);
            setSharedElementReturnTransition(transition);
            setSharedElementEnterTransition(transition);
            setAllowEnterTransitionOverlap(true);
            setAllowReturnTransitionOverlap(true);
        }

        adapter = new FontListAdapter(getActivity());
        adapter.setFontClickListener(new OnTextClickListener()
        {
            @Override
            public void onTextClick(int idx, TextView tv)
            {
                // The library is looked up at click time; if it is null, the tap is ignored.
                FontLibrary fontLibrary = ((DrawingActivity) getActivity()).getAssetManager();
                if (fontLibrary != null)
                {
                    // The active index is stored before the parent switches panels, and the tapped
                    // TextView is passed along with the request.
                    fontLibrary.setActiveIndex(idx);
                    ((DrawingMainFragment) getParentFragment()).showTextCollapsedPanel(tv, "quick_library", false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_collapsed_text_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.text_list);
        rv.setAdapter(adapter);
        // The layout's tag sets the orientation: "large-layout" gives a vertical list, and any
        // other or missing tag gives a horizontal one.
        if (TextUtils.equals("large-layout", (CharSequence) view.getTag()))
        {
            rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        }
        else
        {
            rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        }

        FontLibrary fontLibrary = ((DrawingActivity) getActivity()).getAssetManager();
        if (fontLibrary != null)
        {
            // Scrolls so that the currently active font is in view when the panel opens.
            rv.scrollToPosition(fontLibrary.getActiveIndex());
        }

        View expandButton = view.findViewById(R.id.btn_expand);
        expandButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                ((DrawingMainFragment) getParentFragment()).showTextExpandedPanel(false, "quick_library");
            }
        });

        View dragLayout = view.findViewById(R.id.layout_text_list);
        // The drag container may be absent, in which case no swipe gestures are handled.
        if (dragLayout != null)
        {
            dragLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext())
            {
                @Override
                public void onSwipeDown()
                {
                    ((DrawingMainFragment) getParentFragment()).hideOpenPanels();
                }
                @Override
                public void onSwipeUp()
                {
                    ((DrawingMainFragment) getParentFragment()).showTextExpandedPanel(false, "quick_library");
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle icicle)
    {
        super.onActivityCreated(icicle);

        // Runs after onViewCreated has attached the adapter, so notifyDataSetChanged refreshes the
        // list already on screen.
        adapter.setDataSource(((DrawingActivity) getActivity()).getAssetManager());
        adapter.notifyDataSetChanged();
    }
}
