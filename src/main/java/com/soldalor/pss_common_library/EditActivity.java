/*
 * Lets the user adjust how a captured screenshot is composed into a preview image: 3D rotation,
 * distortion, opacity, position and scale over a background, a drop shadow, and a frame colour.
 * onCreate loads the starting values from SessionData's AdvancedCustomizations and the current
 * screen's prepared bitmaps. registerListeners then wires the seek bars, step buttons, colour
 * chips and tab labels. Each seek-bar change or colour pick writes a field and calls
 * updateSampleImage, which rebuilds the preview from the source bitmaps and posts it to the
 * ImageView. A Timer thread polls every 100 ms to fade a value indicator two seconds after the
 * last change. Save copies the fields back into SessionData before leaving.
 */
package com.soldalor.pss_common_library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.Magic;
import com.soldalor.pss_common_library.utils.FileUtil;
import com.soldalor.pss_common_library.utils.ImageUtil;
import com.soldalor.pss_common_library.utils.LogUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Code here runs on the UI thread, on a one-off blur thread and on the indicator Timer thread.
 * Because of this, view changes are posted through runOnUiThread in setImageView, fadeView, the
 * circular animations, updateSampleImage and sendToast.
 */
public class EditActivity extends ActionBarActivity {
    private static final String TAG = "EditActivity";
    private final static int maxSize = 1024;
    /**
     * Snapshot of the saved customizations read in onCreate. The Save handler fetches a fresh
     * instance from SessionData instead of writing through this field.
     */
    SessionData.AdvancedCustomizations ac;
    private Magic magic;
    /**
     * Both are copied from the current screen in onCreate. deviceType decides whether
     * updateSampleImage takes the frameless (Naked) path or draws onto a device frame.
     */
    private MainActivity.Orientation orientation;
    private MainActivity.DeviceType deviceType;
    private FrameDetails frameDetails;
    /**
     * Live slider values. The defaults below are replaced in onCreate by the saved values. Apart
     * from the clamps and offsets in seekChanged, each one holds the bar's raw progress.
     */
    private int SC = 100;
    private int LR = 50;
    private int UD = 50;
    private int A = 255;
    private int BGA = 255;
    private int D = 100;
    /**
     * Rotation angles stored as progress minus 180, so a bar at its 180 position means no
     * rotation. registerListeners adds the 180 back when it positions the bars.
     */
    private int X;
    private int Y;
    private int Z;
    private int SSC = 100;
    private int SLR = 45;
    private int SUD = 55;
    private int SA = 255;
    /**
     * Read from SessionData in onCreate. Each flag is paired with a non-null check on its bitmap
     * before that layer is drawn or its controls are shown.
     */
    private boolean useGlare;
    private boolean useShadow;
    private boolean useDropShadow;
    private boolean useBackground;
    /**
     * First loaded from the wallpaper file in onCreate. Every updateSampleImage replaces it with
     * currentScreen.editBg.
     */
    private Bitmap background;
    /**
     * Scratch canvas holding the positioned drop shadow before the screenshot is laid over it.
     */
    private Bitmap workingBitmap;
    /**
     * The composite being built; the finished value is what gets posted to imageView.
     */
    private Bitmap workingScreenshot;
    /**
     * Per-redraw working copies of currentScreen's edit bitmaps. updateSampleImage reassigns them
     * at its start, so the alpha and resizing applied in one redraw don't carry into the next.
     */
    private Bitmap baseScreenshot;
    private Bitmap baseDevice;
    private Bitmap baseGlare;
    private Bitmap baseDropShadow;
    private Bitmap baseShadow;
    /**
     * Name of the panel currently open in tab mode, or empty when none is open. toggleUi compares
     * against it before switching and updates it last.
     */
    private String selectedControls = "";
    /**
     * Wall-clock deadline in milliseconds after which the timer fades the indicator. It is written
     * from both the UI thread and the timer thread, under this activity's lock.
     */
    private long indicatorFadeMillis = 0;
    /**
     * Fades the indicator; cancelled when the activity is destroyed.
     */
    private Timer timer;
    /**
     * Tab labels carry their mode name ("ROTATE", "MOVE", "TWEAK", "SHADOW", "CHAMELEON") as a
     * tag. noHide is false here, so opening one panel closes the others.
     */
    private View.OnClickListener textViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sMode = v.getTag().toString();
            toggleUi(sMode, false);
        }
    };
    /**
     * Steps a rotation or distortion bar by one. Changing the progress this way fires seekChanged
     * just as a drag would, so the field, indicator and preview are all updated there. The tags
     * are tested one after another, but a button carries a single tag, so only one branch acts.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String selected = v.getTag().toString();
            if (selected.equalsIgnoreCase("DDEC")) {
                SeekBar sb = (SeekBar) findViewById(R.id.seekBarD);
                sb.setProgress(sb.getProgress() - 1);
            }
            if (selected.equalsIgnoreCase("DINC")) {
                SeekBar sb = (SeekBar) findViewById(R.id.seekBarD);
                sb.setProgress(sb.getProgress() + 1);
            }


            selected = v.getTag().toString();
            if (selected.equalsIgnoreCase("XDEC")) {
                SeekBar sb = (SeekBar) findViewById(R.id.seekBarX);
                sb.setProgress(sb.getProgress() - 1);
            }
            if (selected.equalsIgnoreCase("XINC")) {
                SeekBar sb = (SeekBar) findViewById(R.id.seekBarX);
                sb.setProgress(sb.getProgress() + 1);
            }

            selected = v.getTag().toString();
            if (selected.equalsIgnoreCase("YDEC")) {
                SeekBar sb = (SeekBar) findViewById(R.id.seekBarY);
                sb.setProgress(sb.getProgress() - 1);
            }
            if (selected.equalsIgnoreCase("YINC")) {
                SeekBar sb = (SeekBar) findViewById(R.id.seekBarY);
                sb.setProgress(sb.getProgress() + 1);
            }

            selected = v.getTag().toString();
            if (selected.equalsIgnoreCase("ZDEC")) {
                SeekBar sb = (SeekBar) findViewById(R.id.seekBarZ);
                sb.setProgress(sb.getProgress() - 1);
            }
            if (selected.equalsIgnoreCase("ZINC")) {
                SeekBar sb = (SeekBar) findViewById(R.id.seekBarZ);
                sb.setProgress(sb.getProgress() + 1);
            }
        }
    };
    /**
     * Central handler for all thirteen seek bars, which are told apart by their tag. It stores the
     * new value, refreshes the dimensions readout, marks the navigation drawer for reload, redraws
     * the preview, and shows a short summary for the group the moved bar belongs to.
     */
    private SeekBar.OnSeekBarChangeListener seekChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // The tag is upper-cased and then compared case-insensitively, so mixed-case tags in
            // the layout still match.
            String seekTag = seekBar.getTag().toString();
            seekTag = seekTag.toUpperCase();

            String indicatorString = "";

            if (seekTag.equalsIgnoreCase("A")) {
                A = i;
            }
            if (seekTag.equalsIgnoreCase("BGA")) {
                BGA = i;
            }
            if (seekTag.equalsIgnoreCase("SC")) {
                // Scale is floored at 25. Progress 10 stores SC = 25, while the bar itself still
                // shows 10.
                SC = i;
                if (i < 25) { SC = 25; }
            }
            if (seekTag.equalsIgnoreCase("LR")) {
                LR = i;
            }
            if (seekTag.equalsIgnoreCase("UD")) {
                UD = i;
            }
            if (seekTag.equalsIgnoreCase("SSC")) {
                // The shadow scale has the same floor of 25 as SC.
                SSC = i;
                if (i < 25) {
                    SSC = 25;
                }
            }
            if (seekTag.equalsIgnoreCase("SLR")) {
                SLR = i;
            }
            if (seekTag.equalsIgnoreCase("SUD")) {
                SUD = i;
            }
            if (seekTag.equalsIgnoreCase("SA")) {
                SA = i;
            }
            if (seekTag.equalsIgnoreCase("D")) {
                // Distortion has the same floor. updateSampleImage divides D by 4, so the smallest
                // value reaching rotateBitmap is 25 / 4 = 6.
                D = i;
                if (D < 25) {
                    D = 25;
                }
            }
            if (seekTag.equalsIgnoreCase("X")) {
                // Example: progress 200 gives X = 20, and progress 0 gives X = −180. Y and Z below
                // work the same way.
                X = i - 180;
            }
            if (seekTag.equalsIgnoreCase("Y")) {
                Y = i - 180;
            }
            if (seekTag.equalsIgnoreCase("Z")) {
                Z = i - 180;
            }

            // Full readout of every value, where O is opacity A and BGO is background opacity BGA.
            // It is rewritten on every change, whichever bar moved.
            TextView tvDimens = (TextView) findViewById(R.id.dimens);
            tvDimens.setText(
                "X=" + X
                + " | Y=" + Y
                + " | Z=" + Z
                + " | D=" + D
                + " | O=" + A
                + " | LR=" + LR
                + " | UD=" + UD
                + " | SC=" + SC
                + " | BGO=" + BGA
                + " | SUD=" + SUD
                + " | SLR=" + SLR
            );

            // Static flag on MainActivity; it is set on any slider move, even if the user later
            // cancels.
            MainActivity.m_reloadNavDrawer = true;

            // Rebuilds the whole composite on every progress step, on the thread that delivered
            // the event.
            updateSampleImage();


            // The indicator text depends on which group the tag belongs to. A tag in no group
            // leaves the string empty, and showIndicator still makes the view visible with that
            // empty text.
            if (
                      seekTag.equalsIgnoreCase("SSC")
                    | seekTag.equalsIgnoreCase("SLR")
                    | seekTag.equalsIgnoreCase("SUD")
                    | seekTag.equalsIgnoreCase("SA")
                ) {
                indicatorString =
                        "Scale=" + SSC
                                + " | LR=" + SLR
                                + " | UD=" + SUD
                                + " | Opacity" + SA
                ;
            }

            // Rotation bars and their step buttons both land here.
            if (
                    seekTag.equalsIgnoreCase("X")
                 || seekTag.equalsIgnoreCase("Y")
                 || seekTag.equalsIgnoreCase("Z")
                ) {
                indicatorString =
                        "X=" + X
                                + " | Y=" + Y
                                + " | Z=" + Z
                ;
            }

            // Position of the screenshot over the background.
            if (
                    seekTag.equalsIgnoreCase("LR")
                 || seekTag.equalsIgnoreCase("UD")
            ) {
                indicatorString =
                        "LR=" + LR
                                + " | UD=" + UD;
                ;
            }

            // Appearance values from the tweak and move panels share one summary.
            if (
                    seekTag.equalsIgnoreCase("SC")
                 || seekTag.equalsIgnoreCase("A")
                 || seekTag.equalsIgnoreCase("BGA")
                 || seekTag.equalsIgnoreCase("D")
              ) {
                indicatorString =
                        "Scale=" + SC
                                + " | Opacity=" + A
                                + " | Bg Opacity=" + BGA
                                + " | Distort=" + D;
                ;
            }


            // Also pushes the fade deadline two seconds ahead, so the indicator stays up while the
            // user keeps dragging.
            showIndicator(indicatorString);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Preview target; updateSampleImage sets it only through runOnUiThread.
     */
    ImageView imageView;

    SessionData sd;

    /**
     * Static, so it is shared by every instance. onCreate reassigns it from SessionData before any
     * other method reads it.
     */
    private static SessionData.CurrentScreen currentScreen;

    /**
     * Colour applied to a chameleon frame in updateSampleImage. It starts from the saved value, is
     * zeroed for other frames, and is then overwritten by populateSmartColorBox with the colour of
     * whichever chip is selected.
     */
    private int deviceColorInt;
    /**
     * Chip name such as "SMART_COLOR_VIBRANT". This name, not deviceColorInt, is what Save writes
     * back.
     */
    private String deviceColorString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SessionData and the current screen must be fetched first, because almost everything
        // below reads from them.
        sd = SessionData.getInstance(this);
        currentScreen = sd.getCurrentScreen();

        // Setting the deadline two seconds out keeps the first timer ticks from fading the
        // indicator before any change has happened.
        Calendar calendar = Calendar.getInstance();
        indicatorFadeMillis = calendar.getTimeInMillis() + 2000;

        // The first run comes after 100 ms and then every 100 ms, on the Timer's own thread. The
        // timer is cancelled in onDestroy.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                hideIndicator();
            }
        }, 100, 100);

        // Must come before any findViewById call below.
        setContentView(R.layout.activity_edit);

        findViewById(R.id.adView).setVisibility(View.GONE);

        deviceType = currentScreen.deviceType;
        orientation = currentScreen.orientation;

        magic = MainActivity.m_Magic;

        // Restores the values saved by an earlier Save, so reopening the screen resumes where the
        // user left off.
        ac = sd.getAdvancedCustomizations();
        X = ac.rotX;
        Y = ac.rotY;
        Z = ac.rotZ;
        D = ac.rotD;

        A = ac.alpha;
        BGA = ac.alphaBackground;
        LR = ac.screenLeftRightPercent;
        UD = ac.screenDownUpPercent;
        SC = ac.scale;
        deviceColorInt = ac.deviceColor;

        SSC = ac.shadowScale;
        SLR = ac.shadowLeftRightPercent;
        SUD = ac.shadowDownUpPercent;
        SA = ac.shadowAlpha;

        frameDetails = currentScreen.frameDetails;

        // Only chameleon frames are tinted; other frames get colour 0 here.
        if (!frameDetails.isChameleonFrame()) {
            deviceColorInt = 0;
        }

        useGlare = sd.getUseGlare();
        useShadow = sd.getUseShadow();
        useDropShadow = sd.getUseDropShadow();
        useBackground = sd.getUseCustomImage();

        imageView = (ImageView) findViewById(R.id.editImageView);

        // Loads the wallpaper and scales it to 1126 in landscape orientation. Any exception is
        // logged and leaves background null.
        try {
            background = ImageUtil.getBitmapFromPath(FileUtil.getWallpaperFile(), false);
            background = ImageUtil.getResizedBitmap(background, MainActivity.Orientation.LANDSCAPE, 1126.0);

        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
            background = null;

        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
            background = null;

        }

        // If editSS is missing, the screen shows a toast and stops here, so no listeners or
        // controls are set up.
        baseScreenshot = currentScreen.editSS;
        baseDevice = currentScreen.editDevice;
        baseGlare = currentScreen.editGlare;
        baseShadow = currentScreen.editShadow;
        baseDropShadow = currentScreen.editDropShadow;

        if (baseScreenshot == null) {
            sendLongToast(getString(R.string.edit_image_null_base_screenshot));
        } else {
            ImageView backgroundFilter = (ImageView) findViewById(R.id.ivCurrentScreenBackgroundFilter);
            // Tints the backdrop filter with the screenshot's muted palette colour.
            backgroundFilter.setBackgroundColor(currentScreen.getColor(currentScreen.COLOR_ID_MUTED));

            // The order matters: updateColorBox("") reads the saved colour, marks its chip and
            // draws the first preview. That call sets background to currentScreen.editBg before
            // buildUIControls tests it.
            blurScreenShotBackground();
            recolorDeviceFrame();

            updateColorBox("");

            // Listeners are attached before buildUIControls, which may call toggleUi.
            registerListeners();
            buildUIControls();
        }
    }

    /**
     * Tints the frame with the saved smart colour at full opacity. It does nothing for
     * non-chameleon frames or when there is no device bitmap.
     */
    private void recolorDeviceFrame() {
        if (frameDetails.isChameleonFrame() && baseDevice != null) {
            baseDevice = ImageUtil.colorBitmap(baseDevice, sd.getSmartDeviceColorPreferenceInt(), 255);
        }
    }

    /**
     * Looks up the backdrop view on a new thread. setImageView then hands the blurred screenshot
     * to the UI thread and fades it in.
     */
    private void blurScreenShotBackground() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ImageView backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
                setImageView(backgroundImage, currentScreen.blurSS);
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Sets the bitmap and fades the view in on the UI thread, so callers on any thread can use it.
     */
    private void setImageView(ImageView imageView, Bitmap bitmap) {
        final ImageView iv = imageView;
        final Bitmap bm = bitmap;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                iv.setImageBitmap(bm);
                fadeView(iv, MainActivity.Fade.IN);
            }
        };
        runOnUiThread(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops the indicator timer; otherwise its thread would keep calling hideIndicator after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each bar gets its progress before its listener is attached. These initial assignments
     * therefore don't fire seekChanged and trigger thirteen redraws.
     */
    private void registerListeners() {
        SeekBar sb = (SeekBar) findViewById(R.id.seekBarScale);
        sb.setProgress(SC);
        sb.setOnSeekBarChangeListener(seekChanged);

        SeekBar sbA = (SeekBar) findViewById(R.id.seekBarAlpha);
        sbA.setProgress(A);
        sbA.setOnSeekBarChangeListener(seekChanged);

        SeekBar sbBGA = (SeekBar) findViewById(R.id.seekBarAlphaBg);
        sbBGA.setProgress(BGA);
        sbBGA.setOnSeekBarChangeListener(seekChanged);

        SeekBar sblr = (SeekBar) findViewById(R.id.seekBarLr);
        sblr.setProgress(LR);
        sblr.setOnSeekBarChangeListener(seekChanged);

        SeekBar sbud = (SeekBar) findViewById(R.id.seekBarUd);
        sbud.setProgress(UD);
        sbud.setOnSeekBarChangeListener(seekChanged);

        SeekBar sbd = (SeekBar) findViewById(R.id.seekBarD);
        sbd.setProgress(D);
        sbd.setOnSeekBarChangeListener(seekChanged);

        SeekBar SBX = (SeekBar) findViewById(R.id.seekBarX);
        // Reverses the −180 offset from seekChanged. For example, a saved X of −30 puts the bar at
        // 150.
        SBX.setProgress(X + 180);
        SBX.setOnSeekBarChangeListener(seekChanged);

        SeekBar SBY = (SeekBar) findViewById(R.id.seekBarY);
        SBY.setProgress(Y + 180);
        SBY.setOnSeekBarChangeListener(seekChanged);

        SeekBar SBZ = (SeekBar) findViewById(R.id.seekBarZ);
        SBZ.setProgress(Z + 180);
        SBZ.setOnSeekBarChangeListener(seekChanged);

        SeekBar SBSS = (SeekBar) findViewById(R.id.seekBarShadowScale);
        SBSS.setProgress(SSC);
        SBSS.setOnSeekBarChangeListener(seekChanged);

        SeekBar SBSLR = (SeekBar) findViewById(R.id.seekBarShadowLeftRight);
        SBSLR.setProgress(SLR);
        SBSLR.setOnSeekBarChangeListener(seekChanged);

        SeekBar SBSUD = (SeekBar) findViewById(R.id.seekBarShadowUpDown);
        SBSUD.setProgress(SUD);
        SBSUD.setOnSeekBarChangeListener(seekChanged);

        SeekBar SBSA = (SeekBar) findViewById(R.id.seekBarShadowAlpha);
        SBSA.setProgress(SA);
        SBSA.setOnSeekBarChangeListener(seekChanged);

        // Save handler. It writes every edited value into the session's customizations, persists
        // them, requests a new session token, flags MainActivity to reload its background options
        // and closes the screen.
        final TextView save = (TextView) findViewById(R.id.tvSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the current object rather than reusing the field ac, then overwrites
                // only the values this screen edits.
                SessionData.AdvancedCustomizations ac = sd.getAdvancedCustomizations();
                ac.rotX = X;
                ac.rotY = Y;
                ac.rotZ = Z;
                ac.rotD = D;

                ac.alpha = A;
                ac.alphaBackground = BGA;
                ac.screenLeftRightPercent = LR;
                ac.screenDownUpPercent = UD;
                ac.scale = SC;
                ac.deviceColorString = deviceColorString;

                ac.shadowScale = SSC;
                ac.shadowDownUpPercent = SUD;
                ac.shadowLeftRightPercent = SLR;
                ac.shadowAlpha = SA;

                sd.setAdvancedCustomizations(ac);

                LogUtil.i(TAG, "Saved Advanced Customizations");
                ac.dumpValues();

                // The new session token and the reload flag mark the saved settings as changed for
                // other screens.
                sd.generateSessionToken();
                MainActivity.m_reloadBackgroundOptions = true;

                onBackPressed();
            }
        });

        // Leaves without copying the fields back. A colour picked on the chips has already been
        // written by updateColorBox and is kept.
        TextView cancel = (TextView) findViewById(R.id.tvCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Step buttons for the rotation bars; buttonListener tells them apart by tag.
        Button XBL = (Button) findViewById(R.id.Xleft);
        XBL.setOnClickListener(buttonListener);

        Button XBR = (Button) findViewById(R.id.XRight);
        XBR.setOnClickListener(buttonListener);

        Button YBL = (Button) findViewById(R.id.Yleft);
        YBL.setOnClickListener(buttonListener);

        Button YBR = (Button) findViewById(R.id.YRight);
        YBR.setOnClickListener(buttonListener);

        Button ZBL = (Button) findViewById(R.id.Zleft);
        ZBL.setOnClickListener(buttonListener);

        Button ZBR = (Button) findViewById(R.id.ZRight);
        ZBR.setOnClickListener(buttonListener);

        // All eight colour chips share onSmartColorClick, which switches on the view id.
        RelativeLayout colorWhiteLayout = (RelativeLayout) findViewById(R.id.color_white);
        colorWhiteLayout.setOnClickListener(onSmartColorClick);

        RelativeLayout smartVibrant = (RelativeLayout) findViewById(R.id.smart_vibrant);
        smartVibrant.setOnClickListener(onSmartColorClick);

        RelativeLayout smartVibrantLight = (RelativeLayout) findViewById(R.id.smart_vibrant_light);
        smartVibrantLight.setOnClickListener(onSmartColorClick);

        RelativeLayout smartVibrantDark = (RelativeLayout) findViewById(R.id.smart_vibrant_dark);
        smartVibrantDark.setOnClickListener(onSmartColorClick);

        RelativeLayout smartMuted = (RelativeLayout) findViewById(R.id.smart_muted);
        smartMuted.setOnClickListener(onSmartColorClick);

        RelativeLayout colorBlackLayout = (RelativeLayout) findViewById(R.id.color_black);
        colorBlackLayout.setOnClickListener(onSmartColorClick);

        RelativeLayout smartMutedLight = (RelativeLayout) findViewById(R.id.smart_muted_light);
        smartMutedLight.setOnClickListener(onSmartColorClick);

        RelativeLayout smartMutedDark = (RelativeLayout) findViewById(R.id.smart_muted_dark);
        smartMutedDark.setOnClickListener(onSmartColorClick);

        // Tab labels; textViewListener hands their tag to toggleUi.
        TextView rotate = (TextView) findViewById(R.id.tvRotate);
        rotate.setOnClickListener(textViewListener);

        TextView move = (TextView) findViewById(R.id.tvMove);
        move.setOnClickListener(textViewListener);

        TextView shadow = (TextView) findViewById(R.id.tvShadow);
        shadow.setOnClickListener(textViewListener);

        TextView tweak = (TextView) findViewById(R.id.tvTweak);
        tweak.setOnClickListener(textViewListener);

        TextView chameleon = (TextView) findViewById(R.id.tvChameleon);
        chameleon.setOnClickListener(textViewListener);
    }

    /**
     * An empty argument means "reload": it reads the saved colour name and int. A non-empty name
     * is stored in SessionData at once. It then refreshes all eight chips, recolours the frame and
     * redraws.
     */
    private void updateColorBox(String smartColorSelection) {
        LogUtil.i(TAG, "updateColorBox: " + smartColorSelection);
        // This local shadows the field sd; both come from SessionData.getInstance.
        SessionData sd = SessionData.getInstance(this);
        if (!smartColorSelection.isEmpty()) {
            sd.setSmartDeviceColorPreference(smartColorSelection);
            deviceColorString = smartColorSelection;
        } else {
            // this was a reset call.  get the current values
            deviceColorString = sd.getSmartDeviceColorPreference();
            deviceColorInt = sd.getSmartDeviceColorPreferenceInt();
        }

        // Selector tints: the white chip gets a black tick, all other chips a white one.
        int cWhite = Color.parseColor("#FFFFFF");
        int cBlack = Color.parseColor("#000000");

        // A chip counts as selected when its name matches deviceColorString. populateSmartColorBox
        // then copies that chip's colour into deviceColorInt. For example,
        // "SMART_COLOR_MUTED_DARK" makes the Muted Dark palette colour the frame tint. If no chip
        // matches, deviceColorInt keeps its earlier value.
        populateSmartColorBox(
                findViewById(R.id.color_white),
                "",
                "White",
                Color.parseColor("#FFFFFF"),
                deviceColorString.equalsIgnoreCase("SMART_COLOR_WHITE"),
                cBlack
        );
        populateSmartColorBox(
                findViewById(R.id.smart_vibrant),
                "",
                "Vibrant",
                currentScreen.getColor(currentScreen.COLOR_ID_VIBRANT),
                deviceColorString.equalsIgnoreCase("SMART_COLOR_VIBRANT"),
                cWhite
        );
        populateSmartColorBox(
                findViewById(R.id.smart_vibrant_light),
                "",
                "Vibrant Light",
                currentScreen.getColor(currentScreen.COLOR_ID_VIBRANT_LIGHT),
                deviceColorString.equalsIgnoreCase("SMART_COLOR_VIBRANT_LIGHT"),
                cWhite
        );
        populateSmartColorBox(
                findViewById(R.id.smart_vibrant_dark),
                "",
                "Vibrant Dark",
                currentScreen.getColor(currentScreen.COLOR_ID_VIBRANT_DARK),
                deviceColorString.equalsIgnoreCase("SMART_COLOR_VIBRANT_DARK"),
                cWhite
        );
        populateSmartColorBox(
                findViewById(R.id.color_black),
                "",
                "Black",
                Color.parseColor("#000000"),
                deviceColorString.equalsIgnoreCase("SMART_COLOR_BLACK"),
                cWhite
        );
        populateSmartColorBox(
                findViewById(R.id.smart_muted),
                "",
                "Muted",
                currentScreen.getColor(currentScreen.COLOR_ID_MUTED),
                deviceColorString.equalsIgnoreCase("SMART_COLOR_MUTED"),
                cWhite
        );
        populateSmartColorBox(
                findViewById(R.id.smart_muted_light),
                "",
                "Muted Light",
                currentScreen.getColor(currentScreen.COLOR_ID_MUTED_LIGHT),
                deviceColorString.equalsIgnoreCase("SMART_COLOR_MUTED_LIGHT"),
                cWhite
        );
        populateSmartColorBox(
                findViewById(R.id.smart_muted_dark),
                "",
                "Muted Dark",
                currentScreen.getColor(currentScreen.COLOR_ID_MUTED_DARK),
                deviceColorString.equalsIgnoreCase("SMART_COLOR_MUTED_DARK"),
                cWhite
        );

        // Runs after the chips, so deviceColorInt already holds the chosen chip's colour when the
        // preview is redrawn.
        recolorDeviceFrame();
        updateSampleImage();
    }

    /**
     * Fills one chip layout, which must contain the background, color_text_top, color_text_bottom
     * and isSelected children. It reveals the tick on the selected chip and fades it on the
     * others.
     */
    private void populateSmartColorBox(View v, String topText, String bottomText, int color, boolean isSelected, int selectorColor) {
        LogUtil.i(TAG, "tt: " + topText + "; bt: " + bottomText + "; c" + String.valueOf(color) + "; s" + isSelected);
        TextView backgroundView = (TextView) v.findViewById(R.id.background);
        backgroundView.setBackgroundColor(color);

        TextView topTextView = (TextView) v.findViewById(R.id.color_text_top);
        topTextView.setText(topText);

        TextView bottomTextView = (TextView) v.findViewById(R.id.color_text_bottom);
        bottomTextView.setText(bottomText);

        ImageView selectorView = (ImageView) v.findViewById(R.id.isSelected);

        // A selectorColor of 0 skips tinting; both callers in updateColorBox pass a non-zero tint.
        if (selectorColor != 0) {
            selectorView = ImageUtil.tintImageView(selectorView, selectorColor);
        }

        if (isSelected) {
            LogUtil.d(TAG, "FADING IN: " + bottomText + " (" + String.valueOf(color) + ")");
            // Side effect that updateColorBox relies on: the selected chip's colour becomes the
            // frame tint.
            deviceColorInt = color;
            reveal(selectorView);
        } else {
            LogUtil.d(TAG, "FADING OUT: " + bottomText);
            hide(selectorView);
        }

    }

    /**
     * Thin static wrapper over ContextCompat.getColor, used by toggleUi for the label colours.
     */
    public static final int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Maps each chip id to its colour name. Several chips are gated by isPaidApp, which returns
     * true here, so every chip applies.
     */
    private View.OnClickListener onSmartColorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int clickedId = v.getId();

            if (clickedId == R.id.color_white) {
                updateColorBox("SMART_COLOR_WHITE");
            } else if (clickedId == R.id.smart_vibrant) {
                updateColorBox("SMART_COLOR_VIBRANT");
            } else if (clickedId == R.id.smart_vibrant_light) {
                if (isPaidApp()) {
                    updateColorBox("SMART_COLOR_VIBRANT_LIGHT");
                }
            } else if (clickedId == R.id.smart_vibrant_dark) {
                if (isPaidApp()) {
                    updateColorBox("SMART_COLOR_VIBRANT_DARK");
                }
            } else if (clickedId == R.id.color_black) {
                updateColorBox("SMART_COLOR_BLACK");
            } else if (clickedId == R.id.smart_muted) {
                if (isPaidApp()) {
                    updateColorBox("SMART_COLOR_MUTED");
                }
            } else if (clickedId == R.id.smart_muted_light) {
                if (isPaidApp()) {
                    updateColorBox("SMART_COLOR_MUTED_LIGHT");
                }
            } else if (clickedId == R.id.smart_muted_dark) {
                if (isPaidApp()) {
                    updateColorBox("SMART_COLOR_MUTED_DARK");
                }
            } else if (clickedId == R.id.custom_color) {
                updateColorBox("USE_CUSTOM_COLOR");
            }
        }
    };

    /**
     * Chooses between two layouts from the isLargeLand resource flag. In the large layout, every
     * applicable panel is shown at once. Otherwise the panels sit behind tab labels, and only the
     * labels that apply are shown.
     */
    private void buildUIControls() {
        LogUtil.i(TAG, "buildUIControls");
        boolean isLargeLand = getResources().getBoolean(R.bool.isLargeLand);
        if (isLargeLand) {
            // showing all, need to remove the individual toggles
            int viewValue;

            // Rotation controls apply only to the frameless (Naked) type. The same value switches
            // the panel and its three rows.
            if (deviceType == MainActivity.DeviceType.Naked) {
                viewValue = View.VISIBLE;
            } else {
                viewValue = View.GONE;
            }
            findViewById(R.id.llRotate).setVisibility(viewValue);
            findViewById(R.id.rlX).setVisibility(viewValue);
            findViewById(R.id.rlY).setVisibility(viewValue);
            findViewById(R.id.rlZ).setVisibility(viewValue);

            // The shadow panel needs both the flag and a drop-shadow bitmap.
            if (useDropShadow && baseDropShadow != null) {
                findViewById(R.id.llShadow).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.llShadow).setVisibility(View.GONE);
            }

            // Position controls need a background to move the screenshot over.
            if (useBackground && background != null) {
                viewValue = View.VISIBLE;
            } else {
                viewValue = View.GONE;
            }
            findViewById(R.id.llMove).setVisibility(viewValue);
            findViewById(R.id.llTweak).setVisibility(View.VISIBLE);
            findViewById(R.id.rlAlpha).setVisibility(View.VISIBLE);

            // Scale and background opacity only act when a background is composed.
            if (useBackground && background != null) {
                findViewById(R.id.rlScale).setVisibility(View.VISIBLE);
                findViewById(R.id.rlAlphaBg).setVisibility(View.VISIBLE);

            } else {
                findViewById(R.id.rlScale).setVisibility(View.GONE);
                findViewById(R.id.rlAlphaBg).setVisibility(View.GONE);

            }
            // The distortion row applies only to the frameless type, like rotation.
            if (deviceType == MainActivity.DeviceType.Naked) {
                findViewById(R.id.rlD).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.rlD).setVisibility(View.GONE);
            }

            // The frame colour panel applies only to chameleon frames.
            if (frameDetails.isChameleonFrame()) {
                findViewById(R.id.rlChameleon).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.rlChameleon).setVisibility(View.GONE);
            }

        } else {
            // use the textviews to toggle through the views
            TextView rotate = (TextView) findViewById(R.id.tvRotate);
            // Tab mode: each label is shown or removed here, and toggleUi opens its panel when
            // tapped.
            TextView move = (TextView) findViewById(R.id.tvMove);
            TextView tweak = (TextView) findViewById(R.id.tvTweak);
            TextView shadow = (TextView) findViewById(R.id.tvShadow);
            TextView chameleon = (TextView) findViewById(R.id.tvChameleon);

            // The tweak tab always applies, because opacity works for every type.
            tweak.setVisibility(View.VISIBLE);

            // Chameleon tab only for chameleon frames.
            if (frameDetails.isChameleonFrame()) {
                chameleon.setVisibility(View.VISIBLE);
                if (isLargeLand) {
                    toggleUi("CHAMELEON", true);
                }
            } else {
                chameleon.setVisibility(View.GONE);
            }

            // The rotate tab and distortion row, as in the large layout, only for the frameless
            // type.
            if (deviceType == MainActivity.DeviceType.Naked) {
                if (isLargeLand) {
                    toggleUi("ROTATE", true);
                }
                rotate.setVisibility(View.VISIBLE);
                if (isLargeLand) {
                    toggleUi("SHADOW", true);
                }
                findViewById(R.id.rlD).setVisibility(View.VISIBLE);
            } else {
                rotate.setVisibility(View.GONE);
                findViewById(R.id.rlD).setVisibility(View.GONE);
            }

            // Shadow tab only when the drop-shadow flag and bitmap are present.
            if (useDropShadow && baseDropShadow != null) {
                if (isLargeLand) {
                    toggleUi("SHADOW", true);
                }
                shadow.setVisibility(View.VISIBLE);
            } else {
                shadow.setVisibility(View.GONE);
            }

            // Move tab plus scale and background opacity only with a background.
            if (useBackground && background != null) {
                if (isLargeLand) {
                    toggleUi("MOVE", true);
                }
                move.setVisibility(View.VISIBLE);

                findViewById(R.id.rlScale).setVisibility(View.VISIBLE);
                findViewById(R.id.rlAlphaBg).setVisibility(View.VISIBLE);
            } else {
                move.setVisibility(View.GONE);
                findViewById(R.id.rlAlphaBg).setVisibility(View.GONE);
            }

            if (isLargeLand) {
                toggleUi("TWEAK", true);
            }
            tweak.setVisibility(View.VISIBLE);
            // The alpha row is always shown.
            findViewById(R.id.rlAlpha).setVisibility(View.VISIBLE);

            if (isLargeLand) {
                rotate.setVisibility(View.GONE);
                move.setVisibility(View.GONE);
                tweak.setVisibility(View.GONE);
                shadow.setVisibility(View.GONE);
                chameleon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the panel for uiMode, or closes it if it is already open. The mode's label turns
     * orange when opening and gray when closing, and the other labels go gray. Unless noHide is
     * set, the other panels fade out. selectedControls is compared inside the branches and updated
     * only at the end.
     */
    private void toggleUi(String uiMode, boolean noHide) {
        LogUtil.i(TAG, "toggleUI: " + uiMode);
        TextView rotate = (TextView) findViewById(R.id.tvRotate);
        TextView move = (TextView) findViewById(R.id.tvMove);
        TextView tweak = (TextView) findViewById(R.id.tvTweak);
        TextView shadow = (TextView) findViewById(R.id.tvShadow);
        TextView chameleon = (TextView) findViewById(R.id.tvChameleon);



        // Example: the first tap on Rotate (selectedControls "") turns its label orange and
        // reveals llRotate. A second tap finds "ROTATE" selected, turns it gray and closes
        // llRotate with a circular hide.
        if (uiMode.equalsIgnoreCase("ROTATE")) {
            if (selectedControls.equalsIgnoreCase("ROTATE")) {
                rotate.setTextColor(getColor(getApplicationContext(), R.color.gray));
            } else {
                rotate.setTextColor(getColor(getApplicationContext(), R.color.holoOrangeDark));
            }
            move.setTextColor(getColor(getApplicationContext(), R.color.gray));
            tweak.setTextColor(getColor(getApplicationContext(), R.color.gray));
            shadow.setTextColor(getColor(getApplicationContext(), R.color.gray));
            chameleon.setTextColor(getColor(getApplicationContext(), R.color.gray));

            if (selectedControls.equalsIgnoreCase("ROTATE")) {
                if (!noHide) {
                    hide(findViewById(R.id.llRotate), true);
                }
            } else {
                reveal(findViewById(R.id.llRotate));
            }

            // noHide lets a caller open a panel without closing the others.
            if (!noHide) {
                hide(findViewById(R.id.llMove));
                hide(findViewById(R.id.llTweak));
                hide(findViewById(R.id.llShadow));
                hide(findViewById(R.id.rlChameleon));
            }
        }

        // Same pattern as ROTATE, for the position panel.
        if (uiMode.equalsIgnoreCase("MOVE")) {
            rotate.setTextColor(getColor(getApplicationContext(), R.color.gray));

            if (selectedControls.equalsIgnoreCase("MOVE")) {
                move.setTextColor(getColor(getApplicationContext(), R.color.gray));
            } else {
                move.setTextColor(getColor(getApplicationContext(), R.color.holoOrangeDark));
            }
            tweak.setTextColor(getColor(getApplicationContext(), R.color.gray));
            shadow.setTextColor(getColor(getApplicationContext(), R.color.gray));
            chameleon.setTextColor(getColor(getApplicationContext(), R.color.gray));

            if (!noHide) {
                hide(findViewById(R.id.llRotate));
            }

            if (selectedControls.equalsIgnoreCase("MOVE")) {
                if (!noHide) {
                    hide(findViewById(R.id.llMove), true);
                }
            } else {
                reveal(findViewById(R.id.llMove));
            }

            if (!noHide) {
                hide(findViewById(R.id.llTweak));
                hide(findViewById(R.id.llShadow));
                hide(findViewById(R.id.rlChameleon));
            }
        }

        // Same pattern for the tweak panel; uiMode is already known to be "TWEAK" here.
        if (uiMode.equalsIgnoreCase("TWEAK")) {
            rotate.setTextColor(getColor(getApplicationContext(), R.color.gray));
            move.setTextColor(getColor(getApplicationContext(), R.color.gray));

            if (selectedControls.equalsIgnoreCase(uiMode)) {
                tweak.setTextColor(getColor(getApplicationContext(), R.color.gray));
            } else {
                tweak.setTextColor(getColor(getApplicationContext(), R.color.holoOrangeDark));
            }
            shadow.setTextColor(getColor(getApplicationContext(), R.color.gray));
            chameleon.setTextColor(getColor(getApplicationContext(), R.color.gray));


            if (!noHide) {
                hide(findViewById(R.id.llRotate));
                hide(findViewById(R.id.llMove));
            }

            if (selectedControls.equalsIgnoreCase(uiMode)) {
                if (!noHide) {
                    hide(findViewById(R.id.llTweak), true);
                }
            } else {
                reveal(findViewById(R.id.llTweak));
            }

            if (!noHide) {
                hide(findViewById(R.id.llShadow));
                hide(findViewById(R.id.rlChameleon));
            }
        }

        // Same pattern for the shadow panel.
        if (uiMode.equalsIgnoreCase("SHADOW")) {
            rotate.setTextColor(getColor(getApplicationContext(), R.color.gray));
            move.setTextColor(getColor(getApplicationContext(), R.color.gray));
            tweak.setTextColor(getColor(getApplicationContext(), R.color.gray));

            if (selectedControls.equalsIgnoreCase("SHADOW")) {
                shadow.setTextColor(getColor(getApplicationContext(), R.color.gray));
            } else {
                shadow.setTextColor(getColor(getApplicationContext(), R.color.holoOrangeDark));
            }
            chameleon.setTextColor(getColor(getApplicationContext(), R.color.gray));


            if (!noHide) {
                hide(findViewById(R.id.llRotate));
                hide(findViewById(R.id.llMove));
                hide(findViewById(R.id.llTweak));
            }

            if (selectedControls.equalsIgnoreCase("SHADOW")) {
                if (!noHide) {
                    hide(findViewById(R.id.llShadow), true);
                }
            } else {
                reveal(findViewById(R.id.llShadow));
            }

            hide(findViewById(R.id.rlChameleon));
        }

        // Same pattern for the colour chip panel.
        if (uiMode.equalsIgnoreCase("CHAMELEON")) {
            rotate.setTextColor(getColor(getApplicationContext(), R.color.gray));
            move.setTextColor(getColor(getApplicationContext(), R.color.gray));
            tweak.setTextColor(getColor(getApplicationContext(), R.color.gray));
            shadow.setTextColor(getColor(getApplicationContext(), R.color.gray));
            if (selectedControls.equalsIgnoreCase("CHAMELEON")) {
                chameleon.setTextColor(getColor(getApplicationContext(), R.color.gray));
            } else {
                chameleon.setTextColor(getColor(getApplicationContext(), R.color.holoOrangeDark));
            }

            if (!noHide) {
                hide(findViewById(R.id.llRotate));
                hide(findViewById(R.id.llMove));
                hide(findViewById(R.id.llTweak));
                hide(findViewById(R.id.llShadow));
            }

            if (selectedControls.equalsIgnoreCase("CHAMELEON")) {
                if (!noHide) {
                    hide(findViewById(R.id.rlChameleon), true);
                }
            } else {
                reveal(findViewById(R.id.rlChameleon));
            }
        }

        // Tapping the open mode clears the selection; any other mode becomes the selection.
        if (selectedControls.equalsIgnoreCase(uiMode)) {
            selectedControls = "";
        } else {
            selectedControls = uiMode;
        }
    }

    /**
     * Circular reveal on Lollipop and later. Any exception, or an older platform, falls back to a
     * fade-in.
     */
    public void reveal(View targetView) {
        LogUtil.i(TAG, "reveal");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                doCircularReveal(targetView);
            } catch (Exception e) {
                fadeView(targetView, MainActivity.Fade.IN);
            }
        } else  {
            fadeView(targetView, MainActivity.Fade.IN);
        }
    }

    /**
     * Plain fade-out, which leaves the view GONE when it finishes.
     */
    public void hide(View targetView) {
        LogUtil.i(TAG, "hide");
        fadeView(targetView, MainActivity.Fade.OUT);
    }

    /**
     * Tries a circular hide when asked. Any exception, or an older platform, falls back to a
     * fade-out.
     */
    public void hide(View targetView, boolean attemptCircularHide) {
        LogUtil.i(TAG, "hide");

        if (!attemptCircularHide) {
            fadeView(targetView, MainActivity.Fade.OUT);
        } else {
            //attempt a circular hide that fades on failure
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    doCircularHide(targetView);
                } catch (Exception e) {
                    fadeView(targetView, MainActivity.Fade.OUT);
                }
            } else {
                fadeView(targetView, MainActivity.Fade.OUT);
            }

        }
    }

    /**
     * Only runs when the view isn't already visible. The animator is built on the calling thread
     * and started on the UI thread.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void doCircularReveal(final View targetView) {
        if (targetView.getVisibility() != View.VISIBLE) {
            LogUtil.i(TAG, "doCircularReveal");
            // The circle grows from the view's centre.
            int cx = targetView.getWidth() / 2;
            int cy = targetView.getHeight() / 2;


            // The end radius is the longer side, which is more than the half-diagonal, so the
            // circle covers the whole view. For a 400×300 view the circle grows from radius 0 to
            // 400 around (200, 150).
            final Animator anim = ViewAnimationUtils.createCircularReveal(targetView, cx, cy, 0, (float) Math.max(targetView.getWidth(), targetView.getHeight()));
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Visibility must be set before start so the growing circle has something to
                    // show.
                    targetView.setVisibility(View.VISIBLE);
                    anim.start();
                }
            };
            runOnUiThread(runnable);
        }
    }

    /**
     * Mirror of doCircularReveal: the circle shrinks from the longer side to 0. The view is made
     * INVISIBLE once the animation ends.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void doCircularHide(final View targetView) {
        if (targetView.getVisibility() != View.INVISIBLE) {
            LogUtil.i(TAG, "doCircularHide");
            int cx = targetView.getWidth() / 2;
            int cy = targetView.getHeight() / 2;

            int initialRadius = Math.max(targetView.getWidth(), targetView.getHeight());

            final Animator anim = ViewAnimationUtils.createCircularReveal(targetView, cx, cy, initialRadius, 0);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Visibility changes only at the end, so the shrinking clip stays visible
                    // while it runs.
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            targetView.setVisibility(View.INVISIBLE);
                        }
                    });
                    anim.start();
                }
            };
            runOnUiThread(runnable);
        }
    }

    /**
     * Alpha fade over 250 ms. The final visibility is set in onAnimationEnd: GONE after a
     * fade-out, VISIBLE after a fade-in.
     */
    private void fadeView(final View v, final MainActivity.Fade fade) {
        // Fading out a view that is already hidden, or fading in one that is already visible, does
        // nothing. The indicator timer relies on this to call it again and again.
        if ((fade == MainActivity.Fade.OUT) && (v.getVisibility() == View.INVISIBLE || v.getVisibility() == View.GONE)) {
            return;
        }
        if ((fade == MainActivity.Fade.IN) && (v.getVisibility() == View.VISIBLE)) {
            return;
        }
        Animation a;
        if (fade == MainActivity.Fade.OUT) {
            a = new AlphaAnimation(1.0F, 0.0F);
        } else {
            a = new AlphaAnimation(0.0F, 1.0F);
        }
        a.setDuration(250); // 250 ms = .25 sec
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (fade == MainActivity.Fade.OUT) {
                    LogUtil.d(TAG, "OUT:" + "onAnimationStart");
                } else {
                    LogUtil.d(TAG, "IN:" + "onAnimationStart");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (fade == MainActivity.Fade.OUT) {
                    v.setVisibility(View.GONE);
                    LogUtil.d(TAG, "OUT:" + "onAnimationEnd");
                } else {
                    v.setVisibility(View.VISIBLE);
                    LogUtil.d(TAG, "IN:" + "onAnimationEnd");
                }
            }

        };
        a.setAnimationListener(animationListener);
        final Animation fadeAnimation = a;
        // The animation is started on the UI thread, so the Timer thread can call this through
        // hideIndicator.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                v.startAnimation(fadeAnimation);
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * Called from seekChanged. It shows the text at once and moves the fade deadline to now + 2000
     * ms. It is synchronized with hideIndicator over indicatorFadeMillis.
     */
    private synchronized void showIndicator(String indicatorString) {

        Calendar calendar = Calendar.getInstance();
        indicatorFadeMillis = calendar.getTimeInMillis() + 2000;

        View v = findViewById(R.id.tvIndicator);
        TextView tv = (TextView) v;
        tv.setText(indicatorString);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the Timer thread every 100 ms. Once the deadline passes, it requests a fade-out and
     * pushes the deadline another 2000 ms. While idle, it therefore asks for a fade only about
     * every two seconds, and fadeView ignores the request if the indicator is already gone.
     */
    private synchronized void hideIndicator() {
        Calendar calendar = Calendar.getInstance();
        if (calendar.getTimeInMillis() >= indicatorFadeMillis) {
            indicatorFadeMillis = calendar.getTimeInMillis() + 2000;
            fadeView(findViewById(R.id.tvIndicator), MainActivity.Fade.OUT);
        }
    }

    /**
     * Rebuilds the preview from scratch. It reloads the source bitmaps, applies opacity, builds
     * either the frameless rotated image or the screenshot-in-frame with glare and shadows, adds
     * the drop shadow, and places the result over the background. The result is then posted to
     * imageView on the UI thread.
     */
    private void updateSampleImage() {
        baseScreenshot = currentScreen.editSS;
        baseDevice = currentScreen.editDevice;

        // Opacity A goes to a different layer per type: the tint alpha for chameleon frames, the
        // screenshot for the frameless type, and the frame bitmap otherwise.
        if (frameDetails.isChameleonFrame()) {
            baseDevice = ImageUtil.colorBitmap(baseDevice, deviceColorInt, A);
        } else if (deviceType == MainActivity.DeviceType.Naked) {
            baseScreenshot = ImageUtil.setAlpha(baseScreenshot, A);
        } else {
            baseDevice = ImageUtil.setAlpha(baseDevice, A);
        }

        baseGlare = currentScreen.editGlare;
        baseShadow = currentScreen.editShadow;
        baseDropShadow = currentScreen.editDropShadow;
        background = currentScreen.editBg;

        // The shadow alpha is applied only when it differs from fully opaque (255).
        if (useDropShadow && baseDropShadow != null) {
            if (SA != 255) {
                baseDropShadow = ImageUtil.setAlpha(baseDropShadow, SA);
            }
        }

        if (deviceType == MainActivity.DeviceType.Naked) {

            // With no rotation, the screenshot is used as is and squared at the end.
            if (X == 0 && Y == 0 && Z == 0) {
                workingScreenshot = baseScreenshot;
                if (useDropShadow && baseDropShadow != null) {
                    // The shadow is resized by SSC percent; 100 leaves it untouched.
                    if (SSC != 100) {
                        baseDropShadow = ImageUtil.getResizedBitmap(baseDropShadow, SSC);
                    }

                    // The shadow is laid centred on a blank canvas of its own size, offset by the
                    // SUD and SLR percentages. The screenshot then goes over the result.
                    workingBitmap = ImageUtil.combineImages(
                            ImageUtil.createBitmap(
                                    baseDropShadow.getWidth(),
                                    baseDropShadow.getHeight(),
                                    baseDropShadow.getConfig()
                            ),
                            baseDropShadow,
                            ImageUtil.SizeMatch.NONE, ImageUtil.OffsetType.CENTER, SUD, SLR, 0
                    );
                    workingScreenshot = ImageUtil.combineImages(workingBitmap, workingScreenshot, ImageUtil.SizeMatch.NONE);
                }
                workingScreenshot = ImageUtil.getSquare(workingScreenshot);
            } else {

                // D is divided by 4 before reaching rotateBitmap: D = 100 passes 25, and the floor
                // D = 25 passes 6.
                workingScreenshot = ImageUtil.rotateBitmap(baseScreenshot, X, Y, Z, D / 4, 0);

                if (useDropShadow && baseDropShadow != null) {
                    // The shadow gets the same rotation as the screenshot, so it matches the
                    // tilted outline.
                    Bitmap rotShadow = ImageUtil.rotateBitmap(baseDropShadow, X, Y, Z, D / 4, 0);
                    if (SSC != 100) {
                        rotShadow = ImageUtil.getResizedBitmap(rotShadow, SSC);
                    }
                    workingBitmap = ImageUtil.combineImages(
                            ImageUtil.createBitmap(
                                    rotShadow.getWidth(),
                                    rotShadow.getHeight(),
                                    rotShadow.getConfig()
                            ),
                            rotShadow,
                            ImageUtil.SizeMatch.NONE,
                            ImageUtil.OffsetType.CENTER,
                            SUD,
                            SLR,
                            0
                    );

                    workingScreenshot = ImageUtil.combineImages(workingBitmap, workingScreenshot, ImageUtil.SizeMatch.NONE);
                }
            }
        } else {
            // draw the screenshot on the device
            workingScreenshot = baseScreenshot;

            // When MainActivity has no offsets, the screenshot is placed using the Magic object's
            // down and left percentages from the top-left. Otherwise MainActivity's offsets are
            // used from the centre.
            if (MainActivity.downOffset == 0 && MainActivity.leftOffset == 0) {
                workingScreenshot = ImageUtil.combineImages(baseDevice, workingScreenshot, ImageUtil.SizeMatch.NONE, ImageUtil.OffsetType.TOPLEFT, magic.getDownPercent(), magic.getLeftPercent(), 0);
            } else {
                workingScreenshot = ImageUtil.combineImages(baseDevice, workingScreenshot, ImageUtil.SizeMatch.NONE, ImageUtil.OffsetType.CENTER, MainActivity.downOffset, MainActivity.leftOffset, 0);
            }

            // Glare is passed as the second image and the shadow as the first, the opposite order
            // to the screenshot.
            if (useGlare && baseGlare != null) {
                workingScreenshot = ImageUtil.combineImages(workingScreenshot, baseGlare, ImageUtil.SizeMatch.NONE);
            }

            if (useShadow && baseShadow != null) {
                workingScreenshot = ImageUtil.combineImages(baseShadow, workingScreenshot, ImageUtil.SizeMatch.NONE);
            }

            // The composite is squared first, so the drop-shadow canvas below has the same square
            // size.
            if (useDropShadow && baseDropShadow != null) {
                workingScreenshot = ImageUtil.getSquare(workingScreenshot);
                if (SSC != 100) {
                    baseDropShadow = ImageUtil.getResizedBitmap(baseDropShadow, SSC);
                }

                baseDropShadow = ImageUtil.combineImages(
                        ImageUtil.createBitmap(workingScreenshot.getWidth(), workingScreenshot.getHeight(), workingScreenshot.getConfig()),
                        baseDropShadow,
                        ImageUtil.SizeMatch.NONE,
                        ImageUtil.OffsetType.CENTER,
                        SUD,
                        SLR,
                        0
                );

                workingScreenshot = ImageUtil.combineImages(baseDropShadow, workingScreenshot, ImageUtil.SizeMatch.NONE);
            }

            // Without a drop shadow, the composite is squared here instead.
            if (!useDropShadow || baseDropShadow == null) {
                workingScreenshot = ImageUtil.getSquare(workingScreenshot);
            }
        }


        // The scale is a percentage of the composite's height. For a composite 800 high with SC =
        // 50, newVal = 50 × 800 / 100 = 400.0, and the image is resized to that in portrait.
        if (useBackground && background != null) {
            if (SC != 100) {
                double newVal = workingScreenshot.getHeight();
                newVal = SC * newVal / 100;
                workingScreenshot = ImageUtil.getResizedBitmap(workingScreenshot, MainActivity.Orientation.PORTRAIT, newVal);
            }

            // The background opacity is reapplied on each redraw to the freshly loaded editBg, so
            // it doesn't compound.
            background = ImageUtil.setAlpha(background, BGA);
            // The composite is centred on the background and shifted by the UD and LR percentages.
            workingScreenshot = ImageUtil.combineImages(background, workingScreenshot, ImageUtil.SizeMatch.NONE, ImageUtil.OffsetType.CENTER, UD, LR, 0);
        }

        // A background colour of 0 means none is drawn.
        if (MainActivity.m_BackgroundColor != 0) {
            workingScreenshot = ImageUtil.drawBackgroundColor(workingScreenshot, MainActivity.m_BackgroundColor);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(workingScreenshot);
            }
        };

        // The ImageView is only touched on the UI thread.
        runOnUiThread(runnable);
    }

    /**
     * Returns true unconditionally, so none of the paid-only chips in onSmartColorClick are
     * blocked.
     */
    public boolean isPaidApp() {
        return true;
    }

    public void sendShortToast(String toastMessage) {
        sendToast(Toast.LENGTH_SHORT, toastMessage);
    }

    public void sendLongToast(String toastMessage) {
        sendToast(Toast.LENGTH_LONG, toastMessage);
    }

    /**
     * The toast is built and shown through runOnUiThread, so sendShortToast and sendLongToast can
     * be called from any thread.
     */
    private void sendToast(final int toastLength, final String toastMessage) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // in the main thread
                Context context = getApplicationContext();
                int duration = toastLength;
                Toast toast = Toast.makeText(context, toastMessage, duration);
                toast.show();
            }
        };
        runOnUiThread(runnable);
    }


}
