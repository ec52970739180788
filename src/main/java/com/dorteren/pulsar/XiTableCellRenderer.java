/*
 * Shows a table cell as the default text label and, when the cell's value is an XiValue flagged
 * strikeout, draws a horizontal line through it. getTableCellRendererComponent sets the strikeout
 * field from the value, and paintComponent then reads it, so the two must run in that order for
 * each cell.
 */
package com.dorteren.pulsar;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * XiTableCellRenderer - ячейка таблицы XiTable
 * 
 */
class XiTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1482616044020142915L;

    private boolean strikeout = false; // Зачеркнуть в отображении!
    
    public boolean getStrikeout() {
        return strikeout;
    }
    public void setStrikeout(boolean strikeout) {
        this.strikeout = strikeout;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent (table, value,isSelected, hasFocus, row, column);
        // The one renderer instance paints every cell, so the flag is cleared first; without this,
        // a plain value would inherit the previous XiValue's strikeout.
        this.strikeout = false;
        if (value instanceof XiValue) {
            this.strikeout =((XiValue) value).strikeout;
        }
        return this;
    }
    
    @Override
    public void paintComponent(Graphics g)  {
        super.paintComponent(g);
        if (this.strikeout == false)
            return;
        int width = this.getWidth();
    	int height = this.getHeight();
        int x0 = 0;
    	// The line sits two pixels below the middle, e.g. height 16 gives y 10.
    	int y0 = height/2 + 2;
        int x1 = x0 + width;
        int y1 = y0;
        g.drawLine(x0, y0, x1, y1); //Начало координат слева сверху,+X -вправо, +Y - вниз
    } //method
    
} //class
