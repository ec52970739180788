/*
 * Holds application-wide state and helpers as static members: file locations, the open document
 * and its query, filter and unit settings, the recently used paths, print page settings and the
 * chart hint painter. load reads the config file into these fields, falling back to their current
 * values, and save writes them back. The page format is built lazily by getPageFormat from the
 * page fields, so load should run before the first call for the saved page settings to take
 * effect. The ...ToStr methods turn measured values into display text, rounding each quantity in
 * its own way and taking labels from languageResource.
 */
package com.dorteren.pulsar;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

class Global {
  public static final String CONFIG_FILE_NAME = "Pulsar.config";
  public static final String CONFIG_DIR_NAME = "Pulsar2";
  /**
   * Resolved once at class load from the user.home property, so the config directory and file path
   * stay fixed for the whole run.
   */
  public static final String DEFAULT_CURRENT_PATH = System.getProperty("user.home") + File.separator + CONFIG_DIR_NAME;
  public static final String FULL_CONFIG_FILE_NAME = DEFAULT_CURRENT_PATH + File.separator + CONFIG_FILE_NAME;

  public static final boolean DEBUG = false;
  
  // Типы дефектограмм
  public static final int DESCRIPTION = 0;
  public static final int R = 1;
  public static final int RO = 2;
  public static final int E = 3;
  public static final int C = 4;
  public static final int DEFECT = 5;
  
  // Размер памяти для хранения коэффициетов пересчета
  public static final int MEM_FACTORS_SIZE = 46;

  public static MainFrame mainFrame = null;
  public static int mainFrameWidth = 800;
  public static int mainFrameHeight = 640;

  public static LanguageResource languageResource = new LanguageResource();

  public static int deviceModel;
  public static int deviceVersion;

  public static int rRead = 0;
  public static int roRead = 0;
  public static int eRead = 0;
  public static int cRead = 0;
  public static int defectRead = 0;

  public static int rAdded = 0;
  public static int roAdded = 0;
  public static int eAdded = 0;
  public static int cAdded = 0;
  public static int defectAdded = 0;

  public static int rMatched = 0;
  public static int roMatched = 0;
  public static int eMatched = 0;
  public static int cMatched = 0;
  public static int defectMatched = 0;

  public static boolean startupDialogEnabled = true;

  // Фильтр данных
  public static boolean materialFilterEnabled = false;
  public static boolean calendarFilterEnabled = false;
  public static GregorianCalendar dateFrom = null; // Только дата нужна на самом деле
  public static GregorianCalendar timeFrom = null; // Только время нужно на самом деле
  public static GregorianCalendar dateTo = null; // Только дата нужна на самом деле
  public static GregorianCalendar timeTo = null; // Только время нужно на самом деле

  // Состояние системы
  public static int rUnits = 0;
  public static int roUnits = 0;
  public static int eUnits = 0;

  public static String currentPath = DEFAULT_CURRENT_PATH; // Текущий путь открытия и сохранения документов
  public static boolean dataFileOpened = false; // Открыт ли документ
  public static boolean dataFileEdited = false; // Редактирован ли документ
  public static String dataFileName = ""; // Текст в строке Заголовок главного окна
  public static int newDataFileNameCount = 0; // Счетчик для генерации имени нового файла
  public static Data data = new Data();
  public static Data query = null;

  // Список из последних использованных путей к файлам
  public static final int MRU_COUNT = 8;
  public static String[] mru = new String[MRU_COUNT];
  static {
    // Every slot starts as an empty string, so save and other readers never meet null entries even
    // if load is never called.
    for (int i = 0; i < MRU_COUNT; i++) mru[i] = "";
  }

  public static PageFormat pageFormat = null;
  /**
   * Defaults used until load reads saved values; getPageFormat turns these fields into a Paper
   * only while pageFormat is still null.
   */
  private static double pageWidth = 595.2756;
  private static double pageHeight = 841.8898;
  private static String pageOrientation = "portrait";
  private static double pageImageableX = 56.692913;
  private static double pageImageableY = 14.173237;
  private static double pageImageableWidth = 524.4094;
  private static double pageImageableHeight = 813.54333;

  // Настройки во вложенных окнах
  public static SignalFrame signalFrame = null;

