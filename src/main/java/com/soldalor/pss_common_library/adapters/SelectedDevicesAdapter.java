/*
 * Shows the device list of the update screen, where each FrameList is either a heading or a device
 * card with download progress, a selection checkbox and delete and reset actions. getView reuses
 * or inflates a row and populateCard fills it, caching the name and checkbox views in a holder
 * stored in the card's tag. Checking a box changes the FrameList and the saved device selection,
 * then asks the UpdateActivity to refresh that entry unless a download is running. Deleting and
 * resetting remove the device's stored images, set the activity's m_ForceReload flag and refresh
 * the entry. State lives in static fields that each new adapter overwrites.
 */
package com.soldalor.pss_common_library.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.R;
import com.soldalor.pss_common_library.UpdateActivity;
import com.soldalor.pss_common_library.objects.DeviceCardViewHolder;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.FrameList;
import com.soldalor.pss_common_library.utils.FileUtil;
import com.soldalor.pss_common_library.utils.FontUtil;
import com.soldalor.pss_common_library.utils.LogUtil;
import com.soldalor.pss_common_library.utils.PreferencesUtil;

import java.util.Iterator;
import java.util.List;

public class SelectedDevicesAdapter extends ArrayAdapter<FrameList> {
    private static final String TAG = "SelectedDevicesAdapter";
    private static LayoutInflater inflater;
    private static UpdateActivity parentActivity;
    private static List<FrameList> m_deviceFrameList;
    private static PreferencesUtil prefs;

    /**
     * The activity must be an UpdateActivity or the cast throws ClassCastException; the
     * PreferencesUtil built here is shared by every listener this adapter attaches.
     */
    public SelectedDevicesAdapter(Activity activity, int resource, List<FrameList> deviceFrameList) {
        super(activity, resource, deviceFrameList);
        parentActivity = (UpdateActivity) activity;
        m_deviceFrameList = deviceFrameList;
        inflater = activity.getLayoutInflater();
        prefs = new PreferencesUtil(parentActivity);
        LogUtil.i(TAG, TAG);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View frameRow = convertView;
        if (frameRow == null) {
            frameRow = inflater.inflate(R.layout.card_selected_device, parent, false);
        }

        LinearLayout card = (LinearLayout) frameRow.findViewById(R.id.card_frame_parent);

        return populateCard(card, m_deviceFrameList.get(position), position);
    }


