/*
 * An image button that forwards its clicks to the hosting Calculator's mListener and plays the
 * listener's sound and vibration on each touch-down. The context must be a Calculator and its
 * listener an EventListener, or the casts fail.
 */
package cn.dradaria.calculator2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

class ColorButton extends ImageView implements View.OnClickListener {
    View.OnClickListener mListener;

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calculator calc = (Calculator) context;
        mListener = calc.mListener;
        setOnClickListener(this);
        // The system click sound is turned off; sound comes from EventListener.playSound instead.
        setSoundEffectsEnabled(false);
        this.setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    public void onClick(View v) {
        // Passes this button, not v, so the listener switches on this button's id.
        mListener.onClick(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
           ((EventListener) mListener).playSound();
           ((EventListener) mListener).onVibrate();
        }
        return super.onTouchEvent(event);
    }
}
