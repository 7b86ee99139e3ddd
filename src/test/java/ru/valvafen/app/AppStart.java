/*
 * One Phone instance drives the whole run: start, play, print and png are called on it in that
 * order, and target/screens is handed to play as well as used for the final picture.
 */
package ru.valvafen.app;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app as a phone would and plays the steps file named by -Dsteps, then prints the
 * screen and saves it as target/screens/screen.png. Not a test of its own; it runs only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
public class AppStart {
  @Test
  public void run() throws Exception {
    File pictures = new File("target/screens");
    Phone phone = new Phone().start();
    // With no -Dsteps the property falls back to empty and an empty step list is played, so the
    // run only shows the start screen.
    String steps = System.getProperty("steps", "");
    phone.play(steps.isEmpty() ? List.of() : Phone.lines(steps), pictures);
    phone.print();
    phone.png(new File(pictures, "screen.png"));
  }
}