  /**
   * One shared listener that only forwards to paintCrosshairHintSignalChart, so any chart can
   * register the same instance.
   */
  public static Chart.CrosshairHintPaintListener signalChartPaintListener = new Chart.CrosshairHintPaintListener() {
    public void paint(Chart.CrosshairHintPaintEvent e, Graphics g) {
      paintCrosshairHintSignalChart(e, g);
    }
  };
  public static Font chartXLabelFont = new Font(Font.MONOSPACED, Font.PLAIN, 11);
  /**
   * Both axes share the same Font object.
   */
  public static Font chartYLabelFont = chartXLabelFont;

  public static FirstLevelEditListener rFirstLevelEditListener = null;
  public static FirstLevelEditListener roFirstLevelEditListener = null;
  public static FirstLevelEditListener eFirstLevelEditListener = null;
  public static FirstLevelEditListener cFirstLevelEditListener = null;
  public static FirstLevelEditListener defectFirstLevelEditListener = null;

  // Выборка строится после инициализации всех остальных полей
  static {
    // Static initializers run in textual order, so by this point data has been created and
    // makeQuery is called on a non-null object.
    query = data.makeQuery(null);
  }

  // Загрузка настроечного файла
  public static void load() {
    ConfigFile config = new ConfigFile(FULL_CONFIG_FILE_NAME);
    config.load();

    // Геометрия главного окна
    mainFrameWidth = config.read("mainFrameWidth", mainFrameWidth);
    mainFrameHeight = config.read("mainFrameHeight", mainFrameHeight);

    // Язык
    String language = config.read("language", "");
    languageResource.setLanguage(language);
    languageResource.load();

    // Параметры страницы для печати
    pageWidth = config.read("pageWidth", (float) pageWidth);
    pageHeight = config.read("pageHeight", (float) pageHeight);
    pageOrientation = config.read("pageOrientation", pageOrientation);
    pageImageableX = config.read("pageImageableX", (float) pageImageableX);
    pageImageableY = config.read("pageImageableY", (float) pageImageableY);
    pageImageableWidth = config.read("pageImageableWidth", (float) pageImageableWidth);
    pageImageableHeight = config.read("pageImageableHeight", (float) pageImageableHeight);

    // Показывать ли стартовый диалог
    startupDialogEnabled = config.read("startupDialogEnabled", true);

    // Состояние системы
    rUnits = config.read("rUnits", 0);
    roUnits = config.read("roUnits", 0);
    eUnits = config.read("eUnits", 0);

    // Путь к данным
    currentPath = config.read("currentPath", DEFAULT_CURRENT_PATH);

    // Список из последних использованных путей к файлам
    for (int i = 0; i < MRU_COUNT; i++) {
      mru[i] = config.read("mru" + i, "");
    }
  }

  // Сохранение настроечного файла
  public static void save() {
    // Создаем директорию для хранения настроечного файла, если таковой нет
    File dir = new File(DEFAULT_CURRENT_PATH);
    if (!dir.exists()) {
      dir.mkdir();
    }
    
    // Создаем объект настроечного файла
    ConfigFile config = new ConfigFile(FULL_CONFIG_FILE_NAME);

    // Геометрия главного окна
    config.write("mainFrameWidth", mainFrameWidth);
    config.write("mainFrameHeight", mainFrameHeight);

    // Язык
    config.write("language", languageResource.getLanguage());

    // With no page format chosen yet, the one built from the loaded settings is written.
    getPageFormat();
    if (pageFormat != null) {
      PageFormat pf = pageFormat;
      config.write("pageWidth", (float) pf.getWidth());
      config.write("pageHeight", (float) pf.getHeight());
      // Only the two named orientations are written; any other value leaves the key out, and the
      // next load keeps the current pageOrientation, portrait by default.
      switch (pf.getOrientation()) {
        case PageFormat.LANDSCAPE:
          config.write("pageOrientation", "landscape");
          break;
        case PageFormat.PORTRAIT:
          config.write("pageOrientation", "portrait");
          break;
      }
      config.write("pageImageableX", (float) pf.getImageableX());
      config.write("pageImageableY", (float) pf.getImageableY());
      config.write("pageImageableWidth", (float) pf.getImageableWidth());
      config.write("pageImageableHeight", (float) pf.getImageableHeight());
    }
    
    // Показывать ли стартовый диалог
    config.write("startupDialogEnabled", startupDialogEnabled);

    // Состояние системы
    config.write("rUnits", rUnits);
    config.write("roUnits", roUnits);
    config.write("eUnits", eUnits);

    // Путь к данным
    config.write("currentPath", currentPath);

    // Список из последних использованных путей к файлам
    for (int i = 0; i < MRU_COUNT; i++) {
      config.write("mru" + i, mru[i]);
    }

    // Сохранение настроечного файла
    config.save();
  }

