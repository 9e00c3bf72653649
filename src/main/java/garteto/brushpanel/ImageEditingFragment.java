/*
 * Hosts the image-editing tool panel: it switches the shared DrawingEngine into IMAGE_EDITING
 * mode, turns each toolbar button into an engine command, and inserts pictures picked from the
 * media store. onActivityCreated fetches the engine from the DrawingActivity and registers a
 * transform listener that tracks how many images exist. onDestroy unregisters that listener and
 * clears the engine, and every command path checks for a null engine first. A picked image goes
 * straight to insertImage, or, if no engine is attached yet, is parked in pendingImageUri and
 * inserted by onStart. Done applies the edit before returning to the main screen, while close
 * returns without applying it.
 */
package garteto.brushpanel;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.FileUtils2;
import garteto.databinding.ImageEditToolbarBaseBinding;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;

public class ImageEditingFragment extends BaseToolFragment
{
    /**
     * Obtained in onActivityCreated and cleared in onDestroy; while it is null, every command
     * method does nothing.
     */
    private DrawingEngine drawingEngine;
    /**
     * Image waiting to be inserted once the fragment starts; it is set from outside or from a
     * picker result that arrives before the engine is attached.
     */
    private Uri pendingImageUri;
    private ImageEditToolbarBaseBinding binding;
    /**
     * Kept in sync by the transform listener; it is true once the engine reports five or more
     * images, and the insert button then shows a toast instead of opening the picker.
     */
    private boolean imageLimitReached;
    /**
     * Held so onDestroy can remove exactly the listener that was added here.
     */
    private DrawingEngine.TransformListenerAdapter transformListener;

    /**
     * Callers should set this before the fragment starts, because onStart is where the URI is
     * consumed and then cleared.
     */
    public void setPendingImageUri(Uri pendingImageUri)
    {
        this.pendingImageUri = pendingImageUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        drawingEngine = ((DrawingActivity) getActivity()).getDrawingEngine();
        // The mode is set before the listener is attached, so the engine is already in image mode
        // when transform callbacks arrive.
        drawingEngine.applyCommand(Command.setMode(DrawingEngine.Mode.IMAGE_EDITING));
        transformListener = new DrawingEngine.TransformListenerAdapter() {
            @Override
            public void onTransformChanged(boolean undoable, boolean redoable, int imageCount) {
                super.onTransformChanged(undoable, redoable, imageCount);
                // Example: imageCount 4 gives false and the button stays normal; imageCount 5
                // gives true, and the activated state marks the limit.
                imageLimitReached = imageCount >= 5;
                binding.btnInsertImage.setActivated(imageLimitReached);
            }
        };
        drawingEngine.addTransformListener(transformListener);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // onStart runs after onActivityCreated, so the engine is available here; the URI is
        // cleared so that a later restart does not insert the same image twice.
        if (pendingImageUri != null)
        {
            insertImage(pendingImageUri);
            pendingImageUri = null;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removing the listener stops the engine from calling into this fragment's views. Both
        // fields are then nulled, so a later async load or button handler finds no engine.
        if (drawingEngine != null && transformListener != null)
        {
            drawingEngine.removeTransformListener(transformListener);
        }
        transformListener = null;
        drawingEngine = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The binding is kept because the transform listener updates btnInsertImage through it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_drawing_image_editing_screen, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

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
        view.findViewById(R.id.btn_insert_image).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The flag reflects the last engine callback, so the limit is checked at click
                // time instead of by disabling the button.
                if (!imageLimitReached)
                {
                    launchImagePicker();
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.images_limit_reached, Toast.LENGTH_LONG).show();
                }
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

    private void launchImagePicker()
    {
        // Disabling the button prevents a second chooser while one is open; onActivityResult
        // re-enables it for request code 0 whatever the result.
        if (getView() != null)
        {
            getView().findViewById(R.id.btn_insert_image).setEnabled(false);
        }
        Intent pickImageIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Select Picture");
        // Request code 0 is the only code onActivityResult handles.
        startActivityForResult(pickImageIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks skip insertion but still fall through to re-enable the button below.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
            case 0:
                // The result can arrive before onActivityCreated has attached the engine; in that
                // case the URI is stored for onStart.
                if (drawingEngine != null)
                {
                    insertImage(data.getData());
                }
                else
                {
                    pendingImageUri = data.getData();
                }
                break;
            }
        }
        // Runs for every request-0 result, including a cancel, so the button is restored after the
        // chooser closes.
        if (requestCode == 0 && getView() != null)
        {
            getView().findViewById(R.id.btn_insert_image).setEnabled(true);
        }
    }

