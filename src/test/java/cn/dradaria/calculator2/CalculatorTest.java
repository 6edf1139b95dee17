/*
 * Robolectric tests drive the real activity as a user would: clicks on buttons found by their
 * resource id names, key events typed through the virtual keyboard map, touch events on the
 * display and menu clicks. Each test then reads the display text. Each test gets a freshly set-up
 * activity. joined must run again after controller.recreate, because the old references point to
 * the destroyed instance. Every read goes through shown, which first runs the main looper's
 * pending work so the text reflects the input.
 */
package cn.dradaria.calculator2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    private ActivityController<Calculator> controller;
    private Calculator calculator;
    private CalculatorDisplay display;

    @Before
    public void start() {
        // Window focus is given after setup, as on a device, before any input is sent.
        controller = Robolectric.buildActivity(Calculator.class).setup().windowFocusChanged(true);
        joined();
    }

    private void joined() {
        calculator = controller.get();
        display = (CalculatorDisplay) calculator.findViewById(R.id.display);
    }

    /** Clicks the buttons whose ids are given, separated by spaces, and returns the display. */
    private String press(String ids) {
        for (String id : ids.split(" ")) {
            calculator.findViewById(calculator.getResources()
                    .getIdentifier(id, "id", calculator.getPackageName())).performClick();
        }
        return shown();
    }

    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return display.getText().toString();
    }

    /** Types the text on a keyboard, then presses the key given, if any. */
    private String type(String text, int keyCode) {
        // Each character becomes its down and up key events from the virtual keyboard map; "=" is
        // typed this way too.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                .getEvents(text.toCharArray())) {
            calculator.getWindow().injectInputEvent(event);
        }
        // Zero means no extra key, as for "2*4=", which evaluates through the typed "=".
        if (keyCode != 0) {
            calculator.getWindow().injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            calculator.getWindow().injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        return shown();
    }

    @Test
    public void startJoinsTheParts() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, calculator.getRequestedOrientation());
        ViewPager pager = (ViewPager) calculator.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // resultsFitMaxDigits relies on this 12-character limit.
        assertEquals(12, display.getMaxDigits());
        pager.setCurrentItem(1);
        assertEquals("sin(", press("sin"));
        // Clicking a function on page 1 brings the pager back to page 0.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void entersAndEvaluates() {
        assertEquals("12+3", press("digit1 digit2 plus digit3"));
        assertEquals("15", press("equal"));
        // 1/3 rounds to 0.333333333333333, 17 characters; its whole part has zero digits, so
        // format keeps 12 − 1 − 1 = 10 decimals, giving these 12 characters.
        assertEquals("0.3333333333", press("digit1 div digit3 equal"));
    }

    /** Pairs of the ids to press after C and before =, and the result that = shows. */
    private void assertResults(String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i], pairs[i + 1], press("clear " + pairs[i] + " equal"));
        }
    }

    @Test
    public void functionsAndConstants() {
        // "digit2 sqrt digit9" gives 6 because evaluate puts a "*" before √ after a digit. "digit2
        // e digit3" becomes 2(e)3, which exp4j multiplies to 16.3096909707543 and format cuts to 9
        // decimals.
        assertResults("sin digit0 rightParen plus cos digit0 rightParen", "1",
                "digit5 factorial", "120", "digit5 digit0 percent", "0.5", "sqrt digit9", "3",
                "digit2 sqrt digit9", "6", "digit2 power digit1 digit0", "1024",
                "ln e rightParen", "1", "lg digit1 digit0 digit0 rightParen", "2",
                "digit2 e digit3", "16.309690971",
                "tan leftParen pi div digit4 rightParen rightParen", "1");
    }

    @Test
    public void signParenthesesAndDot() {
        assertEquals("\u221212", press("digit1 digit2 plusAndMinus"));
        assertEquals("12", press("plusAndMinus"));
        assertEquals("3\u00d7\u22124", press("clear digit3 mul digit4 plusAndMinus"));
        // The 5 lands inside the parentheses that one press inserts, so the cursor was left after
        // the opening one.
        assertEquals("2\u00d7(5 )", press("clear digit2 mul leftAndrightParen digit5"));
        // A dot at the start or after an operator gets a leading 0.
        assertEquals("0.5+0.", press("clear dot digit5 plus dot"));
    }

    @Test
    public void clearAndDelete() {
        assertEquals("12", press("digit1 digit2 digit3 del"));
        assertEquals("", press("clear"));
        assertEquals("4", press("digit1 plus digit3 equal"));
        assertEquals("", press("del"));
        press("digit7");
        // The long click is handled, returning true, and clears the whole display.
        assertTrue(calculator.findViewById(R.id.del).performLongClick());
        assertEquals("", shown());
    }

    @Test
    public void keyboardTypingWithEnterAndEquals() {
        assertEquals("15", type("12+3", KeyEvent.KEYCODE_ENTER));
        assertEquals("8", type("2*4=", 0));
    }

    @Test
    public void errorsStartAfresh() {
        String error = calculator.getString(R.string.error);
        // A trailing operator or an unclosed parenthesis makes exp4j throw. 1/0 and ln 0 either
        // throw during evaluation or give an infinity that evaluate rejects. 2.5 fails FACTORIAL's
        // whole-number check.
        for (String ids : new String[] {"digit5 plus", "digit1 div digit0", "leftParen digit2",
                "ln digit0 rightParen", "digit2 dot digit5 factorial"}) {
            assertEquals(ids, error, press("clear " + ids + " equal"));
        }
        assertEquals("7", press("digit7"));
        // An error is cleared even by an operator, so minus starts a new expression instead of
        // continuing.
        assertEquals("\u2212", press("clear digit5 plus equal minus"));
    }

    @Test
    public void operatorReplacesOperator() {
        assertEquals("5\u00d7", press("digit5 plus mul"));
        assertEquals("5\u00d7\u2212", press("minus"));
        // × after a result continues from it: 3 × 2.
        assertEquals("6", press("clear digit1 plus digit2 equal mul digit2 equal"));
    }

    @Test
    public void resultsFitMaxDigits() {
        // 2^−40 has whole part −12, below −3, so format shrinks the E form until the trailing-zero
        // trim leaves 9.094947E−13, the first within 12 characters. 123456789/7 keeps 12 − 8 − 1 =
        // 3 decimals. 2^50 has 16 whole digits, so it goes scientific as 1.1258999E15.
        assertResults("digit2 minus digit5", "\u22123",
                "digit1 div digit8 digit0 digit0 digit0 digit0", "0.0000125",
                "digit2 power minus digit4 digit0", "9.094947E\u221213",
                "digit1 digit2 digit3 digit4 digit5 digit6 digit7 digit8 digit9 div digit7",
                "17636684.143", "digit2 power digit5 digit0", "1.1258999E15");
        // × continues from the shown 1.1258999E15, which exp4j reads as a number in E notation.
        assertEquals("1.1258999E16", press("mul digit1 digit0 equal"));
    }

    @Test
    public void historyByKeysAndFling() {
        assertEquals("3", type("1+2", KeyEvent.KEYCODE_ENTER));
        assertEquals("20", type("4*5", KeyEvent.KEYCODE_ENTER));
        assertEquals("4*5", type("", KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("1+2", type("", KeyEvent.KEYCODE_DPAD_UP));
        // At the oldest entry Up does nothing; Down likewise stops at the newest.
        assertEquals("1+2", type("", KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("4*5", type("", KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("4*5", type("", KeyEvent.KEYCODE_DPAD_DOWN));
        long time = SystemClock.uptimeMillis();
        // A 100 px downward drag in 20 ms steps one entry back in history, as the assertion below
        // shows.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0, 10}, {MotionEvent.ACTION_MOVE, 10, 60},
                {MotionEvent.ACTION_UP, 20, 110}}) {
            display.dispatchTouchEvent(MotionEvent.obtain(time, time + step[1], step[0], 50, step[2], 0));
        }
        assertEquals("1+2", shown());
        // A recalled expression is editable input, not a result, so the digit appends.
        assertEquals("1+23", press("digit3"));
        assertEquals("24", press("equal"));
    }

    @Test
    public void secondFieldTakesKeysAfterAResult() {
        assertEquals("3", press("digit1 plus digit2 equal"));
        // After a result the display's second child is the field in use, and the next line shows
        // typed keys reach it.
        assertSame(display.getChildAt(1), display.getEditText());
        assertEquals("20", type("4*5", KeyEvent.KEYCODE_ENTER));
        // plus continues from 3, then mul replaces the plus.
        assertEquals("3\u00d7", press("digit1 plus digit2 equal plus mul"));
    }

    @Test
    public void fontShrinksAndGrowsBack() {
        float base = display.getEditText().getTextSize();
        String ten = "digit1 digit2 digit3 digit4 digit5 digit6 digit7 digit8 digit9 digit0";
        press(ten + " " + ten);
        // Twenty digits are wider than the field at the base size, so the font steps down.
        assertTrue(display.getFontSizeIndex() > 0);
        assertTrue(display.getEditText().getTextSize() < base);
        press("del del del del del del del del del del");
        // Deleting back to ten digits brings the font back to the base size.
        assertEquals(0, display.getFontSizeIndex());
        assertEquals(base, display.getEditText().getTextSize(), 0.1);
        press(ten + " clear");
        // clear resets the size index, and the next digit shows at the base size.
        assertEquals(0, display.getFontSizeIndex());
        press("digit1");
        assertEquals(base, display.getEditText().getTextSize(), 0.1);
    }

    private boolean[] touchSevenFeedback() {
        // Only a touch down is sent. Its feedback is read back from the listener's sound pool and
        // the vibrator shadow.
        calculator.findViewById(R.id.digit7).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        SoundPool pool = ReflectionHelpers.getField(calculator.mListener, "mSoundPool");
        Vibrator vibrator = (Vibrator) calculator.getSystemService(Context.VIBRATOR_SERVICE);
        boolean vibrated = shadowOf(vibrator).isVibrating();
        if (vibrated) {
            assertArrayEquals(new long[] {0, 10, 20, 30}, shadowOf(vibrator).getPattern());
        }
        return new boolean[] {shadowOf(pool).wasResourcePlayed(R.raw.keydown_sound), vibrated};
    }

    @Test
    public void keySoundAndVibrationFollowTheSettings() {
        // Both settings are off before any menu click.
        assertArrayEquals(new boolean[] {false, false}, touchSevenFeedback());
        shadowOf(calculator).clickMenuItem(R.string.sound);
        shadowOf(calculator).clickMenuItem(R.string.vibrate);
        // recreate builds a new activity, whose onCreate reads the saved settings back.
        controller.recreate();
        joined();
        assertArrayEquals(new boolean[] {true, true}, touchSevenFeedback());
    }
}
