/*
 * Paints a chart frame: the panel background, a plot area inset by four margins in the canvas
 * colour, and an optional X label centred below it. paintComponent draws only these. A crosshair
 * appears only where a caller passes the plot rectangle to drawCrosshair, which uses the mouse
 * point stored by the listeners and then hands the Graphics to each registered
 * CrosshairHintPaintListener. generateMarks stands apart, turning a value range and a pixel length
 * into tick values and texts.
 */
package com.dorteren.pulsar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.JPanel;

/**
 * Базовый компонент диаграммы: фон, поле графика между отступами, подпись оси X и перекрестие
 * под мышью. Not Scrollable, so a viewport stretches it to its own size.
 */
public class Chart extends JPanel {

  private static final long serialVersionUID = 2975432116470388245L;

  private int marginLeft = 40, marginTop = 8, marginRight = 12, marginBottom = 32;
  private Color canvasColor = Color.WHITE;
  private String xLabel = null;
  private Font xLabelFont = getFont();
  private Font yLabelFont = getFont();
  private Font crosshairHintFont = new Font(Font.MONOSPACED, Font.PLAIN, 11);
  private Color crosshairHintBackgroundColor = new Color(255, 255, 225);
  // Последнее положение мыши над компонентом, null вне его
  private Point mousePos = null;

  public Chart() {
    setPreferredSize(new Dimension(160, 160));
    MouseAdapter mouseAdapter = new MouseAdapter() {
      public void mouseMoved(MouseEvent e) {
        // Every move repaints the whole component so the crosshair follows the pointer.
        mousePos = e.getPoint();
        repaint();
      }
      public void mouseExited(MouseEvent e) {
        mousePos = null;
        repaint();
      }
    };
    // Moves arrive only through the motion listener and exits only through the mouse listener, so
    // the one adapter is registered as both.
    addMouseListener(mouseAdapter);
    addMouseMotionListener(mouseAdapter);
  }

  public int getMarginLeft() {
    return marginLeft;
  }
  public void setMarginLeft(int newMarginLeft) {
    marginLeft = newMarginLeft;
  }
  public int getMarginTop() {
    return marginTop;
  }
  public int getMarginRight() {
    return marginRight;
  }
  public int getMarginBottom() {
    return marginBottom;
  }
  public void setMarginBottom(int newMarginBottom) {
    marginBottom = newMarginBottom;
  }
  public void setMargins(int left, int top, int right, int bottom) {
    marginLeft = left;
    marginTop = top;
    marginRight = right;
    marginBottom = bottom;
  }
  public void setCanvasColor(Color newCanvasColor) {
    canvasColor = newCanvasColor;
  }
  public void setXLabel(String newXLabel) {
    xLabel = newXLabel;
  }
  public void setXLabelFont(Font newXLabelFont) {
    xLabelFont = newXLabelFont;
  }
  public void setYLabelFont(Font newYLabelFont) {
    yLabelFont = newYLabelFont;
  }
  public boolean isCrosshairEnabled() {
    // Nothing turns the crosshair off.
    return true;
  }
  public Font getCrosshairHintFont() {
    return crosshairHintFont;
  }
  public Color getCrosshairHintBackgroundColor() {
    return crosshairHintBackgroundColor;
  }
  public void addCrosshairHintPaintListener(CrosshairHintPaintListener listener) {
    listenerList.add(CrosshairHintPaintListener.class, listener);
  }

  protected void paintComponent(Graphics g) {
    paint(g, 0, 0, getWidth(), getHeight());
  }

  // Фон, поле графика и подпись оси X в прямоугольнике x, y, w, h
  public void paint(Graphics g, int x, int y, int w, int h) {
    g.setColor(getBackground());
    g.fillRect(x, y, w, h);
    g.setColor(canvasColor);
    // With the default margins, a 200 x 160 panel gets a 148 x 120 plot area at (40, 8).
    g.fillRect(x + marginLeft, y + marginTop, w - marginLeft - marginRight, h - marginTop - marginBottom);
    if (xLabel != null) {
      // Centred under the plot area, on the bottom line of the bottom margin.
      Font saveFont = g.getFont();
      g.setFont(xLabelFont);
      FontMetrics fm = g.getFontMetrics();
      g.setColor(getForeground());
      // The baseline sits descent + 1 above the bottom, so descenders end on the last pixel row.
      g.drawString(xLabel, x + marginLeft + (w - marginLeft - marginRight - fm.stringWidth(xLabel)) / 2, y + h - fm.getDescent() - 1);
      // Restores the caller's font so drawing after this call is unaffected.
      g.setFont(saveFont);
    }
  }

