package com.dordatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Simple view that shows a text.
 */
public final class ManualTextView extends AppCompatTextView {
    /**
     * Initializes a new instance of the class.
     * 
     * @param context The context.
     * @param attrs The view attributes.
     */
    public ManualTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        var width = MeasureSpec.getSize(widthMeasureSpec);
        var height = MeasureSpec.getSize(heightMeasureSpec);
        // Text height is half the smaller measured side, so a 300 by 200 px spec gives 100 px
        // text. It is set after the superclass has measured.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(width, height) / 2f);
    }

}
