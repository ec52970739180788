/*
 * Draws line charts of point series into a given rectangle, extending Chart. paint fixes the data
 * range, either from the stored bounds or from the extent of the visible lines. It then takes or
 * generates the axis marks and draws the grid with its labels, the plot frame, the polylines
 * clipped to the plot, an optional crosshair and the component border, in that order. xLpToDp and
 * yLpToDp map data values to pixels, with Y flipped so that larger values sit higher. paint writes
 * the bounds it used back into the fields, so the getters return the last painted range.
 */
package com.dorteren.pulsar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.border.Border;

/* Linechart component.
*/
/**
 * Линейный диаграммный компонент
 */
public class LineChart extends Chart {
	
	private static final long serialVersionUID = -3326324467898166657L;
	
	/**
	 * Never null, because setLines replaces null with an empty Lines.
	 */
	private Lines lines=new Lines();
	/**
	 * Used as fixed bounds where the matching auto flag is off, and overwritten by every paint
	 * with the bounds actually drawn.
	 */
	private float minX=0, maxX=100;
	private float minY=0, maxY=100;
	/**
	 * When a flag is true, that bound is taken at paint time from the points of the visible lines.
	 */
	private boolean autoMinX=true;
	private boolean autoMaxX=true;
	private boolean autoMinY=true;
	private boolean autoMaxY=true;
	private Color gridColor=Color.GRAY;
	private boolean gridEnabled=true;
	private int axisMarksLength=2;
	/**
	 * Copies the grid colour reference at construction only, so a later setGridColor leaves tick
	 * colour unchanged.
	 */
	private Color axisMarksColor=gridColor;
	/**
	 * When true, paint generates the marks and ignores marksX or marksY.
	 */
	private boolean autoMarksX=true;
	private boolean autoMarksY=true;
	
	// значения по оси X
	public Marks marksX=new Marks();
	// значения по оси Y
	public Marks marksY=new Marks();
	
	public float getMinX() {
		return minX;
	}
	public void setMinX(float newMinX) {
		minX=newMinX;
	}
	public float getMaxX() {
		return maxX;
	}
	public void setMaxX(float newMaxX) {
		maxX=newMaxX;
	}
	public float getMinY() {
		return minY;
	}
	public void setMinY(float newMinY) {
		minY=newMinY;
	}
	public float getMaxY() {
		return maxY;
	}
	public void setMaxY(float newMaxY) {
		maxY=newMaxY;
	}
	public boolean isAutoMinX() {
		return autoMinX;
	}
	public void setAutoMinX(boolean newAutoMinX) {
		this.autoMinX = newAutoMinX;
	}
	public boolean isAutoMaxX() {
		return autoMaxX;
	}
	public void setAutoMaxX(boolean newAutoMaxX) {
		this.autoMaxX = newAutoMaxX;
	}
	public boolean isAutoMinY() {
		return autoMinY;
	}
	public void setAutoMinY(boolean newAutoMinY) {
		this.autoMinY = newAutoMinY;
	}
	public boolean isAutoMaxY() {
		return autoMaxY;
	}
	public void setAutoMaxY(boolean newAutoMaxY) {
		this.autoMaxY = newAutoMaxY;
	}
	public Color getGridColor() {
		return gridColor;
	}
	public void setGridColor(Color newGridColor) {
		gridColor = newGridColor;
	}
	public boolean isGridEnabled() {
		return gridEnabled;
	}
	public void setGridEnabled(boolean newGridEnabled) {
		gridEnabled = newGridEnabled;
	}
	public int getAxisMarksLength() {
		return axisMarksLength;
	}
	public void setAxisMarksLength(int newAxisMarksLength) {
		axisMarksLength = newAxisMarksLength;
	}
	public Color getAxisMarksColor() {
		return axisMarksColor;
	}
	public void setAxisMarksColor(Color newAxisMarksColor) {
		axisMarksColor = newAxisMarksColor;
	}
	public boolean isAutoMarksX() {
		return autoMarksX;
	}
	public void setAutoMarksX(boolean newAutoMarksX) {
		this.autoMarksX = newAutoMarksX;
	}
	public boolean isAutoMarksY() {
		return autoMarksY;
	}
	public void setAutoMarksY(boolean newAutoMarksY) {
		this.autoMarksY = newAutoMarksY;
	}
	
	public Marks getMarksX() {
		return marksX;
	}
	public void setMarksX(Marks newMarksX) {
		if(newMarksX==null)
			newMarksX=new Marks();
		marksX=newMarksX;
	}
	
