package unnamed;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soldalor.perfectscreenshotadfree.MainActivity;

/**
 * Sends the app's local broadcast; its extra EXTRA_ACTION carries RELOAD, SHUFFLE or STATUS.
 */
public class AppBroadcastRunnable implements Runnable {
    public static final String EXTRA_ACTION = "action";
    private final MainActivity activity;
    private final String action;

    public AppBroadcastRunnable(MainActivity activity, String action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        Intent intent = new Intent(MainActivity.BROADCAST_INTENT_FILTER);
        intent.putExtra(EXTRA_ACTION, action);
        // The same manager as MainActivity.mBroadcaster, which onCreate sets only after it has
        // started the first render, and not at all when it opens the picker at once.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
    }
}
