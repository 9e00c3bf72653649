/*
 * Lists the fonts from the activity's font library in a vertical list. Tapping a row makes that
 * font the library's active one and asks the parent for the text settings panel. The adapter is
 * built in onCreate, attached in onViewCreated and bound to the library in onActivityCreated. The
 * back key, the collapse button and a swipe down all ask the parent for the text library panel,
 * the back key passing false and the other two true.
 */
package garteto.brushpanel;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drawing.app.R;
import com.telnevia.artboard.activity.DrawingActivity;

import garteto.background.FontListAdapter2;
import garteto.background.OnTextClickListener;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.library.FontLibrary;

public class TextListPanel extends BaseToolFragment {
    private FontListAdapter2 adapter;

    public TextListPanel()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built once in onCreate, so the adapter and its listener survive a rebuilt view.
        adapter = new FontListAdapter2(getActivity());
        adapter.setListener(new OnTextClickListener() {
            @Override
            public void onTextClick(int position, TextView view)
            {
                FontLibrary fontManager = ((DrawingActivity) getActivity()).getAssetManager();
                if(fontManager != null)
                {
                    // The row's adapter position becomes the active index, so the list order must
                    // match the library's.
                    fontManager.setActiveIndex(position);
                    ((DrawingMainFragment) getParentFragment()).showTextSettingsPanel("full_library");
                }
            }
        });
    }

    @Override
    public boolean consumesBack()
    {
        ((DrawingMainFragment) getParentFragment()).showTextLibraryPanel("full_library", false);
        // Always consumes back, opening the library panel with false where the other collapse
        // paths pass true.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (adapter != null) {
            // Binding happens only after the view exists, so the adapter is already attached to
            // the list when it receives data.
            FontLibrary library = ((DrawingActivity) getActivity()).getAssetManager();
            adapter.setDataSource(library);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expanded_text_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView textList = (RecyclerView) view.findViewById(R.id.text_list);
        textList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        textList.setAdapter(adapter);

        FontLibrary library = ((DrawingActivity) getActivity()).getAssetManager();
        if(library != null) {
            // Runs before onActivityCreated binds the data; scrollToPosition records the target
            // position so the next layout can apply it.
            textList.scrollToPosition(library.getActiveIndex());
        }

        // The collapse button is optional in this layout; when present it opens the library panel
        // with true.
        View backButton = view.findViewById(R.id.btn_collapse);
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DrawingMainFragment) getParentFragment()).showTextLibraryPanel("full_library", true);
                }
            });
        }

        View patternListLayout = view.findViewById(R.id.layout_text_list);
        if ( patternListLayout != null )
        {
            // Only swipe down acts, with the same call as the collapse button; swipe up is a
            // no-op.
            patternListLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext())
            {

                @Override
                public void onSwipeUp()
                {
                }

                @Override
                public void onSwipeDown()
                {
                    ((DrawingMainFragment) getParentFragment()).showTextLibraryPanel("full_library", true);
                }
            });
        }
    }
}
