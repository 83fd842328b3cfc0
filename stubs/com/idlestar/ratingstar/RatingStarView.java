// Stands in for the idlestar RatingStarView: a small working row of five stars that a tap rates.
package com.idlestar.ratingstar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Five stars in a row; a tap at a star sets the rating to it (1 to 5), filled stars show it, and
 * the tap then reaches the view's click listener.
 */
public class RatingStarView extends AppCompatTextView {

    private float rating;

    public RatingStarView(Context context) {
        this(context, null);
    }

    public RatingStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(32);
        show();
    }

    public float getRating() {
        return rating;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            rating = Math.max(1, Math.min(5, (int) Math.ceil(event.getX() * 5 / getWidth())));
            show();
            performClick();
        }
        return true;
    }

    private void show() {
        StringBuilder stars = new StringBuilder();
        for (int i = 1; i <= 5; i++) stars.append(i <= rating ? '★' : '☆');
        setText(stars);
    }
}
