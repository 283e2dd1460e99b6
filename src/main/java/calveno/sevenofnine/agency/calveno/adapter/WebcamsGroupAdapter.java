/*
 * Shows webcam groups in a grid, where each cell holds the group's title and icon plus a snapshot
 * from one of its cameras. The constructor and updateData read every group's cameras from Realm
 * into cams, indexed like the group list, and compute a 4:3 cell image size from the screen width.
 * Each bind starts an uncached Glide load for the camera that counter selects, tracked in targets
 * until it finishes or its view detaches. A finished load stores its bitmap and title for that
 * position so later binds can show them while the next image loads, and updateImages advances
 * counter to rotate every group.
 */
package calveno.sevenofnine.agency.calveno.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.model.hak.Cams;
import calveno.sevenofnine.agency.calveno.model.hak.WebCamGroupRealm;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebcamsGroupAdapter extends RecyclerView.Adapter<WebcamsGroupAdapter.WebcamsItemHolder> {
    private List<WebCamGroupRealm> list;
    private Context context;
    private WebcamsRootAdapter.ClickCallback clickCallback;
    /**
     * Holds one list of detached camera copies per group, at the same index as that group in list.
     */
    private ArrayList<List<Cams>> cams;
    /**
     * Keyed by icon URL; a group whose URL is not in this map gets its icon loaded through Glide
     * instead.
     */
    private HashMap<String, Drawable> icons;
    /**
     * The last loaded snapshot per position, shown by onLoadStarted while a newer one loads.
     */
    private HashMap<Integer, Drawable> bitmaps;
    /**
     * The title of the camera whose snapshot last loaded at each position; a position with no
     * finished load has no entry.
     */
    private HashMap<Integer, String> titles;
    /**
     * Loads started by onBindViewHolder that have not finished yet, kept so the load of a detached
     * holder can be found and cancelled.
     */
    private List<MyTarget> targets;
    /**
     * A rotation step shared by all groups; updateImages increments it and updateData resets it to
     * 0.
     */
    private int counter = 0;
    private long imageWidth;
    private long imageHeight;

    public WebcamsGroupAdapter(Context context, WebcamsRootAdapter.ClickCallback clickCallback, List<WebCamGroupRealm> list) {
        this.context = context;
        this.list = list;
        this.clickCallback = clickCallback;
        icons = Util.getHighWayLogos(context);
        bitmaps = new HashMap<>();
        initCamsList();
        calculateImageDimensions(context);
    }

    /**
     * Example: a screen width that converts to 1080 px with a 16 px margin gives totalMargins 48,
     * imageWidth 1080 / 2 - 48 / 2 = 516, and imageHeight 516 * 3 / 4 = 387, all in integer
     * arithmetic.
     */
    private void calculateImageDimensions(Context context) {
        int margin = (int) context.getResources().getDimension(R.dimen.camera_list_margin);
        int numberOfMargins = 3; // 2 sides and 1 across (inner only)
        long totalMargins = margin * numberOfMargins;

        int numberOfColumns = 2;

        imageWidth = MeteoApp.dipToPixels(MeteoApp.getInstance(), Util.getScreenWidthDP(MeteoApp.getInstance())) /
                numberOfColumns - totalMargins / 2l; // Divided by 2 because margins are shared between neighbours

        int imageRatioHeight = 3;
        int imageRatioWidth = 4;

        // 4:3
        imageHeight = imageWidth * imageRatioHeight / imageRatioWidth;
    }

    private void initCamsList() {
        ArrayList<List<Cams>> array = new ArrayList<>();
        titles = new HashMap<>();
        targets = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        // Reads the group keys from list, so list must be set before this runs, as both the
        // constructor and updateData do.
        for (int i = 0; i < list.size(); i++) {

            RealmQuery<Cams> query = realm.where(Cams.class);
            query.equalTo("parentKey", list.get(i).getKey());
            RealmResults<Cams> cams = query.findAll();
            // Every group gets an entry, an empty one when it has no camera, so cams lines up with
            // the positions.
            array.add(realm.copyFromRealm(cams));


        }
        // copyFromRealm makes unmanaged copies, so cams stays readable after this instance is
        // closed.
        realm.close();
        cams = array;

    }


    @Override
    public WebcamsItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cams_single_grid, parent, false);
        return new WebcamsItemHolder(v);
    }

    @Override
    public void onBindViewHolder(WebcamsItemHolder holder, int position) {
        holder.title.setText(list.get(position).getTitle());
        Drawable icon = icons.get(list.get(position).getIconUrl());
        if (icon != null) {
            holder.icon.setImageDrawable(icon);
        } else {
            Glide.with(context).load(list.get(position).getIconUrl()).into(holder.icon);
        }

        // Shows the title from the last finished load at this position, which can belong to a
        // different camera than the one about to load.
        holder.camTitle.setText(titles.get(position));
        // A group without cameras keeps the dummy image.
        if (cams.get(position).isEmpty()) {
            holder.camera.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_dummy_za_kameru));
            return;
        }

        // Each refresh shows the next camera of the group
        MyTarget simpleTarget = new MyTarget(holder, position, cams.get(position).get(counter%cams.get(position).size()).getTitle());
        targets.add(simpleTarget);
        // With counter 5 and a group of 3 cameras, 5 % 3 = 2 picks the third camera for both this
        // URL and the target's title.
        String url = C.HAK_BASE_URL + "/rest/2.7/Webcams?token=" +
                C.HAK_TOKEN + "&id=" + cams.get(position).get(counter%cams.get(position).size()).getCamID();
        BitmapTypeRequest<String> bitmapTypeRequest = Glide.with(context).load(url).asBitmap();
        bitmapTypeRequest.dontAnimate();
        // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves each
        // snapshot's memory.
        bitmapTypeRequest.format(DecodeFormat.PREFER_RGB_565);
        // Memory and disk caching are both turned off, so every bind downloads a fresh snapshot
        // instead of reusing one from an earlier refresh.
        bitmapTypeRequest.skipMemoryCache(true);
        bitmapTypeRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
        // Requests the cell size only when both computed dimensions are positive; otherwise the
        // target decides the size.
        if(imageHeight > 0 && imageWidth > 0) {
            bitmapTypeRequest.override((int) imageWidth, (int) imageHeight);
        }
        bitmapTypeRequest.into(simpleTarget);

    }

    @Override
    public void onViewDetachedFromWindow(WebcamsItemHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Cancels the pending load for this holder so it cannot write into a view that is reused
        // for another position. Breaking right after the remove stops the loop from iterating the
        // changed list.
        for (MyTarget target : targets) {
            if(target.getHolder() == holder) {
                Glide.clear(target);
                targets.remove(target);
                break;
            }
        }
    }

    /**
     * Loads one snapshot into a holder, and remembers the position and camera title from bind time
     * so the result is stored under that position.
     */
    class MyTarget extends SimpleTarget<Bitmap> {
        private WebcamsItemHolder holder;
        private int position;
        private String title;

        public MyTarget(WebcamsItemHolder holder, int position, String title) {
            this.holder = holder;
            this.position = position;
            this.title = title;
        }

        public WebcamsItemHolder getHolder() {
            return holder;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            Drawable backgroundDrawable = new BitmapDrawable(context.getResources(), resource);
            holder.camera.setImageBitmap(resource);
            holder.camTitle.setText(title);
            // Kept so that the next load at this position can show this image from onLoadStarted.
            bitmaps.put(position, backgroundDrawable);
            titles.put(position, title);
            // Removes itself so that targets holds only loads that are still in flight.
            targets.remove(this);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // On failure the holder keeps whatever onLoadStarted put there, either the previous
            // snapshot or the dummy image.
            targets.remove(this);
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            // Keep the last loaded image while the next one is loading
            holder.camera.setImageDrawable(bitmaps.get(position) == null ? ContextCompat.getDrawable(context, R.drawable.icon_dummy_za_kameru) : bitmaps.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void updateData(List<WebCamGroupRealm> list) {
        this.list = list;
        counter = 0;
        initCamsList();
        notifyDataSetChanged();
    }

    public interface ClickCallback {
        void click(int position);
    }

    public class WebcamsItemHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView icon;
        private ImageView camera;
        private TextView camTitle;
        private LinearLayout topLayer;

        public WebcamsItemHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            camera = (ImageView) itemView.findViewById(R.id.camera_img);
            camTitle = (TextView) itemView.findViewById(R.id.cam_title);
            topLayer = (LinearLayout) itemView.findViewById(R.id.top_layer);

            topLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps that arrive while the holder has no adapter position, such as
                    // during removal or before layout.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        clickCallback.click(position);
                    }
                }
            });
        }
    }

    /**
     * Rotates every group by one camera; rebinding all rows starts a new load for each group that
     * has cameras.
     */
    public void updateImages() {
        counter++;
        notifyDataSetChanged();
    }
}