	public Lines getLines()
	{
		return lines;
	}
	public void setLines(Lines newLines)
	{
		if(newLines==null)
			newLines=new Lines();
		lines=newLines;
	}
	// размещение графика на канве
	public void paint(Graphics g,int x,int y,int w,int h){
		// A zero or negative size draws nothing at all, not even the base chart.
		if(w<=0)
			return;
		if(h<=0)
			return;
		
		// The base chart paints first so that everything below is drawn over it.
		super.paint(g,x,y,w,h);
		
		Marks markX;
		Marks markY;
		
		// final boundaries of the chart
		float minX = this.minX,maxX = this.maxX,minY = this.minY,maxY = this.maxY;
		
		// Lines are scanned from last to first, and hidden ones are skipped. A visible line with
		// no points reports {0,0,0,0}, which pulls the range to include zero.
		if(getLines().getCount() > 0) {
			if (autoMinX||autoMaxX||autoMinY||autoMaxY) {
				float[] result = null;
				for(int i = getLines().getCount() - 1; i >= 0; i--) {
					Line line = getLines().get(i);
					if(line.isVisible()) {
						float[] temp_result = line.getMinMaxXY();
						// Aliasing is harmless because getMinMaxXY builds a new array on each
						// call. Example: lines with X 2..5 and 10..12 merge to minX 2, maxX 12.
						if(result == null)
							result = temp_result;
						//  minX
						if (result[0] > temp_result[0])
							result[0] = temp_result[0];
						// maxX
						if(result[1] < temp_result[1])
							result[1] = temp_result[1];
						
						if(result[2] > temp_result[2])
							result[2] = temp_result[2];
						
						if(result[3] < temp_result[3])
							result[3] = temp_result[3];
					}
				}
				// Stays null when every line is hidden, and then the fixed bounds are kept.
				if(result != null){
					if (autoMinX)
						minX = result[0];
					
					if (autoMaxX)
						maxX = result[1];
					
					if (autoMinY)
						minY = result[2];
					
					if (autoMaxY)
						maxY = result[3];
					
					// An auto range of zero width is widened by one unit, so a single point at x=3
					// gives 3..4 and the pixel mapping never divides by zero.
					if ((autoMinX||autoMaxX) && (minX == maxX))
						maxX=minX+1;

					if ((autoMinY||autoMaxY) && (minY == maxY))
						maxY=minY+1;
				}
			}
		}
		// Storing the effective bounds means that turning auto off later keeps the last drawn
		// range.
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		markX = marksX;
		if (autoMarksX) {
			// The tick spacing depends on the plot width in pixels after the margins.
			markX = generateMarks(minX, maxX, w - getMarginLeft() - getMarginRight());
		}
		markY = marksY;
		if (autoMarksY) {
			markY = generateMarks(minY, maxY, h - getMarginTop() - getMarginBottom());
		}
		
		// Grid first, so the frame and the data lines paint over it. The plot area is the
		// component rectangle less the four margins.
		drawGrid(g, 
				markX, 
				markY, 
				minX, 
				maxX, 
				minY, 
				maxY, 
				x + getMarginLeft(), 
				y + getMarginTop(), 
				w - getMarginLeft() - getMarginRight(), 
				h - getMarginTop() - getMarginBottom()
		);
		
		drawCanvasBorder(
				g, 
				x + getMarginLeft(), 
				y + getMarginTop(), 
				w - getMarginLeft() - getMarginRight(), 
				h - getMarginTop() - getMarginBottom()
		);
		drawLines(g, 
				x + getMarginLeft(), 
				y + getMarginTop(), 
				w - getMarginLeft() - getMarginRight(), 
				h - getMarginTop() - getMarginBottom(), 
				minX, 
				maxX, 
				minY, 
				maxY
		);
		
		// Drawn after the lines so it stays on top.
		if (isCrosshairEnabled())
			drawCrosshair(g, x + getMarginLeft(), y + getMarginTop(), w - getMarginLeft() - getMarginRight(), h - getMarginTop() - getMarginBottom());
		
		Border border = getBorder();
		
		// Painted last over the full rectangle, outside the plot margins.
		if (border != null)
			border.paintBorder(this, g, x, y, w, h);
	}
	
	/* Рисует границы диаграммы
	   w - ширина в пикселях
	   h - высота в пикселях 
	*/
	private void drawCanvasBorder(Graphics g, int x, int y, int w, int h){
		if(w <= 0)
			return;
		
		if(h <= 0)
			return;
		
		// AWT drawRect outlines w+1 by h+1 pixels, which is why drawLines clips one pixel wider
		// and taller.
		g.setColor(gridColor);
		g.drawRect(x, y, w, h);
	}
	
