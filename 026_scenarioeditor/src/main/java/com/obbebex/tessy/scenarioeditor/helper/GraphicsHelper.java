/*
 * Makes 16x16 icon variants: a warning or strikethrough marker drawn over the icon, or a faded
 * copy. Each variant is cached in a static map keyed by the source image, so repeated calls return
 * the same Image. Images of any other size come back unchanged and are not cached. Cached results
 * belong to this class and are freed only by disposeCachedImages, so callers must not dispose
 * them. The two marker images are created once, when the class loads.
 */
package com.obbebex.tessy.scenarioeditor.helper;

import java.util.HashMap;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class GraphicsHelper {

	/** The display the editor's widgets run on. */
	public static Display getDisplay() {
		return Display.getDefault();
	}

	private static HashMap<Image,Image> cachedWarningImages = new HashMap<Image, Image>();
	private static HashMap<Image,Image> cachedTransparentImages = new HashMap<Image, Image>();
	private static HashMap<Image,Image> cachedStrikethroughImages = new HashMap<Image, Image>();
	
	private static Image NOK_IMG = PluginImages.getImageDescriptorMap("nok").get("obj16").createImage();
	private static Image STRIKETHROUGH_IMG = PluginImages.getImageDescriptorMap("strikethrough").get("obj16").createImage();

	private static Image createOverlayedIcon(Image img, Image overlayImg, HashMap<Image, Image> cacheMap)
	{
		if (cacheMap == null)
			throw new IllegalArgumentException("Cachemap must not be null!");

		if ((img == null) || (overlayImg == null))
			throw new IllegalArgumentException("Image must not be null!");

		// A non-16x16 image is returned as is, so the caller gets back its own image rather than a
		// cached one.
		if ((img.getImageData().width != 16) || (img.getImageData().height != 16))
			return img;
		
		Image oImg = cacheMap.get(img);
		if (oImg == null)
		{
			// Draws the source icon first and the marker second, so the marker appears on top; the
			// GC is disposed before the image is cached.
			oImg = new Image(overlayImg.getDevice(), 16, 16);
			GC gc = new GC(oImg);
			gc.drawImage(img, 0 , 0);
			gc.drawImage(overlayImg, 0, 0);
			gc.dispose();
			cacheMap.put(img, oImg);
		}
		return oImg;
	}

	public static Image drawWarningIcon(Image img)
	{
		return createOverlayedIcon(img, NOK_IMG, cachedWarningImages);
	}

	public static Image drawStrikethrough(Image img)
	{
		return createOverlayedIcon(img, STRIKETHROUGH_IMG, cachedStrikethroughImages);
	}

	/**
	 * Disposes and empties all three caches; later calls build new composites on demand.
	 */
	public static void disposeCachedImages() {
		for (Image image : cachedWarningImages.values()) {
			image.dispose();
		}
		cachedWarningImages.clear();

		for (Image image : cachedTransparentImages.values()) {
			image.dispose();
		}
		cachedTransparentImages.clear();

		for (Image image : cachedStrikethroughImages.values()) {
			image.dispose();
		}
		cachedStrikethroughImages.clear();
	}

	/**
	 * The cache ignores transparentValue. If drawTransparent(img, 128) is called first, a later
	 * drawTransparent(img, 50) still returns the 128 version.
	 */
	public static Image drawTransparent(Image img, int transparentValue) {
		if ((img.getImageData().width != 16) || (img.getImageData().height != 16))
			return img;
		
		Image oImg = cachedTransparentImages.get(img);
		if (oImg == null) {
			oImg = new Image(img.getDevice(), 16, 16);
			GC gc = new GC(oImg);
			// SWT alpha runs from 0 (invisible) to 255 (opaque).
			gc.setAlpha(transparentValue);
			gc.drawImage(img, 0 , 0);
			gc.dispose();

			cachedTransparentImages.put(img, oImg);
		}
		
		return oImg;
	}
	
}
