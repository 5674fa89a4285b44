/*
 * Shows a FlowChart on an SWT canvas and scales its drawing by a zoom factor. SWT mouse events are
 * rebuilt as AWT MouseEvents in unzoomed chart coordinates so the chart can do its own hit
 * testing. setFlowChart disposes the old chart, attaches the new one and picks a zoom that fits
 * the chart's height to the parent composite. Zooming by keyboard or by Ctrl plus wheel goes
 * through performZoom and updateArea, which resize the canvas and send the percentage to
 * ZoomComboController. Listeners are added once in init, guarded by bInited, and the chart can
 * also be printed or saved as an image at its unzoomed size.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.ZoomComboController;
import com.obbebex.tessy.coverageviewer.core.Activator;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class FlowChartPanel extends Canvas implements PaintListener
{

	private static final int MARGIN = 0;
	private FlowChart flowChart;

	/**
	 * Holds the most recently constructed panel; getInstance returns it.
	 */
	private static FlowChartPanel instance;

	/**
	 * Scale used for painting, sizing and hit testing; 1.0 draws the chart at its own bounds.
	 */
	private float zoom;

	/**
	 * Only serves as the source component that AWT MouseEvents require when they are built from
	 * SWT events.
	 */
	Component dummyComp = new JButton();

	/**
	 * Set while Ctrl is held; performZoom ignores soft zoom requests unless this is true.
	 */
	private boolean bStrgPressed = false;
	private boolean bShiftPressed = false;
	Composite top;
	/**
	 * Set by init so listeners are added only once; setFlowChart uses it to attach a new chart
	 * without calling init again.
	 */
	private boolean bInited = false;


	public FlowChartPanel( Composite comp, FlowChart flowChart)
	{
		super(comp, 545521664);

		this.flowChart = flowChart;
		this.top = comp;
		instance = this;
		setZoom(0.9f);

		addPaintListener(this);
		// Without a chart no listeners are added yet; the first non-null setFlowChart call runs
		// init.
		if( flowChart != null) init();
	}

	/**
	 * Replaces the current flow chart; the previous chart is disposed together with its resources.
	 */
	public void setFlowChart( FlowChart fl)
	{
		// A null chart is ignored and the current one is kept.
		if( fl != null)
		{
			if( flowChart != null)
			{
				// The old chart is disposed before it is replaced, so callers must not keep using
				// it.
				flowChart.dispose();
			}
			flowChart = fl;

			// Zoom is reset here so the fit calculation below always starts from 0.9.
			setZoom(0.9f);

			if( bInited)
			{
				flowChart.attachToPanel(this);
				flowChart.setPosition(MARGIN, MARGIN);
				flowChart.layout();
			}
			else
			{
				//neue erstellen
				init();
			}

			
			// if size of the chart is too large we have to decrease zoom factor to fit in screen
			
			Dimension dd = fl.getBounds();
			Point origBounds = top.getSize();
			// Ratio of chart height to parent height; e.g. a 2000 pixel chart in a 600 pixel area
			// gives f of about 3.33 and newZoom 0.9/3.33 = 0.27, which is then raised to the 0.3
			// minimum.
			float f = (float )dd.height / (float)origBounds.y;
			float zoom = getZoom();
			float newZoom;
			// A chart of zero height gives f of 0, and the zoom is then kept instead of dividing
			// by zero.
			if( f != 0)
			{
				newZoom = zoom / f; 
			}
			else
			{
				newZoom = zoom;
			}
			// The fitted zoom is clamped to 0.3..0.9, so a small chart is never enlarged beyond
			// the starting zoom.
			if( newZoom < 0.3f) newZoom = 0.3f;
			if( newZoom > 0.9f) newZoom = 0.9f;
			
			setZoom( newZoom);
			// The combo works in percent, so a zoom of 0.3 is shown as 30.
			ZoomComboController.getInstance().setZoom(newZoom * 100);
			flowChart.requestRepaint();
			pack();
		}
	}

	private void init()
	{
		bInited = true;
		addKeyListener(new KeyListener()
		{
			
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Ctrl only sets the flag here; performZoom checks it for the zoom keys and the
				// wheel.
				if (e.keyCode == SWT.CTRL)
				{
					bStrgPressed = true;
				}
				else if (e.keyCode == '+')
				{
					// A negative step zooms in, so '+' and '-' each change the zoom by 0.01, and
					// only while Ctrl is held.
					performZoom(-1, true);
				}
				else if (e.character == '-')
				{
					performZoom(1, true);
				}
				else if( e.keyCode != SWT.SHIFT && e.character == 'p')
				{
					// Printing starts on 'p' whether or not Ctrl is held.
					print();
				}
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				if (e.keyCode == SWT.CTRL)
					bStrgPressed = false;
				if (e.keyCode == SWT.SHIFT && bShiftPressed)
				{
					flowChart.setRenderGlaspane( false);
					bShiftPressed = false;
				}
			}
		});

		addMouseWheelListener( new MouseWheelListener()
		{
			@Override
			public void mouseScrolled(MouseEvent e)
			{
                // Only the wheel direction is used, not the size of e.count, so each wheel event
                // changes the zoom by 0.01 and only with Ctrl held.
                int incr = (e.count < 0) ? -1 : 1;
                performZoom(incr, true);
            }
        });

		addMouseListener( new MouseListener()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				// Each SWT mouse event is rebuilt as an AWT MouseEvent with the same x, y and
				// click count so the chart's AWT-based handlers can process it.
				java.awt.event.MouseEvent ev = new java.awt.event.MouseEvent(
						dummyComp, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, e.x, e.y,
						e.count, false);
				handleMouseEvent( ev);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				// Double clicks are also sent as MOUSE_CLICKED, forced to BUTTON1; the chart tells
				// them apart by the click count.
				java.awt.event.MouseEvent ev = new java.awt.event.MouseEvent(
						dummyComp, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, e.x, e.y,
						e.count, false, java.awt.event.MouseEvent.BUTTON1);
				handleMouseEvent( ev);
			}

			@Override
			public void mouseDown(MouseEvent e)
			{
				// A plain press is sent as MOUSE_CLICKED with the pressed button, so the chart
				// reacts on press rather than on release.
				java.awt.event.MouseEvent ev = new java.awt.event.MouseEvent(
						dummyComp, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, e.x, e.y,
						e.count, false, e.button);
				handleMouseEvent( ev);
			}
		});

		addMouseMoveListener(new MouseMoveListener()
		{
			public void mouseMove(MouseEvent e)
			{
				java.awt.event.MouseEvent ev = new java.awt.event.MouseEvent(
						dummyComp, java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, e.x, e.y,
						e.count, false);
				handleMouseEvent( ev);
			}
		});
		
		addMouseTrackListener( new MouseTrackListener()
		{
			
			@Override
			public void mouseHover(MouseEvent e)
			{
				
			}
			
			@Override
			public void mouseExit(MouseEvent e)
			{
				java.awt.event.MouseEvent ev = new java.awt.event.MouseEvent(
						dummyComp, java.awt.event.MouseEvent.MOUSE_EXITED, 0, 0, e.x, e.y,
						e.count, false);
				handleMouseEvent( ev);
			}
			
			@Override
			public void mouseEnter(MouseEvent e)
			{
				java.awt.event.MouseEvent ev = new java.awt.event.MouseEvent(
						dummyComp, java.awt.event.MouseEvent.MOUSE_ENTERED, 0, 0, e.x, e.y,
						e.count, false);
				handleMouseEvent( ev);
			}
		});

		//necessary to set the new created chart to panel
		flowChart.attachToPanel(this);
		// Position and layout must be set before the first paint, because paintControl and
		// handleMouseEvent read the chart's bounds and position.
		flowChart.setPosition(MARGIN, MARGIN);
		flowChart.layout();
	}
	

	private void handleMouseEvent( java.awt.event.MouseEvent ev)
	{
		// The hit test compares the offset from the chart origin with the zoomed size, because the
		// canvas shows the chart scaled.
		Dimension bounds = flowChart.getBounds();
		java.awt.Point p = flowChart.getPosition(); // screen position

		java.awt.Point p1 = ev.getPoint();
		int x = p1.x - p.x;
		int y = p1.y - p.y;

		// if mouse event is occurred within the bounds of chart
		// test if we clicked inside any chart symbol
		if (x >= 0 && x <= bounds.width*zoom && y >= 0
				&& y <= bounds.height*zoom)
		{
			// convert the point into unzoomed chart coordinates
			ev.translatePoint( Math.round(p1.x / zoom) - p1.x, Math.round(p1.y / zoom) - p1.y);
			// After translation the point is the screen point divided by zoom; e.g. at zoom 0.5 a
			// click at (100,40) is passed on as (200,80).
			flowChart.handleMouseEvent(ev);
		}
	}

	public void validate()
	{
		flowChart.setPosition(MARGIN, MARGIN);
		// Layout is redone only when the chart reports itself as dirty.
		if (flowChart.isDirty())
		{
			flowChart.layout();
		}
	}

	/**
	 *	negative value zooms in; positive value zooms out
	 */
	public void performZoom(int value, boolean soft)
	{
		if (!bStrgPressed && soft)
		{
			return;
		}

		float zoom = getZoom();
		// Each unit of value changes the zoom by 0.01; e.g. zoom 0.9 with value -1 gives 0.91.
		float zoomAt = zoom - (value * (float)0.01);
		// The zoom never drops below 0.1.
		float f = Math.max(zoomAt, (float)0.1);
		// Zooming in stops above 1.0: from 1.0 a step of -1 gives 1.01 and is ignored, while
		// zooming out is still applied.
		if (f > 1 && value <= 0)
		{
			return;
		}

		updateArea( f);
	}

	public void updateArea( float zoom)
	{
		setZoom(zoom);		
		Dimension preferred = getPreferredSize();
		// The canvas is resized to the chart bounds times the zoom, which gives the scrolled
		// composite new scroll extents.
		setSize(preferred.width, preferred.height);
		// generate the new event and SWT will redraw the scaled image
		if( top instanceof ScrolledComposite)
		{
			// Firing Selection on both scroll bars, synchronously on the display thread, makes the
			// ScrolledComposite react as if it had been scrolled and repaint the scaled content.
			SysWrap.DISPLAY.syncExec( 
					new Runnable()
					{
						@Override
						public void run()
						{
								((ScrolledComposite)top).getVerticalBar().notifyListeners(SWT.Selection, new Event());
								((ScrolledComposite)top).getHorizontalBar().notifyListeners(SWT.Selection, new Event());
						}
					});
			
			// The combo is updated only when the panel sits in a ScrolledComposite.
			ZoomComboController.getInstance().setZoom( zoom*100);
		}
	}

	@Override
	public void redraw()
	{
		boolean inScrolledComposite = top instanceof ScrolledComposite;
		
		super.redraw();
	}

	/**
	 * Sets the zoom factor
	 */
	public void setZoom(float f)
	{
		zoom = f;
	}

	public float getZoom()
	{
		return zoom;
	}
	
	/** Depending on the zoom value we also have to increase constant size of the counter.
	 * @return required counter size 
	 */
	public int getRequiredCounterSize()
	{
		// Later matches overwrite earlier ones, so the smallest threshold still above the zoom
		// decides: zoom 0.33 gives 18, 0.25 gives 28, and 0.5 or more keeps 14.
		int size = 14;
		if( zoom < 0.5f)
		{
			size = 15;
		}
		if( zoom < 0.42f)
		{
			size = 16;
		}
		if( zoom < 0.38f)
		{
			size = 17;
		}
		if( zoom < 0.34f)
		{
			size = 18;
		}
		if( zoom < 0.32f)
		{
			size = 22;
		}
		if( zoom < 0.3f)
		{
			size = 24;
		}
		if( zoom < 0.26f)
		{
			size = 28;
		}
		if( zoom < 0.24)
		{
			size = 32;
		}
		if( zoom < 0.2f)
		{
			size = 40;
		}
		
		return size;
	}

	public Dimension getPreferredSize()
	{
		Dimension d = null;
		if (flowChart != null)
		{
			Dimension d1 = flowChart.getBounds();
			
			d = new Dimension(d1);
			d.width += 2 * MARGIN;
			d.height += 2 * MARGIN;
			
			// Rounded to the nearest pixel, whereas paintControl truncates the same product.
			d.width = Math.round((float)d.width*this.zoom);
			d.height = Math.round((float)d.height*this.zoom);

		}
		else
		{
			// Without a chart the preferred size is 0 by 0.
			d = new Dimension();
		}
		return d;
	}
	
	/**
	 * Returns a rectangle at the origin with the preferred size, so callers see the zoomed chart
	 * size rather than the widget's real bounds.
	 */
	public Rectangle getBounds()
	{
		Dimension d = getPreferredSize();
		return new Rectangle(0, 0, d.width, d.height);
	}
	
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
	
	@Override
	public void paintControl(PaintEvent e)
	{
		GC gc = e.gc;
		
		if (SysWrap.isSelectionMode())
		{
			// In selection mode the chart is drawn at alpha 80 out of 255, so it is mostly
			// transparent.
			gc.setAlpha( 80);
		}
		else
		{
			//needed if you paint directly to gc (without using buffered graphics)
			gc.setAlpha( 255);
		}
		
		if (flowChart == null)
		{
			return;
		}
		Dimension d1 = flowChart.getBounds();
		Dimension d = new Dimension(d1);
		d.width += 2 * MARGIN;
		d.height += 2 * MARGIN;
		
		d.width = (int)(d.width*this.zoom);
		d.height= (int)(d.height*this.zoom);
		
		gc.setForeground(SysWrap.BLACK);
		gc.setBackground(SysWrap.WHITE);
		gc.setAntialias(SWT.ON);

		//for zoom this is used together with GC
		Transform transform = new Transform(e.gc.getDevice());
		// After scaling, all drawing is in unzoomed chart coordinates, so the fill below uses the
		// chart's raw bounds.
		transform.scale(zoom, zoom);
		gc.setTransform(transform);
		
		gc.fillRectangle(0, 0, d1.width, d1.height);
		flowChart.render(gc);
		
		// The Transform is an SWT resource and is disposed after every paint.
		transform.dispose();
	}
	
	public void print()
	{
		System.out.println("printing");

		// Renders the chart without a transform, so it is printed at its unzoomed size on a single
		// page of the default printer.
		Printer p = new Printer( Printer.getDefaultPrinterData());
		GC gc = new GC( p);
		if( p.startJob("Coverage Viewer"))
		{
			if( p.startPage())
			{
				flowChart.render( gc);
				p.endPage();
			}
		}
		// The GC is disposed before endJob, and the printer is disposed last.
		gc.dispose(); 
		p.endJob();
		p.dispose();
	}

	public void saveChartAsImage()
	{
		// The dialog is prefilled with the selected function's name; a null result means the user
		// cancelled, and nothing is saved.
		String filename = Helper.chooseFile(FunctionViewController.getInstance().getSelectedFunctionName(), new String[]
		{
		        ".bmp", ".png", ".gif", ".jpg", ".tiff"
		}, SWT.SAVE);
		if (filename == null)
			return;

		int type = getImageExtensionFromFilename(filename);
		if( type == -1)
		{
			//don't know what image type for user, so don't save it
			return;
		}

		Dimension d = flowChart.getBounds();
		
		// The image has the unzoomed chart bounds, and the chart is rendered into it without
		// scaling.
		Image img = new Image( SysWrap.DISPLAY, d.width, d.height);
		GC gc = new GC( img);
		gc.setAntialias(SWT.ON);
		flowChart.render(gc);
		ImageLoader il = new ImageLoader();
		try
		{
			il.data = new ImageData[]
			{
			        img.getImageData()
			};
			il.save( filename, type);
		}
		catch( OutOfMemoryError e2)
		{
			// A large chart can run out of memory while the image data is built; this case shows
			// an error dialog, while other failures are only logged.
			MessageDialog.openError( SysWrap.DISPLAY.getActiveShell(), "Out of memory error", "Image size to big!");
			Activator.logError( "saveChartAsImage(): Out of memory error", e2);
		}
		catch( Exception e2)
		{
			Activator.logError( "saveChartAsImage(): Error saving image!", e2);
		}
		finally
		{
			// The GC and the image are disposed in every case, errors included.
			gc.dispose();
			img.dispose();
		}
	}

	private int getImageExtensionFromFilename(String filename)
	{
		// The checks are substring matches in a fixed order and the first match wins, so
		// "chart.png.jpg" gives JPEG; a name with no known extension gives -1.
		filename = filename.toLowerCase();
		if( filename.contains( ".jpg"))
			return SWT.IMAGE_JPEG;
		if( filename.contains( ".bmp"))
			return SWT.IMAGE_BMP;
		if( filename.contains( ".png"))
			return SWT.IMAGE_PNG;
		if( filename.contains( ".gif"))
			return SWT.IMAGE_GIF;
		if( filename.contains( ".tiff"))
			return SWT.IMAGE_TIFF;
	
		return -1;
	}

	public static FlowChartPanel getInstance()
	{
		return instance;
	}
	
	public FlowChart getFlowChart()
	{
		return flowChart;
	}
}