	/* Рисует сетку и подписи к оси координат */
	private void drawGrid(Graphics g, Marks mx, Marks my, float minX, float maxX, float minY, float maxY, int x, int y, int w, int h){
		if(w <= 0)
			return;
		
		if(h <= 0)
			return;
		
		// The caller's font is restored at the end of drawGrid.
		Font save_font = g.getFont();
		g.setFont(getFont());
		// Graphics2D supplies the font render context used to measure the labels.
		Graphics2D g2 = (Graphics2D)g;
		
		int n = mx.getCount();
		for (int i = 0; i < n; i++) {
			Mark mark = mx.get(i);
			// Only marks inside the closed range [minX, maxX] are drawn.
			if (mark.getValue() < minX)
				continue;
			
			if (mark.getValue() > maxX)
				continue;
			
			// x куда рисовать
			int temp_x = xLpToDp(mark.getValue(), x, w, minX, maxX);
			// Рисуем линии сетки
			if(gridEnabled){
				g.setColor(gridColor);
				g.drawLine(temp_x, y, temp_x, y + h);
			}
			// Рисуем значение на оси
			g.setColor(axisMarksColor);
			// The tick hangs downward from the plot bottom by axisMarksLength pixels.
			g.drawLine(
					temp_x, 
					y + h, 
					temp_x, 
					y + h + axisMarksLength
			);
			// Рисуем текст; TextLayout takes no empty text, so such a mark keeps only its tick.
			if (mark.getText().isEmpty())
				continue;
			TextLayout textLayout = new TextLayout(mark.getText(), g2.getFont(), g2.getFontRenderContext());
			g.setColor(getForeground());
			// The label is centred under the tick, with its baseline 3 px below the tick end plus
			// the text height. Example: y+h=200, length 2, height 10 gives baseline 215.
			g.drawString(
					mark.getText(), 
					(int)(temp_x-textLayout.getBounds().getWidth()/2), 
					(int)(y+h+axisMarksLength+3+textLayout.getBounds().getHeight())
			);
		}
		// The Y axis works the same way, with horizontal grid lines and ticks reaching left.
		n = my.getCount();
		for (int i = 0; i < n; i++) {
			Mark mark = my.get(i);
			if (mark.getValue() < minY)
				continue;
			
			if (mark.getValue() > maxY)
				continue;
			
			// y куда рисовать
			int temp_y = yLpToDp(mark.getValue(), y, h, minY, maxY);
			// Рисуем линии сетки
			if (gridEnabled) {
				g.setColor(gridColor);
				g.drawLine(x, temp_y, x + w, temp_y);
			}
			// Рисуем значение на оси
			g.setColor(axisMarksColor);
			g.drawLine(x, temp_y, x - axisMarksLength, temp_y);
			// Рисуем текст
			if (mark.getText().isEmpty())
				continue;
			TextLayout textLayout = new TextLayout(mark.getText(), g2.getFont(), g2.getFontRenderContext());
			g.setColor(getForeground());
			// The label is right-aligned 3 px left of the tick end, and its baseline is lowered by
			// half the text height to centre it on the grid line. Example: height 10 at temp_y=120
			// gives baseline 125.
			g.drawString(
					mark.getText(), 
					(int)(x-axisMarksLength-3-textLayout.getBounds().getWidth()), 
					(int)(temp_y+textLayout.getBounds().getHeight()/2)
			);
		}
		g.setFont(save_font);
	}
	
	private void drawLines(Graphics g, int x, int y, int w, int h, float minX, float maxX, float minY, float maxY){
		if(w <= 0)
			return;
		
		if(h <= 0)
			return;
		
		// An empty or inverted range is skipped, so the mappings always divide by a positive span.
		if(minX >= maxX)
			return;
		
		if(minY >= maxY)
			return;
		
		Graphics2D g2 = (Graphics2D)g;
		// Stroke and clip are restored afterwards, so the crosshair and border are neither clipped
		// nor thickened.
		Stroke save_stroke = g2.getStroke();
		Shape save_clip = g2.getClip();
		
		// clip intersects any existing clip. Segments outside the data range are cut at the plot
		// edges.
		g2.clip(new Rectangle(x, y, w + 1, h + 1));
		
		for(int i = 0; i < getLines().getCount(); i++) {
			Line line = getLines().get(i);
			if (line.isVisible()) {
				int n = line.getCount();
				// A line with fewer than two points draws nothing.
				if(n >= 2) {
					g2.setPaint(line.getColor());
					g2.setStroke(new BasicStroke(line.getWidth()));
					GeneralPath generalPath = new GeneralPath();
					// Points are joined in list order, not sorted by X.
					generalPath.moveTo(
							xLpToDp((float)line.getPoint(0).getX(), x, w, minX, maxX), 
							yLpToDp((float)line.getPoint(0).getY(), y, h, minY, maxY)
					);
					
					for(int j = 1; j < n; j++) {
						generalPath.lineTo(
								xLpToDp((float)line.getPoint(j).getX(), x, w, minX, maxX), 
								yLpToDp((float)line.getPoint(j).getY(), y, h, minY, maxY)
						);
					}
					g2.draw(generalPath);
				}
			}
		}
		g2.setStroke(save_stroke);
		g2.setClip(save_clip);
	}
	
