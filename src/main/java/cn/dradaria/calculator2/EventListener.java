/*
 * Turns keypad clicks, long clicks on delete and hardware keys into calls on Logic, and plays a
 * short sound and vibration when Feedback turns them on. setHandler must run first, since it
 * supplies the Logic, pager, vibrator and sound pool that the other methods use. Clicks either act
 * directly (clear, delete, equals) or go through setClickText, which adjusts the button's string
 * resource before inserting it and returns the pager to page 0.
 */
package cn.dradaria.calculator2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

class EventListener implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {
    Logic mLogicCallBack;
    Vibrator mVibrator;
    ViewPager mPager;
    private Context mContext;
    private Feedback mFeedback;
     /**
      * -1 until setFeedBack; feedback runs only when a value is exactly 1.
      */
     private int feedbackforvibrate = -1;
     private int feedbackforsound = -1;
    void setHandler(Logic logic, ViewPager pager) {
        mLogicCallBack = logic;
        mPager = pager;
        mContext = logic.getContext();
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE); //震动
        // Up to 10 streams on the system stream. load() is asynchronous, so a play before loading
        // ends can be silent. An earlier pool is released first.
        releaseSound();
        // 10 is the most sounds the pool plays at once.
        mSoundPool = new SoundPool(10,AudioManager.STREAM_SYSTEM, 5);  //声音