  // Перекрестие в поле графика x, y, w, h, пока мышь внутри него, и подсказки слушателей
  public void drawCrosshair(Graphics g, int x, int y, int w, int h) {
    Point p = mousePos;
    // Bounds are half-open: a pointer exactly on x + w or y + h counts as outside, and no hint
    // listener runs.
    if (p == null || p.x < x || p.x >= x + w || p.y < y || p.y >= y + h)
      return;
    g.setColor(Color.GRAY);
    g.drawLine(p.x, y, p.x, y + h);
    g.drawLine(x, p.y, x + w, p.y);
    CrosshairHintPaintEvent event = new CrosshairHintPaintEvent(this);
    for (CrosshairHintPaintListener listener : listenerList.getListeners(CrosshairHintPaintListener.class))
      listener.paint(event, g);
  }

  /**
   * Marks at multiples of a 1, 2 or 5 step, about one per 50 px of lengthInPixels. For 0..100
   * over 200 px the step is 25 rounded up to 50: marks 0, 50 and 100.
   */
  public Marks generateMarks(float min, float max, int lengthInPixels) {
    Marks marks = new Marks();
    // Written as a negation, so NaN limits give no marks, as do empty or reversed ranges.
    if (!(max > min))
      return marks;
    // Integer division aims at one interval per 50 px, with at least one interval: 0..100 over 200
    // px gives 100 / 4 = 25.
    double step = (max - min) / Math.max(1, lengthInPixels / 50);
    // This is the largest power of ten not above the step: 10 for 25, 0.1 for 0.3.
    double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
    // Rounds up to 1, 2, 5 or 10 times that power: 25 becomes 50, and 0.3 becomes 0.5.
    step = step <= magnitude ? magnitude : step <= 2 * magnitude ? 2 * magnitude : step <= 5 * magnitude ? 5 * magnitude : 10 * magnitude;
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);
    // Gives enough fraction digits for the step: 0.5 gets 1, since floor(log10 0.5) = -1, and 50
    // gets 0.
    nf.setMaximumFractionDigits(Math.max(0, (int)-Math.floor(Math.log10(step))));
    // Starts at the first multiple not below min (min 0.3, step 0.5: ceil 0.6 = 1, value 0.5).
    // Each value is computed as i * step, so no rounding error builds up from repeated adding.
    for (long i = (long)Math.ceil(min / step); i * step <= max; i++) {
      Mark mark = new Mark();
      mark.setValue((float)(i * step));
      mark.setText(nf.format(i * step));
      marks.add(mark);
    }
    return marks;
  }

  // Отметка на оси: значение и его подпись
  public static class Mark {
    private float value;
    private String text;
    public float getValue() {
      return value;
    }
    public void setValue(float newValue) {
      value = newValue;
    }
    public String getText() {
      return text;
    }
    public void setText(String newText) {
      text = newText;
    }
  }

  public static class Marks {
    private ArrayList<Mark> list = new ArrayList<Mark>();
    public int getCount() {
      return list.size();
    }
    public Mark get(int index) {
      return list.get(index);
    }
    public void add(Mark newMark) {
      list.add(newMark);
    }
    public void removeAll() {
      list.clear();
    }
  }

  /**
   * The event holds only the chart as its source; listeners draw with the Graphics passed beside
   * it.
   */
  public static class CrosshairHintPaintEvent extends EventObject {
    private static final long serialVersionUID = -2313208271446395522L;
    public CrosshairHintPaintEvent(Chart source) {
      super(source);
    }
  }

  public interface CrosshairHintPaintListener extends EventListener {
    void paint(CrosshairHintPaintEvent e, Graphics g);
  }
}
