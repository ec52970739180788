/*
 * Shows a table cell as its default text, then fills a bar whose length is the XiValue's
 * valueFloat taken as a percent of the cell width, then draws a strikeout line when the value is
 * flagged. getTableCellRendererComponent copies both settings into fields, which paintComponent
 * reads afterwards, so the calls must come in that order for each cell.
 */
package com.dorteren.pulsar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * XiTableChartCellRenderer - диаграмма таблицы XiTable
 *  для значений Xi
 * 
 */
class XiTableChartCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = -6237636336886436092L;

    private boolean strikeout = false; // Зачеркнуть в отображении!
    private float percent = 0; // Процент диаграммы!
    private Color chartColor = Color.RED; // Цвет диаграммы
    
    public boolean getStrikeout() {
        return strikeout;
    }
    public void setStrikeout(boolean strikeout) {
        this.strikeout = strikeout;
    }
    public Color getChartColor() {
        return chartColor;
    }
    public void setChartColor(Color chartColor) {
        this.chartColor = chartColor;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent (table, value,isSelected, hasFocus, row, column);
        this.strikeout = false;
        // Both fields are reset for each cell because the renderer is shared, so a non-XiValue
        // cell gets no bar and no line.
        this.percent = 0;
        if (value instanceof XiValue) {
            this.strikeout =((XiValue) value).strikeout;
            this.percent =((XiValue) value).valueFloat;
        }
        return this;
    }
    
    @Override
    public void paintComponent(Graphics g)  {
        super.paintComponent(g); //Нарисовать содержимое ячейки
        drawChart(g); //Нарисовать диаграмму
        drawStrikeout(g); //Нарисовать зачеркивание
    } //method
    
    /**
     * Нарисовать диаграмму ячейки.
     *  
     */
    protected void drawChart(Graphics g)  {
        // The bar is inset 2 pixels on every side, so cells 4 pixels or smaller in either
        // dimension get no bar.
        int width = this.getWidth()-4;
        if (width < 1)
            return;
    	int height = this.getHeight()-4;
        if (height < 1)
            return;
        // For example, percent 50 in a cell 104 wide gives width 100 and chartLen 50. Zero or
        // negative percents give under 1 and return, and over 100 is clamped to the inner width.
        float chartLen = this.percent*width/100;
        if (chartLen < 1) //Нечего рисовать!
            return;
        if (chartLen > width) //Не более ширины ячейки!
            chartLen = width;
        // The old color is restored so the strikeout line drawn next is not in the chart color.
        Color savedColor = g.getColor();
        g.setColor(this.chartColor);
        // The fill comes after the text, so it paints over the text in chartColor.
        g.fillRect(2, 2, (int)chartLen, height);
        g.setColor(savedColor);
    } //drawChart
    
    /**
     * Нарисовать зачеркивание ячейки.
     *  
     */
    protected void drawStrikeout(Graphics g)  {
        if (this.strikeout == false)
            return;
        int width = this.getWidth();
    	int height = this.getHeight();
        int x0 = 0;
    	// Same placement as the plain renderer: two pixels below the middle.
    	int y0 = height/2 + 2;
        int x1 = x0 + width;
        int y1 = y0;
        g.drawLine(x0, y0, x1, y1); //Начало координат слева сверху,+X -вправо, +Y - вниз
    } //drawStrikeout
    
} //class