  public static String getResourceText(int id) {
    // Integer ids are looked up by their decimal string, so getResourceText(1000) and
    // getResourceText("1000") return the same text.
    return languageResource.getValue(Integer.toString(id));
  }

  public static String getResourceText(String id) {
    return languageResource.getValue(id);
  }

  public static String generateNewDataFileName() {
    // Pre-increment, so the first call yields the label followed by 1 and ".xml", the second call
    // 2, and so on.
    return getResourceText(1161) + ++newDataFileNameCount + ".xml";
  }

  // Для основной панели
  public static String defectMethodToStr(int defectMethod) {
    // Codes other than 0 and 1 give an empty string; measureModeToStr below follows the same rule.
    switch (defectMethod) {
      case 0: return getResourceText(1169);
      case 1: return getResourceText(1170);
      default: return "";
    }
  }
  public static String measureModeToStr(int measureMode) {
    switch (measureMode) {
      case 0: return getResourceText(1171);
      case 1: return getResourceText(1172);
      default: return "";
    }
  }
  /**
   * Units 0 and 1 truncate to one decimal, e.g. 12.37 → floor(123.7)/10 = 12.3 → "12.3" with the
   * locale's separator. Units 2 multiplies by 10.2 and drops the fraction, e.g. 10 → "102". Any
   * other units value gives "".
   */
  public static String rToStr(float value, int units) {
    NumberFormat nf = null;
    switch (units) {
      case 0:
      case 1:
        value = (float) (Math.floor(value * 10) / 10);
        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        return nf.format(value);
      case 2:
        return Integer.toString((int) (10.2 * value));
      default:
        return "";
    }
  }
  public static String rToStr(Data.RItem item) {
    // Uses the global rUnits setting, and a null item gives "".
    return item == null ? "" : rToStr(item.x, rUnits);
  }
  /**
   * Units 0 rounds up to a whole number, e.g. 12.1 → "13". Units 1 and 2 round up to a multiple of
   * ten and then show the value in thousands with two decimals, e.g. 1234 → 1240 → "1.24".
   */
  public static String roToStr(float value, int units) {
    NumberFormat nf = null;
    switch (units) {
      case 0:
        value = (float) Math.ceil(value);
        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(0);
        return nf.format(value);
      case 1:
      case 2:
        value = (float) (Math.ceil(value / 10) * 10);
        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(value / 1000F);
      default:
        return "";
    }
  }
  /**
   * Rounds up rather than truncating. Units 0 and 1 give 3.21 → ceil(32.1)/10 = 3.3 → "3.3". Units
   * 2 shows ceil(10.2 × value) as a whole number, e.g. 2 → ceil(20.4) → "21".
   */
  public static String eToStr(float value, int units) {
    NumberFormat nf = NumberFormat.getInstance();
    switch (units) {
      case 0:
      case 1:
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        value = (float) Math.ceil(value * 10F) / 10F;
        return nf.format(value);
      case 2:
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(0);
        return nf.format(Math.ceil(10.2F * value));
      default:
        return "";
    }
  }

