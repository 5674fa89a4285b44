package com.obbebex.tessy.views.plot.chart.internal.compress;

/**
 * Callers set the X and Y series, call compress, and then read the compressed series and the
 * indexes those points keep.
 */
public interface ICompress {
	/**
	 * Compressing data
	 * 
	 * @param config
	 *            CompressTool configuration
	 */
	public boolean compress(CompressConfig config);

	/**
	 * Get Compressed Indexes
	 * 
	 * @return
	 */
	public int[] getCompressedIndexes();

	/**
	 * Get Compressed X Series.
	 * 
	 * @return
	 */
	public double[] getCompressedXSeries();

	/**
	 * Get Compressed Y Series.
	 * 
	 * @return
	 */
	public double[] getCompressedYSeries();

	/**
	 * Set X Series
	 * 
	 * @param xSeries
	 */
	public void setXSeries(double[] xSeries);

	/**
	 * Set Y Series.
	 * 
	 * @param ySeries
	 */
	public void setYSeries(double[] ySeries);

}
