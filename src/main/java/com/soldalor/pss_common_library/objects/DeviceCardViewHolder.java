package com.soldalor.pss_common_library.objects;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The views of a device card that SelectedDevicesAdapter looks up once and keeps in the card's tag.
 */
public class DeviceCardViewHolder {
    public TextView deviceName;
    public CheckBox isSelected;
}
