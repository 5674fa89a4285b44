package com.obbebex.tessy.views.plot.chart.internal.compress;

/**
 * Configuration handed to ICompress.compress. Nothing in this part compresses series, so it holds
 * no settings; it is the type that ICompress names.
 */
public class CompressConfig {
}
