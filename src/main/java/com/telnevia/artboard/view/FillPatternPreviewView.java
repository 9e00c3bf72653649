/*
 * Previews a flood-fill pattern in a TextureView by drawing one view-sized quad with a bucket-fill
 * shader on a private GL thread that owns its own EGL context. setFillPattern posts to that
 * thread, moves the listener to the new parameter group, loads a tile texture from assets for tile
 * patterns and redraws. Adding or removing a parameter also triggers a redraw. When the surface
 * appears, the thread builds a window surface, compiles the shader, runs any deferred action,
 * sizes the quad and draws. Detaching ends the thread and context.
 */
package com.telnevia.artboard.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.floodfill.ParameterGroup;
import com.renlenex.draw.util.math.Transform;

import garteto.geometry.RectQuad;
import garteto.bf.EglCore;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.bf.WindowSurface;
import garteto.property.FloatRangeProperty;
import garteto.shader.BucketFillProgram;
import garteto.texture.GlTexture;

public class FillPatternPreviewView extends TextureView {
    private EglCore eglContext;
    private WindowSurface renderer;
    /**
     * Set under this object's lock in initShader and read under it in runWhenReady; setSize also
     * sets it on the GL thread.
     */
    private boolean surfaceReady;
    private Handler handler;
    /**
     * A quad covering the whole view, resized in setSize and drawn as two triangles.
     */
    private RectQuad transform;
    private GlTexture patternTexture;
    private Runnable pendingAction;
    private Transform viewport;
    private BucketFillProgram shader;
    private ParameterGroup fillPattern;
    /**
     * Fill color passed to the shader each frame.
     */
    private final int backgroundColor = 0xFF888888;

    public FillPatternPreviewView(Context context) {
        this(context, null);
    }

    public FillPatternPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FillPatternPreviewView(final Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initGl(context);
    }

