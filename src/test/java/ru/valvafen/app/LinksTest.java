package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

  @Test
  public void signedOutWebLinkSavesAfterLogin() throws Exception {
    Seed owner = new Seed("Олег");
    String id = owner.publish("routes", "Кольцо у озера", "public", "points", new org.json.JSONArray("[[54.7,20.5],[54.71,20.52]]")).getString("id");
    // A web /s/ link opens the entry without signing in, showing its title and owner.
    Phone phone = new Phone().start().open("http://example.org/s/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Кольцо у озера") && phone.screen().contains("Олег"));
    // Saving while signed out asks the user to sign in first. The save is done after sign-in, and
    // the screen then shows the entry as saved.
    phone.tap("В сохранённое");
    assertTrue(phone.screen(), phone.screen().contains("После входа вернёмся к выбранной записи"));
    phone.signIn(Phone.number(), "Анна");
    assertTrue(phone.screen(), phone.screen().contains("В сохранённом") && phone.screen().contains("Убрать из сохранённого"));
  }

  @Test
  public void pendingActionsRunAfterLogin() throws Exception {
    Seed owner = new Seed("Олег");
    String event = owner.publish("events", "Утренний забег", "public", "startsAt", "2030-06-01T10:00+02:00").getString("id");
    Phone phone = new Phone().start().open("valvafen://entry/" + event).tap("Я иду").signIn(Phone.number(), "Анна");
    // A join chosen before sign-in is not carried out silently; the user is asked to confirm it.
    assertTrue(phone.screen(), phone.screen().contains("Пойти на встречу?"));
    String place = owner.publish("places", "Сквер", "public", "latitude", 54.7, "longitude", 20.5).getString("id");
    phone.back().back().tap("Профиль").tap("Выйти").open("valvafen://entry/" + place).tap("Нравится").signIn(Phone.number(), "Ира");
    assertTrue(phone.screen(), phone.screen().contains("Оценка сохранена"));
    // The like is checked at the backend: the place's positive count is 1.
    assertEquals(1, owner.call("GET", "/entries/" + place + "/reaction", null).getInt("positiveCount"));
    // The tab chosen before signing out stays selected: back leads to the profile.
    phone.back().tap("Выйти").open("valvafen://entry/" + place).tap("Написать автору").signIn(Phone.number(), "Ян");
    assertTrue(phone.screen(), phone.screen().contains("Переписка"));
  }

  @Test
  public void unknownOrPrivateEntryIsUnavailable() throws Exception {
    String hidden = new Seed("Олег").publish("routes", "Тайный", "private", "points", new org.json.JSONArray("[[1,2],[3,4]]")).getString("id");
    Phone phone = new Phone().start().open("valvafen://entry/" + hidden);
    // The private entry of another account must not reveal its title.
    assertTrue(phone.screen(), phone.screen().contains("Запись недоступна") && !phone.screen().contains("Тайный"));
    phone.tap("Войти").signIn(Phone.number(), "Анна");
    assertTrue(phone.screen(), phone.screen().contains("Запись недоступна") && phone.screen().contains("Повторить"));
    // A random 16-hex-character id gives the same unavailable screen as a private entry.
    phone.open("valvafen://entry/" + BackendStub.hex(16));
    assertTrue(phone.screen(), phone.screen().contains("Запись недоступна"));
  }

  @Test
  public void sharedLinkOpensTheEntry() throws Exception {
    String id = new Seed("Олег").publish("places", "Сквер", "public", "latitude", 54.7, "longitude", 20.5).getString("id");
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").open("valvafen://entry/" + id);
    String link = phone.tap("Меню публикации").tap("Поделиться ссылкой").shared;
    // The shared link is the API base with "/api" replaced by "/s/", followed by the id.
    assertEquals(BuildConfig.API_URL.replace("/api", "/s/") + id, link);
    phone.back().tap("Профиль").tap("Выйти").open(link);
    // The shared link, opened while signed out, shows the entry with its save button.
    assertTrue(phone.screen(), phone.screen().contains("Сквер") && phone.screen().contains("В сохранённое"));
  }

  @Test
  public void backWhileSignedOutReturnsToEntryThenDropsIt() throws Exception {
    String id = new Seed("Олег").publish("listings", "Шлем", "public", "price", 900).getString("id");
    // ?action=save while signed out goes straight to the sign-in prompt. The first back shows the
    // entry; the second leaves it and drops the pending prompt.
    Phone phone = new Phone().start().open("valvafen://entry/" + id + "?action=save");
    assertTrue(phone.screen(), phone.screen().contains("После входа вернёмся"));
    phone.back();
    assertTrue(phone.screen(), phone.screen().contains("Шлем") && phone.screen().contains("900 ₽"));
    phone.back();
    assertFalse(phone.screen(), phone.screen().contains("После входа вернёмся"));
    // After an upper-case copy of the id and then an action=delete link, the helmet must not be on
    // screen.
    phone.open("valvafen://entry/" + id.toUpperCase()).open("valvafen://entry/" + id + "?action=delete");
    assertFalse(phone.screen(), phone.screen().contains("Шлем"));
  }
}
