/*
 * Builds the calculator screen: the main layout, a ViewPager holding two button pages inflated
 * once, and a Logic joined to the display. One EventListener, mListener, is the display's key
 * listener and the delete button's long-click listener, holds Logic and the pager, and receives
 * the key sound and vibration settings. Those settings live in the activity's private preferences
 * under "sound" and "vibrate"; the menu shows them, each toggle saves one, and updateFeedback
 * hands both on at start and after every change.
 */
package cn.dradaria.calculator2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Creates the display, the two button pages and Logic, and joins them through the EventListener.
 */
public class Calculator extends Activity {
    /**
     * The display's base text size in sp, as the layout gives it.
     */
    static final int FontSize = 36;

    // Made before setContentView: each ColorButton reads it while the layout inflates.
    EventListener mListener = new EventListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setOnlyPortOrientation(this);
        setContentView(R.layout.main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Inflated with the pager as parent for layout params but not attached; the adapter only
        // adds and removes these same two views, never new ones.
        final View[] pages = {
                getLayoutInflater().inflate(R.layout.page0, pager, false),
                getLayoutInflater().inflate(R.layout.page1, pager, false)};
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                // The page view is its own key, which is why isViewFromObject compares by
                // identity.
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        CalculatorDisplay display = (CalculatorDisplay) findViewById(R.id.display);
        Logic logic = new Logic(this, display);
        display.setLogic(logic);
        display.setOnKeyListener(mListener);
        display.initFontSize();
        // Found through pages[0], where the delete button sits, whether or not the pager has
        // attached that page yet.
        pages[0].findViewById(R.id.del).setOnLongClickListener(mListener);
        mListener.setHandler(logic, pager);
        updateFeedback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mListener.releaseSound();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Each item's id is its title's string id, which onOptionsItemSelected compares against
        // R.string.sound.
        menu.add(0, R.string.sound, 0, R.string.sound).setCheckable(true)
                .setChecked(prefs.getBoolean("sound", false));
        menu.add(0, R.string.vibrate, 0, R.string.vibrate).setCheckable(true)
                .setChecked(prefs.getBoolean("vibrate", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.setChecked(!item.isChecked());
        // Only these two items are added, so any id but the sound one means vibrate.
        String key = item.getItemId() == R.string.sound ? "sound" : "vibrate";
        getPreferences(MODE_PRIVATE).edit().putBoolean(key, item.isChecked()).apply();
        updateFeedback();
        return true;
    }

    /**
     * Hands the saved key sound and vibration settings to the listener, both off by default.
     */
    private void updateFeedback() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        Feedback feedback = new Feedback();
        feedback.setFeedbackForSound(prefs.getBoolean("sound", false) ? 1 : 0);
        feedback.setFeedBackForVibrate(prefs.getBoolean("vibrate", false) ? 1 : 0);
        mListener.setFeedBack(feedback);
    }
}
