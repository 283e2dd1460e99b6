/*
 * Shows one grid cell per webcam root, with the root's name, its logo and one camera snapshot
 * loaded through Glide. Building the adapter or calling updateData copies each root's Cams rows
 * out of Realm into a list that is indexed by position, like the roots. Each bind picks camera
 * counter % cameraCount for its position, so updateImages, which increments counter and rebinds,
 * cycles every root through its cameras. Pending MyTarget loads stay in targets until they finish,
 * fail or their view detaches. A finished load records its bitmap and title by position, and the
 * next load for that position starts from that snapshot instead of the dummy image.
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
import calveno.sevenofnine.agency.calveno.model.hak.WebCamRootRealm;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebcamsRootAdapter extends RecyclerView.Adapter<WebcamsRootAdapter.WebcamsItemHolder> {

    public interface ClickCallback {
        void click(int position);
    }

    private ClickCallback clickCallback;
    private List<WebCamRootRealm> list;
    private Context context;
    /**
     * Logos from Util.getHighWayLogos, keyed by a root's icon URL; a missing key makes
     * onBindViewHolder load that URL with Glide instead.
     */
    private HashMap<String, Drawable> icons;
    /**
     * Rotation index shared by all positions; with 3 cameras and counter 4, the camera at index 4
     * % 3 = 1 is shown.
     */
    private int counter = 0;
    /**
     * Camera title per position, stored only when its snapshot finishes loading and recreated
     * empty by every initCamsList.
     */
    private HashMap<Integer, String> titles;
    /**
     * Last loaded snapshot per position, which onLoadStarted shows while the next one loads.
     */
    private HashMap<Integer, Drawable> bitmaps;

    /**
     * Detached Cams copies per root, in the same order as list.
     */
    private ArrayList<List<Cams>> cams;
    private long imageWidth;
    private long imageHeight;
    /**
     * Targets with a load in flight, searched by onViewDetachedFromWindow to cancel the load of a
     * detached holder.
     */
    private List<MyTarget> targets;

    public WebcamsRootAdapter(Context context, ClickCallback clickCallback, List<WebCamRootRealm> list) {
        this.context = context;
        this.clickCallback = clickCallback;
        bitmaps = new HashMap<>();
        this.list = list;
        icons = Util.getHighWayLogos(context);
        initCamsList();
        calculateImageDimensions(context);
    }

    private void calculateImageDimensions(Context context) {
        int margins = (int) context.getResources().getDimension(R.dimen.camera_list_margin);
        long availableMargins = margins * 3;
        // Example: a 1080 px wide screen and a 16 px margin give availableMargins 48, imageWidth
        // 540 - 24 = 516 and imageHeight 516 * 3 / 4 = 387.
        long parentWidth = MeteoApp.dipToPixels(MeteoApp.getInstance(), Util.getScreenWidthDP(MeteoApp.getInstance()));
        // two images per row, sharing the horizontal margins, with a 4:3 aspect ratio
        imageWidth = parentWidth / 2 - availableMargins / 2;
        imageHeight = imageWidth * 3 / 4;
    }


    @Override
    public WebcamsItemHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cams_single_grid, parent, false);
        return new WebcamsItemHolder(view);
    }

    /**
     * Runs a Realm query for each root by its key. Roots with no matching Cams rows add an empty
     * entry, so cams lines up with the positions.
     */
    private void initCamsList() {
        ArrayList<List<Cams>> cams = new ArrayList<>();
        titles = new HashMap<>();
        targets = new ArrayList<>();
        // copyFromRealm returns unmanaged copies, so the rows stay readable after the Realm is
        // closed below.
        Realm realm = Realm.getDefaultInstance();
        for (int i = 0; i < list.size(); i++) {
            RealmQuery<Cams> query = realm.where(Cams.class);
            query.equalTo("rootKey", list.get(i).getKey());
            RealmResults<Cams> results = query.findAll();
            cams.add(realm.copyFromRealm(results));
        }
        realm.close();
        this.cams = cams;
    }

    @Override
    public void onBindViewHolder(final WebcamsItemHolder holder, final int position) {
        final String title = list.get(position).getName();
        holder.title.setText(title);

        Drawable icon = icons.get(list.get(position).getIconUrl());
        if (icon != null) {
            holder.icon.setImageDrawable(icon);
        } else {
            Glide.with(context)
                    .load(list.get(position).getIconUrl())
                    .into(holder.icon);
        }

        // Shows the title saved by the last finished load, or nothing for a position whose
        // snapshot has not loaded yet.
        holder.camTitle.setText(titles.get(position));
        // A root without cameras keeps the dummy image.
        if (cams.get(position).isEmpty()) {
            holder.camera.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_dummy_za_kameru));
            return;
        }
        // The same counter picks both this title and the camera ID in the URL below, so they
        // belong to the same camera.
        MyTarget target = new MyTarget(holder, position, cams.get(position).get(counter % cams.get(position).size()).getTitle());
        targets.add(target);
        String camUrl = C.HAK_BASE_URL + "/rest/2.7/Webcams?token=" + C.HAK_TOKEN + "&id=" + cams.get(position).get(counter % cams.get(position).size()).getCamID();
        BitmapTypeRequest<String> request = Glide
                .with(context)
                .load(camUrl)
                .asBitmap();
        // With memory and disk caching off, every rotation downloads the current snapshot, and
        // RGB_565 uses 2 bytes per pixel instead of the 4 that ARGB_8888 uses.
        request.dontAnimate();
        request.format(DecodeFormat.PREFER_RGB_565);
        request.skipMemoryCache(true);
        request.diskCacheStrategy(DiskCacheStrategy.NONE);
        // Resizing is skipped when the margins leave no positive width, for example on a very
        // narrow screen.
        if (imageWidth > 0 && imageHeight > 0) {
            request.override((int) imageWidth, (int) imageHeight);
        }
        request.into(target);
    }

    @Override
    public void onViewDetachedFromWindow(WebcamsItemHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Only the first target of this holder is cleared, and the return right after remove ends
        // the loop before it can read the changed list.
        for (MyTarget target : targets) {
            if (holder == target.getHolder()) {
                Glide.clear(target);
                targets.remove(target);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Resets the rotation and rebuilds cams before notifying, so a bind never reads cams for the
     * old roots.
     */
    public void updateData(List<WebCamRootRealm> list) {
        this.list = list;
        counter = 0;
        initCamsList();
        notifyDataSetChanged();
    }

    /**
     * Each call moves every root with cameras on to its next camera; roots without cameras keep
     * the dummy image.
     */
    public void updateImages() {
        counter++;
        notifyDataSetChanged();
    }

    /**
     * Links one Glide load to the holder, position and camera title it was started for.
     */
    class MyTarget extends SimpleTarget<Bitmap> {

        private String title;
        private int position;
        private WebcamsItemHolder holder;

        public MyTarget(WebcamsItemHolder holder, int position, String title) {
            this.holder = holder;
            this.position = position;
            this.title = title;
        }


        @Override
        public void onLoadStarted(Drawable placeholder) {
            Drawable dummy = null;
            if (bitmaps.get(position) != null) {
                dummy = bitmaps.get(position);
            } else {
                dummy = ContextCompat.getDrawable(context, R.drawable.icon_dummy_za_kameru);
            }
            holder.camera.setImageDrawable(dummy);
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // The title is set only here, so the text and the snapshot change together; a failed
            // load keeps the old title and the placeholder image.
            holder.camera.setImageBitmap(resource);
            holder.camTitle.setText(title);
            Drawable bitmap = new BitmapDrawable(context.getResources(), resource);
            bitmaps.put(position, bitmap);
            titles.put(position, title);
            targets.remove(this);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            targets.remove(this);
        }

        public WebcamsItemHolder getHolder() {
            return holder;
        }
    }

    public class WebcamsItemHolder extends RecyclerView.ViewHolder {

        private TextView title, camTitle;
        private ImageView icon, camera;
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
                    // At RecyclerView.NO_POSITION the holder is no longer bound to an item, so the
                    // click is ignored.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    clickCallback.click(pos);
                }
            });

        }
    }
}
