/*
 * Backs the project gallery grid. Position 0 is always a new-project card that shows the canvas
 * size, and each later position n shows project n - 1 from the wrapper list. Stable ids come from
 * project ids, with 0 used for the card. Thumbnails are loaded from each project's file through
 * Glide, keyed by the file's modification time, and drawn over a transparency background. Clicks
 * and long clicks are turned back into project indices by subtracting one before they reach the
 * ProjectActionListener. setCanvasSize has to run before the first bind, because the card's label
 * reads canvasSize directly.
 */
package garteto.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.ProjectsGalleryActivity;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.util.Size;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.List;

public class ProjectsAdapter extends RecyclerView.Adapter
{
    private Context context;
    /**
     * Elevation in pixels for the enabled card, converted from 4dp in the constructor.
     */
    private float cardElevation;
    private Size canvasSize;
    private LayoutInflater inflater;
    private ProjectActionListener listener;
    /**
     * Drives the enabled state, elevation and divider of the new-project card; it starts as true.
     */
    private boolean newProjectEnabled;
    /**
     * Null until setProjects is called; getItemCount then still reports the single new-project
     * card.
     */
    private List<ProjectsGalleryActivity.ProjectWrapper> projects;
    private Drawable transparentBackground;
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int n) {
        this.bindProjectViewHolder((ProjectViewHolder)holder, n);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        return this.createProjectViewHolder(viewGroup, n);
    }
    
    public ProjectsAdapter(final Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Stable ids let RecyclerView match rows across data changes by getItemId.
        this.setHasStableIds(true);
        this.newProjectEnabled = true;
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final float n = 4.0f;
        // Unit 1 is dp, so on a screen with density 2.0, 4dp becomes 8px.
        this.cardElevation = TypedValue.applyDimension(1, n, displayMetrics);
        this.transparentBackground = ContextCompat.getDrawable(context, R.drawable.transparent_background);
    }
    
    public void setNewProjectEnabled(final boolean newProjectEnabled) {
        this.newProjectEnabled = newProjectEnabled;
        // Only the new-project card depends on this flag, so only position 0 is refreshed.
        this.notifyItemChanged(0);
    }
    
    public void setProjects(final List<ProjectsGalleryActivity.ProjectWrapper> projects) {
        // Sends no change notification, unlike the two setters that refresh position 0.
        this.projects = projects;
    }
    
    public void setListener(final ProjectActionListener listener) {
        this.listener = listener;
    }
    
    public void setCanvasSize(final Size canvasSize) {
        this.canvasSize = canvasSize;
        this.notifyItemChanged(0);
    }
    
    // Position 0 is the new-project card; projects start at position 1
    @Override
    public long getItemId(final int n) {
        long n2;
        if (n == 0) {
            n2 = 0L;
        }
        else {
            // Offsets by one to skip the leading card, then widens the hash of the project's id to
            // a long.
            n2 = this.projects.get(n - 1).project.getId().hashCode();
        }
        return n2;
    }
    
    @Override
    public int getItemViewType(final int n) {
        int n2;
        if (n == 0) {
            n2 = 0;
        }
        else {
            n2 = 1;
        }
        return n2;
    }
    
    public ProjectViewHolder createProjectViewHolder(final ViewGroup viewGroup, final int n) {
        ProjectViewHolder projectViewHolder;
        // Type 0 inflates the new-project layout and wires its create and canvas-size controls.
        // Any other type gets the project layout with click handlers on the thumbnail.
        if (n == 0) {
            projectViewHolder = new ProjectViewHolder(this.inflater.inflate(R.layout.item_new_project, viewGroup, false));
            final ProjectViewHolder holder = projectViewHolder;
            projectViewHolder.createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Ignored while the holder has no position or no listener is set. Bind also
                    // disables these views when new projects are turned off.
                    if (holder.getAdapterPosition() != -1) {
                        if (ProjectsAdapter.this.listener != null) {
                            ProjectsAdapter.this.listener.onCreateNewProject();
                        }
                    }
                }
            });
            projectViewHolder.canvasSizeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (holder.getAdapterPosition() != -1) {
                        if (ProjectsAdapter.this.listener != null) {
                            ProjectsAdapter.this.listener.onCanvasSizeClick();
                        }
                    }
                }
            });
        }
        else {
            projectViewHolder = new ProjectViewHolder(this.inflater.inflate(R.layout.item_project, viewGroup, false));
            final ProjectViewHolder holder = projectViewHolder;
            projectViewHolder.thumbnailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != -1 && ProjectsAdapter.this.listener != null) {
                        // Subtracting one turns the adapter position into an index in the projects
                        // list, e.g. position 3 is project 2.
                        ProjectsAdapter.this.listener.onProjectClick(adapterPosition - 1);
                    }
                }
            });
            projectViewHolder.thumbnailContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    final int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != -1 && ProjectsAdapter.this.listener != null) {
                        ProjectsAdapter.this.listener.onProjectLongClick(adapterPosition - 1);
                    }
                    // Returning true consumes the long click even when no listener is set, so no
                    // ordinary click follows it.
                    return true;
                }
            });
        }
        return projectViewHolder;
    }
    
    public void bindProjectViewHolder(final ProjectViewHolder projectViewHolder, final int n) {
        if (n == 0) {
            // The create button, size container and card all follow newProjectEnabled.
            projectViewHolder.createButton.setEnabled(this.newProjectEnabled);
            projectViewHolder.canvasSizeContainer.setEnabled(this.newProjectEnabled);
            // Width and height are formatted into the canvas-size string, which needs canvasSize
            // to be non-null here.
            projectViewHolder.canvasSizeLabel.setText(this.context.getString(R.string.canvas_size_arbitrary, new Object[] { this.canvasSize.width, this.canvasSize.height }));
            projectViewHolder.card.setEnabled(this.newProjectEnabled);
            float cardElevation;
            // A disabled card is flattened to zero elevation, and its divider is made INVISIBLE
            // (4), which keeps its space.
            if (this.newProjectEnabled) {
                cardElevation = this.cardElevation;
            }
            else {
                cardElevation = 0.0f;
            }
            projectViewHolder.card.setCardElevation(cardElevation);
            int visibility;
            if (this.newProjectEnabled) {
                visibility = 0;
            }
            else {
                visibility = 4;
            }
            projectViewHolder.divider.setVisibility(visibility);
        }
        else {
            final ProjectsGalleryActivity.ProjectWrapper projectWrapper = this.projects.get(n - 1);
            final Project project = projectWrapper.project;
            // The MediaStoreSignature built from the file's lastModified makes a changed file miss
            // Glide's caches. The cached variants are then reused only until the file's
            // modification time changes.
            Glide.with(this.context).fromFile().asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).signature(new MediaStoreSignature("image/png", project.getFile().lastModified(), 0)).load(project.getFile()).listener(new RequestListener<File, Bitmap>() {
                @Override
                public boolean onException(final Exception ex, final File file, final Target<Bitmap> imageTarget, final boolean b) {
                    // Returning false lets Glide apply its own failure handling to the target.
                    return false;
                }
                
                // Draws the thumbnail over the transparency checkerboard
                @Override
                public boolean onResourceReady(final Bitmap bitmap, final File file, final Target<Bitmap> imageTarget, final boolean b, final boolean b2) {
                    final BitmapDrawable bitmapDrawable = new BitmapDrawable(ProjectsAdapter.this.context.getResources(), bitmap);
                    projectViewHolder.thumbnail.setImageDrawable(new LayerDrawable(new Drawable[] { ProjectsAdapter.this.transparentBackground, bitmapDrawable }));
                    // Returning true tells Glide the resource is handled, so Glide does not
                    // replace the layered drawable with the bare bitmap.
                    return true;
                }
            }).into(projectViewHolder.thumbnail);
            int visibility2;
            // Selected projects show the indicator; the others hide it with INVISIBLE (4), which
            // keeps the cell's layout size.
            if (projectWrapper.selected) {
                visibility2 = 0;
            }
            else {
                visibility2 = 4;
            }
            projectViewHolder.selectionIndicator.setVisibility(visibility2);
            // A null or empty name hides both the label and the divider (8 is GONE), so the card
            // shrinks to just the thumbnail.
            if (TextUtils.isEmpty(project.getName())) {
                projectViewHolder.projectLabel.setVisibility(8);
                projectViewHolder.divider.setVisibility(8);
            }
            else {
                projectViewHolder.projectLabel.setVisibility(0);
                projectViewHolder.projectLabel.setText(project.getName());
                projectViewHolder.divider.setVisibility(0);
            }
        }
    }
    
    @Override
    public int getItemCount() {
        int n;
        // The count is always one more than the number of projects, to include the leading card;
        // with no list set, only that card exists.
        if (this.projects == null) {
            n = 1;
        }
        else {
            n = 1 + this.projects.size();
        }
        return n;
    }
    
    /**
     * The project indices passed to these callbacks are already shifted so they index the projects
     * list.
     */
    public interface ProjectActionListener
    {
        void onCanvasSizeClick();
        
        void onCreateNewProject();
        
        void onProjectClick(final int p0);
        
        void onProjectLongClick(final int p0);
    }
    
    /**
     * One holder class serves both layouts; findViewById returns null for any id the inflated
     * layout lacks.
     */
    static class ProjectViewHolder extends RecyclerView.ViewHolder
    {
        CardView card;
        View canvasSizeContainer;
        TextView canvasSizeLabel;
        View createButton;
        View divider;
        TextView projectLabel;
        View selectionIndicator;
        ImageView thumbnail;
        View thumbnailContainer;
        
        public ProjectViewHolder(final View view) {
            super(view);
            this.card = (CardView)view.findViewById(R.id.card);
            this.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
            this.thumbnailContainer = view.findViewById(R.id.thumbnail_container);
            this.createButton = view.findViewById(R.id.btn_create_new_drawing);
            this.canvasSizeLabel = (TextView)view.findViewById(R.id.canvas_size_label);
            this.canvasSizeContainer = view.findViewById(R.id.canvas_size_label_container);
            this.projectLabel = (TextView)view.findViewById(R.id.project_label);
            this.selectionIndicator = view.findViewById(R.id.selection_indicator);
            this.divider = view.findViewById(R.id.divider);
        }
    }
}
