/*
 * Draws a sample stroke of the current brush in a TextureView, doing all GL work on a private
 * HandlerThread that owns its own EGL context. Public calls post their work to that thread.
 * setBrush creates or updates the Brush and subscribes to its settings, and each settings callback
 * re-prepares the brush and redraws. A frame strokes a fixed Bezier path into an offscreen texture
 * and composites it onto a light background using the brush's blend mode and opacity, or a grain
 * shader for textured brushes. The texture is then cleared for the next frame. Surface callbacks
 * build or release the window surface, and detaching from the window ends the thread and context.
 */
package com.telnevia.artboard.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.FileUtils2;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import garteto.brush.Brush;
import garteto.brush.Brush2;
import garteto.brush.TextureBrush2;
import garteto.viewport.MatrixController;
import garteto.bf.EglCore;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.bf.WindowSurface;
import garteto.property.BooleanProperty;
import garteto.property.FloatRangeProperty;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

public class BrushPreviewView extends TextureView {
    /**
     * Six control points as x,y pairs in a unit square; createStrokePath scales them to the view.
     * The last point appears twice.
     */
    private static final float[] curvePoints = {
            0.000F, 0.550F, 0.300F, 0.270F, 0.490F, 0.500F,
            0.680F, 0.740F, 1.000F, 0.410F, 1.000F, 0.410F
    };
    /**
     * Two weights per control point, matched index for index with curvePoints and passed through
     * unchanged.
     */
    private static final float[] curveWeights = {
            1.00F, 1.00F, 0.800F, 0.800F, 0.600F, 0.800F,
            0.800F, 0.600F, 1.000F, 0.400F, 1.000F, 0.200F
    };

    private MatrixController camera;
    private BezierCurve strokePath;
    private GlTexture texture;
    private Brush brush;
    private EglCore eglContext;
    private WindowSurface renderer;
    /**
     * Read and written only on the GL thread, so it needs no lock.
     */
    private boolean surfaceReady;
    private Handler handler;
    /**
     * Time of the last drawn frame, in milliseconds, used by redrawIfDue to throttle unforced
     * redraws.
     */
    private long lastRedrawTime;
    private Runnable pendingAction;

    /**
     * The matrix scales x by width minus bPadding and y by height, then shifts x by bPadding, so
     * points land in [bPadding, width] by [0, height]. With width 400, height 100 and no padding,
     * (0.3, 0.27) maps to (120, 27).
     */
    public static BezierCurve createStrokePath(int width, int height, float bPadding) {
        BezierCurve path = new BezierCurve();
        Matrix m = new Matrix();
        m.setScale(width - bPadding, height);
        m.postTranslate(bPadding, 0);
        float[] pts = new float[curvePoints.length];
        m.mapPoints(pts, curvePoints);
        path.start(pts[0], pts[1], curveWeights[0], curveWeights[1]);
        // Point 0 was used by start, so the loop adds points 1 to 5, reading each x,y pair from
        // pts at index 2i.
        for (int i = 1; i < pts.length / 2; i++) {
            path.addSmoothPoint(pts[i * 2], pts[i * 2 + 1],
                curveWeights[i * 2],
                curveWeights[i * 2 + 1]);
        }
        // Both values come from the full path length, which is only known once every point has
        // been added.
        path.setStartOffset(path.getLength() / 5.0f);
        path.setMinError(4.0f * path.getLength() / 5.0f);
        return path;
    }

