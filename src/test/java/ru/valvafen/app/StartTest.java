/*
 * Checks that a first start shows the phone-code login screen and has already written a non-empty
 * diagnostics log under the no-backup files directory.
 */
package ru.valvafen.app;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startShowsLoginAndWritesDiagnostics() {
    Phone phone = new Phone().start();
    assertTrue(phone.screen(), phone.screen().contains("Получить код"));
    File log = new File(phone.activity().getNoBackupFilesDir(), "diagnostics/application.jsonl");
    assertTrue(log.getPath(), log.length() > 0);
  }
}