    private LinearLayout populateCard(LinearLayout card, final FrameList frameList, final int position) {
        final MainActivity.DeviceType dt = MainActivity.getDeviceType(frameList.DeviceName);
        DeviceCardViewHolder vh;
        // The holder is built only the first time a card is bound and is saved in the tag at the
        // end of either branch, so later binds skip the view lookups.
        if (card.getTag() == null) {
            vh = new DeviceCardViewHolder();
            vh.deviceName = (TextView) card.findViewById(R.id.deviceName);
            vh.isSelected = (CheckBox) card.findViewById(R.id.chkSelected);
        } else {
            vh = (DeviceCardViewHolder) card.getTag();
        }
        final DeviceCardViewHolder holder = vh;
        LinearLayout llHeader = (LinearLayout) card.findViewById(R.id.llCardHeader);
        LinearLayout llDeviceData = (LinearLayout) card.findViewById(R.id.llDeviceData);
        // Every card type other than Device is drawn as a heading, hiding the device data section.
        if (frameList.getCardType() != FrameList.CardType.Device) {
            llHeader.setVisibility(View.VISIBLE);
            llDeviceData.setVisibility(View.GONE);

            TextView tv = (TextView) card.findViewById(R.id.Heading);
            tv.setText(frameList.getHeaderText());
            tv.setTypeface(FontUtil.getRobotoTypeface(FontUtil.enRobotFont.condensedItalic));

            card.setTag(vh);
        } else {
            llHeader.setVisibility(View.GONE);
            llDeviceData.setVisibility(View.VISIBLE);

            vh.deviceName.setText(frameList.DeviceName);

            ProgressBar pb = (ProgressBar) card.findViewById(R.id.progressBar);
            pb.setMax(100);
            // The percentage text is read back from the bar, so it shows the value the bar
            // actually holds.
            int progress = frameList.getUpToDatePercent();
            pb.setProgress(progress);
            TextView tv = (TextView) card.findViewById(R.id.percentStatus);
            tv.setText(String.valueOf(pb.getProgress()) + "%");

            tv = (TextView) card.findViewById(R.id.updateStatus);

            // The colour is reset to gray on every bind, because a recycled row may still be red
            // from another device.
            tv.setTextColor(getColor(parentActivity.getApplicationContext(), R.color.gray));
            // A non-empty status text takes priority over the counts. Otherwise, with 3 of 10
            // frames downloaded the text reads "3 of 10 assets are current", shown in red only
            // when the device is selected.
            if (!frameList.getStatusText().isEmpty()) {
                tv.setText(frameList.getStatusText());
            } else {
                if (frameList.getUpToDatePercent() < 100) {
                    tv.setText(frameList.downloadedFrames + " of " + frameList.getTotalFrames() + " assets are current");
                    if (frameList.isSelected)
                        tv.setTextColor(getColor(parentActivity.getApplicationContext(), R.color.theme_red));
                } else {
                    tv.setText("All " + frameList.getTotalFrames() + " assets are current");
                }
            }


            ProgressBar updatingBar = (ProgressBar) card.findViewById(R.id.percentProgressBar);
            if (!frameList.isUpdating)
                updatingBar.setVisibility(View.INVISIBLE);
            else
                updatingBar.setVisibility(View.VISIBLE);

            tv = (TextView) card.findViewById(R.id.magicNumberUpdateStatus);
            // The layout tweak label shows only for a selected device that has a tweak and is
            // fully up to date.
            if (frameList.hasLayoutTweak() && frameList.isSelected && frameList.getUpToDatePercent() == 100)
                tv.setVisibility(View.VISIBLE);
            else
                tv.setVisibility(View.INVISIBLE);

            // The checkbox cannot be changed while a download runs.
            vh.isSelected.setEnabled(!parentActivity.m_downloadInProgress);
            // The listener is attached before the setChecked call below, so binding a recycled row
            // whose box held the other state fires it. That saves this device's selection again
            // and, when no download runs, calls updateFrameList.
            vh.isSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    frameList.isSelected = isChecked;
                    // CompoundButton ignores setChecked when the state does not change, so this
                    // call does not fire the listener again.
                    holder.isSelected.setChecked(isChecked);

                    LogUtil.d(TAG, "CHECKED PRS: " + String.valueOf(isChecked));
                    LogUtil.d(TAG, "POSITION   : " + String.valueOf(position));
                    LogUtil.d(TAG, "FL DEVICE  : " + frameList.DeviceName);
                    LogUtil.d(TAG, "POS DEVICE : " + m_deviceFrameList.get(position).DeviceName);

                    // The saved selection is keyed by the device type derived from DeviceName, not
                    // by list position.
                    if (isChecked) {
                        prefs.addSelectedDevice(dt);
                    } else {
                        prefs.removeSelectedDevice(dt);
                    }
                    if (!parentActivity.m_downloadInProgress)
                        parentActivity.updateFrameList(frameList);
                }
            });

            vh.isSelected.setChecked(frameList.isSelected);

            tv = (TextView) card.findViewById(R.id.tvDelete);
            // Delete is offered only when some frames are on disk and the device is not Generic;
            // the click listener is attached either way.
            if (frameList.downloadedFrames > 0 && (dt != MainActivity.DeviceType.Generic)) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order matters: files are removed first, then markAsDeleted updates the
                    // entry, the checkbox is synced to its new isSelected value, and the device is
                    // dropped from the saved selection before the refresh.
                    FileUtil.deleteDeviceImages(frameList);
                    frameList.markAsDeleted();
                    holder.isSelected.setChecked(frameList.isSelected);
                    prefs.removeSelectedDevice(dt);
                    // m_ForceReload is set both before and after updateFrameList, so it is true
                    // when this handler returns whatever the refresh does with it.
                    parentActivity.m_ForceReload = true;
                    parentActivity.sendToast("Deleted " + dt.toString(), Toast.LENGTH_SHORT);
                    parentActivity.updateFrameList(frameList);
                    parentActivity.m_ForceReload = true;
                }
            });

            tv = (TextView) card.findViewById(R.id.jackItUp);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets a device so every frame looks outdated on the next update: its images
                    // are removed and each stored hash is overwritten, so no expected hash will
                    // match a downloaded file.
                    FileUtil.deleteDeviceImages(frameList);

                    // corrupt every stored hash so all frames are treated as outdated
                    Iterator<FrameDetails> frameDetailsIterator = frameList.FrameDetailsList.iterator();
                    // The images were deleted above, so none counts as downloaded.
                    while (frameDetailsIterator.hasNext()) {
                        FrameDetails frameDetails = frameDetailsIterator.next();
                        frameDetails.FrameHash = "all_jacked_up";
                        // The count is reset inside the loop, so a FrameList with no frame details
                        // keeps its old downloadedFrames value.
                        frameList.downloadedFrames = 0;
                    }
                    parentActivity.sendToast("Jacked " + dt.toString(), Toast.LENGTH_SHORT);
                    // The reload flag is set before updateFrameList so the refresh sees it.
                    parentActivity.m_ForceReload = true;
                    parentActivity.updateFrameList(frameList);
                }
            });

            card.setTag(vh);
        }
        return card;
    }

    /**
     * ContextCompat resolves the colour resource across API levels, so callers need no version
     * checks.
     */
    public static final int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }


}
