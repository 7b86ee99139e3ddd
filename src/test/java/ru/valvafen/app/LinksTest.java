package ru.valvafen.app;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
  static JSONObject entry(String kind, String title, String audience) {
    BackendStub.Account owner = Phone.backend.newAccount();
    owner.name = "Олег";
    String id = BackendStub.hex(16);
    JSONObject entry = BackendStub.obj("id", id, "kind", kind, "ownerId", owner.id, "ownerName", owner.name, "title", title,
        "description", "Описание", "audience", audience, "cityId", "554234", "createdAt", "2026-05-01 10:00:00",
        "details", BackendStub.obj("startsAt", "2026-06-01T10:00+02:00", "meetingPoint", "У фонтана"));
    synchronized (Phone.backend) { Phone.backend.entries.put(id, entry); }
    return entry;
  }

  @Test
  public void signedOutLinkShowsPublicEntry() {
    JSONObject event = entry("events", "Утренний забег", "public");
    Phone phone = new Phone().start().open("valvafen://entry/" + event.optString("id"));
    System.out.println(phone.screen());
    assertTrue(phone.screen().contains("Утренний забег"));
    phone.tap("Я иду");
    System.out.println(phone.screen());
  }
}
