/*
 * Tests language switching, the saving and loading of settings, config reading and the material
 * text files. All of them work through the static state in Global that the whole program shares.
 * The @After method sets English again after each test. savedSettingsComeBack puts back and saves,
 * in a finally block, the width, first MRU entry and page format it changes. Settings make the
 * round trip through Global.save and Global.load, and ConfigFile is read directly to see what was
 * written.
 */
package com.dorteren.pulsar;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Test;

public class LanguageTest {
  /**
   * Runs after every test, so a test that switched to Russian does not leave later tests reading
   * Russian texts.
   */
  @After
  public void english() {
    Global.languageResource.setLanguage("english");
    Global.languageResource.load();
  }

  // First run gives English; choosing Russian in the language dialog and reloading, as MainFrame
  // does, gives Russian texts. Ids without a text, such as the exporter's -1, give "".
  @Test
  public void languageDialogSwitchesTexts() {
    // An empty language is the first-run state, and the assertion below shows that it loads
    // English.
    Global.languageResource.setLanguage("");
    Global.languageResource.load();
    assertEquals("File", Global.getResourceText(1100));
    LanguageDialog dialog = new LanguageDialog(null);
    click(dialog, "Русский");
    click(dialog, "OK");
    // The dialog only sets the language; the texts change once load runs, as MainFrame reloads
    // them.
    Global.languageResource.load();
    assertEquals("russian", Global.languageResource.getLanguage());
    assertEquals("Файл", Global.getResourceText(1100));
    assertEquals("", Global.getResourceText(-1));
  }

  /**
   * Searches c's tree depth first, clicks the first button whose text equals text exactly and
   * reports whether one was found.
   */
  private static boolean click(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        ((AbstractButton) child).doClick();
        return true;
      }
      // Returning on the first match in a nested container keeps a second button with the same
      // text from being clicked.
      if (child instanceof Container && click((Container) child, text)) return true;
    }
    return false;
  }

  // Settings saved on exit come back at the next start, landscape margins on their own sides.
  @Test
  public void savedSettingsComeBack() {
    new File(Global.DEFAULT_CURRENT_PATH).getParentFile().mkdirs();
    // Keeps the values changed below so that the finally block can put them back.
    int width = Global.mainFrameWidth;
    String mru0 = Global.mru[0];
    PageFormat page = Global.getPageFormat();
    try {
      Global.languageResource.setLanguage("russian");
      Global.mainFrameWidth = 1234;
      Global.mru[0] = "/data/Данные1.xml";
      Global.pageFormat = new PageFormat();
      Global.pageFormat.setOrientation(PageFormat.LANDSCAPE);
      Paper paper = new Paper();
      // The default Paper is 612 x 792. In landscape the page's left margin is the paper's bottom
      // margin, 792 - (36 + 684) = 72, and the page's right margin is the paper's top margin, 36.
      paper.setImageableArea(72, 36, 468, 684); // left 72, right 36 in landscape
      Global.pageFormat.setPaper(paper);
      Global.save();
      // The values are overwritten after the save, so the assertions below can pass only if load
      // brought the saved ones back.
      Global.languageResource.setLanguage("english");
      Global.mainFrameWidth = 0;
      Global.mru[0] = "";
      Global.pageFormat = null;
      Global.load();
      assertEquals("Файл", Global.getResourceText(1100));
      assertEquals(1234, Global.mainFrameWidth);
      assertEquals("/data/Данные1.xml", Global.mru[0]);
      assertEquals(72, Global.getPageFormat().getImageableX(), 0.01);
      // a next session without page setup keeps the page settings
      Global.pageFormat = null;
      Global.save();
      ConfigFile config = new ConfigFile(Global.FULL_CONFIG_FILE_NAME);
      config.load();
      assertEquals("landscape", config.read("pageOrientation", ""));
      assertEquals(72, config.read("pageImageableX", 0f), 0.01);
    } finally {
      Global.languageResource.setLanguage("english");
      Global.mainFrameWidth = width;
      Global.mru[0] = mru0;
      Global.pageFormat = page;
      // Saves the restored values so the settings file no longer holds the test's Russian, 1234
      // and MRU path.
      Global.save();
      Global.load();
    }
  }

  @Test
  public void missingOrUnreadableSettingGivesDefault() throws Exception {
    // The file does not exist; load must not fail, and read returns the given default.
    ConfigFile config = new ConfigFile("target/missing.config");
    config.load();
    assertEquals(800, config.read("mainFrameWidth", 800));
    File file = new File("target/unreadable.config");
    // Values that are not a number or a boolean also fall back to the defaults passed to read.
    Files.write(file.toPath(), "mainFrameWidth=wide\nstartupDialogEnabled=maybe\n".getBytes());
    config = new ConfigFile(file.getPath());
    config.load();
    assertEquals(800, config.read("mainFrameWidth", 800));
    assertTrue(config.read("startupDialogEnabled", true));
  }

  // Materials are matched by name and language, so each file needs thirty distinct names.
  @Test
  public void materialNamesAreDistinct() {
    for (String language : new String[] {"english", "russian"}) {
      TextResource resource = new TextResource("resources/materials_" + language + ".txt");
      resource.load();
      Set<String> names = new HashSet<String>();
      // Ids 1000 to 1029; an id with no text gives "", which is dropped, so a missing text also
      // brings the count below 30.
      for (int i = 1000; i < 1030; i++) names.add(resource.getValue(Integer.toString(i)));
      names.remove("");
      assertEquals(30, names.size());
    }
  }
}
