package com.talravia.ssr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launch overlay: a zoomed, blurred screenshot under a dark scrim, with two
 * logos fading in and out before the screenshot comes into focus.
 */
public final class SsrLaunchOverlay extends FrameLayout {

    private static final String TAG = "SsrLaunchOverlay";

    /**
     * Phases come from elapsed uptime alone, not from animation state. PHASE_LOGOS is also
     * reported before attach, and PHASE_GONE wins once a fade-out has run its duration.
     */
    public static final int PHASE_LOGOS = 0;   // Logos on screen
    public static final int PHASE_FOCUSING = 1;              // Screenshot coming into focus
    public static final int PHASE_HOLDING = 2;               // Screenshot held in focus
    public static final int PHASE_GONE = 3;    // Faded out

    // The logos sit on their own full-size layers, independent of the screenshot
    // zoom. Their boxes are given in 1920 pixel reference space and mapped onto
    // the measured width.

    // Times in milliseconds from attach
    private static final long TIMBO_JIMBO_IN_AT = 500;
    /**
     * Each logo fades out over LOGO_FADE_OUT_DURATION, so this one is fully gone at 3000, just as
     * the next logo starts.
     */
    private static final long TIMBO_JIMBO_OUT_AT = 2000;
    private static final long STATIC_SHIFT_RACING_IN_AT = 3000;
    private static final long STATIC_SHIFT_RACING_OUT_AT = 4500;
    /**
     * The second logo fades out from 4500 and is gone at 5500, the same moment the focus
     * animations begin.
     */
    private static final long FOCUS_AT = 5500;
    /**
     * Equals FOCUS_AT plus ZOOM_OUT_DURATION, 5500 + 2000, when the zoom-out ends.
     */
    private static final long HOLDING_AT = 7500;
    private final FrameLayout zoomGroup;
    private final ImageView blurredView;
    private final View scrim;
    private final Logo talraVia;
    private final Logo staticShiftRacing;

    /**
     * The screenshots start 10% enlarged and ease back to 1 at FOCUS_AT.
     */
    private static final float BACKGROUND_ZOOM = 1.1f;
    private static final float SCRIM_ALPHA = 0.5f;

    /**
     * At a measured width of 1080 the scale is 0.5625, so the first logo box becomes 756 x 477
     * pixels.
     */
    private static final float REFERENCE_WIDTH = 1920f;

    private static final float TIMBO_JIMBO_BOX_WIDTH = 1344f;
    private static final float TIMBO_JIMBO_BOX_HEIGHT = 848f;
    private static final float STATIC_SHIFT_RACING_BOX_WIDTH = 894.59f;
    private static final float STATIC_SHIFT_RACING_BOX_HEIGHT = 564.66f;
    /**
     * The logos start 10% enlarged and settle to 1 over LOGO_SCALE_DURATION as they fade in.
     */
    private static final float LOGO_ZOOM = 1.1f;
    private static final long LOGO_FADE_IN_DURATION = 250;
    private static final long LOGO_SCALE_DURATION = 1000;
    private static final long LOGO_FADE_OUT_DURATION = 1000;

    private static final String ASSETS_FOLDER = "launch";
    private static final String MANIFEST_FILE = "manifest.json";
    private static final String TIMBO_JIMBO_LOGO_FILE = "Logo_TalraVia.png";
    private static final String STATIC_SHIFT_RACING_LOGO_FILE = "Logo_StaticShiftRacing.png";

    private static final Interpolator LINEAR = new LinearInterpolator();

    // Decelerating cubic for the settling motion
    private static final Interpolator OUT_CUBIC =
            new PathInterpolator(0.215f, 0.610f, 0.355f, 1.000f);

    private static final long FADE_IN_DURATION = 300;
    private static final long ZOOM_OUT_DURATION = 2000;
    private static final long BLUR_LIFT_DURATION = 400;
    private static final long SCRIM_LIFT_DURATION = 250;

    private final String screenshotFile;
    // Uptime anchors, -1 until set
    private long startedAt = -1;
    private long fadeOutStartedAt = -1;
    private long fadeOutDuration;
    private Runnable onRemoved;

