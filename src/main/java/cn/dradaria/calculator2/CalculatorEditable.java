/*
 * Supplies the display's editable text through Factory, each instance holding the Logic whose
 * isOperator and isMinus tests decide, in the replace override, whether a typed character takes
 * over the one before it.
 */
package cn.dradaria.calculator2;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/**
 * The display's text. An operator other than minus, put right after another operator, replaces
 * it; a minus may follow one.
 */
class CalculatorEditable extends SpannableStringBuilder {
    private final Logic mLogic;

    private CalculatorEditable(CharSequence source, Logic logic) {
        super(source);
        mLogic = logic;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence text, int textStart,
            int textEnd) {
        // Only a single character inserted at a bare cursor past the start qualifies; for "5+"
        // with "×" inserted at 2, start drops to 1 and the "+" is replaced, giving "5×".
        if (textEnd - textStart == 1 && start == end && start > 0) {
            char delta = text.charAt(textStart);
            if (mLogic.isOperator(delta) && !mLogic.isMinus(delta)
                    && mLogic.isOperator(charAt(start - 1))) {
                start--;
            }
        }
        return super.replace(start, end, text, textStart, textEnd);
    }

    static class Factory extends Editable.Factory {
        private final Logic mLogic;

        Factory(Logic logic) {
            mLogic = logic;
        }

        @Override
        public Editable newEditable(CharSequence source) {
            return new CalculatorEditable(source, mLogic);
        }
    }
}
