package com.soldalor.perfectscreenshotadfree;

import android.app.Activity;
import android.os.Bundle;

/**
 * The help screen: how to get a screenshot into a frame.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
