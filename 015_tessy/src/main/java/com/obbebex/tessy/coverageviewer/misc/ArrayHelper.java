/*
 * Sorts an int array in ascending order while applying the same swaps to two companion arrays, so
 * the entries at one index stay together, and also copies and binary-searches int arrays. The sort
 * is a quicksort with three-way partitioning: sort1 picks a pivot through med3, moves elements
 * with swap and vecswap, and recurses only on the parts strictly below and strictly above the
 * pivot.
 */
package com.obbebex.tessy.coverageviewer.misc;

/**
 * helper calss for array operations
 */
public class ArrayHelper {
    /**
     * Only x's values decide the order; y and z must each hold at least off+len elements, or a
     * swap runs past their end.
     */
    public static void sort1(int[] x, int[] y, int[] z, int off, int len) {
		// Insertion sort on smallest arrays
		if (len < 7) {
			for (int i = off; i < len + off; i++)
				for (int j = i; j > off && x[j - 1] > x[j]; j--) {
					swap(x, j, j - 1);
					swap(y, j, j - 1);
					swap(z, j, j - 1);
				}
			return;
		}

		// Choose a partition element, v
		int m = off + (len >> 1); // Small arrays, middle element
		// Seven elements keep the middle one as pivot; 8 to 40 take the median of first, middle
		// and last; over 40 take the median of three medians spaced len/8 apart.
		if (len > 7) {
			int l = off;
			int n = off + len - 1;
			if (len > 40) { // Big arrays, pseudomedian of 9
				int s = len / 8;
				l = med3(x, l, l + s, l + 2 * s);
				m = med3(x, m - s, m, m + s);
				n = med3(x, n - 2 * s, n - s, n);
			}
			m = med3(x, l, m, n); // Mid-size, med of 3
		}
		int v = x[m];

		// Establish Invariant: v* (<v)* (>v)* v*
		int a = off, b = a, c = off + len - 1, d = c;
		// Values equal to v collect at both ends (behind a and d) while b and c scan inward, so
		// duplicates are never sorted again.
		while (true) {
			while (b <= c && x[b] <= v) {
				if (x[b] == v) {
					swap(x, a, b);
					swap(y, a, b);
					swap(z, a, b);
					a++;
				}
				b++;
			}
			while (c >= b && x[c] >= v) {
				if (x[c] == v) {
					swap(x, c, d);
					swap(y, c, d);
					swap(z, c, d);
					d--;
				}
				c--;
			}
			if (b > c)
				break;
			swap(x, b, c);
			swap(y, b, c);
			swap(z, b, c);
			b++;
			c--;
		}

		// Swap partition elements back to middle
		int s, n = off + len;
		// Moves the equal blocks from both ends into the middle, between the smaller and the
		// larger part.
		s = Math.min(a - off, b - a);
		vecswap(x, off, b - s, s);
		vecswap(y, off, b - s, s);
		vecswap(z, off, b - s, s);

		s = Math.min(d - c, n - d - 1);
		vecswap(x, b, n - s, s);
		vecswap(y, b, n - s, s);
		vecswap(z, b, n - s, s);

		// Recursively sort non-partition-elements
		if ((s = b - a) > 1)
			sort1(x, y, z, off, s);
		if ((s = d - c) > 1)
			sort1(x, y, z, n - s, s);
	}

	private static int med3(int x[], int a, int b, int c) {
		return (x[a] < x[b] ?
			(x[b] < x[c] ? b : x[a] < x[c] ? c : a) :
			(x[b] > x[c] ? b : x[a] > x[c] ? c : a));
	}

	private static void swap(int x[], int a, int b) {
		int t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	private static void vecswap(int x[], int a, int b, int n) {
		for (int i = 0; i < n; i++, a++, b++)
			swap(x, a, b);
	}
	
  
  /**
   * Copies the array into a new one of the given length, truncating or
   * padding with zeros.
   */
  public static int[] copyOf(int[] original, int newLength) {
    int[] copy = new int[newLength];
    System.arraycopy(original, 0, copy, 0,
                     Math.min(original.length,newLength));
    return copy;
}
 /**
  * The range runs from fromIndex inclusive to toIndex exclusive and must already be sorted
  * ascending.
  */
 public static int binarySearch(int[] a, int fromIndex, int toIndex, int key) {
    rangeCheck(a.length, fromIndex, toIndex);
    return binarySearch0(a, fromIndex, toIndex, key);
  }
  private static void rangeCheck(int arrayLen, int fromIndex, int toIndex) {
    if (fromIndex > toIndex)
      throw new IllegalArgumentException("fromIndex(" + fromIndex +
					 ") > toIndex(" + toIndex+")");
    if (fromIndex < 0)
      throw new ArrayIndexOutOfBoundsException(fromIndex);
    if (toIndex > arrayLen)
      throw new ArrayIndexOutOfBoundsException(toIndex);
  }
  private static int binarySearch0(int[] a, int fromIndex, int toIndex, int key) {
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high) {
      // The unsigned shift keeps the midpoint right even when low+high overflows int.
      int mid = (low + high) >>> 1;
      int midVal = a[mid];

      if (midVal < key)
				low = mid + 1;
      else if (midVal > key)
				high = mid - 1;
      else
				return mid; // key found
    }
    // Encodes the insertion point: for {1,3,5} and key 4, low ends at 2, so the result is -3.
    return -(low + 1);  // key not found.
  }
}