    private SsrLaunchOverlay(Activity activity, String screenshotFile,
            Bitmap screenshot, Bitmap blurred,
            Bitmap talraViaLogo, Bitmap staticShiftRacingLogo) {
        super(activity);
        this.screenshotFile = screenshotFile;

        setBackgroundColor(Color.BLACK);

        // Nothing behind the overlay is interactive
        setClickable(true);

        zoomGroup = new FrameLayout(activity);
        // The blurred image sits above the clear one, so fading its alpha to 0 reveals the sharp
        // screenshot.
        ImageView clearView = fullImage(activity, screenshot);
        blurredView = fullImage(activity, blurred);
        zoomGroup.addView(clearView, match());
        zoomGroup.addView(blurredView, match());
        // The zoom is set on the group so that both images scale together and stay aligned.
        zoomGroup.setScaleX(BACKGROUND_ZOOM);
        zoomGroup.setScaleY(BACKGROUND_ZOOM);
        addView(zoomGroup, match());

        // The scrim sits above the screenshots and below the logos, lifted at focus
        scrim = new View(activity);
        scrim.setBackgroundColor(Color.BLACK);
        scrim.setAlpha(SCRIM_ALPHA);
        addView(scrim, match());

        talraVia = new Logo(activity, talraViaLogo);
        staticShiftRacing = new Logo(activity, staticShiftRacingLogo);

        // Each logo's outer layer covers the whole overlay
        addView(talraVia.fadeIn, match());
        addView(staticShiftRacing.fadeIn, match());

        // The whole overlay starts invisible and fades in once attached
        setAlpha(0f);
    }

