/*
 * Shows one road webcam image and reloads it on a timer while the fragment is resumed. onCreate
 * reads the "Cam" parcelable argument and computes the target image size, and onCreateView
 * performs the first load. onResume creates a Handler and schedules run, which reloads the image
 * and reschedules itself using the camera's refresh delay; onPause cancels the loop. Each Glide
 * request skips the memory and disk caches, so every load fetches a fresh frame.
 */
package calveno.sevenofnine.agency.calveno.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.model.hak.Cams;

public class CameraViewFragment extends Fragment implements Runnable{
    private Cams cam;
    private Handler handler;

    private View rootView;
    private ImageView camImg;

    /**
     * Target size in pixels, set once in onCreate and applied only when loadImage accepts it.
     */
    private long imageHeight;
    private long imageWidth;

    public CameraViewFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cam = getArguments().getParcelable("Cam");
        calculateImageDimensions();
    }

    /**
     * Width is the screen width in pixels minus the card elevation and margin on both sides, and
     * height is three quarters of that. For example, a 700 px screen with elevation 4 and margin
     * 16 gives 700 − 40 = 660 wide and 495 high.
     */
    private void calculateImageDimensions() {
        int frameMargin = 2 * ((int) getResources().getDimension(R.dimen.map_card_elevation) + (int) getResources().getDimension(R.dimen.map_card_margin));
        imageWidth = MeteoApp.dipToPixels(MeteoApp.getInstance(), Util.getScreenWidthDP(MeteoApp.getInstance())) - frameMargin;
        imageHeight = (imageWidth * 3) / 4;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler = new Handler();
        // The handler exists only between onResume and onPause, so run can fire only while the
        // fragment is visible.
        handler.postDelayed(this, cam.getRefreshDelay());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending callback before clearing the field stops run from calling
        // postDelayed on a null handler.
        handler.removeCallbacks(this);
        handler = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_camera_view, container, false);
        camImg = (ImageView) rootView.findViewById(R.id.cam_img);

        loadImage();
        return rootView;
    }

    @Override
    public void run() {
        loadImage();
        // Rescheduling after each load forms the refresh loop, one image every getRefreshDelay
        // milliseconds.
        handler.postDelayed(this, cam.getRefreshDelay());
    }

    private void loadImage(){
        String url = C.HAK_BASE_URL + "/rest/2.7/Webcams?token="  + C.HAK_TOKEN + "&id=" + cam.getCamID();
        // The current drawable is used as the placeholder, so the previous frame stays visible
        // while the next one loads. The dummy camera icon appears only before the first image.
        BitmapRequestBuilder requestBuilder = Glide.with(getContext())
                .load(url)
                .asBitmap()
                .placeholder(camImg.getDrawable() != null ? camImg.getDrawable() : ContextCompat.getDrawable(getContext(), R.drawable.icon_dummy_za_kameru))
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        // The computed size is applied only when it is positive and under 720 px wide; otherwise
        // Glide sizes the bitmap from the view.
        if(imageHeight > 0 && imageWidth > 0 && imageWidth < 720){
            requestBuilder.override((int) imageWidth, (int) imageHeight);
        }
        requestBuilder.into(camImg);
    }
}
