package cn.dradaria.calculator2;

import android.content.Context;
import android.text.Editable;
import android.util.TypedValue;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

/**
 * Edits and evaluates the expression on the display, and keeps each evaluated one as history.
 */
class Logic {
    /**
     * Both the ASCII forms and the display's minus, times and divide characters count as
     * operators.
     */
    private static final String OPERATORS = "+-*/^\u2212\u00d7\u00f7";

    /**
     * A postfix operator on one operand that binds tighter than ^, so "2^3!" is 2^6.
     */
    private static final Operator FACTORIAL = new Operator("!", 1, true,
            Operator.PRECEDENCE_POWER + 1) {
        @Override
        public double apply(double... args) {
            // Negative and fractional operands throw, and onEnter shows the error text for them,
            // as with "2.5!".
            if (args[0] < 0 || args[0] != Math.rint(args[0])) {
                throw new IllegalArgumentException("No factorial of " + args[0]);
            }
            double result = 1;
            // Past 170 the result is infinite, so the loop stops there.
            for (int i = 2; i <= Math.min(args[0], 171); i++) {
                result *= i;
            }
            return result;
        }
    };

    /**
     * A postfix operator like "!": "50%" is 0.5.
     */
    private static final Operator PERCENT = new Operator("%", 1, true,
            Operator.PRECEDENCE_POWER + 1) {
        @Override
        public double apply(double... args) {
            return args[0] / 100;
        }
    };

    // exp4j takes no "√" as an operator symbol, so "~" stands for it.
    private static final Operator ROOT = new Operator("~", 1, false,
            Operator.PRECEDENCE_UNARY_MINUS) {
        @Override
        public double apply(double... args) {
            return Math.sqrt(args[0]);
        }
    };

    private final Context mContext;
    private final CalculatorDisplay mDisplay;
    private final List<String> mHistory = new ArrayList<String>();
    /**
     * Set to the history size after each Enter, one past the newest entry, so the first Up shows
     * the newest.
     */
    private int mHistoryIndex;
    // The field shows a result, or an error, rather than an expression being edited.
    private boolean mResult;
    private boolean mError;

    Logic(Context context, CalculatorDisplay display) {
        mContext = context;
        mDisplay = display;
    }

    Context getContext() {
        return mContext;
    }

    boolean isOperator(char c) {
        return OPERATORS.indexOf(c) >= 0;
    }

    boolean isMinus(char c) {
        return c == '-' || c == '\u2212';
    }

    /**
     * Before input on a result: an operator continues from the result, anything else starts a
     * new expression. An error is always replaced.
     */
    private void startInput(boolean continueResult) {
        if (mResult) {
            if (continueResult && !mError) {
                // The caret goes to the end so the operator appends to the result.
                mDisplay.setSelection(mDisplay.getText().length());
            } else {
                mDisplay.getText().clear();
            }
            mResult = mError = false;
        }
    }

    void insert(String delta) {
        char first = delta.charAt(0);
        // The postfix "!" and "%" continue from a result just as operators do.
        startInput(isOperator(first) || first == '!' || first == '%');
        mDisplay.insert(delta);
        fit();
    }

    /**
     * Puts the cursor just after the opening parenthesis of the text just inserted.
     */
    void setSelection(String text) {
        // This holds only when "(" is the first character of text. For example, "( )" inserted
        // into "2×" leaves the caret at 5, and 5 - 3 + 1 = 3 puts it just after "(".
        mDisplay.setSelection(mDisplay.getSelectionStart() - text.length() + 1);
    }

    /**
     * Toggles a minus sign in front of the number at the cursor.
     */
    void insertPlusAndMinus() {
        startInput(true);
        Editable text = mDisplay.getText();
        int start = mDisplay.getSelectionStart();
        // Walks back over digits and dots to the start of the number at the caret.
        while (start > 0 && (Character.isDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '.')) {
            start--;
        }
        // A minus is taken as a sign only at the start, or after an operator or "(". So "3×−4"
        // loses its sign, while "3−4" gets a second minus.
        if (start > 0 && isMinus(text.charAt(start - 1))
                && (start == 1 || isOperator(text.charAt(start - 2)) || text.charAt(start - 2) == '(')) {
            text.delete(start - 1, start);
        } else {
            text.insert(start, "\u2212");
        }
        fit();
    }

    /**
     * True where a dot would begin a number.
     */
    boolean checkLastPosition() {
        int start = mDisplay.getSelectionStart();
        // On a result, a dot starts a new number.
        if (mResult || start <= 0) {
            return true;
        }
        char last = mDisplay.getText().charAt(start - 1);
        return isOperator(last) || last == '(';
    }

    void onEnter() {
        String text = mDisplay.getText().toString();
        // Enter on a shown result or on blank text does nothing, so repeated presses add no
        // history.
        if (mResult || text.trim().isEmpty()) {
            return;
        }
        // The expression is recorded even when it fails to evaluate.
        mHistory.add(text);
        mHistoryIndex = mHistory.size();
        String result;
        try {
            result = format(evaluate(text));
        } catch (RuntimeException e) {
            result = mContext.getString(R.string.error);
            // With the flag set, the next input replaces the error, even when that input is an
            // operator.
            mError = true;
        }
        show(result, CalculatorDisplay.Scroll.UP);
        mResult = true;
    }

