package unnamed;

import android.view.View;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * ivShuffle: the selected page takes the device's next frame.
 */
public class ShuffleClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public ShuffleClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.shuffleScreenshot(activity);
    }
}
