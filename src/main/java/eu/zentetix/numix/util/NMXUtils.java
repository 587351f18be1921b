package eu.zentetix.numix.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * Small helpers for views, bitmaps and the store page.
 */
public class NMXUtils {

    private static final float SHAKE_DISTANCE_DP = 4f;
    private static final long SHAKE_STEP_MILLIS = 50L;
    private static final float CORNER_RADIUS_DP = 8f;

    /**
     * Moves the view left and right the given number of times and back to its place.
     */
    public static AnimatorSet getShakeAnimatorSet(View view, int shakes) {
        float distance = SHAKE_DISTANCE_DP * view.getResources().getDisplayMetrics().density;
        float[] values = new float[shakes * 2 + 1];
        for (int i = 0; i < shakes * 2; i++) {
            values[i] = i % 2 == 0 ? distance : -distance;
        }
        values[values.length - 1] = 0f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", values);
        animator.setDuration(SHAKE_STEP_MILLIS * values.length);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        return animatorSet;
    }

    /**
     * Returns a new bitmap, a copy of the given one with rounded corners, or null for a null
     * bitmap. The given bitmap is left as it is.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = Math.min(CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density,
                Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static void setRoundedBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(getRoundedCornerBitmap(imageView.getContext(), bitmap));
    }

    /**
     * Opens the store page of this app, in the web store when no store app is installed.
     */
    public static void openMarket(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
