/*
 * Tests communities from a member's and an owner's side: creating one in the editor, open and
 * approval join policies, exclusion, posts and events visible to members, the joined-communities
 * feed filter, the chat, and review of member posts and shared activities. Other accounts act as
 * Seed objects through the API, and helpers build request bodies as JSON text.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunitiesTest {
  /** Creates a community in the editor; gives its id. */
  static String create(Phone phone, String title) {
    // Creates through the same editor as posts, under the clubs tab, and publishes after the
    // preview.
    phone.tap("Клубы").tap("Создать публикацию").type("Название", title).tap("Предпросмотр").tap("Опубликовать");
    // The id is found by scanning the stub's entries for this exact title while holding the stub's
    // lock; the first match wins, so titles must be unique, and no match fails with the current
    // screen.
    synchronized (Phone.backend) {
      for (JSONObject entry : Phone.backend.entries.values()) if (entry.optString("title").equals(title)) return entry.optString("id");
    }
    throw new AssertionError(phone.screen());
  }

  /** A community of another account; policy open or approval. */
  static String community(Seed owner, String title, String policy) throws Exception {
    // The title is pasted into the JSON text as is, so it must hold no quote or backslash;
    // joinPolicy goes inside details.
    return owner.call("POST", "/communities", new JSONObject("{\"title\":\"" + title + "\",\"audience\":\"public\",\"details\":{\"joinPolicy\":\"" + policy + "\"}}")).getString("id");
  }

  static String post(Seed author, String community, String title) throws Exception {
    // A post with audience community and the community's id in details; returns the new post's id.
    return author.call("POST", "/posts", new JSONObject("{\"title\":\"" + title + "\",\"audience\":\"community\",\"details\":{\"communityId\":\"" + community + "\"}}")).getString("id");
  }

  @Test
  public void createdCommunityCarriesMembersContentAndChat() throws Exception {
    Seed boris = new Seed("Борис");
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    // Boris's id goes into the title, which create() relies on being unique.
    String id = create(phone, "Бегуны " + boris.id());
    // As creator Anna sees the management entry and no leave button.
    assertTrue(phone.screen(), phone.screen().contains("Управление сообществом") && !phone.screen().contains("Покинуть сообщество"));
    boris.call("POST", "/communities/" + id + "/join", new JSONObject("{}"));
    post(boris, id, "Пробежка в субботу");
    boris.call("POST", "/events", new JSONObject("{\"title\":\"Старт у моста\",\"audience\":\"community\",\"details\":{\"communityId\":\"" + id + "\",\"startsAt\":\"2030-05-01T09:00+03:00\"}}"));

    phone.tap("Публикации и встречи");
    // Boris's post shows its title with his name on the next line.
    assertTrue(phone.screen(), phone.screen().contains("Пробежка в субботу\nБорис"));
    phone.tap("Встречи");
    assertTrue(phone.screen(), phone.screen().contains("Старт у моста"));

    phone.tap("Назад").tap("Чат сообщества").type("Сообщение", "Всем привет").tap("Отправить");
    // Anna's chat message is read back through Boris, a member, via the API.
    assertEquals("Всем привет", boris.call("GET", "/communities/" + id + "/messages?offset=0", null).getJSONArray("items").getJSONObject(0).getString("body"));
    boris.call("POST", "/communities/" + id + "/messages", new JSONObject("{\"body\":\"Привет, Анна\",\"mediaIds\":[],\"clientId\":\"c1\"}"));
    // Boris's reply is only posted to the API, so the wait gives the open chat time to pick it up.
    phone.waitFor(6);
    assertTrue(phone.screen(), phone.screen().contains("Привет, Анна"));
    // Recreating the activity must bring back the chat screen with both messages.
    phone.recreate().waitFor(5);
    String screen = phone.screen();
    assertTrue(screen, screen.startsWith("<Назад>\nЧат сообщества") && screen.contains("Всем привет") && screen.contains("Привет, Анна"));
  }

  @Test
  public void joiningFollowsThePolicyAndLeavingOrExclusionEndsIt() throws Exception {
    Seed owner = new Seed("Олег");
    String id = community(owner, "Вело", "open");
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика").open("valvafen://entry/" + id);
    phone.tap("Вступить");
    // Under the open policy one tap joins and the chat appears at once.
    assertTrue(phone.screen(), phone.screen().contains("Чат сообщества"));
    phone.tap("Покинуть сообщество").tap("Покинуть");
    assertTrue(phone.screen(), phone.screen().contains("Вступить") && !phone.screen().contains("Чат сообщества"));

    // Switching to approval makes the same entry offer a request; it is withdrawn and sent again
    // before the owner accepts it.
    owner.call("PATCH", "/communities/" + id + "/settings", new JSONObject("{\"joinPolicy\":\"approval\"}"));
    phone.open("valvafen://entry/" + id).tap("Подать заявку");
    assertTrue(phone.screen(), phone.screen().contains("Заявка на вступление отправлена"));
    phone.tap("Отозвать заявку").tap("Подать заявку");
    String user = phone.userId();
    // The request is addressed by the user's id; after acceptance the community shows the chat and
    // the member list.
    owner.call("POST", "/communities/" + id + "/requests/" + user + "/decision", new JSONObject("{\"decision\":\"accept\"}"));
    phone.open("valvafen://entry/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Чат сообщества") && phone.screen().contains("<Участники>"));

    owner.call("DELETE", "/communities/" + id + "/members/" + user, null);
    phone.open("valvafen://entry/" + id);
    // Once removed by the owner, the user sees an exclusion notice and no request button.
    assertTrue(phone.screen(), phone.screen().contains("Вы исключены из сообщества") && !phone.screen().contains("Подать заявку"));
  }

  @Test
  public void communityPostReachesMembersAndTheJoinedFilterKeepsIt() throws Exception {
    Seed owner = new Seed("Олег");
    String id = community(owner, "Клуб " + owner.id(), "open");
    post(owner, id, "Для своих " + owner.id());
    owner.publish("posts", "Для всех " + owner.id(), "public");
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика").tap("Публикации");
    // Before joining, the community-only post is absent from the posts feed while the public one
    // is present.
    assertTrue(phone.screen(), phone.screen().contains("Для всех " + owner.id()) && !phone.screen().contains("Для своих " + owner.id()));
    // After joining, back is pressed until the screen text shows the feed tab, however many
    // screens the join left open.
    phone.open("valvafen://entry/" + id).tap("Вступить");
    while (!phone.screen().contains("<Лента>")) phone.back();
    phone.tap("Лента").tap("Публикации");
    assertTrue(phone.screen(), phone.screen().contains("Для своих " + owner.id()));
    // The joined-communities filter keeps only the community post.
    phone.tap("Фильтры").tap("Из моих сообществ").tap("Применить");
    assertTrue(phone.screen(), phone.screen().contains("Для своих " + owner.id()) && !phone.screen().contains("Для всех " + owner.id()));
  }

  @Test
  public void membersPostWaitsForReviewAndCanBeWithdrawnOrRejected() throws Exception {
    Seed owner = new Seed("Олег");
    String id = community(owner, "Клуб " + owner.id(), "open");
    // An approval publicationPolicy makes member posts wait for review.
    owner.call("PATCH", "/communities/" + id + "/settings", new JSONObject("{\"publicationPolicy\":\"approval\"}"));
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика").open("valvafen://entry/" + id);
    phone.tap("Вступить").tap("Публикации и встречи");
    assertTrue(phone.screen(), phone.screen().contains("Публикации появятся после проверки командой сообщества") && !phone.screen().contains("На проверке"));
    phone.tap("Написать публикацию").type("Название", "Мой отчёт").tap("Предпросмотр").tap("Опубликовать");
    // The post is reached again through the community's entry link and the member's own
    // submissions list.
    phone.open("valvafen://entry/" + id).tap("Публикации и встречи").tap("Мои заявки");
    assertTrue(phone.screen(), phone.screen().contains("Мой отчёт\nВика\nОжидает проверки"));
    // Withdrawing moves it from the pending list to the withdrawn tab.
    phone.tap("Отозвать заявку");
    assertTrue(phone.screen(), phone.screen().contains("Здесь пока нет заявок"));
    phone.tap("Отозваны");
    assertTrue(phone.screen(), phone.screen().contains("Заявка отозвана"));

    while (!phone.screen().contains("<Лента>")) phone.tap("Назад");
    // After backing out to the feed tab, a post is written from the feed's editor into the
    // community, which warns that it waits for approval.
    phone.tap("Лента").tap("Создать публикацию").tap("Написать публикацию").tap("Выбрать сообщество").tap("Клуб " + owner.id());
    assertTrue(phone.screen(), phone.screen().contains("Публикация появится в сообществе после одобрения"));
    phone.type("Название", "Второй отчёт").tap("Предпросмотр").tap("Опубликовать");
    JSONObject pending = owner.call("GET", "/communities/" + id + "/submissions?status=pending&mine=false", null).getJSONArray("items").getJSONObject(0);
    assertEquals("Второй отчёт", pending.getJSONObject("entry").getString("title"));
    // The decision echoes the revision read with the pending item, along with the reason shown to
    // the author.
    owner.call("POST", "/communities/" + id + "/submissions/" + pending.getString("entryId") + "/decision", new JSONObject("{\"decision\":\"reject\",\"revision\":" + pending.getInt("revision") + ",\"reason\":\"Добавьте маршрут\"}"));
    phone.open("valvafen://entry/" + id).tap("Публикации и встречи").tap("Мои заявки").tap("Отклонены");
    assertTrue(phone.screen(), phone.screen().contains("Второй отчёт\nВика\nОтклонено\nДобавьте маршрут"));
    phone.tap("Публикации");
    // The rejected post is not among the community's publications.
    assertTrue(phone.screen(), phone.screen().contains("Здесь пока нет публикаций"));
  }

  @Test
  public void ownerApprovesAndRejectsWithReasonAfterAnEdit() throws Exception {
    Seed boris = new Seed("Борис");
    String number = Phone.number();
    Phone phone = new Phone().start().signIn(number, "Анна");
    String id = create(phone, "Совет " + boris.id());
    // The policy is set through Anna's own account on the API, after the community was created on
    // screen.
    Seed.of(number).call("PATCH", "/communities/" + id + "/settings", new JSONObject("{\"publicationPolicy\":\"approval\"}"));
    boris.call("POST", "/communities/" + id + "/join", new JSONObject("{}"));
    post(boris, id, "Первый пост");
    String second = post(boris, id, "Второй пост");
    phone.tap("Публикации и встречи").tap("На проверке");
    assertTrue(phone.screen(), phone.screen().contains("Первый пост") && phone.screen().contains("Второй пост"));

    // Boris edits the second post after Anna opened the review list, so her first rejection is
    // refused with a notice and the list shows the new title.
    boris.call("PATCH", "/posts/" + second, new JSONObject("{\"title\":\"Второй пост, исправленный\"}"));
    phone.tap("Отклонить").type("Комментарий автору", "Слишком коротко").tap("Подтвердить");
    assertTrue(phone.screen(), phone.screen().contains("Публикация изменилась. Проверьте обновлённую версию") && phone.screen().contains("Второй пост, исправленный"));
    // The rejection is repeated and now holds, and the remaining post is approved, leaving the
    // review list empty.
    phone.tap("Отклонить").type("Комментарий автору", "Слишком коротко").tap("Подтвердить");
    phone.tap("Одобрить").tap("Подтвердить");
    assertTrue(phone.screen(), phone.screen().contains("Нет заявок на проверке"));
    phone.tap("Публикации");
    assertTrue(phone.screen(), phone.screen().contains("Первый пост") && !phone.screen().contains("Второй пост"));
    JSONObject rejected = boris.call("GET", "/communities/" + id + "/submissions?status=rejected&mine=true", null).getJSONArray("items").getJSONObject(0);
    // The reason typed by the owner reaches the author's rejected list.
    assertEquals("Слишком коротко", rejected.getString("reason"));
  }

  @Test
  public void memberSharesAnActivityNowOrForReview() throws Exception {
    Seed owner = new Seed("Олег");
    String id = community(owner, "Трек " + owner.id(), "open");
    String number = Phone.number();
    Phone phone = new Phone().start().signIn(number, "Вика");
    // Two activities of the member, each with two points and no hidden endpoints or privacy zones,
    // are made through the API.
    for (String title : new String[] {"Утренняя пробежка", "Вечерний заезд"})
      Seed.of(number).publish("activities", title, "followers", "points", new JSONArray("[[54.71,20.51],[54.72,20.52]]"), "hideEndpointsMeters", 0, "privacyZones", new JSONArray());
    phone.open("valvafen://entry/" + id).tap("Вступить").tap("Публикации и встречи");
    phone.tap("Добавить свою тренировку").tap("Утренняя пробежка").tap("Добавить");
    // Before any publication policy is set, the shared activity appears in the community at once.
    assertTrue(phone.screen(), phone.screen().contains("Утренняя пробежка\nВика"));

    owner.call("PATCH", "/communities/" + id + "/settings", new JSONObject("{\"publicationPolicy\":\"approval\"}"));
    // After the switch to approval the share goes for review and shows only as pending; the
    // earlier activity is not on that view.
    phone.tap("Обновить").tap("Добавить свою тренировку").tap("Вечерний заезд").tap("Отправить на проверку");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Вечерний заезд\nВика") && screen.contains("Ожидает проверки") && !screen.contains("Утренняя пробежка"));
  }
}
