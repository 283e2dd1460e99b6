/*
 * A SwipeRefreshLayout whose state saving first turns refreshing off and clears the view's
 * animation, then defers to the superclass, so saving state also stops any running refresh
 * indicator.
 */
package calveno.sevenofnine.agency.calveno.customView;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeRefreshLayoutFix
    extends SwipeRefreshLayout {


    public SwipeRefreshLayoutFix(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        setRefreshing(false);
        clearAnimation();
        return super.onSaveInstanceState();
    }


}
