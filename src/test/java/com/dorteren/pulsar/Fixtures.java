package com.dorteren.pulsar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;

import javax.swing.SwingUtilities;

/**
 * Shared test document: resets Global's document state, creates name.xml and name.bin under
 * target/fixtures the way MainFrame's "new" job does, fills every tab and saves it.
 */
class Fixtures {
  static final File DIR = new File("target/fixtures");

  /**
   * count records in each of R, Ro, E, C and defect, dated one minute apart from 1 March 2024
   * 10:00. Every third X record (index 0, 3, ...) is a series of 3 Xi values with a signal each,
   * the others carry one signal; defects carry both signals. X records have factors. Materials 0
   * and 1 exist in english and russian, material 1 is checked. The document is saved, so it
   * opens as it is.
   */
  static Data newDocument(String name, int count) {
    DIR.mkdirs();
    String fn = new File(DIR, name + ".xml").getAbsolutePath();
    new File(Data.getBinFileName(fn)).delete();
    Data d = new Data();
    Global.data = d;
    d.create(fn);
    Global.dataFileOpened = true;
    Global.dataFileEdited = false;
    Global.dataFileName = fn;
    Global.materialFilterEnabled = false;
    Global.calendarFilterEnabled = false;
    d.description.text = "Fixture " + name;
    String[] languages = {"english", "russian"};
    for (int i = 0; i < 4; i++) {
      Data.Material m = new Data.Material();
      m.id = i % 2;
      m.name = "Material " + i;
      m.language = languages[i / 2];
      m.checked = m.id == 1;
      d.materialList.add(m);
    }
    d.materialList.sort();
    Data.List[] lists = {d.rList, d.roList, d.eList, d.cList, d.defectList};
    Data.RFactors1 rf = new Data.RFactors1();
    rf.k = 1;
    Data.EFactors ef = new Data.EFactors();
    ef.gamma = ef.phi = 1;
    Data.CFactors cf = new Data.CFactors();
    cf.k = 1;
    Data.Factors[] factors = {rf, new Data.RoFactors(), ef, cf, null};
    for (int k = 0; k < lists.length; k++) {
      for (int i = 0; i < count; i++) {
        Data.Item item = lists[k].createItem();
        item.date = new GregorianCalendar(2024, 2, 1, 10 + i / 60, i % 60, k);
        item.number = i + 1;
        item.materialEng = item.materialRus = i % 2;
        item.tOffset = 0.5f;
        item.measureDuration = i % 5;
        item.comments = "comment " + (i + 1);
        item.factors = factors[k];
        if (item instanceof Data.DefectItem) {
          Data.DefectItem di = (Data.DefectItem) item;
          di.measureBaseL = 100;
          di.t1 = 20 + i;
          di.t2 = 30 + i;
          di.deepOfCrack = 5 + i;
          di.signalDeltaX = 0.1f;
          di.signalKY = 1;
          di.setSignal1(signal(i));
          di.setSignal2(signal(i + 1));
        } else {
          Data.XItem xi = (Data.XItem) item;
          xi.measureBaseL = 150;
          xi.numberInSerie = i % 3 == 0 ? 3 : 1;
          xi.t = 30 + i;
          xi.v = 5000 - i;
          xi.x = 20 + i;
          xi.k = 1.5f;
          xi.signalDeltaX = 0.1f;
          xi.signalKY = 1;
          if (xi.numberInSerie == 1) xi.setSignal(signal(i));
          for (int j = 0; j < xi.numberInSerie && xi.numberInSerie > 1; j++) {
            Data.XiItem s = d.createXiItem();
            s.t = 30 + j;
            s.v = 5000 - j;
            s.x = 19 + j;
            s.rejected = j == 2;
            s.setSignal(signal(i + j));
            xi.xiList.add(s);
          }
          xi.w = 2;
          xi.heterogenous = 3;
        }
        lists[k].add(item);
      }
    }
    d.save();
    Global.query = d.makeQuery(null);
    return d;
  }

  /** 200 samples of a sine wave whose amplitude depends on seed. */
  static short[] signal(int seed) {
    short[] s = new short[200];
    for (int i = 0; i < s.length; i++) s[i] = (short) ((100 + seed) * Math.sin(i / 8.0));
    return s;
  }

  /** A private field of o. */
  @SuppressWarnings("unchecked")
  static <T> T field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
  }

  /** Calls o's private method name with args on the event thread and returns its result. */
  static Object call(Object o, String name, Object... args) throws Exception {
    Object[] r = new Object[1];
    for (Method m : o.getClass().getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
          try {
            r[0] = m.invoke(o, args);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        });
      }
    return r[0];
  }

  /** The first component of type in c, c included, or null. */
  static Component find(Component c, Class<?> type) {
    if (type.isInstance(c)) return c;
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
        if (find(child, type) != null) return find(child, type);
    return null;
  }

  /** The first component of type in a window on screen, or null. */
  static Component showing(Class<?> type) {
    for (Window w : Window.getWindows())
      if (w.isShowing() && find(w, type) != null) return find(w, type);
    return null;
  }
}