  public static PageFormat getPageFormat() {
    // Built once on first use, and later calls return that same object until setPageFormat
    // replaces it.
    if (pageFormat == null) {
      PrinterJob job = PrinterJob.getPrinterJob();
      pageFormat = job.defaultPage();

      PageFormat pf = pageFormat;
      try {
        // Orientation is applied first because the branch below chooses the Paper layout from it;
        // a string matching neither name keeps the printer's default orientation.
        if (pageOrientation.equalsIgnoreCase("landscape")) {
          pf.setOrientation(PageFormat.LANDSCAPE);
        }
        if (pageOrientation.equalsIgnoreCase("portrait")) {
          pf.setOrientation(PageFormat.PORTRAIT);
        }
        Paper paper = new Paper();
        if (pf.getOrientation() == PageFormat.PORTRAIT) {
          paper.setSize(pageWidth, pageHeight);
          paper.setImageableArea(pageImageableX, pageImageableY, pageImageableWidth, pageImageableHeight);
        } else {
          // Sizes are saved from PageFormat, which reports them already rotated. In landscape,
          // width/height are swapped back; the Paper's Y is the saved right margin.
          paper.setSize(pageHeight, pageWidth);
          // Worked example: a saved width of 841.89, height of 595.28, X of 56.69 and imageable
          // width of 700 give a Paper of 595.28 × 841.89 with Y = 841.89 − 56.69 − 700 = 85.2.
          paper.setImageableArea(pageImageableY, pageWidth - pageImageableX - pageImageableWidth, pageImageableHeight, pageImageableWidth);
        }
        // If any step above throws, pageFormat keeps whatever was applied before the failure and
        // is still returned.
        pf.setPaper(paper);
      } catch (Exception e) {};
    }

    return pageFormat;
  }
  public static void setPageFormat(PageFormat pf) {
    // Passing null makes the next getPageFormat call rebuild the format from the page fields.
    pageFormat = pf;
  }

  public static String wToStr(float value) {
    // Rounds up to a tenth before the bounds are applied, e.g. −0.3 stays −0.3 and is shown as
    // "0.0", while 99.96 becomes 100.0 and shows the "**.*" mask.
    value = (float) (Math.ceil(value * 10) / 10);
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(1);
    nf.setMaximumFractionDigits(1);
    if (value < 0) value = 0;
    if (value >= 100) return "**.*";
    return nf.format(value);
  }
  public static String heterogenousToStr(float value) {
    // Uses the same rounding and bounds as wToStr.
    value = (float) (Math.ceil(value * 10) / 10);
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(1);
    nf.setMaximumFractionDigits(1);
    if (value < 0) value = 0;
    if (value >= 100) return "**.*";
    return nf.format(value);
  }
  public static String heterogenousToStr(Data.Item item) {
    // Only items that belong to a series, with numberInSerie above 1, show a value; single
    // measurements, null and other item types give "".
    if (item == null) return "";
    if (item instanceof Data.RItem) {
      Data.RItem ritem = (Data.RItem) item;
      if (ritem.numberInSerie > 1) return heterogenousToStr(ritem.heterogenous);
    } else
      if (item instanceof Data.RoItem) {
        Data.RoItem roitem = (Data.RoItem) item;
        if (roitem.numberInSerie > 1) return heterogenousToStr(roitem.heterogenous);
      } else
        if (item instanceof Data.EItem) {
          Data.EItem eitem = (Data.EItem) item;
          if (eitem.numberInSerie > 1) return heterogenousToStr(eitem.heterogenous);
        } else
          if (item instanceof Data.CItem) {
            Data.CItem citem = (Data.CItem) item;
            if (citem.numberInSerie > 1) return heterogenousToStr(citem.heterogenous);
          }
    return "";
  }
  public static String firstLevelKtoStr(float k) {
    // Zero shows as blank; other values appear in scientific form with two decimals and at least
    // two exponent digits, e.g. 0.000123 → "1.23E-04".
    if (k == 0) return "";
    DecimalFormat nf = new DecimalFormat("0.00E00");
    return nf.format(k);
  }
  public static String dateToStr(GregorianCalendar date) {
    if (date == null) return "";

    // The SHORT style follows the default locale's date pattern.
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    return df.format(date.getTime());
  }
  public static String dateToStr(Data.Item item) {
    return item == null ? "" : dateToStr(item.date);
  }
  public static String timeToStr(GregorianCalendar date) {
    if (date == null) return "";

    // Uses a 24-hour clock with no leading zero on the hour, e.g. 9:05:07.
    DateFormat df = new SimpleDateFormat("H:mm:ss");
    return df.format(date.getTime());
  }
  public static String timeToStr(Data.Item item) {
    return item == null ? "" : timeToStr(item.date);
  }

  public static String tToStr(float value) {
    // Rounds up to hundredths, e.g. 1.231 → "1.24".
    value = (float) (Math.ceil(value * 100) / 100);
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    return nf.format(value);
  }
  public static String signalToStr(float value) {
    // Rounds up to thousandths, e.g. 0.1234 → "0.124".
    value = (float) (Math.ceil(value * 1000) / 1000);
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(3);
    nf.setMaximumFractionDigits(3);
    return nf.format(value);
  }

