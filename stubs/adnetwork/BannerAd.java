/*
 * Stand-in for the ad network's banner SDK, a service this project does not rebuild: it serves no
 * ads and fetches nothing, it hands out a plain bar labelled as an ad for a placement.
 */
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class BannerAd {

    public static View create(Context context, String placement) {
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setTag(placement);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        banner.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return banner;
    }
}
