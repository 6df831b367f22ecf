/*
 * A video view whose measurement can override VideoView's own sizing once a nonzero picture mode
 * and the video dimensions are set. It either scales to cover the offered area or takes exactly
 * the offered size.
 */
package org.velderen.yingku.tv;

import android.content.Context;
import android.widget.VideoView;

final class CinemaVideoView extends VideoView implements PlaybackEngine {
    int picture = 0, videoWidth = 0, videoHeight = 0;
    CinemaVideoView(Context context) { super(context); }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Picture 0, or an unknown video size, keeps the default sizing. Any nonzero mode other
        // than 1 takes the full offered width and height.
        if (picture != 0 && videoWidth > 0 && videoHeight > 0) {
            int limitWidth = MeasureSpec.getSize(widthSpec), limitHeight = MeasureSpec.getSize(heightSpec);
            if (picture == 1) {
                // Mode 1 scales by the larger ratio so the video covers the whole area. Example:
                // 1920×1080 offered for 640×480 video gives a scale of 3, so the view measures
                // 1920×1440.
                float scale = Math.max((float)limitWidth / videoWidth, (float)limitHeight / videoHeight);
                limitWidth = Math.round(videoWidth * scale); limitHeight = Math.round(videoHeight * scale);
            }
            setMeasuredDimension(limitWidth, limitHeight); return;
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
