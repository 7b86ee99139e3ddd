/*
 * Covers an entry's comments on screen: sending, replies, likes, editing, deleting, drafts that
 * survive leaving the screen, paging, opening from a notification and losing access. The helpers
 * act as Seed accounts on the API, and posts() counts the comment POSTs the stub logged, so a
 * refused send can be shown to reach no server.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
  static long posts(String post) {
    // Counts, while holding the log's monitor, every logged request line that starts with a POST
    // to this entry's comments.
    synchronized (Phone.backend.log) { return Phone.backend.log.stream().filter(line -> line.startsWith("POST /api/entries/" + post + "/comments")).count(); }
  }

  static int count(Seed who, String post) throws Exception {
    return who.call("GET", "/entries/" + post + "/comments?offset=0", null).getJSONArray("items").length();
  }

  static String comment(Seed who, String post, String body, String replyTo) throws Exception {
    // putOpt leaves replyToId out when replyTo is null, which makes a top-level comment.
    return who.call("POST", "/entries/" + post + "/comments", new JSONObject().put("body", body).putOpt("replyToId", replyTo)).getString("id");
  }

  @Test
  public void writeReplyLikeEditDeleteKeepDraftAndRefuseEmpty() throws Exception {
    String tag = BackendStub.digits(6);
    Seed author = new Seed("Автор " + tag);
    String post = author.publish("posts", "Обсуждаем " + tag, "public").getString("id");
    Phone phone = new Phone().start().signIn(Phone.number(), "Комментатор " + tag);
    phone.open("valvafen://entry/" + post).tap("Комментарии");
    String page = phone.type("Комментарий", "Первый комментарий").tap("Отправить").screen();
    // The bracketed field with nothing after the colon shows the input was cleared after sending.
    assertTrue(page, page.contains("Первый комментарий") && page.contains("[Комментарий: ]"));
    String root = author.call("GET", "/entries/" + post + "/comments?offset=0", null).getJSONArray("items").getJSONObject(0).getString("id");
    page = phone.tap("Ответить").type("Комментарий", "Мой ответ").tap("Отправить ответ").screen();
    assertTrue(page, page.contains("Мой ответ"));
    comment(author, post, "Ответ автора", root);
    comment(author, post, "Ещё ответ автора", root);
    page = phone.back().tap("Комментарии").screen();
    // Of the author's two replies only the first is shown, with a button for the one left.
    assertTrue(page, page.contains("Ответ автора") && !page.contains("Ещё ответ автора") && page.contains("Показать ещё 1 ответ"));
    assertTrue(phone.tap("Показать ещё 1 ответ").screen().contains("Ещё ответ автора"));
    // Liking the root comment raises its count to one, which the API read confirms.
    assertTrue(phone.tap("Нравится · 0").screen().contains("<1>"));
    assertEquals(1, author.call("GET", "/entries/" + post + "/comments?offset=0", null).getJSONArray("items").getJSONObject(0).getInt("likes"));
    page = phone.tap("Меню комментария").tap("Редактировать").type("Комментарий", "Первый, исправленный").tap("Сохранить").screen();
    assertTrue(page, page.contains("Первый, исправленный") && page.contains("изм."));
    long sent = posts(post);
    phone.type("Комментарий", "   ");
    // Whitespace-only text may leave the send button disabled, in which case tap fails with
    // AssertionError; either outcome is accepted as long as no POST was logged.
    try { phone.tap("Отправить"); } catch (AssertionError disabled) { }
    assertEquals(sent, posts(post));
    int before = count(author, post);
    phone.type("Комментарий", "Недописанный");
    page = phone.back().tap("Комментарии").screen();
    // Leaving and reopening keeps the unsent text in the field.
    assertTrue(page, page.contains("[Комментарий: Недописанный]"));
    phone.type("Комментарий", "").tap("Меню комментария").tap("Удалить").tap("Удалить");
    assertFalse(phone.screen(), phone.screen().contains("Первый, исправленный") || phone.screen().contains("Ответ недоступен"));
    // Deleting the root comment drops the API count by exactly one.
    assertEquals(before - 1, count(author, post));
  }

  @Test
  public void pagesOfAHundredANotifiedCommentAndClosedAccess() throws Exception {
    String tag = BackendStub.digits(6);
    Seed author = new Seed("Автор " + tag);
    String post = author.publish("posts", "Популярное " + tag, "public").getString("id"), last = null;
    for (int i = 0; i < 101; i++) last = comment(author, post, "Мнение " + tag + " №" + i, null);
    Phone phone = new Phone().start().signIn(Phone.number(), "Читатель " + tag);
    String page = phone.open("valvafen://entry/" + post).tap("Комментарии").screen();
    // 101 comments against a page of 100: numbers up to №99 show and №100 waits behind the more
    // button.
    assertTrue(page, page.contains("№99") && !page.contains("№100") && page.contains("<Ещё комментарии>"));
    page = phone.tap("Ещё комментарии").screen();
    assertTrue(page, page.contains("№100") && !page.contains("<Ещё комментарии>"));
    String me = phone.userId();
    // The notification intent names the account, category, target entry and the last comment, and
    // the app must land on that comment although it sits on the second page.
    phone.back().controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valvafen://notification/" + me + "/" + tag))
        .putExtra("notificationAccount", me).putExtra("notificationCategory", "comments").putExtra("notificationTargetKind", "entry")
        .putExtra("notificationTargetId", post).putExtra("notificationCommentId", last));
    page = phone.settle().screen();
    assertTrue(page, page.contains("№100") && !page.contains("Ответ недоступен"));
    // Removing the entry from the stub, under its lock, closes the discussion; the send must then
    // fail with a notice and keep the draft.
    synchronized (Phone.backend) { Phone.backend.entries.remove(post); }
    page = phone.type("Комментарий", "Успею?").tap("Отправить").screen();
    assertTrue(page, page.contains("Доступ к обсуждению закрыт. Черновик сохранён на устройстве.") && page.contains("[Комментарий: Успею?]"));
  }
}