	// Перевод локальных координат в координаты экрана
	private int xLpToDp(float x0, int x, int w, float minX, float maxX){
		// Linear map, truncated by the int cast. Example: range 0..100, w=400, x0=25 gives x+100.
		// Values outside the range land outside the plot.
		return x+(int)(w*(x0-minX)/(maxX-minX));
	}
	
	private int yLpToDp(float y0, int y, int h, float miny, float maxY){
		// Y is inverted: minY maps to the bottom y+h. Example: range 0..50, h=200, y0=10 gives
		// y+160.
		return y+h-(int)(h*(y0-miny)/(maxY-miny));
	}
	
	// Точки на графике
	public static class Line{
		/**
		 * Defaults are width 1, red and visible.
		 */
		private int width=1;
		private Color color=Color.RED;
		private boolean visible=true;
		private ArrayList<Point2D> points=new ArrayList<Point2D>();
		
		public int getWidth(){
			return width;
		}
		
		public void setWidth(int newWidth){
			width=newWidth;
		}
		
		public Color getColor(){
			return color;
		}
		
		public void setColor(Color newColor){
			color=newColor;
		}
		
		public boolean isVisible(){
			return visible;
		}
		
		public void setVisible(boolean newVisible){
			visible=newVisible;
		}
		
		public void addPoint(Point2D newPoint){
			points.add(newPoint);
		}
		
		public void insertPoint(int index,Point2D newPoint){
			points.add(index,newPoint);
		}
		
		public Point2D getPoint(int index){
			return points.get(index);
		}
		
		public void setPoint(int index,Point2D newPoint){
			points.set(index,newPoint);
		}
		
		public void removePoint(int index){
			points.remove(index);
		}
		
		public void removePoints(int index,int n){
			// Removes indices index..index+n-1 from the end backward, so each remaining index
			// stays valid. n=0 removes nothing.
			for(int i=index+n-1;i>=index;i--)
				points.remove(i);
		}
		
		public void removeAllPoints(){
			points.clear();
		}
		
		public int getCount(){
			return points.size();
		}
		
		/* вычисление диапазона для найденных точек
			Возвращаемые значения элементов:
			 0:minX
			 1:maxX
			 2:minY
			 3:maxY
		*/
		public float[] getMinMaxXY() {
			// An empty line returns all zeros. Otherwise the first point seeds both the min and
			// the max.
			float result[] = {0, 0, 0, 0};
			
			int n=getCount();
			if(n==0)
				return result;
			
			result[0] = result[1] = (float)getPoint(0).getX();
			result[2] = result[3] = (float)getPoint(0).getY();
			for(int i = 1; i < n;i++){
				Point2D point = getPoint(i);
				float x = (float)point.getX();
				float y = (float)point.getY();
				if(x < result[0])
					result[0] = x;
				
				if(x > result[1])
					result[1] = x;
				
				if(y < result[2])
					result[2] = y;
				
				if(y > result[3])
					result[3] = y;
			}
			return result;
		}
	}

	public static class Lines{
		/**
		 * List order is drawing order, so later lines paint over earlier ones.
		 */
		private ArrayList<Line> list=new ArrayList<Line>();
		public int getCount(){
			return list.size();
		}
		public Line get(int index){
			return list.get(index);
		}
		public void set(int index,Line newLine){
			list.set(index,newLine);
		}
		public void remove(int index){
			list.remove(index);
		}
		public void removeAll(){
			list.clear();
		}
		public void add(Line newLine){
			list.add(newLine);
		}
		public void insert(int index,Line newLine){
			list.add(index,newLine);
		}
		/**
		 * Swaps two positions, which changes their drawing order. Equal indices leave the list
		 * unchanged.
		 */
		public void exchange(int index1,int index2)
		{
			Line temp;
			temp=list.get(index1);        
			list.set(index1,list.get(index2));
			list.set(index2,temp);
		}
	}
}
