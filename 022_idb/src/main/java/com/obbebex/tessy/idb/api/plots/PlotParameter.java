package com.obbebex.tessy.idb.api.plots;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * defines a plot parameter for a Plot. Can be scalars, arrays or array element.
 * Scalar does not have an index, array has empty array, and array element has a defined index.
 *
 */
public interface PlotParameter {
  /**
   * Sorts IN before INOUT before OUT, then by toString. Any other passing gets index -1 and sorts
   * first. The subtraction cannot overflow because indices are only -1 to 2.
   */
  public final static Comparator<PlotParameter> COMPARATOR = new Comparator<PlotParameter>(){
    @Override
    public int compare(PlotParameter ppA, PlotParameter ppB) {
      // Rebuilt on every compare call; it is a fixed three-element lookup.
      List<IFPass> passingPriority = Arrays.asList(new IFPass[] {IFPass.IN, IFPass.INOUT, IFPass.OUT});
      int result = passingPriority.indexOf(ppA.getPassing()) - passingPriority.indexOf(ppB.getPassing());
      if (result == 0){
        result = ppA.toString().compareTo(ppB.toString());
      }
      return result;
    }
  };

  IFObject getIFObject();

  IFPass getPassing();

  /**
   * determines if the plot parameter is a scalar. specification of arrayIndex
   * is invalid for this type of variable.
   * @return
   */
  boolean isScalar();

  /**
   * determines if the plot parameter refers to the complete array.
   *
   * @return true if arrayIndex and dynamic are both empty.
   * @see #isDynamicArray()
   */
  boolean isArray();

  /**
   * determines if the plot parameter is an array element.
   *
   * @return true if arrayIndex is not empty
   * @see #isDynamicArray()
   */
  boolean isArrayElement();

  /**
   * determines if the plot parameter is a dynamic array element. properties of this
   * type of variable are determined dynamically during execution.
   *
   * @return true if dynamic is not empty
   * @see #isDynamicArray()
   */
  boolean isDynamic();

  /**
   * determines if the plot parameter is a dynamic arrayIndex element. properties of this
   * type of variable are determined dynamically during execution.
   *
   * @return true if arrayIndex is not empty or dynamic element contains an arrayIndex element
   * @see #isArray()
   * @see #isArrayElement()
   * @see #isDynamic()
   */
  boolean isDynamicArray();

  /**
   * determine which signals are logged at runtime.
   *
   * @return a non-null set
   * @see #setSignalTypes(Set)
   */
  Set<SignalType> getSignalTypes();

  /**
   * specifies which signals are logged at runtime.
   *
   * @param logType
   */
  void setSignalTypes(Set<SignalType> logType);

  /**
   * specifies whether the logged signals of the plot parameter should be used for plotting.
   *
   * @param useForPlots
   * @see #useForReport()
   */
  void setUseForReport(boolean useForPlots);

  /**
   * determines if the logged signals of the plot parameter should be used for plotting.
   * this property is independent of the logged property.
   *
   * @return
   * @see #setUseForReport(boolean)
   */
  boolean useForReport();

  int[] getArrayIndex();

  void setArrayIndex(int[] arrayIndex);

  String getDynamic();

  void setDynamic(String dynamic, boolean useForPlotting);

  String getName();

  void setName(String name);

  /**
   * Helper class for converting array indices from and to text.
   */
  static final class ArrayIndex{

    /**
     * Only the text after the last dot is parsed. Example: "test.xx.arr[1][2]" becomes {1, 2}, and
     * "[3,4]" becomes {3, 4}. Any name before the first bracket is ignored, so "arr[1]" becomes {1}.
     * Returns null for null input, for text with no numbers, or if any part is not an integer.
     * A dot inside the brackets also cuts the text at that point.
     */
    public static int[] fromString(String text){
      if (text == null){
      return null;
      }
      int index = text.lastIndexOf('.');
      if (index != -1){
        // test.xx.arr[1][2]
        text = text.substring(index+1);
      }
      int bracket = text.indexOf('[');
      if (bracket > 0){
        text = text.substring(bracket);
      }
      List<String> values = Arrays.asList(text.split("\\[|\\]|,"));
      List<Integer> intValues = new ArrayList<Integer>();
      for(String value : values) {
        if(!value.isEmpty()){
          try{
            intValues.add(Integer.parseInt(value.trim()));
          } catch (NumberFormatException e){
            return null;
          }
        }
      }
      if (intValues.isEmpty()) {
        return null;
      } else {
        int[] dimensions = new int[intValues.size()];
        for (int i = 0; i < dimensions.length; i++) {
          dimensions[i] = intValues.get(i);
        }
        return dimensions;
      }
    }

    /**
     * Null becomes "", otherwise the Arrays.toString form such as "[1, 2]". That form uses ", "
     * separators, and fromString trims the parts, so it reads it back.
     */
    public static String toString(int[] arrayIndex){
      return arrayIndex == null?"":Arrays.toString(arrayIndex);
    }
  }
}