  public static String numberToStr(int number) {
    return Integer.toString(number);
  }
  public static String numberToStr(Data.Item item) {
    return item == null ? "" : numberToStr(item.number);
  }

  // Для детального просмотра графиков
  public static void paintCrosshairHintSignalChart(Chart.CrosshairHintPaintEvent e, Graphics g) {
    // The source is cast to Chart; the axis mapping below applies only when it is a LineChart.
    Chart source = (Chart) e.getSource();
    Graphics2D g2 = (Graphics2D) g;

    int w = source.getWidth();
    int h = source.getHeight();
    Point mousePos = source.getMousePosition();
    int hintX = 0;
    int hintY = 0;
    int hintW = 0;
    int hintH = 0;

    // The font and colors are saved here and restored at the end, so painting that follows the
    // hint is unaffected.
    Color savedBackgroundColor = g2.getBackground();
    Color savedForegroundColor = g2.getColor();
    Font savedFont = g2.getFont();
    g2.setFont(source.getCrosshairHintFont());

    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(3);
    nf.setMinimumFractionDigits(3);

    // With no mouse position, or a source that is not a LineChart, both values stay 0.
    float xValue = 0, yValue = 0;
    if (source instanceof LineChart && mousePos != null) {
      // Maps the pixel linearly across the plot area, e.g. minX 0, maxX 10, margins 40 left and 10
      // right and width 250 give a 200-pixel plot, so mouse x 140 → (140 − 40) × 10 / 200 = 5.
      xValue = ((LineChart) source).getMinX() + (mousePos.x - source.getMarginLeft()) * (((LineChart) source).getMaxX() - ((LineChart) source).getMinX()) / (w - source.getMarginLeft() - source.getMarginRight());
      // Pixel rows grow downward, so h − y − marginBottom counts up from the plot's bottom edge
      // before being scaled by the Y range over the plot height.
      yValue = ((LineChart) source).getMinY() + (h - mousePos.y - source.getMarginBottom() + 1) * (((LineChart) source).getMaxY() - ((LineChart) source).getMinY()) / (h - source.getMarginTop() - source.getMarginBottom());
    }

    String xText = "X = " + nf.format(xValue);
    String yText = "Y = " + nf.format(yValue);
    Rectangle2D xTextR = g2.getFont().getStringBounds(xText, g2.getFontRenderContext());
    Rectangle2D yTextR = g2.getFont().getStringBounds(yText, g2.getFontRenderContext());

    if (xTextR.getWidth() > hintW) hintW = (int) xTextR.getWidth();
    if (yTextR.getWidth() > hintW) hintW = (int) yTextR.getWidth();
    // The box is the wider text plus 4 pixels of padding on each side, and both text heights plus
    // one pixel at the top and one at the bottom.
    hintW += 8;
    hintH = 1 + (int) xTextR.getHeight() + (int) yTextR.getHeight() + 1;

    if (mousePos != null) {
      // The hint is placed up and to the left of the cursor with a 4-pixel gap. If it would cross
      // the left edge, it moves to the right of the cursor. Its top is clamped to 0.
      hintX = mousePos.x - 4 - hintW;
      if (hintX < 0) hintX = mousePos.x + 5;
      hintY = mousePos.y - 4 - hintH;
      if (hintY < 0) hintY = 0;

      g2.setColor(source.getCrosshairHintBackgroundColor());
      g2.fillRect(hintX, hintY, hintW, hintH);

      g2.setColor(Color.BLACK);
      g2.drawLine(hintX, hintY, hintX + hintW - 1, hintY);
      g2.drawLine(hintX + hintW - 1, hintY, hintX + hintW - 1, hintY + hintH - 1);
      g2.drawLine(hintX + hintW - 1, hintY + hintH - 1, hintX, hintY + hintH - 1);
      g2.drawLine(hintX, hintY + hintH - 1, hintX, hintY);

      // The string bounds' Y is negative (ascent above the baseline), so subtracting it turns the
      // box top into a baseline; the second line sits one text height lower.
      g2.drawString(xText, hintX + 4, hintY + 1 - (int) xTextR.getY());
      g2.drawString(yText, hintX + 4, hintY + 1 + (int) xTextR.getHeight() - (int) xTextR.getY());
    }

    g2.setFont(savedFont);
    g2.setBackground(savedBackgroundColor);
    g2.setColor(savedForegroundColor);
  }
}