        mSound = mSoundPool.load(mContext, R.raw.keydown_sound,0);

    }
    public void setFeedBack(Feedback fback){
        mFeedback = fback;
        // Values are copied once, so later changes to the Feedback object are not seen until
        // setFeedBack is called again.
        feedbackforvibrate = mFeedback.getFeedbackForVibrate();
        feedbackforsound = mFeedback.getFeedbackForSound();
    }
    private int mSound;
    private SoundPool mSoundPool;

    void releaseSound() {
        if (mSoundPool != null) {
            mSoundPool.release();
        }
    }

    public void onVibrate(){
      if (feedbackforvibrate == 1){
        // Pattern: wait 0 ms, vibrate 10, pause 20, vibrate 30; repeat index -1 plays it once.
        mVibrator.vibrate(new long[] {0, 10, 20, 30}, -1);
      }
    }
    public void playSound(){
      if (feedbackforsound == 1){  
       // Half volume on both channels, no loop, normal rate.
       mSoundPool.play(mSound,0.5f,0.5f,0,0,1);
      }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
        case R.id.sin:
            setClickText(view,R.string.sin);
            break;
        case R.id.cos:
            setClickText(view,R.string.cos);
            break;
        case R.id.tan:
            setClickText(view,R.string.tan);
            break;


        case R.id.ln:
            setClickText(view,R.string.ln);
            break;
        case R.id.lg:
            setClickText(view,R.string.lg);
            break;
        case R.id.factorial:
            setClickText(view,R.string.factorial);
            break;

        case R.id.pi:
            setClickText(view,R.string.pi);
            break;
        case R.id.e:
            setClickText(view,R.string.e);
            break;
        case R.id.power:
            setClickText(view,R.string.power);
            break;


        case R.id.leftParen:
            setClickText(view,R.string.leftParen);
            break;
        case R.id.rightParen:
            setClickText(view,R.string.rightParen);
            break;
        case R.id.sqrt:
            setClickText(view,R.string.sqrt);
            break;

        // Clear, delete and equals act at once; every other key inserts its string through
        // setClickText, and unknown ids do nothing.
        case R.id.clear:
            mLogicCallBack.onClear();
            break;
        case R.id.del:
            mLogicCallBack.onDelete();
            break;
        case R.id.digit7:
            setClickText(view,R.string.digit7);
            break;
        case R.id.digit8:
            setClickText(view,R.string.digit8);
            break;
        case R.id.digit9:
            setClickText(view,R.string.digit9);
            break;
        case R.id.div:
            setClickText(view,R.string.div);
            break;

        case R.id.digit4:
            setClickText(view,R.string.digit4);
            break;
        case R.id.digit5:
            setClickText(view,R.string.digit5);
            break;
        case R.id.digit6:
            setClickText(view,R.string.digit6);
            break;
        case R.id.mul:
            setClickText(view,R.string.mul);
            break;

        case R.id.digit1:
            setClickText(view,R.string.digit1);
            break;
        case R.id.digit2:
            setClickText(view,R.string.digit2);
            break;
        case R.id.digit3:
            setClickText(view,R.string.digit3);
            break;
        case R.id.minus:
            setClickText(view,R.string.minus);
            break;

        case R.id.digit0:
            setClickText(view,R.string.digit0);
            break;
        case R.id.dot:
            setClickText(view,R.string.dot);
            break;
        case R.id.plus:
            setClickText(view, R.string.plus);
            break;
        case R.id.equal:
            mLogicCallBack.onEnter();
            break;

        case R.id.percent:
            setClickText(view,R.string.percent);
            break;
        case R.id.plusAndMinus:
            setClickText(view,R.string.plusAndMinus);
            break;
        case R.id.leftAndrightParen:
            setClickText(view,R.string.leftAndrightParen);
            break;
        }
    }

    private void setClickText(View view,int id){
        String text = view.getResources().getString(id);
        Utils.LOG("calculator","text:"+text);
        // Strings of two or more characters are special: "( )" is inserted and then handed to
        // Logic.setSelection, "+/-" toggles the sign, and any other name gets an opening paren, so
        // a name such as sin becomes "sin(".
        if (text.length() >= 2){
            Utils.LOG("calculator","setClickText 1");
            if (text.equals("( )")){
                Utils.LOG("calculator","setClickText 1-1");
                mLogicCallBack.insert(text);
                mLogicCallBack.setSelection(text);
            }else if (text.equals("+/-")){
                Utils.LOG("calculator","setClickText 1-2");
                mLogicCallBack.insertPlusAndMinus();
            }else{
                Utils.LOG("calculator","setClickText 1-3");
                text = text + "(";
                mLogicCallBack.insert(text);
            }
        }else{
            Utils.LOG("calculator","setClickText 2");
            if (text.equals(".")){
                // When checkLastPosition is true, a lone dot is inserted as "0.".
                if (mLogicCallBack.checkLastPosition()){
                    text = "0" + text;
                    mLogicCallBack.insert(text);
                }else{
                    mLogicCallBack.insert(text);
                }
            }else{
                mLogicCallBack.insert(text);
            }
        }

        // After inserting, a pager showing page 1 is sent back to page 0.
        if ((mPager != null) && (mPager.getCurrentItem() == 1)) {
            mPager.setCurrentItem(0);
        }
    }


    @Override
    public boolean onLongClick(View view) {
        // Only a long press on delete acts, clearing the whole expression.
        if (view.getId() == R.id.del) {
            mLogicCallBack.onClear();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        int action = event.getAction();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Left and right go to Logic, whose return value decides whether the key is consumed.
            return mLogicCallBack.eatHorizontalMove(keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // Handle unicode characters
            return true;
        } else if (event.getUnicodeChar() == '=') {
            // '=' is consumed on both press and release but acts only on release.
            if (action == KeyEvent.ACTION_UP) {
                mLogicCallBack.onEnter();
            }
            return true;
        } else if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_ENTER) {
            // Other keys return false so the EditText handles them; after a printing key is
            // released, Logic is told the text changed.
            if (event.isPrintingKey() && action == KeyEvent.ACTION_UP) {
                mLogicCallBack.onTextChanged();
            }
            return false;
        } else {
            // Center, Up, Down and Enter are consumed on press and release and act only on
            // release.
            if (action == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    mLogicCallBack.onUp();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    mLogicCallBack.onDown();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    mLogicCallBack.onEnter();
                    break;
                }
            }

            return true;
        }
    }
}
