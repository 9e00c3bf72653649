/*
 * Base class for engine tools. It holds the layer stack, matrix controller and drawing view given
 * at construction, plus an active flag. Subclasses must supply onBegin and onLayerUpdated, while
 * the size, reset and document-drawn hooks default to doing nothing.
 */
package com.renlenex.draw.engine;

import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import garteto.viewport.MatrixController;
import garteto.canvas.LayerStack;

public abstract class EngineTool {
    protected LayerStack context;
    protected MatrixController settings;
    protected boolean active;
    protected DrawingView view;

    protected EngineTool(LayerStack context, DrawingView drawingView, MatrixController settings) {
        this.context = context;
        this.view = drawingView;
        this.settings = settings;
    }

    public abstract void onBegin();

    public abstract void onLayerUpdated(BitmapLayer oldInfo, BitmapLayer newLayer);

    public void onSizeChanged(int newWidth, int newHeight) {
    }

    /**
     * Only stores the flag; nothing in this class reads it, so any effect of being active lies in
     * the subclasses.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void onReset() {
    }

    /** Called after the document is drawn to the screen, for what a tool draws over it. */
    public void onDocumentDrawn() {
    }
}
