/*
 * Feeds a navigation drawer list: each NavCard is shown through one shared row layout by making
 * only one of five sections visible: header, subscriptions, settings, separator or device. getView
 * reuses or inflates a row and populateCard sets visibility, text and click handlers for the
 * card's type. Clicks call back into the MainActivity given to the constructor, to close the
 * drawer, open the subscription screen, toggle debug mode or load a device. The activity, list,
 * inflater and completion flag are held in static fields, so a newer adapter replaces the values
 * every existing instance reads.
 */
package com.soldalor.pss_common_library.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.R;
import com.soldalor.pss_common_library.objects.AppInfo;
import com.soldalor.pss_common_library.objects.NavCard;
import com.soldalor.pss_common_library.utils.LogUtil;

import java.util.List;

public class NavCardAdapter extends ArrayAdapter<NavCard> {
    private static final String TAG = "NavCard";

    private static LayoutInflater inflater;
    private static MainActivity parentActivity;
    private static List<NavCard> m_thumbs;

    /**
     * Captured once at construction; the subscriptions row's enabled state follows this value for
     * as long as this adapter is in use.
     */
    private static boolean m_webServiceComplete;


    /**
     * The activity must be a MainActivity or the cast throws ClassCastException. Each construction
     * overwrites the static fields for all instances.
     */
    public NavCardAdapter(Activity activity, int resource, List<NavCard> deviceFrameList, boolean webServiceComplete) {
        super(activity, resource, deviceFrameList);
        parentActivity = (MainActivity) activity;
        m_thumbs = deviceFrameList;
        inflater = activity.getLayoutInflater();
        m_webServiceComplete = webServiceComplete;
        LogUtil.i(TAG, TAG);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtil.v(TAG, "getView: " + String.valueOf(position));
        View frameRow = convertView;
        // A recycled row is reused as is; only when the list has none is a new row inflated.
        if (frameRow == null) {
            LogUtil.v(TAG, "inflating");
            frameRow = inflater.inflate(R.layout.nav_card, parent, false);
        }

        LinearLayout card = (LinearLayout) frameRow.findViewById(R.id.nav_card_frame_parent);
        // Each bind sets every section again, because a recycled row may still show the sections
        // of a different card type.
        return populateCard(card, m_thumbs.get(position), m_webServiceComplete);
    }

    private LinearLayout populateCard(LinearLayout card, final NavCard navCard, boolean WebServiceComplete) {
        final RelativeLayout header = (RelativeLayout) card.findViewById(R.id.navCardHeader);
        RelativeLayout subscriptions = (RelativeLayout) card.findViewById(R.id.navCardSubscriptions);
        RelativeLayout settings = (RelativeLayout) card.findViewById(R.id.navCardSettings);
        View separator = (View) card.findViewById(R.id.navCardSeparator);
        final RelativeLayout device = (RelativeLayout) card.findViewById(R.id.navCardDevice);
        ImageView active = (ImageView) card.findViewById(R.id.navCardDeviceActiveIndicator);
        ImageView notActive = (ImageView) card.findViewById(R.id.navCardDeviceNotActiveIndicator);

        // Subscriptions stays disabled until the web service call has completed, so it cannot be
        // used while the list is still loading.
        subscriptions.setEnabled(WebServiceComplete);

        // Listeners are attached on every bind, for every card type, even when their section ends
        // up hidden.
        subscriptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.closeNavDrawer();
                parentActivity.showSelectSlashUpdateActivity();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.sendShortToast("Settings not yet implemented");
            }
        });

        // Any type other than Header, Subscription, Settings or Separator falls through to the
        // device branch, which reads deviceType and isCurrenlyActive.
        if (navCard.navCardType == NavCard.NavCardType.Header) {
            header.setVisibility(View.VISIBLE);
            subscriptions.setVisibility(View.GONE);
            settings.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            device.setVisibility(View.GONE);

            // INVISIBLE rather than GONE keeps the debug label's space, so the header layout does
            // not shift when debug mode toggles.
            TextView tv = (TextView) card.findViewById(R.id.navCardDebugMode);
            if (navCard.debugMode) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.INVISIBLE);
            }

            tv = (TextView) card.findViewById(R.id.navCardVersion);
            tv.setText(AppInfo.APP_NAME + " " + MainActivity.getAppVersionStatic());
            // A long press on the version text toggles debug mode; returning false reports the
            // long press as not handled.
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    parentActivity.toggleDebugMode();
                    return false;
                }
            });
        } else if (navCard.navCardType == NavCard.NavCardType.Subscription) {
            header.setVisibility(View.GONE);
            subscriptions.setVisibility(View.VISIBLE);
            settings.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            device.setVisibility(View.GONE);
        } else if (navCard.navCardType == NavCard.NavCardType.Settings) {
            header.setVisibility(View.GONE);
            subscriptions.setVisibility(View.GONE);
            settings.setVisibility(View.VISIBLE);
            separator.setVisibility(View.GONE);
            device.setVisibility(View.GONE);
        } else if (navCard.navCardType == NavCard.NavCardType.Separator) {
            header.setVisibility(View.GONE);
            subscriptions.setVisibility(View.GONE);
            settings.setVisibility(View.GONE);
            separator.setVisibility(View.VISIBLE);
            device.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.GONE);
            subscriptions.setVisibility(View.GONE);
            settings.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            device.setVisibility(View.VISIBLE);

            TextView tv = (TextView) card.findViewById(R.id.navCardDeviceText);
            tv.setText(navCard.deviceType.toString());
            // The listener captures this bind's navCard, so a recycled row loads the device it now
            // shows, not the one it showed before.
            device.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentActivity.loadNewDevice(navCard.deviceType);
                }
            });

            // Exactly one of the two indicators is visible, depending on whether this device is
            // the active one.
            if (navCard.isCurrenlyActive) {
                active.setVisibility(View.VISIBLE);
                notActive.setVisibility(View.GONE);
            } else {
                active.setVisibility(View.GONE);
                notActive.setVisibility(View.VISIBLE);
            }
        }

        return card;
    }
}