    private static double evaluate(String text) {
        // "e" becomes "(e)" so that exp4j multiplies it implicitly: "2e3" is 2·e·3 = 16.309690971.
        // The display's minus maps back to ASCII here. A "√" right after a number, ")", π, "!" or
        // "%" gets an explicit "*": "2√9" is 6.
        String expression = text.replace('\u2212', '-').replace('\u00d7', '*')
                .replace('\u00f7', '/').replace("e", "(e)").replace("ln", "log")
                .replace("lg", "log10").replaceAll("(?<=[\\d.)\u03c0!%])\u221a", "*\u221a")
                .replace('\u221a', '~');
        double value = new ExpressionBuilder(expression).operator(FACTORIAL, PERCENT, ROOT)
                .build().evaluate();
        // Infinite and NaN results, such as 1÷0 or ln 0, become errors.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new ArithmeticException(text + " = " + value);
        }
        return value;
    }

    /**
     * At most maxDigits characters: plain where that fits, or cut to fit when the whole part
     * fits, else in scientific form.
     */
    private String format(double value) {
        int max = mDisplay.getMaxDigits();
        // Rounding to 15 significant digits drops binary noise: tan(π/4) = 0.9999999999999999
        // shows as 1.
        BigDecimal number = new BigDecimal(value).round(new MathContext(15)).stripTrailingZeros();
        String result = number.toPlainString();
        // whole is the number of digits before the point. For example, 17636684.1428571 has whole
        // 8; with max 12, decimals is 12 - 8 - 1 = 3, giving 17636684.143.
        int whole = number.precision() - number.scale();
        int sign = number.signum() < 0 ? 1 : 0;
        // Values below 0.001 are never cut, because cutting would leave no significant digit; they
        // go to scientific form when too long.
        if (result.length() > max && whole > -3 && whole + sign <= max) {
            int decimals = Math.max(max - sign - Math.max(whole, 1) - 1, 0);
            result = number.setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros()
                    .toPlainString();
        }
        // Drops one digit at a time until the text fits. 2^50 gives "1.1258999E15" at 7 digits,
        // after trailing zeros and "+" are stripped.
        for (int digits = max; result.length() > max; digits--) {
            result = String.format(Locale.US, "%." + digits + "E", value)
                    .replaceAll("\\.?0*E", "E").replace("E+", "E");
        }
        // Minus is shown as U+2212; evaluate maps it back.
        return result.replace('-', '\u2212');
    }

    private void show(String text, CalculatorDisplay.Scroll dir) {
        mDisplay.setText(text, dir);
        mDisplay.resetFontSize();
        mDisplay.getEditText().setTextSize(Calculator.FontSize);
        fit();
    }

    /**
     * Brings back the level whose recorded length the text is now below, then steps the font
     * down while the text is wider than the field, at most two levels.
     */
    private void fit() {
        EditText field = mDisplay.getEditText();
        int index = mDisplay.getIndexFromText(field.length());
        if (index < mDisplay.getFontSizeIndex()) {
            mDisplay.setTextFontSizeReduce(index);
        }
        int width = field.getWidth() - field.getTotalPaddingLeft() - field.getTotalPaddingRight();
        // At most two steps of 0.8, so the text never shrinks below 0.64 of the size it started
        // at.
        while (mDisplay.getFontSizeIndex() < 2
                && field.getPaint().measureText(field.getText().toString()) > width) {
            float size = field.getTextSize() * 0.8f;
            mDisplay.setTextFontSizeIncrease(size);
            field.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    void onClear() {
        mDisplay.getText().clear();
        mDisplay.resetFontSize();
        mResult = mError = false;
    }

    /**
     * Removes the selection, or else the character before the cursor.
     */
    void onDelete() {
        EditText field = mDisplay.getEditText();
        int start = Math.min(field.getSelectionStart(), field.getSelectionEnd());
        int end = Math.max(field.getSelectionStart(), field.getSelectionEnd());
        // At caret 0 with no selection, the range is empty and nothing is deleted.
        field.getText().delete(start == end ? Math.max(start - 1, 0) : start, end);
        mResult = mError = false;
        fit();
    }

    /**
     * True, so that the key is eaten, where the cursor can't move that way.
     */
    boolean eatHorizontalMove(boolean left) {
        EditText field = mDisplay.getEditText();
        // Eating the key at an edge keeps focus from leaving the field.
        return left ? field.getSelectionStart() == 0 : field.getSelectionEnd() >= field.length();
    }

    void onTextChanged() {
        mResult = mError = false;
        fit();
    }

    void onUp() {
        if (mHistoryIndex > 0) {
            showHistory(--mHistoryIndex, CalculatorDisplay.Scroll.DOWN);
        }
    }

    void onDown() {
        // Down stops at the newest entry and never returns to an empty field.
        if (mHistoryIndex < mHistory.size() - 1) {
            showHistory(++mHistoryIndex, CalculatorDisplay.Scroll.UP);
        }
    }

    private void showHistory(int index, CalculatorDisplay.Scroll dir) {
        show(mHistory.get(index), dir);
        mDisplay.setSelection(mDisplay.getText().length());
        // A history entry is editable, not a result, so digits append to it.
        mResult = mError = false;
    }
}
