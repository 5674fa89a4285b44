package com.zalnezo.tpt.testdata.viewer;

/**
 * An interval of double values.
 */
public class Interval {

  /** Start of the interval. */
  private double from;

  /** End of the interval. */
  private double to;

  /**
   * Construct an empty interval.
   */
  public Interval() {
    // Nothing to do here.
  }

  /**
   * Construct an interval with the given <code>from</code> and <code>to</code> endpoints.
   * 
   * @param from the beginning of the interval (may be greater than <code>to</code>).
   * @param to the end of the interval.
   */
  public Interval(double from, double to) {
    this.from = from;
    this.to = to;
    // Endpoints are swapped so that from <= to always holds after construction.
    if (this.to < this.from) {
      double h = this.to;
      this.to = this.from;
      this.from = h;
    }
  }

  /**
   * Get the beginning of this interval.
   * 
   * @return beginning of this interval.
   */
  public double getFrom() {
    return this.from;
  }

  /**
   * Get the end of this interval.
   * 
   * @return end of this interval.
   */
  public double getTo() {
    return this.to;
  }

  /**
   * Construct a new interval representing the union of this interval and the given other interval.
   * 
   * @param other the other interval (may be null).
   * @return the interval representing the union of this interval and <code>other</code>.
   */
  public Interval union(Interval other) {
    if (other == null) {
      return new Interval(this.from, this.to);
    }
    else if (other == this) {
      return new Interval(this.from, this.to);
    }
    else {
      // The result spans both intervals, including any gap between them, so it is the smallest
      // interval covering both rather than a true set union.
      return new Interval(Math.min(other.from, this.from),
          Math.max(other.to, this.to));
    }
  }

  /**
   * Retrieves the absolute length of this interval
   * 
   * @return the length of this interval (always positive).
   */
  public double getLength() {
    return Math.abs(this.to - this.from);
  }

  @Override
  public String toString() {
    return "Interval[" + this.from + "," + this.to + "]";
  }

  @Override
  public boolean equals(Object obj) {
    boolean b = obj instanceof Interval;
    if (b) {
      Interval other = (Interval)obj;
      // Compares with ==, so an interval with a NaN endpoint is never equal to anything. hashCode
      // is not overridden to match.
      b = other.from == this.from;
      b = b && other.to == this.to;
    }
    return b;
  }

}
