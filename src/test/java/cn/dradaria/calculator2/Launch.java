/*
 * Drives a fresh Calculator from the press property, a list of comma-separated id names. It then
 * lets one second of simulated main-looper time pass before printing the display and drawing the
 * screen.
 */
package cn.dradaria.calculator2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the calculator under Robolectric, clicks the buttons named by -Dpress, prints the display
 * and saves the screen to target/screen.png. Not part of the plain test run:
 * mvn test -Dtest=Launch -Dpress=digit1,plus,digit2,equal
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
        for (String name : System.getProperty("press", "").split(",")) {
            // Empty names are skipped, so an unset property, which splits to one empty string,
            // clicks nothing.
            if (!name.isEmpty()) {
                calculator.findViewById(calculator.getResources()
                        .getIdentifier(name, "id", calculator.getPackageName())).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CalculatorDisplay display = (CalculatorDisplay) calculator.findViewById(R.id.display);
        System.out.println("Display: " + display.getText());
        View root = calculator.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the view draws itself into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; PNG is lossless, so the quality of 100
        // has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
