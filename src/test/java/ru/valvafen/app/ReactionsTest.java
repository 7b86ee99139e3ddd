package ru.valvafen.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ReactionsTest {
  @Test
  public void placeVotesCountPerUser() throws Exception {
    Seed owner = new Seed("Олег");
    String place = owner.publish("places", "Сквер", "public", "latitude", 54.7, "longitude", 20.5).getString("id");
    owner.call("POST", "/entries/" + place + "/reaction", BackendStub.obj("value", 1));
    Phone phone = new Phone().start().signIn(LinksTest.phone(), "Анна").open("valvafen://entry/" + place);
    assertTrue(phone.screen(), phone.screen().contains("<Нравится · 1>"));
    assertTrue(phone.tap("Нравится · 1").screen().contains("Нравится · 2 ✓"));
    String disliked = phone.tap("Не нравится · 0").screen();
    assertTrue(disliked, disliked.contains("<Нравится · 1>") && disliked.contains("Не нравится · 1 ✓"));
  }
}
