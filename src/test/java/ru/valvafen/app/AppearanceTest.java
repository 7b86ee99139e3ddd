/*
 * Checks that the theme and distance-unit choices in the profile reach the screens: the window
 * background colour is read from the view tree and compared with fixed values, while the unit
 * shows in the record screen's text.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
  /**
   * Takes the background of the first child of the content frame; the cast throws
   * ClassCastException if that background is not a plain ColorDrawable.
   */
  static int paper(Phone phone) {
    ViewGroup content = phone.activity().findViewById(android.R.id.content);
    return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
  }

  @Test
  public void darkThemeAndMilesApplyOnRecreate() {
    Phone phone = new Phone().start().signIn(Phone.number(), "Ира").tap("Профиль").tap("Оформление и единицы");
    assertEquals(0xffe9edf4, paper(phone));
    phone.tap("Тёмная");
    assertTrue(phone.screen(), phone.screen().contains("(x) Тёмная"));
    assertEquals(0xff0e141e, paper(phone));
    phone.tap("Мили").back().tap("Запись");
    assertTrue(phone.screen(), phone.screen().contains("Твоя следующая миля"));
    assertEquals(0xff0e141e, paper(phone));
    phone.tap("Профиль").tap("Оформление и единицы").tap("Светлая").tap("Километры").back().tap("Запись");
    assertTrue(phone.screen(), phone.screen().contains("Твой следующий километр"));
    assertEquals(0xffe9edf4, paper(phone));
  }

  @Test
  public void systemThemeFollowsNightMode() {
    Phone phone = new Phone().start().signIn(Phone.number(), "Оля").tap("Профиль").tap("Оформление и единицы").tap("Тёмная").tap("Как в системе");
    // With "Как в системе" chosen and no night qualifier the light value is expected; adding
    // +night and recreating the activity must switch it to the dark one.
    assertEquals(0xffe9edf4, paper(phone));
    RuntimeEnvironment.setQualifiers("+night");
    phone.recreate();
    assertEquals(0xff0e141e, paper(phone));
  }
}
