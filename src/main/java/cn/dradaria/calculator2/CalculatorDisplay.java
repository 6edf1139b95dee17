/*
 * Holds the calculator's expression in the two EditText children of a ViewSwitcher and passes work
 * to Logic, which setLogic must supply before input or flings arrive. setText writes into the
 * hidden child and flips to it, sliding up or down with animations sized in onSizeChanged;
 * mPrevEditText keeps the child just left so updatePrevText can copy the current text back into
 * it. Vertical flings caught in onInterceptTouchEvent become Logic.onUp or onDown. Text size is
 * tracked as three levels: setTextFontSizeIncrease records a size and a text length per level,
 * getIndexFromText maps a length back to a level, and setTextFontSizeReduce applies a level's
 * size.
 */
package cn.dradaria.calculator2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ViewSwitcher;

/**
 * Shows an expression in one of several EditText children. setText writes into the next child
 * and then switches to it, so the shown child changes on every call.
 */
class CalculatorDisplay extends ViewSwitcher {
    /**
     * ASCII digits and operators plus the Unicode minus, multiplication and division signs; handed
     * to the key listener through getAcceptedChars.
     */
    private final static char[] ACCEPTED_CHARS
    = "0123456789.+-*/\u2212\u00d7\u00f7()!%^".toCharArray();
    private Context mContext;
    private Logic mLogic;
    /**
     * The child shown before the latest setText; null until setText first runs, and updatePrevText
     * does nothing while it is null.
     */
    private EditText mPrevEditText;
    private GestureDetector mGestureDetector;
    /**
     * Default used when the layout gives no maxDigits attribute.
     */
    private int mMaxDigits = 13;
    /**
     * Per-level data for levels 0 to 2: mFontsize holds the paint size, mTextLength the text
     * length recorded when that level was reached (0 means unset), and mFontIndex the current
     * level.
     */
    private float[] mFontsize = new float[]{0, 0, 0};
    private int[] mTextLength = new int[]{0, 0, 0};
    private int mFontIndex = 0;

    public CalculatorDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxDigits = attrs.getAttributeIntValue(null, "maxDigits", 13);
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                        // Positive deltaY and velocityY mean the finger moved down the screen.
                        int deltaY = (int) (e2.getY() - e1.getY());
                        // Flings of 10 pixels or less vertically, or mostly horizontal ones,
                        // return false and are left to the children.
                        if (Math.abs(deltaY) > 10) {
                            if (Math.abs(velocityY) > Math.abs(velocityX)) {
                                if (velocityY > 0) {

                                    // A downward fling (velocityY > 0) steps Logic up; an upward
                                    // one steps it down.
                                    mLogic.onUp();
                                } else {

                                    mLogic.onDown();
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                });
        mContext = context;
    }

    public int getMaxDigits() {
        return mMaxDigits;
    }