    // Adds the overlay to the activity's content; null if it can't be shown
    public static SsrLaunchOverlay attach(Activity activity) {
        try {
            AssetManager assets = activity.getAssets();
            List<Screenshot> screenshots = readScreenshots(assets);
            // Returning here also keeps nextScreenshot from taking a modulo by zero.
            if (screenshots.isEmpty()) {
                Log.w(TAG, "The launch manifest lists no screenshots, no overlay");
                return null;
            }

            Screenshot screenshot = nextScreenshot(activity, screenshots);
            Bitmap screenshotBitmap = decode(assets, screenshot.file);
            // With no blurredFile the sharp file fills both layers, so lifting the blur changes
            // nothing visible.
            Bitmap blurredBitmap =
                    decode(assets, screenshot.blurredFile != null
                    ? screenshot.blurredFile : screenshot.file);
            Bitmap talraVia = decode(assets, TIMBO_JIMBO_LOGO_FILE);

            Bitmap staticShiftRacing = decode(assets, STATIC_SHIFT_RACING_LOGO_FILE);
            SsrLaunchOverlay overlay = new SsrLaunchOverlay(activity, screenshot.file,
                    screenshotBitmap, blurredBitmap, talraVia, staticShiftRacing);
            // The view is added last, so any failure before this line leaves nothing on screen.
            activity.addContentView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Log.i(TAG, "Attached, showing " + screenshot.file);
            return overlay;
        } catch (Exception e) {
            Log.w(TAG, "No overlay: " + e);
            return null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (startedAt >= 0) {
            // Already started; don't replay on reattach
            return;
        }
        startedAt = SystemClock.uptimeMillis();

        animate().alpha(1f).setDuration(FADE_IN_DURATION)
                .setInterpolator(LINEAR).start();

        // Zoom, blur lift and scrim lift all start at FOCUS_AT. The scrim clears in 250 ms, the
        // blur in 400 ms and the zoom in 2000 ms.
        zoomGroup.animate().scaleX(1f).scaleY(1f).setStartDelay(FOCUS_AT)
                .setDuration(ZOOM_OUT_DURATION).setInterpolator(OUT_CUBIC).start();
        blurredView.animate().alpha(0f).setStartDelay(FOCUS_AT)
                .setDuration(BLUR_LIFT_DURATION).setInterpolator(LINEAR).start();
        scrim.animate().alpha(0f).setStartDelay(FOCUS_AT)
                .setDuration(SCRIM_LIFT_DURATION).setInterpolator(LINEAR).start();

        // Logo delays count from attach, like the animations above
        talraVia.play(TIMBO_JIMBO_IN_AT, TIMBO_JIMBO_OUT_AT);
        staticShiftRacing.play(STATIC_SHIFT_RACING_IN_AT,
                STATIC_SHIFT_RACING_OUT_AT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Logo boxes are in reference pixels, scaled onto the measured width
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The logo sizes are written into LayoutParams before super.onMeasure, so the children are
        // measured with the new sizes in the same pass.
        float scale = width / REFERENCE_WIDTH;
        size(talraVia.image, TIMBO_JIMBO_BOX_WIDTH * scale, TIMBO_JIMBO_BOX_HEIGHT * scale);
        size(staticShiftRacing.image, STATIC_SHIFT_RACING_BOX_WIDTH * scale,
                STATIC_SHIFT_RACING_BOX_HEIGHT * scale);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Fit image to box keeping aspect ratio
    private static void size(ImageView image, float boxWidth, float boxHeight) {
        // The drawable must be set and have a nonzero intrinsic height. For example, a 1000x500
        // logo (ratio 2) in a 1344x848 box (ratio about 1.58) fits the width, giving 1344x672.
        float ratio = (float) image.getDrawable().getIntrinsicWidth()
                / image.getDrawable().getIntrinsicHeight();
        if (ratio >= boxWidth / boxHeight) {
            boxHeight = boxWidth / ratio; // wider than the box: fit width
        } else {
            boxWidth = boxHeight * ratio; // narrower: fit height
        }
        LayoutParams params = (LayoutParams) image.getLayoutParams();
        // Keeps each side at least 1 pixel when the measured width is very small.
        params.width = Math.max(1, Math.round(boxWidth));
        params.height = Math.max(1, Math.round(boxHeight));
    }

    // Asset file of the screenshot being shown
    public String getScreenshotFile() {
        return screenshotFile;
    }

    // Current phase, from the uptime elapsed since attach and fade-out
    public int getPhase() {
        long now = SystemClock.uptimeMillis();
        if (fadeOutStartedAt >= 0 && now - fadeOutStartedAt >= fadeOutDuration) {
            return PHASE_GONE;
        }
        if (startedAt < 0) {
            // Not attached yet
            return PHASE_LOGOS;
        }
        long elapsed = now - startedAt;
        if (elapsed >= HOLDING_AT) return PHASE_HOLDING;
        if (elapsed >= FOCUS_AT) return PHASE_FOCUSING;
        return PHASE_LOGOS;
    }

    // Run once the overlay has faded out and been removed
    public void setOnRemoved(Runnable onRemoved) {
        this.onRemoved = onRemoved;
    }

    // Dissolve into whatever is beneath, then get out of the way
    public void fadeOut(long duration) {
        if (fadeOutStartedAt >= 0) {
            return;
        }
        fadeOutStartedAt = SystemClock.uptimeMillis();
        fadeOutDuration = duration;
        // The animation is started from the view's message queue, on the UI thread.
        post(() -> animate().alpha(0f).setDuration(duration).setInterpolator(LINEAR)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The parent may already be null if the view was removed elsewhere;
                        // onRemoved still runs in that case.
                        ViewGroup parent = (ViewGroup) getParent();
                        if (parent != null) {
                            parent.removeView(SsrLaunchOverlay.this);
                        }
                        if (SsrLaunchOverlay.this.onRemoved != null) {
                            SsrLaunchOverlay.this.onRemoved.run();
                        }
                    }
                }).start());
    }

    // Reads a file from the launch assets folder, or null if it can't be read
    public static byte[] readAsset(Activity activity, String name) {
        // A missing file also counts as an IOException and gives null.
        try (InputStream stream = activity.getAssets().open(ASSETS_FOLDER + "/" + name)) {
            return readAll(stream);
        } catch (IOException e) {
            return null;
        }
    }

