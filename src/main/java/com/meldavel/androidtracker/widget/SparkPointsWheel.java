package com.meldavel.androidtracker.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnPointsUpdate;
import com.meldavel.androidtracker.models.SparkPointData;
import com.meldavel.androidtracker.utils.Utilities;

import org.json.JSONObject;

import java.util.List;

/**
 * Daily SparkPoints wheel. The slots are spd.listSparkPoints (the model's default twelve when the
 * server sent none) and strPointWinner is the index of the slot the wheel stops on. A tap on the
 * hub spins the wheel once a day (while spWheelPoints is 0); the won points are saved with a=85,
 * added to the totals in spd, and the host hears of them through OnPointsUpdate.
 */
public class SparkPointsWheel extends FrameLayout {

    private static final int[] SLICE_COLORS = { 0xFF2E7D32, 0xFFF9A825, 0xFF1565C0, 0xFFC62828 };

    public SparkPointData spd;
    /** The hub button that starts a spin. */
    public TextView tswSpinWheel;
    /** True once a spin was saved, until the next updateSparkPoints. */
    public boolean bWheelWasSpun = false;

    private OnPointsUpdate mListener;
    private boolean mbSpinning = false;
    private float mfAngle = 0;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final Path mPointer = new Path();
    /** The model's default slot labels, for days the server sent no slot list. */
    private final List<String> mDefaultSlots = new SparkPointData(0, 0, 0, 0, 0).listSparkPoints;

    public SparkPointsWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mHubPaint.setColor(Color.WHITE);

        tswSpinWheel = new TextView(context);
        tswSpinWheel.setGravity(Gravity.CENTER);
        tswSpinWheel.setTextColor(Color.BLACK);
        tswSpinWheel.setText("SPIN");
        tswSpinWheel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinWheel();
            }
        });
        addView(tswSpinWheel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setOnPointsUpdateListener(OnPointsUpdate listener) {
        mListener = listener;
    }

    /**
     * Takes the day's data from the server reply. A wheel already spun today is shown resting on
     * its winning slot.
     */
    public void updateSparkPoints(SparkPointData data) {
        spd = data;
        bWheelWasSpun = false;
        if (!mbSpinning) {
            if (spd.spWheelPoints > 0) {
                mfAngle = restingAngle(winnerIndex());
                tswSpinWheel.setText("+" + spd.spWheelPoints);
            } else {
                tswSpinWheel.setText("SPIN");
            }
        }
        invalidate();
        if (mListener != null) mListener.onPointsUpdated(spd);
    }

    private List<String> getSlots() {
        if (spd == null || spd.listSparkPoints == null || spd.listSparkPoints.isEmpty()) {
            return mDefaultSlots;
        }
        return spd.listSparkPoints;
    }

    private int winnerIndex() {
        int n = getSlots().size();
        return ((Utilities.safeParseInt(spd.strPointWinner) % n) + n) % n;
    }

    /** The rotation that puts the middle of the slot under the pointer at the top. */
    private float restingAngle(int slot) {
        float sweep = 360f / getSlots().size();
        return 360f - (slot + 0.5f) * sweep;
    }

    private void spinWheel() {
        if (spd == null || mbSpinning || spd.spWheelPoints != 0) return;
        mbSpinning = true;
        final int slot = winnerIndex();
        final int points = Utilities.safeParseInt(getSlots().get(slot));

        float start = mfAngle % 360f;
        ValueAnimator anim = ValueAnimator.ofFloat(start, 5 * 360f + restingAngle(slot));
        anim.setDuration(4000);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                mfAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                saveWheelPoints(points);
            }
        });
        tswSpinWheel.setText("");
        anim.start();
    }

    private void saveWheelPoints(final int points) {
        SpApplication appState = (SpApplication) getContext().getApplicationContext();
        String requestURL = SPNetworkAsyncTask.IPHONE_HANDLER_URL + "a=" + SPNetworkAsyncTask.IH_ACTION_SAVE_WHEEL_POINTS
                + "&points=" + points + "&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appState, getContext());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                mbSpinning = false;
                boolean bSaved = false;
                try {
                    bSaved = new JSONObject(result).optInt("success") == 1;
                } catch (Exception e) {
                }
                if (!bSaved) {
                    // Not saved: the wheel can be spun again.
                    tswSpinWheel.setText("SPIN");
                    return;
                }
                spd.spWheelPoints = points;
                spd.spPointsToday += points;
                spd.spPointsMonth += points;
                spd.spPointsTotal += points;
                bWheelWasSpun = true;
                tswSpinWheel.setText("+" + points);
                if (mListener != null) mListener.onPointsUpdated(spd);
            }
        };
        spNetworkTask.execute(requestURL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wheel is square: as wide as it may be, and no taller than it may be.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(spec, spec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float pointerSize = Math.min(cx, cy) / 8f;
        float radius = Math.min(cx, cy) - pointerSize;
        if (radius <= 0) return;

        List<String> slots = getSlots();
        float sweep = 360f / slots.size();
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mTextPaint.setTextSize(radius / 6f);

        canvas.save();
        canvas.rotate(mfAngle, cx, cy);
        for (int i = 0; i < slots.size(); i++) {
            mSlicePaint.setColor(SLICE_COLORS[i % SLICE_COLORS.length]);
            canvas.drawArc(mOval, -90 + i * sweep, sweep, true, mSlicePaint);

            // Each label stands upright along its slot's middle line, near the rim.
            canvas.save();
            canvas.rotate((i + 0.5f) * sweep, cx, cy);
            canvas.drawText(slots.get(i), cx, cy - radius * 0.7f, mTextPaint);
            canvas.restore();
        }
        canvas.restore();

        canvas.drawCircle(cx, cy, radius / 4f, mHubPaint);

        // Fixed pointer at the top, pointing into the wheel.
        mPointer.reset();
        mPointer.moveTo(cx - pointerSize, cy - radius - pointerSize);
        mPointer.lineTo(cx + pointerSize, cy - radius - pointerSize);
        mPointer.lineTo(cx, cy - radius + pointerSize);
        mPointer.close();
        mSlicePaint.setColor(Color.BLACK);
        canvas.drawPath(mPointer, mSlicePaint);
    }
}