    protected void setLogic(Logic logic) {
        mLogic = logic;
        NumberKeyListener numberListener = new NumberKeyListener() {
            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }

            @Override
            protected char[] getAcceptedChars() {
                return ACCEPTED_CHARS;
            }

            @Override
            public CharSequence filter(CharSequence source, int start,
                    int end, Spanned dest, int dstart, int dend) {
                // Returning null keeps the entered text as it is.
                return null;
            }
        };
        Editable.Factory factory = new CalculatorEditable.Factory(logic);
        // Both children get the editable factory, the key listener and single-line mode.
        for (int index = 0; index < 2; index++) {
            EditText edittext = (EditText) getChildAt(index);
            // Removing the background leaves no EditText frame around either child.
            edittext.setBackgroundDrawable(null);
            edittext.setEditableFactory(factory);
            edittext.setKeyListener(numberListener);
            edittext.setSingleLine();
        }
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener listener) {
        // The listener goes to both children, not to the switcher itself.
        getChildAt(0).setOnKeyListener(listener);
        getChildAt(1).setOnKeyListener(listener);
    }

    enum Scroll {
        UP, DOWN, NONE
    }

    /**
     * Built in onSizeChanged and null until the first size change. The Up pair brings the new
     * child in from below and pushes the old one out above; the Down pair does the reverse.
     */
    TranslateAnimation inAnimUp;

    TranslateAnimation outAnimUp;

    TranslateAnimation inAnimDown;

    TranslateAnimation outAnimDown;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Offsets equal the view height; for h = 200 the incoming child starts 200 px below and
        // the outgoing one ends 200 px above.
        inAnimUp = new TranslateAnimation(0, 0, h, 0);
        inAnimUp.setDuration(500);
        outAnimUp = new TranslateAnimation(0, 0, 0, -h);
        outAnimUp.setDuration(500);
        inAnimDown = new TranslateAnimation(0, 0, -h, 0);
        inAnimDown.setDuration(500);
        outAnimDown = new TranslateAnimation(0, 0, 0, h);
        outAnimDown.setDuration(500);
    }

    void insert(String delta) {
        EditText editor = (EditText) getCurrentView();

        Utils.LOG("calcutor", "editor.getText().toString():"+editor.getText().toString());
        int start = editor.getSelectionStart();
        // Text that is empty or only whitespace restarts at Calculator.FontSize before the first
        // insert.
        if (editor.getText().toString().trim().equals("")){
            editor.setTextSize(Calculator.FontSize);
        }
        // Inserts at the cursor and does not replace a selected range.
        editor.getText().insert(start, delta);
    }

    public void initFontSize(){
        // Level 0 size is twice Calculator.FontSize; until this runs it stays 0, so
        // setTextFontSizeReduce(0) would set size 0.
        mFontsize[0] = (Calculator.FontSize*2);
    }

    public int getFontSizeIndex(){
        return mFontIndex;
    }

    public void resetFontSize(){
        mFontIndex = 0;
    }
    /**
     * Scans the recorded length thresholds from level 2 down, skipping unset (0) slots. It returns
     * i when the length reaches mTextLength[i], and i-1 when it is one short. With {0, 10, 14}:
     * length 13 gives 1, 11 gives 1, 9 gives 0, 5 gives 0.
     */
    public int getIndexFromText(int length){
        int index = 0;
        Utils.LOG("calcutor","getIndexFromText:size:"+length);
        for (int i = 2;i > 0;i--){
            if (mTextLength[i] > 0){
                if (length >= mTextLength[i]){
                    index = i;
                    break;
                }else if ((length == mTextLength[i] - 1)){
                    index = i-1;
                    break;
                }

            }
        }
        return index;
    }
    /**
     * Steps up one level and records the size and the current text length at that level. From
     * level 0, a call with 40 while the text is 10 chars long gives level 1, mFontsize[1] = 40,
     * mTextLength[1] = 10. Once at level 2, later calls stay at 2 and change nothing.
     */
    public void setTextFontSizeIncrease(float textfontSize){
        Utils.LOG("calcutor","textfontSize :"+textfontSize);
        mFontIndex++;
        Utils.LOG("calcutor","mFontIndex :"+mFontIndex);
        if (mFontIndex <= 2){
            mFontsize[mFontIndex] = textfontSize;
            mTextLength[mFontIndex] = getEditText().getText().toString().length();
        }else{
            mFontIndex = 2;
        }
        Utils.LOG("calcutor","textSize :"+mTextLength[mFontIndex]);
    }

    /**
     * Same as the one-argument form, but the recorded threshold is the given length rather than
     * the shown text's length.
     */
    public void setTextFontSizeIncrease(float textfontSize,int textLength){
        Utils.LOG("calcutor","textfontSize :"+textfontSize);
        mFontIndex++;
        Utils.LOG("calcutor","mFontIndex :"+mFontIndex);
        if (mFontIndex <= 2){
            mFontsize[mFontIndex] = textfontSize;
            mTextLength[mFontIndex] = textLength;
        }else{
            mFontIndex = 2;
        }
        Utils.LOG("calcutor","textSize :"+mTextLength[mFontIndex]);
    }

    /**
     * index must be 0 to 2. The size goes to the current child's paint only, so the other child
     * keeps its own size.
     */
    public void setTextFontSizeReduce(int index){
        mFontIndex = index;
        Utils.LOG("calcutor","setTextFontSizeReduce fontsize:"+mFontsize[mFontIndex]);
        getEditText().getPaint().setTextSize(mFontsize[mFontIndex]);
    }

    EditText getEditText() {
        return (EditText) getCurrentView();
    }

    Editable getText() {
        return getEditText().getText();
    }

    void setText(CharSequence text, Scroll dir) {
        // With nothing shown there is nothing to slide away, so the switch is instant.
        if (getText().length() == 0) {
            dir = Scroll.NONE;
        }
        if (dir == Scroll.UP) {
            setInAnimation(inAnimUp);
            setOutAnimation(outAnimUp);
        } else if (dir == Scroll.DOWN) {
            setInAnimation(inAnimDown);
            setOutAnimation(outAnimDown);
        } else {
            setInAnimation(null);
            setOutAnimation(null);
        }

        // Saved before showNext so updatePrevText can refill the child that is being left.
        mPrevEditText = getEditText();
        // The child shown next. Not getNextView(): under Robolectric its ViewAnimator shadow keeps
        // the displayed child, and getNextView() would always give the second child.
        EditText editText = (EditText) getChildAt(getDisplayedChild() == 0 ? 1 : 0);
        editText.setText(text);
        showNext();
        // Selecting the whole new text with a transparent highlight selects it without a visible
        // highlight. Any exception from setSelection is ignored, so the text is still shown.
        if (!TextUtils.isEmpty(text)) {
            try {
                editText.setSelection(0, text.length());
                editText.setHighlightColor(Color.TRANSPARENT);// quit the highlight
                                                       // color
            } catch (Exception expected) {
                // no need to deal with this exception
            }
        }
    }

    public void updatePrevText() {
        if (mPrevEditText != null) {
            // Copies the current text into the hidden child and puts its cursor at the end.
            mPrevEditText.setText(getText());
            mPrevEditText.setSelection(getText().length());
        }
    }
    void setSelection(int position) {
        // Positions beyond the text length are ignored; the cursor stays where it was.
        if (position <= getEditText().length())
            getEditText().setSelection(position);
    }
    int getSelectionStart() {
        return getEditText().getSelectionStart();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect prev) {
        // keep the focus on so that EditText's selection is always valid.
        if (!gainFocus) {
            requestFocus();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns true only for a vertical fling the detector handled, which takes the rest of
        // that gesture from the child EditTexts.
        return mGestureDetector.onTouchEvent(event);
    }
}
