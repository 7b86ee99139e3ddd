package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunitiesTest {
  /** Creates a community in the editor; gives its id. */
  static String create(Phone phone, String title) {
    phone.tap("Клубы").tap("Создать публикацию").type("Название", title).tap("Предпросмотр").tap("Опубликовать");
    synchronized (Phone.backend) {
      for (JSONObject entry : Phone.backend.entries.values()) if (entry.optString("title").equals(title)) return entry.optString("id");
    }
    throw new AssertionError(phone.screen());
  }

  /** A community of another account; policy open or approval. */
  static String community(String[] owner, String title, String policy) throws Exception {
    return Phone.call(owner[1], "POST", "/communities", new JSONObject("{\"title\":\"" + title + "\",\"audience\":\"public\",\"details\":{\"joinPolicy\":\"" + policy + "\"}}")).getString("id");
  }

  static String post(String[] author, String community, String title) throws Exception {
    return Phone.call(author[1], "POST", "/posts", new JSONObject("{\"title\":\"" + title + "\",\"audience\":\"community\",\"details\":{\"communityId\":\"" + community + "\"}}")).getString("id");
  }

  static String[] me(Phone phone) {
    android.content.SharedPreferences account = phone.activity().getSharedPreferences("account", 0);
    return new String[] {account.getString("userId", ""), account.getString("token", "")};
  }

  @Test
  public void createdCommunityCarriesMembersContentAndChat() throws Exception {
    String[] boris = Phone.account(EventsTest.number(), "Борис");
    Phone phone = new Phone().start().signIn(EventsTest.number(), "Анна");
    String id = create(phone, "Бегуны " + boris[0]);
    assertTrue(phone.screen(), phone.screen().contains("Управление сообществом") && !phone.screen().contains("Покинуть сообщество"));
    assertTrue(Phone.call(boris[1], "POST", "/communities/" + id + "/join", new JSONObject("{}")).getBoolean("joined"));
    post(boris, id, "Пробежка в субботу");
    Phone.call(boris[1], "POST", "/events", new JSONObject("{\"title\":\"Старт у моста\",\"audience\":\"community\",\"details\":{\"communityId\":\"" + id + "\",\"startsAt\":\"2030-05-01T09:00+03:00\"}}"));

    phone.tap("Публикации и встречи");
    assertTrue(phone.screen(), phone.screen().contains("Пробежка в субботу\nБорис"));
    phone.tap("Встречи");
    assertTrue(phone.screen(), phone.screen().contains("Старт у моста"));

    phone.tap("Назад").tap("Чат сообщества").type("Сообщение", "Всем привет").tap("Отправить");
    assertEquals("Всем привет", Phone.call(boris[1], "GET", "/communities/" + id + "/messages?offset=0", null).getJSONArray("items").getJSONObject(0).getString("body"));
    Phone.call(boris[1], "POST", "/communities/" + id + "/messages", new JSONObject("{\"body\":\"Привет, Анна\",\"mediaIds\":[],\"clientId\":\"c1\"}"));
    phone.waitFor(6);
    assertTrue(phone.screen(), phone.screen().contains("Привет, Анна"));
    phone.recreate().waitFor(5);
    String screen = phone.screen();
    assertTrue(screen, screen.startsWith("<Назад>\nЧат сообщества") && screen.contains("Всем привет") && screen.contains("Привет, Анна"));
  }

  @Test
  public void joiningFollowsThePolicyAndLeavingOrExclusionEndsIt() throws Exception {
    String[] owner = Phone.account(EventsTest.number(), "Олег");
    String id = community(owner, "Вело", "open");
    Phone phone = new Phone().start().signIn(EventsTest.number(), "Вика").open("valvafen://entry/" + id);
    phone.tap("Вступить");
    assertTrue(phone.screen(), phone.screen().contains("Чат сообщества"));
    phone.tap("Покинуть сообщество").tap("Покинуть");
    assertTrue(phone.screen(), phone.screen().contains("Вступить") && !phone.screen().contains("Чат сообщества"));

    Phone.call(owner[1], "PATCH", "/communities/" + id + "/settings", new JSONObject("{\"joinPolicy\":\"approval\"}"));
    phone.open("valvafen://entry/" + id).tap("Подать заявку");
    assertTrue(phone.screen(), phone.screen().contains("Заявка на вступление отправлена"));
    phone.tap("Отозвать заявку").tap("Подать заявку");
    String user = me(phone)[0];
    assertEquals("accept", Phone.call(owner[1], "POST", "/communities/" + id + "/requests/" + user + "/decision", new JSONObject("{\"decision\":\"accept\"}")).getString("decision"));
    phone.open("valvafen://entry/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Чат сообщества") && phone.screen().contains("<Участники>"));

    Phone.call(owner[1], "DELETE", "/communities/" + id + "/members/" + user, null);
    phone.open("valvafen://entry/" + id);
    assertTrue(phone.screen(), phone.screen().contains("Вы исключены из сообщества") && !phone.screen().contains("Подать заявку"));
  }

  @Test
  public void communityPostReachesMembersAndTheJoinedFilterKeepsIt() throws Exception {
    String[] owner = Phone.account(EventsTest.number(), "Олег");
    String id = community(owner, "Клуб " + owner[0], "open");
    post(owner, id, "Для своих " + owner[0]);
    Phone.call(owner[1], "POST", "/posts", new JSONObject("{\"title\":\"Для всех " + owner[0] + "\",\"audience\":\"public\",\"details\":{}}"));
    Phone phone = new Phone().start().signIn(EventsTest.number(), "Вика").tap("Публикации");
    assertTrue(phone.screen(), phone.screen().contains("Для всех " + owner[0]) && !phone.screen().contains("Для своих " + owner[0]));
    phone.open("valvafen://entry/" + id).tap("Вступить");
    while (!phone.screen().contains("<Лента>")) phone.back();
    phone.tap("Лента").tap("Публикации");
    assertTrue(phone.screen(), phone.screen().contains("Для своих " + owner[0]));
    phone.tap("Фильтры").tap("Из моих сообществ").tap("Применить");
    assertTrue(phone.screen(), phone.screen().contains("Для своих " + owner[0]) && !phone.screen().contains("Для всех " + owner[0]));
  }

  @Test
  public void membersPostWaitsForReviewAndCanBeWithdrawnOrRejected() throws Exception {
    String[] owner = Phone.account(EventsTest.number(), "Олег");
    String id = community(owner, "Клуб " + owner[0], "open");
    Phone.call(owner[1], "PATCH", "/communities/" + id + "/settings", new JSONObject("{\"publicationPolicy\":\"approval\"}"));
    Phone phone = new Phone().start().signIn(EventsTest.number(), "Вика").open("valvafen://entry/" + id);
    phone.tap("Вступить").tap("Публикации и встречи");
    assertTrue(phone.screen(), phone.screen().contains("Публикации появятся после проверки командой сообщества") && !phone.screen().contains("На проверке"));
    phone.tap("Написать публикацию").type("Название", "Мой отчёт").tap("Предпросмотр").tap("Опубликовать");
    phone.open("valvafen://entry/" + id).tap("Публикации и встречи").tap("Мои заявки");
    assertTrue(phone.screen(), phone.screen().contains("Мой отчёт\nВика\nОжидает проверки"));
    phone.tap("Отозвать заявку");
    assertTrue(phone.screen(), phone.screen().contains("Здесь пока нет заявок"));
    phone.tap("Отозваны");
    assertTrue(phone.screen(), phone.screen().contains("Заявка отозвана"));

    while (!phone.screen().contains("<Лента>")) phone.tap("Назад");
    phone.tap("Лента").tap("Создать публикацию").tap("Написать публикацию").tap("Выбрать сообщество").tap("Клуб " + owner[0]);
    assertTrue(phone.screen(), phone.screen().contains("Публикация появится в сообществе после одобрения"));
    phone.type("Название", "Второй отчёт").tap("Предпросмотр").tap("Опубликовать");
    JSONObject pending = Phone.call(owner[1], "GET", "/communities/" + id + "/submissions?status=pending&mine=false", null).getJSONArray("items").getJSONObject(0);
    assertEquals("Второй отчёт", pending.getJSONObject("entry").getString("title"));
    Phone.call(owner[1], "POST", "/communities/" + id + "/submissions/" + pending.getString("entryId") + "/decision", new JSONObject("{\"decision\":\"reject\",\"revision\":" + pending.getInt("revision") + ",\"reason\":\"Добавьте маршрут\"}"));
    phone.open("valvafen://entry/" + id).tap("Публикации и встречи").tap("Мои заявки").tap("Отклонены");
    assertTrue(phone.screen(), phone.screen().contains("Второй отчёт\nВика\nОтклонено\nДобавьте маршрут"));
    phone.tap("Публикации");
    assertTrue(phone.screen(), phone.screen().contains("Здесь пока нет публикаций"));
  }

  @Test
  public void ownerApprovesAndRejectsWithReasonAfterAnEdit() throws Exception {
    String[] boris = Phone.account(EventsTest.number(), "Борис");
    Phone phone = new Phone().start().signIn(EventsTest.number(), "Анна");
    String id = create(phone, "Совет " + boris[0]);
    Phone.call(me(phone)[1], "PATCH", "/communities/" + id + "/settings", new JSONObject("{\"publicationPolicy\":\"approval\"}"));
    Phone.call(boris[1], "POST", "/communities/" + id + "/join", new JSONObject("{}"));
    post(boris, id, "Первый пост");
    String second = post(boris, id, "Второй пост");
    phone.tap("Публикации и встречи").tap("На проверке");
    assertTrue(phone.screen(), phone.screen().contains("Первый пост") && phone.screen().contains("Второй пост"));

    Phone.call(boris[1], "PATCH", "/posts/" + second, new JSONObject("{\"title\":\"Второй пост, исправленный\"}"));
    phone.tap("Отклонить").type("Комментарий автору", "Слишком коротко").tap("Подтвердить");
    assertTrue(phone.screen(), phone.screen().contains("Публикация изменилась. Проверьте обновлённую версию") && phone.screen().contains("Второй пост, исправленный"));
    phone.tap("Отклонить").type("Комментарий автору", "Слишком коротко").tap("Подтвердить");
    phone.tap("Одобрить").tap("Подтвердить");
    assertTrue(phone.screen(), phone.screen().contains("Нет заявок на проверке"));
    phone.tap("Публикации");
    assertTrue(phone.screen(), phone.screen().contains("Первый пост") && !phone.screen().contains("Второй пост"));
    JSONObject rejected = Phone.call(boris[1], "GET", "/communities/" + id + "/submissions?status=rejected&mine=true", null).getJSONArray("items").getJSONObject(0);
    assertEquals("Слишком коротко", rejected.getString("reason"));
  }

  @Test
  public void memberSharesAnActivityNowOrForReview() throws Exception {
    String[] owner = Phone.account(EventsTest.number(), "Олег");
    String id = community(owner, "Трек " + owner[0], "open");
    Phone phone = new Phone().start().signIn(EventsTest.number(), "Вика");
    for (String title : new String[] {"Утренняя пробежка", "Вечерний заезд"})
      Phone.call(me(phone)[1], "POST", "/activities", new JSONObject("{\"title\":\"" + title + "\",\"sport\":\"run\",\"clientId\":\"" + java.util.UUID.randomUUID() + "\",\"audience\":\"followers\",\"details\":{\"points\":[[54.71,20.51],[54.72,20.52]],\"hideEndpointsMeters\":0,\"privacyZones\":[]}}"));
    phone.open("valvafen://entry/" + id).tap("Вступить").tap("Публикации и встречи");
    phone.tap("Добавить свою тренировку").tap("Утренняя пробежка").tap("Добавить");
    assertTrue(phone.screen(), phone.screen().contains("Утренняя пробежка\nВика"));

    Phone.call(owner[1], "PATCH", "/communities/" + id + "/settings", new JSONObject("{\"publicationPolicy\":\"approval\"}"));
    phone.tap("Обновить").tap("Добавить свою тренировку").tap("Вечерний заезд").tap("Отправить на проверку");
    String screen = phone.screen();
    assertTrue(screen, screen.contains("Вечерний заезд\nВика") && screen.contains("Ожидает проверки") && !screen.contains("Утренняя пробежка"));
  }
}