    public BrushPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        HandlerThread glThread = new HandlerThread("BrushPreviewGL");
        glThread.start();
        handler = new Handler(glThread.getLooper());
        // The handler runs tasks in order, so the EGL context exists before any surface task
        // posted later runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                eglContext = new EglCore(null, 2);
            }
        });

        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A surface that arrives again replaces the old window surface instead of
                        // leaking it.
                        if (renderer != null) renderer.release();
                        renderer = new WindowSurface(eglContext, surface);
                        renderer.makeCurrent();
                        // Any deferred action runs first. resize then builds the camera, texture
                        // and path that drawing needs, and a forced redraw shows the first frame.
                        onSurfaceReady();
                        resize(renderer.getWidth(), renderer.getHeight());
                        redrawIfDue(true);
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resize(width, height);
                    }
                });
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseRenderer();
                    }
                });

                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Checking readiness and storing the action both happen on the GL thread, so no lock is used.
     * The action always runs on that thread, and a later call replaces an action that has not yet
     * run.
     */
    public void runWhenReady(final Runnable pendingAction) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (surfaceReady) {
                    pendingAction.run();
                } else {
                    BrushPreviewView.this.pendingAction = pendingAction;
                }
            }
        });
    }

    public void setColor(final int color) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                brush.setColor(color);
            }
        });
    }

    /**
     * Returns null when there is no brush yet or its settings are null. The field is read from the
     * caller's thread.
     */
    public Brush getBrush() {
        return brush == null ? null : brush.getSettings() == null ? null : brush;
    }

    /**
     * Calls made before the surface is ready are dropped rather than deferred. A brush with the
     * same name and unchanged parameters only has its settings swapped in. Otherwise the brush is
     * released and created anew, and the listener moves to the new settings.
     */
    public void setBrush(final Brush2 ptr, final int color, final boolean hasParamsChanged) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!surfaceReady) return;
                if (brush != null) {
                    // Detaching from the old settings first stops them from triggering redraws of
                    // a brush this view no longer shows.
                    brush.settings.removeListener(brushListener);
                    if (!brush.settings.name.equals(ptr.name) || hasParamsChanged) {
                        brush.release();

                        brush.settings.removeListener(brushListener);
                        brush = Brush.create(getContext(), ptr, true);
                    } else {
                        brush.setSettings(ptr, getContext());
                    }
                } else {
                    brush = Brush.create(getContext(), ptr, true);
                }
                ptr.addListener(brushListener);
                // the preview is always drawn in a fixed dark gray
                brush.setColor(-11711153);
                redrawIfDue(true);
            }
        });
    }

    /**
     * Each callback posts to the GL thread and re-prepares the brush before redrawing, because the
     * change can affect how it draws.
     */
    final Brush2.BrushListener brushListener = new Brush2.BrushListener() {
        @Override
        public void onTextureChanged(Brush2 brush, String textureName) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (BrushPreviewView.this.brush != null) {
                        BrushPreviewView.this.brush.prepare(getContext());
                        redrawIfDue(true);
                    }
                }
            });
        }

        @Override
        public void onFloatParamChanged(Brush2 brush, FloatRangeProperty param) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (BrushPreviewView.this.brush != null) {
                        BrushPreviewView.this.brush.prepare(getContext());
                        // Only this callback is unforced, so bursts of live changes redraw at most
                        // once per 32 ms.
                        redrawIfDue(false);
                    }
                }
            });
        }

        @Override
        public void onBoolParamChanged(Brush2 brush, BooleanProperty param) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (BrushPreviewView.this.brush != null) {
                        BrushPreviewView.this.brush.prepare(getContext());
                        redrawIfDue(true);
                    }
                }
            });
        }

        @Override
        public void onFloatParamCommitted(Brush2 brush, FloatRangeProperty param) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (BrushPreviewView.this.brush != null) {
                        BrushPreviewView.this.brush.prepare(getContext());
                        redrawIfDue(true);
                    }
                }
            });
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (brush != null) {
            // Runs on the UI thread, so the brush settings stop calling back before the GL thread
            // is shut down.
            brush.settings.removeListener(brushListener);
        }
        // The panel that holds this view discards it, so its GL thread and context end here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseRenderer();
                eglContext.release();
                handler.getLooper().quitSafely();
            }
        });
    }

    /** Runs on the GL thread when the surface goes and when the view is discarded. */
    private void releaseRenderer() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Unforced calls draw only if 32 ms have passed: last frame at 1000 and now 1020 skips, now
     * 1032 draws. A skipped frame is not rescheduled, so the committed-value callback forces the
     * final redraw. Without a window surface nothing is drawn.
     */
    void redrawIfDue(boolean force) {
        long curTime = System.currentTimeMillis();
        if ((force || curTime - lastRedrawTime >= 32)
            && renderer != null) {
            drawFrame();
            renderer.swapBuffers();
            lastRedrawTime = curTime;
        }
    }

    public void onSurfaceReady() {
        this.surfaceReady = true;
        // A 2D preview needs no culling, depth or stencil tests, and leaving them on could hide
        // parts of the quads.
        GlWrapper.disable(GLES20.GL_CULL_FACE);
        GlWrapper.disable(GLES20.GL_DEPTH_TEST);
        GlWrapper.disable(GLES20.GL_STENCIL_TEST);

        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Each resize allocates a new offscreen texture sized by fitTextureSize and rebuilds the
     * stroke path for the new size with no padding.
     */
    public void resize(int width, int height) {
        surfaceReady = true;
        camera = new MatrixController(null, width, height);
        Size s = FileUtils2.fitTextureSize(new Size(width, height));
        texture = GlTexture.createEmpty(s.width, s.height);
        strokePath = createStrokePath(width, height, 0);
    }

    public void drawFrame() {
        // Unbinding any framebuffer makes the final composite go to the window surface.
        ThreadContexts.getFramebufferState().unbind();
        drawBrush(getWidth(), getHeight());
    }

    private void drawBrush(int width, int height) {
        GlWrapper.clearColor(0.98f, 0.98f, 0.98f, 1);
        GlWrapper.clear(GLES20.GL_COLOR_BUFFER_BIT);
        if (brush != null) {
            // Resets the path offset so each frame strokes the full path from its start.
            strokePath.setOffset(0);

            final float opacity;
            BlendMode mode;
            // With alpha_blend set, the stroke is composited with normal blending at full opacity.
            // Otherwise the brush's own blend mode is used, with its opacity read within the
            // bounds 0 and 1.
            boolean premultiplied = brush.getSettings().getBool("alpha_blend");
            if (premultiplied) {
                mode = BlendMode.NORMAL;
                opacity = 1.0f;
            } else {
                mode = brush.getBlendMode();
                opacity = brush.getSettings().getFloatInRange("opacity", 0.0f, 1.0f, 1.0f);
            }

            // The stroke is first rendered into the offscreen texture and only then composited
            // onto the view.
            ThreadContexts.getFramebufferState().attachTexture(texture);
            mode.applyBlendFunc();
            brush.strokeBounds(strokePath, 0, strokePath.getLength(), width,
                height, 0);
            // The grain shader is used only for a textured brush that has a texture name and a
            // loaded grain texture; every other case composites with plain alpha.
            if (brush instanceof TextureBrush2
                    && !TextUtils.isEmpty(brush.getSettings().getTextureName())) {
                TextureBrush2 textureBrush = (TextureBrush2) brush;
                if (textureBrush.getGrainTexture() != null) {
                    ThreadContexts.getStateHolder().drawGrainedTexture(camera,
                        texture,
                        opacity,
                        textureBrush.getGrainTexture(),
                        textureBrush.getTangent(),
                        textureBrush.getPosition(),
                        textureBrush.getSettings().findExtraFloatParam("grain_depth").interpolate(0.0f, 1.f));
                } else {
                    ThreadContexts.getStateHolder().drawTextureAlpha(camera, opacity, texture);
                }
            } else {
                ThreadContexts.getStateHolder().drawTextureAlpha(camera, opacity, texture);
            }
            // The texture is reused across frames, so it is cleared to transparent so that the
            // next stroke starts empty.
            TextureHelper.clearTo(texture, FloatColor.TRANSPARENT);
        }
    }
}
