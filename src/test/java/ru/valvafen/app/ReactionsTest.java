/*
 * Checks that reactions and views are counted once per user, both on an entry's own page opened by
 * deep link and on a feed card.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ReactionsTest {
  @Test
  public void placeVotesCountPerUser() throws Exception {
    Seed owner = new Seed("Олег");
    String place = owner.publish("places", "Сквер", "public", "latitude", 54.7, "longitude", 20.5).getString("id");
    owner.call("POST", "/entries/" + place + "/reaction", BackendStub.obj("value", 1));
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна").open("valvafen://entry/" + place);
    // The 1 already shown is the owner's own like.
    assertTrue(phone.screen(), phone.screen().contains("<Нравится · 1>"));
    assertTrue(phone.tap("Нравится · 1").screen().contains("Нравится · 2 ✓"));
    String disliked = phone.tap("Не нравится · 0").screen();
    // Switching to dislike moves this user's single vote: likes fall back to the owner's 1 and
    // dislikes become 1.
    assertTrue(disliked, disliked.contains("<Нравится · 1>") && disliked.contains("Не нравится · 1 ✓"));
  }

  @Test
  public void feedCardCountsOneViewAndALikePerUser() throws Exception {
    Seed owner = new Seed("Олег");
    String post = owner.publish("posts", "Пробежка у моря", "public").getString("id");
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    // The phone shows the activity's window: a card on it is seen.
    View window = phone.activity().getWindow().getDecorView();
    // Robolectric leaves the decor view's window visibility unset. Setting the private
    // mWindowVisibility on mAttachInfo and then dispatching the change makes views on this window
    // report themselves visible.
    ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
    window.dispatchWindowVisibilityChanged(View.VISIBLE);
    phone.tap("Публикации").waitFor(2);
    // Two seconds on the feed record exactly one view.
    assertEquals(1, owner.call("GET", "/entries/" + post + "/engagement", null).getInt("viewCount"));
    phone.tap("Нравится: 0").waitFor(1);
    assertEquals(1, owner.call("GET", "/entries/" + post + "/engagement", null).getInt("likeCount"));
    phone.tap("Убрать лайк: 1").waitFor(1);
    assertEquals(0, owner.call("GET", "/entries/" + post + "/engagement", null).getInt("likeCount"));
    // Liking and then unliking add no views: the count stays 1.
    assertEquals(1, owner.call("GET", "/entries/" + post + "/engagement", null).getInt("viewCount"));
  }
}
