package com.peltera.watchface.ebonitemight.watchface;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.peltera.watchface.ebonitemight.R;

/**
 * The app's launcher screen: a live preview of the face, redrawn only while the screen shows.
 */
public class PreviewActivity extends Activity {
    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ImageView imageView = findViewById(R.id.preview_image);
        drawWatchFace = new DrawWatchFace(this, imageView, false, getResources().getDisplayMetrics().widthPixels);
        drawWatchFace.createWatch();
    }

    /**
     * Before the setup task has finished, the refresh chain that it starts is the only one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (drawWatchFace.isWatchfaceReady()) {
            drawWatchFace.onVisibilityChanged(true);
            drawWatchFace.start();
        }
    }

    @Override
    protected void onPause() {
        drawWatchFace.endWatchRefresh();
        drawWatchFace.onVisibilityChanged(false);
        super.onPause();
    }
}
