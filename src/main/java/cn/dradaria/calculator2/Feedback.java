/*
 * Holds the sound and vibration settings that EventListener.setFeedBack reads; EventListener plays
 * feedback only when a value equals 1, and both start at 0.
 */
package cn.dradaria.calculator2;

public class Feedback {
    int mFeedbackForSound;
    int mFeedbackForVibrate;

    public void setFeedbackForSound(int soundFeedBack){
        mFeedbackForSound = soundFeedBack;
    }

    public void setFeedBackForVibrate(int vibrateForFeedBack){
        mFeedbackForVibrate = vibrateForFeedBack;
    }

    public int getFeedbackForSound(){
        return mFeedbackForSound;
    }

    public int getFeedbackForVibrate(){
        return mFeedbackForVibrate;
    }
}
