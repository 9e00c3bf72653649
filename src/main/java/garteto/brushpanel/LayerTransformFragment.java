/*
 * Layer-transform tool panel: while started, it holds the DrawingActivity's engine in
 * LAYER_TRANSFORM_EDITING mode and maps the flip, rotate and done buttons to layer commands. The
 * engine reference lives only between onStart and onStop, so a button handled outside that window
 * does nothing. Close returns to the main screen without applying anything, while done applies the
 * transform first.
 */
package garteto.brushpanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;

public class LayerTransformFragment extends BaseToolFragment
{
    /**
     * Non-null only between onStart and onStop; each command method checks it before use.
     */
    private DrawingEngine drawingEngine;

    @Override
    public void onStart()
    {
        super.onStart();
        drawingEngine = ((DrawingActivity) getActivity()).getDrawingEngine();
        // The mode is reapplied on every start, so returning to this panel after it stopped puts
        // the engine back into layer-transform mode.
        drawingEngine.applyCommand(Command.setMode(DrawingEngine.Mode.LAYER_TRANSFORM_EDITING));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Clearing the reference here turns the button handlers into no-ops once the fragment has
        // stopped.
        drawingEngine = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_drawing_layer_transform_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);

    	// Close leaves without sending applyLayerTransform, so only the done button commits.
    	view.findViewById(R.id.btn_close).setOnClickListener(new android.view.View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				((DrawingActivity) getActivity()).showMainScreen();
			}
		});
        view.findViewById(R.id.btn_flip_horizontal).setOnClickListener(new android.view.View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				flipHorizontal();
			}
		});
        view.findViewById(R.id.btn_flip_vertical).setOnClickListener(new android.view.View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				flipVertical();
			}
		});
        view.findViewById(R.id.btn_rotate_cw).setOnClickListener(new android.view.View.OnClickListener()
        {
			@Override
			public void onClick(android.view.View view)
			{
				rotateClockwise();
			}
		});
		view.findViewById(R.id.btn_rotate_ccw).setOnClickListener(new android.view.View.OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				rotateCounterClockwise();
			}
		});

		view.findViewById(R.id.btn_done).setOnClickListener(new android.view.View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				finishEditing();
			}
		});
    }


    // Event handlers

    @Override
    public boolean consumesBack()
    {
        return false;
    }

    private void flipHorizontal()
    {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.flipLayerHorizontal());
        }
    }

	private void flipVertical()
    {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.flipLayerVertical());
        }
    }

	private void rotateClockwise() {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.rotateLayerCw());
        }
    }

	private void rotateCounterClockwise()
    {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.rotateLayerCcw());
        }
    }

    /**
     * Applies the transform and then returns to the main screen; both steps are skipped if onStop
     * has cleared the engine.
     */
    private void finishEditing()
    {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.applyLayerTransform());
            ((DrawingActivity) getActivity()).showMainScreen();
        }
    }
}
