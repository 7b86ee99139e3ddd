/*
 * Checks the owner's management screen and community invitations. Rows are located by visible
 * text: tapBeside finds a label and climbs its ancestors until one holds a button with the wanted
 * text, so an action is aimed at one member's or setting's row. The tests then compare role and
 * status lines in the screen text and, for invitations, the invitee's own API view.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityManagementTest {
  /** Taps the button named so in the row that shows the label. */
  private static void tapBeside(Phone phone, String label, String button) {
    // The label must equal a TextView's whole text; the search starts at the window's decor view
    // so it covers every view on screen.
    View at = find(phone.activity().getWindow().getDecorView(), label, TextView.class);
    // Climbs one parent at a time; the nearest ancestor holding a matching button wins, which
    // keeps the tap inside the label's row when other rows carry the same button.
    for (; at != null; at = (View) at.getParent()) {
      View found = find(at, button, Button.class);
      if (found != null) {
        found.performClick();
        phone.settle();
        return;
      }
    }
    throw new AssertionError("No " + button + " beside " + label + ":\n" + phone.screen());
  }

  private static View find(View view, String text, Class<?> type) {
    // Depth-first, parent before children; the cast to TextView holds because callers only ask for
    // TextView or Button, and Button extends TextView.
    if (type.isInstance(view) && ((TextView) view).getText().toString().equals(text)) return view;
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
      View found = find(group.getChildAt(i), text, type);
      if (found != null) return found;
    }
    return null;
  }

  private static void join(Seed who, String community) throws Exception {
    who.call("POST", "/communities/" + community + "/join", new JSONObject("{}"));
  }

  @Test
  public void ownerManagesRolesExclusionsPoliciesRequestsAndTransfer() throws Exception {
    Seed boris = new Seed("Борис"), vera = new Seed("Вера"), dima = new Seed("Дима");
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    String id = CommunitiesTest.create(phone, "Клуб " + boris.id());
    join(boris, id);
    join(vera, id);
    phone.tap("Управление сообществом");
    // The owner's own row carries the "· вы" mark; roles show on the line below each name.
    assertTrue(phone.screen(), phone.screen().contains("Анна · вы\nВладелец") && phone.screen().contains("Борис\nУчастник"));

    tapBeside(phone, "Борис", "Действия");
    phone.tap("Изменить роль").tap("Модератор").tap("Сохранить");
    assertTrue(phone.screen(), phone.screen().contains("Борис\nМодератор"));

    tapBeside(phone, "Вера", "Действия");
    phone.tap("Исключить из сообщества").tap("Исключить");
    // Exclusion moves Vera from members to the excluded list, and allowing entry again empties it.
    assertTrue(phone.screen(), phone.screen().contains("Исключённые участники\nВера") && !phone.screen().contains("Вера\nУчастник"));
    phone.tap("Разрешить вступление").tap("Разрешить");
    assertTrue(phone.screen(), phone.screen().contains("Исключённые участники\nСписок пуст"));

    // Policy rows are found by the text of their current value, so this label must match the
    // policy in effect.
    tapBeside(phone, "Свободное", "Изменить");
    phone.tap("По заявке").tap("Сохранить");
    tapBeside(phone, "Участники публикуют сразу", "Изменить");
    phone.tap("После одобрения командой").tap("Сохранить");
    assertTrue(phone.screen(), phone.screen().contains("Вступление\nПо заявке") && phone.screen().contains("Публикации участников\nПосле одобрения командой"));

    join(dima, id);
    phone.tap("Обновить");
    // With joining by request, Dima's join call becomes a request that shows after the refresh.
    assertTrue(phone.screen(), phone.screen().contains("Заявки\nДима"));
    tapBeside(phone, "Дима", "Принять");
    assertTrue(phone.screen(), phone.screen().contains("Новых заявок нет") && phone.screen().contains("Дима\nУчастник"));

    tapBeside(phone, "Борис", "Действия");
    phone.tap("Передать владение").tap("Передать");
    String screen = phone.screen();
    // Passing ownership makes Boris owner and leaves Anna as administrator, after which she can
    // leave the community.
    assertTrue(screen, screen.contains("Анна · вы\nАдминистратор") && screen.contains("Борис\nВладелец"));
    phone.tap("Назад");
    assertTrue(phone.screen(), phone.screen().contains("Покинуть сообщество"));
  }

  @Test
  public void ownerInvitesAPersonAndRevokesTheInvitation() throws Exception {
    // Part of a new phone number, from index 7 on, is added to the name, and the same name is
    // later searched for and matched exactly.
    String name = "Ефим " + Phone.number().substring(7);
    Seed efim = new Seed(name);
    Phone phone = new Phone().start().signIn(Phone.number(), "Анна");
    CommunitiesTest.create(phone, "Клуб " + efim.id());
    phone.tap("Управление сообществом").tap("Пригласить участника").type("Имя участника", name).tap("Найти участника").tap("Пригласить · " + name);
    assertTrue(phone.screen(), phone.screen().contains("Приглашение отправлено") && phone.screen().contains(name + "\nОжидает ответа"));
    // The invitation's status is checked from the invitee's side, first pending, then revoked.
    assertEquals("pending", efim.call("GET", "/me/community-invitations", null).getJSONArray("items").getJSONObject(0).getString("status"));
    phone.tap("Отозвать приглашение");
    assertTrue(phone.screen(), phone.screen().contains("Приглашение отозвано") && phone.screen().contains(name + "\nОтозвано"));
    assertEquals("revoked", efim.call("GET", "/me/community-invitations", null).getJSONArray("items").getJSONObject(0).getString("status"));
  }

  @Test
  public void invitedPersonAcceptsAndSeesMembersWithoutManagement() throws Exception {
    Seed owner = new Seed("Олег");
    // One community asks for approval yet accepting its invitation joins at once; the other's
    // invitation is revoked before the screen opens.
    String kept = CommunitiesTest.community(owner, "Горы " + owner.id(), "approval"), revoked = CommunitiesTest.community(owner, "Море " + owner.id(), "open");
    Phone phone = new Phone().start().signIn(Phone.number(), "Вика");
    String me = phone.userId();
    owner.call("POST", "/communities/" + kept + "/invitations", new JSONObject("{\"userId\":\"" + me + "\"}"));
    String gone = owner.call("POST", "/communities/" + revoked + "/invitations", new JSONObject("{\"userId\":\"" + me + "\"}")).getString("id");
    owner.call("DELETE", "/communities/" + revoked + "/invitations/" + gone, null);
    phone.tap("Профиль").tap("Приглашения в сообщества");
    assertTrue(phone.screen(), phone.screen().contains("Горы " + owner.id() + "\nОжидает ответа") && phone.screen().contains("Море " + owner.id() + "\nОтозвано"));
    phone.tap("Принять приглашение");
    assertTrue(phone.screen(), phone.screen().contains("Вы вступили в сообщество") && phone.screen().contains("Горы " + owner.id() + "\nПринято"));
    assertFalse(phone.screen(), phone.screen().contains("Принять приглашение"));

    phone.open("valvafen://entry/" + kept).tap("Участники");
    String screen = phone.screen();
    // A plain member sees the member list with roles but no action buttons or request list.
    assertTrue(screen, screen.contains("Олег\nВладелец") && screen.contains("Вика · вы\nУчастник") && !screen.contains("Действия") && !screen.contains("Заявки"));
  }
}