    private static List<Screenshot> readScreenshots(AssetManager assets)
            throws Exception {
        String json;
        try (InputStream stream = assets.open(ASSETS_FOLDER + "/" + MANIFEST_FILE)) {
            json = new String(readAll(stream), StandardCharsets.UTF_8);
        }
        // Expects {"screenshots":[{"file":...,"blurredFile":...}]}. A missing "file" key throws,
        // and attach then returns null.
        JSONArray screenshots = new JSONObject(json).getJSONArray("screenshots");
        List<Screenshot> result = new ArrayList<>();
        for (int i = 0; i < screenshots.length(); i++) {
            JSONObject screenshot = screenshots.getJSONObject(i);
            result.add(new Screenshot(
                    screenshot.getString("file"),
                    screenshot.has("blurredFile")
                            ? screenshot.getString("blurredFile") : null));
        }
        return result;
    }

    // Picks the screenshot for this launch
    private static Screenshot nextScreenshot(Activity activity,
            List<Screenshot> screenshots) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "launch_overlay", Context.MODE_PRIVATE);

        // One seed per install decides the order, stored on first use
        long seed = prefs.getLong("rotation_seed", 0);
        if (seed == 0) {
            // The seed lies in 1..Integer.MAX_VALUE, so it can never collide with the unset value
            // 0.
            seed = new Random().nextInt(Integer.MAX_VALUE) + 1;
            prefs.edit().putLong("rotation_seed", seed).apply();
        }

        // Deterministic shuffle of the manifest order (Fisher-Yates) driven
        // by the per-install seed
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < screenshots.size(); i++) {
            order.add(i);
        }
        // The same seed yields the same order on every launch, as long as the manifest length
        // stays the same.
        Random random = new Random(seed);
        for (int i = order.size() - 1; i > 0; i--) {
            int swap = random.nextInt(i + 1);
            int tmp = order.get(i);
            order.set(i, order.get(swap));
            order.set(swap, tmp);
        }

        // The shuffled order is walked through in a cycle, one file per launch
        int slot = (prefs.getInt("rotation_last_index", -1) + 1) % order.size();
        prefs.edit().putInt("rotation_last_index", slot).apply();
        return screenshots.get(order.get(slot));
    }

    private static Bitmap decode(AssetManager assets, String name)
            throws IOException {
        try (InputStream stream = assets.open(ASSETS_FOLDER + "/" + name)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) {
                // BitmapFactory returns null for undecodable data; throwing turns that into the
                // same failure path as a missing file.
                throw new IOException(name + " is not an image");
            }
            return bitmap;
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static ImageView fullImage(Activity activity, Bitmap bitmap) {
        ImageView image = new ImageView(activity);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    private static LayoutParams match() {
        return new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    private static final class Screenshot {
        final String file;
        final String blurredFile;

        Screenshot(String file, String blurredFile) {
            this.file = file;
            this.blurredFile = blurredFile;
        }
    }

    /**
     * One logo and its animations: the outer layer fades in while the logo
     * scales down, then the inner layer fades it out.
     */
    private static final class Logo {

        /**
         * Fade-in and fade-out run on separate views because two alpha animations on one view
         * would replace each other.
         */
        final FrameLayout fadeIn;  // outer layer, fades in
        final FrameLayout fadeOut; // inner layer, fades out
        final ImageView image;

        Logo(Activity activity, Bitmap bitmap) {
            fadeIn = new FrameLayout(activity);
            fadeOut = new FrameLayout(activity);
            image = new ImageView(activity);
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The size starts at 0x0 and is set in onMeasure from the reference box.
            fadeOut.addView(image, new LayoutParams(0, 0, Gravity.CENTER));
            fadeIn.addView(fadeOut, match());
            fadeIn.setAlpha(0f);
            image.setScaleX(LOGO_ZOOM);
            image.setScaleY(LOGO_ZOOM);
        }

        /**
         * With the first logo's times, it is fully shown from 750, fully sized at 1500, and gone
         * at 3000.
         */
        void play(long inAt, long outAt) {
            fadeIn.animate().alpha(1f).setStartDelay(inAt)
                    .setDuration(LOGO_FADE_IN_DURATION).setInterpolator(LINEAR).start();
            image.animate().scaleX(1f).scaleY(1f).setStartDelay(inAt)
                    .setDuration(LOGO_SCALE_DURATION).setInterpolator(OUT_CUBIC).start();
            fadeOut.animate().alpha(0f).setStartDelay(outAt)
                    .setDuration(LOGO_FADE_OUT_DURATION).setInterpolator(LINEAR).start();
        }
    }
}