    private void initGl(Context context) {
        viewport = new Transform();
        transform = new RectQuad();

        HandlerThread glThread = new HandlerThread("FillPatternPreviewGL");
        glThread.start();
        handler = new Handler(glThread.getLooper());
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
                        if (renderer != null) renderer.release();
                        renderer = new WindowSurface(eglContext, surface);
                        renderer.makeCurrent();
                        initShader();
                        setSize(renderer.getWidth(), renderer.getHeight());
                        redraw();
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSize(width, height);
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
     * Synchronized with initShader. When the view is ready the action runs at once on the caller's
     * thread; otherwise it is stored and later run on the GL thread, and a later call replaces it.
     */
    public synchronized void runWhenReady(Runnable pendingAction) {
        if (surfaceReady) {
            pendingAction.run();
        } else {
            this.pendingAction = pendingAction;
        }
    }

    private final ParameterGroup.ParameterGroupListener fillListener
            = new ParameterGroup.ParameterGroupListener() {
        @Override
        public void onParameterAdded(ParameterGroup ptr, FloatRangeProperty add) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    redraw();
                }
            });
        }

        @Override
        public void onParameterRemoved(ParameterGroup ptr, FloatRangeProperty remove) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    redraw();
                }
            });
        }
    };

    public void setFillPattern(final ParameterGroup pattern) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The previous group stops calling back before the new one is wired in.
                if (fillPattern != null) fillPattern.removeListener(fillListener);
                fillPattern = pattern;
                fillPattern.addListener(fillListener);
                // The old tile texture is released before a new one may be loaded, so switching to
                // a non-tile pattern leaves no texture behind.
                if (patternTexture != null) {
                    patternTexture.release();
                    patternTexture = null;
                }
                // The pattern key is used as the asset path, and only tile patterns with a
                // non-empty key get a texture.
                if (!TextUtils.isEmpty(pattern.getKey())) {
                    if (TextUtils.equals(pattern.getCategory(), "tile")) {
                        patternTexture = GlTexture.fromAsset(getContext().getAssets(), pattern.getKey());
                    }
                }
                redraw();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (fillPattern != null) fillPattern.removeListener(fillListener);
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

    void redraw() {
        if (renderer != null) {
            drawFrame();
            renderer.swapBuffers();
        }
    }

    void initShader() {
        GlWrapper.disable(GLES20.GL_CULL_FACE);
        GlWrapper.disable(GLES20.GL_DEPTH_TEST);
        GlWrapper.disable(GLES20.GL_STENCIL_TEST);
        shader = new BucketFillProgram(getContext(),
                "shaders/flood_fill_preview/vertex_shader.glsl",
                "shaders/flood_fill_preview/fragment_shader.glsl");
        Runnable action;
        // The action is taken and cleared under the lock but run outside it, so the lock is not
        // held while the action runs.
        synchronized (this) {
            this.surfaceReady = true;
            action = pendingAction;
            pendingAction = null;
        }
        if (action != null) {
            action.run();
        }
    }

    void setSize(int width, int height) {
        surfaceReady = true;
        transform.setRect(0, 0, width, height);
    }

    void drawFrame() {
        ThreadContexts.getFramebufferState().unbind();
        drawPattern(getWidth(), getHeight());
    }

    void drawPattern(int width, int height) {
        // The view is cleared to near-white before the fill is drawn over it.
        GLES20.glClearColor(0.98f, 0.98f, 0.98f, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        BlendMode.NORMAL.applyBlendFunc();
        if (fillPattern != null) {
            FloatRangeProperty tFct = fillPattern.findParameter("tolerance");
            // Tolerance and opacity are expected to exist, while a missing hardness parameter
            // falls back to 1.
            FloatRangeProperty opFct = fillPattern.findParameter("opacity");
            FloatRangeProperty hardFct = fillPattern.findParameter("hardness");
            tFct.interpolate(0f, 1f);
            float hardness = hardFct != null ? hardFct.interpolate(0f, 1f) : 1f;
            boolean isTile = TextUtils.equals(fillPattern.getCategory(), "tile");
            final float scale;
            if (isTile) {
                // Scale is stored as a percentage, so 50 gives 0.5.
                scale = fillPattern.getValue("scale") / 100F;
            } else {
                scale = 1f;
            }
            viewport.setBounds(0, 0, width, height);
            shader.use();
            shader.setVertexPointers(transform.getVertexBuffer());
            shader.setTileFill(isTile);
            shader.setOpacity(opFct.interpolate(0f, 1f));
            shader.setHardness(hardness);
            shader.setFillColor(backgroundColor);
            shader.setStartPosition(width / 2f, height / 2f);
            // The radius reaches from the centre to a corner: a 300 by 400 view gives hypot(150,
            // 200) = 250.
            shader.setMaxRadius((float) Math.hypot(width / 2d, height / 2d));
            if (isTile && patternTexture != null) {
                float pWidth = patternTexture.width * scale;
                float pHeight = patternTexture.height * scale;
                PointF scaleV = new PointF();
                // This is the number of tile repeats across the view: width 300 with a 64-pixel
                // tile at scale 0.5 gives pWidth 32 and x = 9.375.
                scaleV.x = width / pWidth;
                scaleV.y = height / pHeight;
                // The texture is bound to unit 0, and setPattern(0) points the shader's sampler at
                // that same unit.
                patternTexture.bind(GLES20.GL_TEXTURE0);
                patternTexture.setWrap(GLES20.GL_REPEAT, GLES20.GL_REPEAT);
                patternTexture.setFilter(true, true);
                shader.setPattern(0);
                shader.setPatternScale(scaleV.x, scaleV.y);
                // With width 300 and pWidth 32: 150 % 32 = 22, 22 / 32 = 0.6875, so offX = 0.5 -
                // 0.6875 = -0.1875.
                float offX = 0.5f - (width / 2f) % pWidth / pWidth;
                float offY = 0.5f - (height / 2f) % pHeight / pHeight;
                shader.setPatternOffset(offX, offY);
            }
            // The viewport bounds set above produce the matrix that maps the quad's pixel
            // coordinates for the shader.
            shader.setMatrix(viewport.getValues());
            shader.enableAttributes();
            // Six indices draw the two triangles that make up the view quad.
            shader.drawElements(6, transform.getIndexBuffer());
        }
    }
}