    @Override
    public boolean consumesBack()
    {
        return false;
    }

    private void flipHorizontal()
    {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.flipImageHorizontal());
        }
    }

	private void flipVertical()
    {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.flipImageVertical());
        }
    }

	private void rotateClockwise()
    {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.rotateImageCw());
        }
    }

	private void rotateCounterClockwise()
    {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.rotateImageCcw());
        }
    }

	/**
	 * Tries a direct bitmap load first. If that returns null, it reads only the image bounds from
	 * the file path and, when both dimensions are positive, decodes asynchronously with Glide at
	 * that exact size. Either way the bitmap goes to the engine as an addImageItem command, whose
	 * callback turns error code -1 into an out-of-memory toast and -2 into a cannot-add toast;
	 * other codes show nothing. If the bounds are zero or negative, nothing is inserted and no
	 * message appears.
	 */
	private void insertImage(final Uri uri)
    {
        if (drawingEngine != null)
        {
            // A one-element array lets the anonymous Glide target store the bitmap in a variable
            // the enclosing method declares final.
            final Bitmap[] bitmapHolder = new Bitmap[1];
            bitmapHolder[0] = BitmapUtils.loadBitmapFromUri(getActivity(), uri);
            if (bitmapHolder[0] == null)
            {
                BitmapFactory.Options options = BitmapUtils.readImageBounds(FileUtils2.getFilePath(getActivity(), uri));
                // Example: a 3000x2000 image gives outWidth 3000 and outHeight 2000, so the target
                // asks Glide for a 3000x2000 bitmap.
                if (options.outHeight > 0 && options.outWidth > 0)
                {
                    SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> resourceTransition)
                        {
                            // The load finishes asynchronously; if onDestroy has cleared the
                            // engine or the fragment is detached, the bitmap is dropped.
                            if (drawingEngine == null || getActivity() == null)
                            {
                                return;
                            }
                            bitmapHolder[0] = bitmap;
                            drawingEngine.applyCommand(Command.addImageItem(uri, bitmapHolder[0], new Callback2<Integer>()
                            {
                                @Override
                                public void accept(Integer errorCode)
                                {

                                    if (errorCode == -1)
                                    {
                                        Toast.makeText(getActivity(), R.string.there_is_no_memory, Toast.LENGTH_LONG).show();
                                    }
                                    else if (errorCode == -2)
                                    {
                                        Toast.makeText(getActivity(), R.string.cant_add_image, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }));
                        }
                    };
                    // Both caches are bypassed and ARGB_8888 is preferred, so each insertion
                    // decodes fresh full-colour pixels from the media store URI.
                    Glide.with(getActivity())
                            .fromMediaStore()
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .skipMemoryCache(true)
                            .load(uri)
                            .into(target);
                }
            }
            else
            {
                // The direct-load path uses the same error-code handling as the asynchronous path
                // above.
                drawingEngine.applyCommand(Command.addImageItem(uri, bitmapHolder[0], new Callback2<Integer>()
                {
                    @Override
                    public void accept(Integer errorCode)
                    {
                        if (errorCode == -1)
                        {
                            Toast.makeText(getActivity(), R.string.there_is_no_memory, Toast.LENGTH_LONG).show();
                        }
                        else if (errorCode == -2)
                        {
                            Toast.makeText(getActivity(), R.string.cant_add_image, Toast.LENGTH_LONG).show();
                        }
                    }
                }));
            }
        }
    }

    /**
     * Unlike the close button, this commits the edit with applyImageEditing before showing the
     * main screen; with no engine attached it does neither.
     */
    private void finishEditing()
    {
        if (drawingEngine != null)
        {
            drawingEngine.applyCommand(Command.applyImageEditing());
            ((DrawingActivity) getActivity()).showMainScreen();
        }
    }
}
