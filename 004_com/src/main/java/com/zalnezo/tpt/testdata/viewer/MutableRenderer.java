package com.zalnezo.tpt.testdata.viewer;

import com.zalnezo.tpt.testdata.TimedVariable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * A mutable renderer has a {@link RenderStyle} for each variable, which can be changed.
 */
public class MutableRenderer extends BaseRenderer {

  /** Renderer notification listener */
  public interface Listener {

    /** Color has changed */
    int COLOR = 1;

    /** Stroke has changed */
    int STROKE = 2;

    /** Color and stroke have changed */
    int COLOR_AND_STROKE = COLOR | STROKE;

    /**
     * A render style has changed
     * 
     * @param renderer
     *          Renderer
     * @param variable
     *          Variable whose RenderStyle has changed
     * @param changed
     *          Is one of {@link #COLOR}, {@link #STROKE}, {@link #COLOR_AND_STROKE}
     */
    void renderStyleChanged(MutableRenderer renderer, TimedVariable variable, int changed);

  }

  /**
   * Per-variable styles set through setStoredRenderStyle; a variable with no entry here falls back
   * to the base renderer. Null styles are never stored, because the setter removes the entry
   * instead.
   */
  private Hashtable<TimedVariable, RenderStyle> storedRenderStyles = new Hashtable<TimedVariable, RenderStyle>();

  private List<Listener> listeners = new LinkedList<Listener>();

  @Override
  public RenderStyle getRenderStyle(TimedVariable signal) {
    if (signal == null) {
      return null;
    }
    // check for specific style for signal
    RenderStyle renderStyle = getStoredRenderStyle(signal);
    if (renderStyle == null) {
      // no specific renderStyle found -> try to get one from base renderer
      renderStyle = super.getRenderStyle(signal);
    }
    return renderStyle;
  }

  /**
   * Resolves the style the same way as the one-argument overload. Highlighting only widens a
   * BasicStroke to width 2.0 and keeps its cap, join, miter limit and dash pattern. Other stroke
   * types are returned unchanged even when highlighted.
   */
  @Override
  public RenderStyle getRenderStyle(TimedVariable signal, boolean highlighted) {
    if (signal == null) {
      return null;
    }
    // check for specific unhighlighted style for signal
    RenderStyle renderStyle = getStoredRenderStyle(signal);
    // The base is asked for its unhighlighted style, because highlighting is applied here and not
    // by the base.
    if (renderStyle == null) {
      // no specific renderStyle found -> try to get one from base renderer
      renderStyle = super.getRenderStyle(signal, false);
    }
    Color color = renderStyle.getColor();
    Stroke stroke = renderStyle.getStroke();
    if (highlighted && stroke instanceof BasicStroke) {
      BasicStroke basicStroke = (BasicStroke) stroke;
      stroke =
          new BasicStroke(2.0F, basicStroke.getEndCap(), basicStroke.getLineJoin(),
              basicStroke.getMiterLimit(), basicStroke.getDashArray(), basicStroke.getDashPhase());

      // A new RenderStyle is built, so the stored or base style object itself is left unchanged.
      return new RenderStyle(color, stroke);
    } else {
      return renderStyle;
    }
  }

  /**
   * Returns the stored (or manually set) {@link RenderStyle}
   * 
   * @param signal
   *          Signal
   * @return RenderStyle, if {@code signal} has a stored or manually (using
   *         {@link #setStoredRenderStyle(TimedVariable, RenderStyle)}) set RenderStyle or {@code null}
   *         otherwise
   */
  public RenderStyle getStoredRenderStyle(TimedVariable signal) {
    return storedRenderStyles.get(signal);
  }

  /**
   * Set a RenderStyle for a signal. If {@code renderStyle} is {@code null}, any specific RenderStyle
   * for {@code signal} will be removed. Otherwise, the signal will have the new RenderStyle,
   * regardless of its previous RenderStyle, if any (see {@link #getStoredRenderStyle(TimedVariable)}).
   * 
   * @param signal
   *          Signal
   * @param renderStyle
   *          New RenderStyle or {@code null}
   */
  public void setStoredRenderStyle(TimedVariable signal, RenderStyle renderStyle) {
    if (renderStyle == null) {
      storedRenderStyles.remove(signal);
    } else {
      storedRenderStyles.put(signal, renderStyle);
    }
    // Listeners are notified on every call, even when nothing was stored before or the same style
    // is set again. Both bits are reported because either may differ.
    fireRendererEvent(signal, Listener.COLOR_AND_STROKE);
  }

  /** Adds the specified renderer event listener to receive events from this renderer. */
  public void addRendererListener(Listener listener) {
    listeners.add(listener);
  }

  /** Removes the specified renderer event listener so that it no longer receives events */
  public void removeRendererListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Fires a new renderer event to all registered listeners
   * 
   * @param signal
   *          Signal, whose RenderStyle has changed
   * @param changed
   *          Bitwise field of {@link Listener#COLOR},{@link Listener#STROKE} or
   *          {@link Listener#COLOR_AND_STROKE}
   */
  protected void fireRendererEvent(TimedVariable signal, int changed) {
    // Listeners run in registration order, on the thread that changed the style.
    for (Listener l : listeners) {
      l.renderStyleChanged(this, signal, changed);
    }
  }
}
