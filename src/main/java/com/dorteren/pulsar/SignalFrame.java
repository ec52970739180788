/*
 * Plots one measured signal as a line chart inside a scroll pane, with a red vertical marker at
 * the measured time, and lets the user pick a first-level time by clicking the plot. setData
 * stores an item and an optional chart index; dataChanged then clears the cached values, reads the
 * signal, time, amplitude and factors from the item's concrete type, fills both chart lines and
 * rebuilds the X-axis marks. The toolbar buttons and the two sliders set the chart's preferred
 * size relative to the viewport. The report button copies the cached values into a preview dialog.
 * When the edit toggle is selected, a left click in the plot area is turned into a chart X value
 * and sent to the registered listeners whose getWhat equals the value given to setWhat.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.EventListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import com.dorteren.pulsar.Chart.Mark;
import com.dorteren.pulsar.Data.CItem;
import com.dorteren.pulsar.Data.DefectItem;
import com.dorteren.pulsar.Data.EItem;
import com.dorteren.pulsar.Data.Item;
import com.dorteren.pulsar.Data.RItem;
import com.dorteren.pulsar.Data.RoItem;
import com.dorteren.pulsar.Data.XiItem;
import com.dorteren.pulsar.Data.XiList;
import com.dorteren.pulsar.LineChart.Line;
import com.dorteren.pulsar.SignalReportPreviewDialog.LocalData;

public class SignalFrame extends JFrame
{
	private static final long serialVersionUID = -7074089513923853811L;
	
	private JPanel mainPanel = new JPanel();

	private JToolBar toolBar = new JToolBar();
	private JButton toSizeButton = new JButton();
	private JButton toWidthButton = new JButton();
	private JButton toHeightButton = new JButton();
	private JToggleButton editButton = new JToggleButton();
	private JButton reportButton = new JButton();

	private JLabel xScaleLabel = new JLabel();
	private JSlider xScaleSlider = new JSlider();
	
	private JLabel yScaleLabel = new JLabel();
	private JSlider yScaleSlider = new JSlider();
	
	private JLabel tLabel1 = new JLabel();
	private JLabel tLabel2 = new JLabel();
	private JLabel tLabel3 = new JLabel();
	
	private JScrollPane chartScrollPane = new JScrollPane();

	/**
	 * The blue line gets one point per sample. The red marker line gets exactly two points, both
	 * at the measured time, spanning the chart's Y range.
	 */
	private LineChart signalLineChart = new LineChart();
	private Line signalLine = new Line();
	private Line markerLine = new Line();
	
	/**
	 * An itemChartIndex of -1 takes the signal directly from the item. A value of 0 or more
	 * selects an XiList entry, or, for a DefectItem, signal 1 (index 0) or signal 2 (index 1).
	 */
	private Item item = null;
	private int itemChartIndex = -1;

	/**
	 * Stays null when there is no item or no signal could be resolved for it; setEditEnabled
	 * relies on this.
	 */
	private short[] signal = null;
	
	/**
	 * deltaX is the X step between samples; tOffset is subtracted from every sample's X. Both are
	 * sent unchanged to the report.
	 */
	private float deltaX = 0;
	private float tOffset = 0;
	private float firstLevelT = 0; // first level position in measure time, mks
	private float kY = 0; // mV per unit
	private float measureY = 0; // amplitude, V
	private float measureT = 0; // measure time, mks
	private float firstLevelK = 0; // first level factor
	
	private EventListenerList listenerList = new EventListenerList();
	/**
	 * Filters which registered first-level listeners receive a pick. At -1 only listeners whose
	 * getWhat returns -1 are notified.
	 */
	private int what = -1;
	
	public SignalFrame()
	{
		// Global.mainFrame must already exist when this frame is built, because its icon is copied
		// here.
		setIconImage(Global.mainFrame.getIconImage());
		
		setContentPane(mainPanel);

		createMainPanel();

		languageChanged();

		// Runs with item still null, so the chart starts empty and "?" is shown as the time.
		dataChanged();
		
	    // Each resize reapplies the slider scales, so the chart keeps its chosen multiple of the
	    // viewport size.
	    addComponentListener(new ComponentAdapter()
        {
	            public void componentResized(ComponentEvent e)
	            {
	                frame_componentResized(e);
	            }
	    });
	    
	    // All five global listeners are registered up front; the what filter at click time decides
	    // which of them are notified.
	    addFirstLevelEditListener(Global.rFirstLevelEditListener);
	    addFirstLevelEditListener(Global.roFirstLevelEditListener);
	    addFirstLevelEditListener(Global.eFirstLevelEditListener);
	    addFirstLevelEditListener(Global.cFirstLevelEditListener);
	    addFirstLevelEditListener(Global.defectFirstLevelEditListener);
	}

    private void frame_componentResized(ComponentEvent e)
    {
    	scaleChanged();
    }
	
	private void createMainPanel()
	{
		JPanel panel = mainPanel;
		// The toolbar goes north and the scrolling chart fills the center.
		panel.setLayout(new BorderLayout());
		panel.add(toolBar, BorderLayout.NORTH);
		panel.add(chartScrollPane, BorderLayout.CENTER);
		
		createToolBar();
		createChartScrollPane();
	}
	
	private void createToolBar()
	{
		JToolBar toolbar = toolBar;
		toolbar.setFloatable(false);
		
		toolbar.add(toWidthButton);
		toolbar.add(toHeightButton);
		toolbar.add(toSizeButton);
		toolbar.addSeparator(new Dimension(2, 0));
		toolbar.add(editButton);
		toolbar.add(reportButton);

		toolbar.addSeparator();
		toolbar.add(xScaleLabel);
		toolbar.addSeparator(new Dimension(2, 0));
		toolbar.add(xScaleSlider);

		toolbar.addSeparator();
		toolbar.add(yScaleLabel);
		toolbar.addSeparator(new Dimension(2, 0));
		toolBar.add(yScaleSlider);
		
		toolBar.addSeparator(new Dimension(4, 0));
		// tLabel2 sits between the two captions and shows the formatted measured time;
		// languageChanged never overwrites it.
		toolBar.add(tLabel1);
		toolBar.add(tLabel2);
		toolBar.add(tLabel3);
		
		toolBar.addSeparator(new Dimension(4, 0));
		
		toolBar.addSeparator(new Dimension(2, 0));
		
		createButton(toWidthButton, "towidth.gif");
		createButton(toHeightButton, "toheight.gif");
		createButton(toSizeButton, "tosize.gif");
		createButton(reportButton, "print.gif");
		createEditButton();

		createScaleSlider(xScaleSlider);
		createScaleSlider(yScaleSlider);
		
		editButton.setBorderPainted(true);
	}

	/**
	 * Every plain button shares button_actionPerformed, which dispatches on the event source.
	 */
	private void createButton(JButton button, String filename)
	{
		button.setIcon(loadIcon(filename));
		button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                button_actionPerformed(e);
            }
        });
	}
	
	/**
	 * A toggle button, so its selected state stays on until a valid plot click clears it in
	 * signalLineChart_mouseClicked.
	 */
	private void createEditButton()
	{
		JToggleButton button = editButton;
		button.setIcon(loadIcon("editfirstlevel.gif"));

		button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                button_actionPerformed(e);
            }
        });
	}
	
	private void createScaleSlider(JSlider slider)
	{
		slider.setPaintTicks(true);
		// Slider values 1000..10000 are divided by 1000 in scaleChanged to give a size factor of
		// 1.0 to 10.0 times the viewport. For example, 2500 gives 2.5.
		slider.setMinimum(1000);
		slider.setMaximum(10000);
		slider.setPaintTrack(true);
		slider.setPaintLabels(false);
		slider.setMajorTickSpacing(1000);
		
		slider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                slider_stateChanged(e);
            }
        });
	}
	
	/**
	 * Any exception while loading is swallowed, so the method returns null and the button is left
	 * without an icon.
	 */
	private Icon loadIcon(String fileName)
	{
		ImageIcon icon = null;
		try
		{
			icon = new ImageIcon(getClass().getResource("/resources/" + fileName));
		}
		catch (Exception e)
		{
		}
		
		return icon;
	}
	
	private void createChartScrollPane()
	{
		JScrollPane pane = chartScrollPane;
		// With both scrollbars always shown, the viewport extent used by the fit and scale
		// calculations does not change when the chart grows past the view.
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		pane.setViewportView(signalLineChart);
		
		createSignalChart();
	}
	
	private void createSignalChart()
	{
		LineChart chart = signalLineChart;
		chart.setXLabelFont(Global.chartXLabelFont);
		chart.setYLabelFont(Global.chartYLabelFont);
		chart.setMarginBottom(32);
		chart.addCrosshairHintPaintListener(Global.signalChartPaintListener);
		
		signalLine.setColor(Color.BLUE);
		chart.getLines().add(signalLine);

		markerLine.setColor(Color.RED);
		chart.getLines().add(markerLine);

		// Default axes before any data: X runs up to 1000 with labels every 100, and Y is fixed at
		// -100..100 with labels every 20. The end values are left unlabeled.
		chart.setAutoMarksX(false);
		chart.marksX.removeAll();
		chart.setAutoMaxX(false);
		chart.setAutoMinX(false);
		chart.setMaxX(1000);
		for (int i = 100; i < 1000; i += 100)
		{
			Mark mark = new Mark();
			mark.setValue(i);
			mark.setText(Integer.toString(i));
			chart.marksX.add(mark);
		}

		chart.setAutoMarksY(false);
		chart.marksY.removeAll();
		chart.setAutoMinY(false);
		chart.setAutoMaxY(false);
		chart.setMinY(-100);
		chart.setMaxY(+100);
		for (int i = -80; i <= 80; i += 20)
		{
			Mark mark = new Mark();
			mark.setValue(i);
			mark.setText(Integer.toString(i));
			chart.marksY.add(mark);
		}
		
		// Clicks are only acted on while the edit toggle is selected; see
		// signalLineChart_mouseClicked.
		signalLineChart.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                signalLineChart_mouseClicked(e);
            }
        });
	}

	private void button_actionPerformed(final ActionEvent e)
    {
    	Object o = e.getSource();
        if (o == toWidthButton)
        {
        	toWidthButton_actionPerformed(e);
        }
        if (o == toHeightButton)
        {
        	toHeightButton_actionPerformed(e);
        }
        if (o == toSizeButton)
        {
        	toSizeButton_actionPerformed(e);
        }
        if (o == reportButton)
        {
        	reportButton_actionPerformed(e);
        }
        if (o == editButton)
        {
        	editButton_actionPerformed(e);
        }
    }

    private void toWidthButton_actionPerformed(final ActionEvent e)
    {
    	// If the slider is already at 1000, setValue fires no change event. Otherwise scaleChanged
    	// runs first, and the explicit size below then replaces its width while keeping the
    	// chart's current height.
    	xScaleSlider.setValue(1000);
    	int w = (int)chartScrollPane.getViewport().getExtentSize().getWidth();
    	
    	signalLineChart.setPreferredSize(new Dimension(w, signalLineChart.getHeight()));
    	signalLineChart.revalidate();
    }
    
    private void toHeightButton_actionPerformed(final ActionEvent e)
    {
    	yScaleSlider.setValue(1000);
    	int h = (int)chartScrollPane.getViewport().getExtentSize().getHeight();
    	
    	signalLineChart.setPreferredSize(new Dimension(signalLineChart.getWidth(), h));
    	signalLineChart.revalidate();
    }
    
    private void toSizeButton_actionPerformed(final ActionEvent e)
    {
    	xScaleSlider.setValue(1000);
    	yScaleSlider.setValue(1000);
    	
    	int w = (int)chartScrollPane.getViewport().getExtentSize().getWidth();
    	int h = (int)chartScrollPane.getViewport().getExtentSize().getHeight();
    	
    	signalLineChart.setPreferredSize(new Dimension(w, h));
    	signalLineChart.revalidate();
    }
    
    private void reportButton_actionPerformed(final ActionEvent e)
    {
    	// The dialog opens even without an item; it only receives data when an item is set. The
    	// range passed in is the X span currently visible in the viewport.
    	SignalReportPreviewDialog dlg = new SignalReportPreviewDialog(Global.mainFrame);
    	if (item != null)
    	{
    		LocalData data = new LocalData();
    		
    		data.signal = signal;
    		data.deltaX = deltaX;
    		data.firstLevelK = firstLevelK;
    		data.kY = kY;
    		data.x = measureT;
    		data.xOffset = tOffset;
    		data.range = getRangeX();
    		data.item = item;
    		
    		dlg.setData(data);
    	}
    	dlg.setVisible(true);
    }
    
    private void editButton_actionPerformed(final ActionEvent e)
    {
    }

    private void slider_stateChanged(ChangeEvent e)
    {
    	Object o = e.getSource();
    	// Both sliders go to the same handler, which recomputes both dimensions.
    	if (o == xScaleSlider)
    	{
    		scaleSlider_stateChanged(e);
    	}
    	if (o == yScaleSlider)
    	{
    		scaleSlider_stateChanged(e);
    	}
    }
    
    private void scaleSlider_stateChanged(ChangeEvent e)
    {
    	JSlider slider = (JSlider)e.getSource();
    	// Intermediate drag events are skipped, so the chart is resized once, when the slider is
    	// released.
    	if (!slider.getValueIsAdjusting())
    	{
    		scaleChanged();
    	}
    }

    /**
     * Example: a viewport of 800x400 with 2-pixel insets on every side leaves 796x396. An X slider
     * at 2500 and a Y slider at 1000 then give a preferred size of 1990x396.
     */
    private void scaleChanged()
    {
    	float x_scale = 0.001f * xScaleSlider.getValue();
    	float y_scale = 0.001f * yScaleSlider.getValue();

    	Dimension canvas_size = chartScrollPane.getViewport().getExtentSize();
    	int canvas_w = (int)canvas_size.getWidth();
    	int canvas_h = (int)canvas_size.getHeight();

    	Insets insets = chartScrollPane.getInsets();
    	if (insets != null)
    	{
    		canvas_w -= insets.left + insets.right;
    		canvas_h -= insets.top + insets.bottom;
    		// Stops large insets from producing a negative preferred size.
    		if (canvas_w < 0) canvas_w = 0;
    		if (canvas_h < 0) canvas_h = 0;
    	}
    	
    	signalLineChart.setPreferredSize(new Dimension((int)(x_scale * canvas_w), (int)(y_scale * canvas_h)));
    	signalLineChart.revalidate();
    }
    
	public void languageChanged()
	{
		// All texts are looked up by numeric resource id, so a language switch only needs this
		// method to run again.
		setTitle(Global.getResourceText(4100));
		
		toWidthButton.setToolTipText(Global.getResourceText(4101));
		toHeightButton.setToolTipText(Global.getResourceText(4102));
		toSizeButton.setToolTipText(Global.getResourceText(4103));
		reportButton.setToolTipText(Global.getResourceText(4104));
		
		xScaleLabel.setText(Global.getResourceText(4105));
		yScaleLabel.setText(Global.getResourceText(4106));
		
		tLabel1.setText(Global.getResourceText(4107));
		tLabel3.setText(Global.getResourceText(4108));
		
		signalLineChart.setXLabel(Global.getResourceText(1193));
		
		editButton.setToolTipText(Global.getResourceText(4111));
	}

	private void updateXAxis()
	{
		LineChart chart = signalLineChart;
		// The X maximum becomes the measurement duration in microseconds; the X minimum is left
		// unchanged.
		int x_max = Data.getMeasureDurationInMcs(item); // mks
    	chart.setMaxX(x_max);
		chart.marksX.removeAll();
		
		// Marks exist only for durations of 1000, 3000, 5000, 10000 and 20000. Any other duration
		// leaves the X axis without marks, because the old marks were removed above.
		if (x_max == 1000)
		{
			for (int i = 100; i < 1000; i += 100)
			{
		    	Mark mark = new Mark();
		    	mark.setValue(i);
		    	mark.setText(Integer.toString(i));
		    	chart.marksX.add(mark);
			}
			return;
		}
	
		if (x_max == 3000)
		{
			for (int i = 500; i < 3000; i += 500)
			{
		    	Mark mark = new Mark();
		    	mark.setValue(i);
		    	mark.setText(Integer.toString(i));
		    	chart.marksX.add(mark);
			}
			return;
		}
	
		if (x_max == 5000)
		{
			for (int i = 1000; i < 5000; i += 1000)
			{
		    	Mark mark = new Mark();
		    	mark.setValue(i);
		    	mark.setText(Integer.toString(i));
		    	chart.marksX.add(mark);
			}
			return;
		}
	
		if (x_max == 10000)
		{
			for (int i = 2000; i < 10000; i += 2000)
			{
		    	Mark mark = new Mark();
		    	mark.setValue(i);
		    	mark.setText(Integer.toString(i));
		    	chart.marksX.add(mark);
			}
			return;
		}

		if (x_max == 20000)
		{
			for (int i = 5000; i < 20000; i += 5000)
			{
		    	Mark mark = new Mark();
		    	mark.setValue(i);
		    	mark.setText(Integer.toString(i));
		    	chart.marksX.add(mark);
			}
			return;
		}
	}
	
	/**
	 * Rebuilds everything from item and itemChartIndex. All cached values are reset first, so
	 * anything the current item type does not supply reads as 0 or null.
	 */
	public void dataChanged()
	{
		tLabel2.setText("?");
		signalLine.removeAllPoints();
		markerLine.removeAllPoints();
		
		signal = null;

		deltaX = 0;
		tOffset = 0;
		kY = 0;
		measureY = 0;
		firstLevelK = 0;
		measureT = 0;
		
		if (item != null)
		{
			float x = 0;
			// With index -1, only RItem, RoItem, EItem and CItem provide a signal. A DefectItem
			// then gets no signal, but still gets a marker at 0.
			if (itemChartIndex < 0)
			{
				if (item instanceof RItem)
				{
					signal = ((RItem)item).getSignal();
					x = ((RItem)item).t;
					measureY = ((RItem)item).x;
					firstLevelK = ((RItem)item).firstLevelK;
				}
				else if (item instanceof RoItem)
				{
					signal = ((RoItem)item).getSignal();
					x = ((RoItem)item).t;
					measureY = ((RoItem)item).x;
					firstLevelK = ((RoItem)item).firstLevelK;
				}
				else if (item instanceof EItem)
				{
					signal = ((EItem)item).getSignal();
					x = ((EItem)item).t;
					measureY = ((EItem)item).x;
					firstLevelK = ((EItem)item).firstLevelK;
				}
				else if (item instanceof CItem)
				{
					signal = ((CItem)item).getSignal();
					x = ((CItem)item).t;
					measureY = ((CItem)item).x;
					firstLevelK = ((CItem)item).firstLevelK;
				}
			}
			else
			{
				XiList xilist = null;
				
				if (item instanceof RItem)
				{
					xilist = ((RItem)item).xiList;
				}
				else if (item instanceof RoItem)
				{
					xilist = ((RoItem)item).xiList;
				}
				else if (item instanceof EItem)
				{
					xilist = ((EItem)item).xiList;
				}
				else if (item instanceof CItem)
				{
					xilist = ((CItem)item).xiList;
				}
				else if (item instanceof DefectItem)
				{
					// For a DefectItem only the signal and time are set, so measureY and
					// firstLevelK stay 0.
					if (itemChartIndex == 0)
					{
						signal = ((DefectItem)item).getSignal1();
						x = ((DefectItem)item).t1;
					}
					else if (itemChartIndex == 1)
					{
						signal = ((DefectItem)item).getSignal2();
						x = ((DefectItem)item).t2;
					}
				}

				// An index at or past the list size leaves the signal null and x at 0, so the
				// marker is still drawn at time 0.
				if (xilist != null && xilist.getCount() > itemChartIndex)
				{
					XiItem xiitem = xilist.getItem(itemChartIndex);
					signal = xiitem.getSignal();
					x = xiitem.t;
					measureY = xiitem.x;
					firstLevelK = xiitem.firstLevelK;
				}
			}
			
			measureT = x;
			// The marker uses the chart's current Y limits, which are the fixed -100..100 set in
			// createSignalChart.
			markerLine.addPoint(new Point2D.Float(x, signalLineChart.getMinY()));
			markerLine.addPoint(new Point2D.Float(x, signalLineChart.getMaxY()));

			NumberFormat nf = NumberFormat.getInstance();
			// One decimal in the default locale; for example, 12.34 is shown as 12.3.
			nf.setMinimumFractionDigits(1);
			nf.setMaximumFractionDigits(1);
			tLabel2.setText(nf.format(measureT));
		}
		
		if (signal != null)
		{
			int n = signal.length;
			
			// item cannot be null here, because signal was reset to null above and is only
			// assigned inside the item != null branch.
			tOffset = item.tOffset;
			if (item instanceof RItem)
			{
					deltaX = ((RItem)item).signalDeltaX;
					kY = ((RItem)item).signalKY;
			}
			else if (item instanceof RoItem)
			{
				deltaX = ((RoItem)item).signalDeltaX;
				kY = ((RoItem)item).signalKY;
			}
			else if (item instanceof EItem)
			{
				deltaX = ((EItem)item).signalDeltaX;
				kY = ((EItem)item).signalKY;
			}
			else if (item instanceof CItem)
			{
				deltaX = ((CItem)item).signalDeltaX;
				kY = ((CItem)item).signalKY;
			}
			else if (item instanceof DefectItem)
			{
				deltaX = ((DefectItem)item).signalDeltaX;
				kY = ((DefectItem)item).signalKY;
			}
			
			// Sample i is plotted at X = deltaX*i - tOffset and Y = kY*signal[i]. For example,
			// with deltaX 0.5, tOffset 10 and kY 0.2, sample 100 with value 150 lands at (40, 30).
			for (int i = 0; i < n; i++)
			{
				signalLine.addPoint(new Point2D.Float(deltaX * i - tOffset, kY * signal[i]));
			}
		}

		// Also runs when item is null, with that null passed to Data.getMeasureDurationInMcs.
		updateXAxis();
		signalLineChart.repaint();
	}
	
	public void setData(Item item)
	{
		// Index -1 means the item's own signal rather than an XiList entry or a defect sub-signal.
		setData(item, -1);
	}
	
	public void setData(Item item, int itemChartIndex)
	{
		this.item = item;
		this.itemChartIndex = itemChartIndex;
		dataChanged();
	}
	
	/**
	 * Editing is forced off without a loaded signal. A toggle that is already selected is not
	 * deselected here.
	 */
	public void setEditEnabled(boolean enabled)
	{
		if (item == null || signal == null)
		{
			enabled = false;
		}
		editButton.setEnabled(enabled);
	}
	
	/**
	 * Maps the viewport's left and right pixel edges back to chart X over the plot width, which is
	 * the width minus the left and right margins, then clamps the result to the chart's X limits.
	 * Example: X 0..1000, chart width 2200, margins 50/50, view at 0 with width 700. The left edge
	 * gives -23.8, clamped to 0, and the right edge gives 309.5.
	 */
	private float[] getRangeX()
	{
		float[] range = { 0, Data.getMeasureDurationInMcs(item) };
		
		Dimension visibleSize = chartScrollPane.getViewport().getExtentSize();
		Point visiblePosition = chartScrollPane.getViewport().getViewPosition();
		
		double x = signalLineChart.getMinX() + 
				(signalLineChart.getMaxX() - signalLineChart.getMinX()) *
				(visiblePosition.getX() - signalLineChart.getMarginLeft()) / 
				(signalLineChart.getWidth() - signalLineChart.getMarginLeft() - signalLineChart.getMarginRight());
		if (x < signalLineChart.getMinX())
		{
			x = signalLineChart.getMinX();
		}
		range[0] = (float)x;
		
		x = signalLineChart.getMinX() + 
		(signalLineChart.getMaxX() - signalLineChart.getMinX()) *
		(visiblePosition.getX() + visibleSize.getWidth() - signalLineChart.getMarginLeft()) / 
		(signalLineChart.getWidth() - signalLineChart.getMarginLeft() - signalLineChart.getMarginRight());
		if (x > signalLineChart.getMaxX())
		{
			x = signalLineChart.getMaxX();
		}
		range[1] = (float)x;
		
		return range;
	}
	
    private void signalLineChart_mouseClicked(MouseEvent e)
    {
    	// Clicks are ignored unless the edit toggle is selected.
    	if (!editButton.isSelected())
    	{
    		return;
    	}
    	
		if (e.getButton() == MouseEvent.BUTTON1)
		{
			Point mouse_pos = e.getPoint();
			
			LineChart chart = (LineChart)e.getSource();
	        
	    	int x = chart.getMarginLeft();
	    	int w = chart.getWidth() - x - chart.getMarginRight();

	    	int y = chart.getMarginTop();
	    	int h = chart.getHeight() - y - chart.getMarginBottom();
	    	
	    	// Only clicks inside the plot rectangle, excluding the margins, count as a pick.
	    	if (mouse_pos.x >= x && mouse_pos.x < x + w &&
	    			mouse_pos.y >= y && mouse_pos.y < y + h)
	    	{
	        	// Deselecting the toggle means each activation accepts only one pick.
	        	editButton.setSelected(false);
	        	
	        	// first level position in measure time, mks
	        	firstLevelT = chart.getMinX() + (mouse_pos.x - x) * (chart.getMaxX() - chart.getMinX()) / w;

	    		EventListener[] listeners = listenerList.getListeners(FirstLevelEditListener.class);
	    		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
	    		for (int i = 0; i < listeners.length; i++)
	    		{
	    			FirstLevelEditListener listener = (FirstLevelEditListener)listeners[i];
	    			// One shared event goes only to listeners whose getWhat equals the value set
	    			// by setWhat.
	    			if (listener.getWhat() == what)
	    			{
	    				listener.edited(event, firstLevelT);
	    			}
	    		}
	    	}
		}
    }
    
    /**
     * Selects which of the registered first-level listeners receive the next pick.
     */
    public void setWhat(int what)
    {
    	this.what = what;
    }
    
    /**
     * Listeners are stored per type in an EventListenerList; the type is FirstLevelEditListener.
     */
    public void addFirstLevelEditListener(FirstLevelEditListener listener)
    {
    	listenerList.add(FirstLevelEditListener.class, listener);
    }
  
    public void removeFirstLevelEditListener(FirstLevelEditListener listener)
    {
    	listenerList.remove(FirstLevelEditListener.class, listener);
    }
}
