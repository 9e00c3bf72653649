/*
 * Builds the engine by constructing DrawingEngineImpl from the given configuration, views and
 * saved state, and returns it as the abstract DrawingEngine type.
 */
package com.renlenex.draw.engine;

import android.os.Bundle;

import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.EyeDropperRendererView;

public class DrawingEngineFactory {

    public static DrawingEngine create(Configuration configuration, DrawingView drawingView, EyeDropperRendererView colorView, Bundle savedInstanceState) {
        return new DrawingEngineImpl(configuration, drawingView, colorView, savedInstanceState);
    }

}
