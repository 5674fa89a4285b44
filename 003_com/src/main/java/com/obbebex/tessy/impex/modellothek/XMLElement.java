package com.obbebex.tessy.impex.modellothek;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * XMLElement represents an element of an XML document, i.e. a set of attributes and/or
 * child elements or leaf nodes.
 * 
 * Usage example:
 * XMLElement root = new XMLElement("Root");
 *
 */
public class
XMLElement
{
      /** true if everything happens in one line */
      private static boolean fSingleLine = false;

      /** the element's name */
      private String fName;

      /** the children of this element */
      private List<XMLElement> fChildren;

      /** the attributes of this element */
      private List<Attribute> fAttributes;

      /** the tdb object associated with this XML element */
      private TDBInterfaceObject fTDBObject;

      /** the indentation level for open / close output */
      private int fOpenIndent = -1;

      /**
       * Create a new XMLElement
       * 
       * @param name the name of this element
       */
      XMLElement(String name)
      {
            fName = name;
      }

      /**
       * Create a new XMLElement
       * 
       * @param name the name of this element
       * @param attributes the attributes for this element
       */
      XMLElement(String name, Attributes attributes)
      {
            // Attributes are copied in SAX order, one per entry. fAttributes stays null when there
            // are none, so every reader must check for null.
            this (name);
            if (attributes != null)
            {
                  int len = attributes.getLength();
                  if (len > 0)
                  {
                        // Sized to the SAX attribute count, which is known and greater than zero
                        // here.
                        fAttributes = new ArrayList<>(len);
                        for (int i = 0; i < len; i++)
                        {
                              fAttributes.add(new Attribute(attributes.getQName(i), attributes.getValue(i)));
                        }
                  }
            }
      }


      /**
       * Create a new XMLElement
       * 
       * @param tdbobject the tdb object associated with this element
       * @param name the name of this element
       * @param attributes the attributes for this element
       */
      XMLElement(TDBInterfaceObject tdbobject, String name, Attributes attributes)
      {
            this (name, attributes);
            // Set after the delegating constructor runs. Only an element named "Measured" that has
            // a tdb object gets the extra "value" attribute when written.
            fTDBObject = tdbobject;
      }

      /**
       * call this method before calling {@link #toString(int)} in order to obtain
       * a single line output.
       */
      static void setSingleLine()
      {
            // The flag is static, so it switches the output format of every XMLElement at once,
            // including other trees being written at the same time.
            fSingleLine = true;
      }

      /**
       * call this method in order to obtain line breaks, and indented child
       * elements. 
       */
      static void setMultiLine()
      {
            fSingleLine = false;
      }

      /**
       * Add a child to this XML element
       * 
       * @param child the child to add
       */
      void appendChild(XMLElement child)
      {
            // Children are created lazily. fChildren == null is what makes toString write a
            // self-closing tag.
            if (fChildren == null)
            {
                  fChildren = new ArrayList<>();
            }
            fChildren.add(child);
      }

      /**
       * Adds an attribute or sets the value of an already existing one.
       * 
       * @param name attribute name
       * @param value attribute value
       */
      void addAttribute(String name, String value)
      {
            // Names are matched exactly, case included. The first match is overwritten, so a name
            // is never stored twice by this method.
            if (fAttributes != null)
            {
                  for (Attribute attribute : fAttributes)
                  {
                        if (attribute.Name.equals(name))
                        {
                              // already existent -> handle
                              attribute.Value = value;
                              return;
                        }
                  }
            }
            else
            {
                  fAttributes = new ArrayList<>();
            }
            // New attributes go to the end, so output order is the order in which they were added.
            fAttributes.add(new Attribute(name, value == null ? "" : value));
      }

      /**
       * Returns the value of the given attribute.
       * 
       * @param name name of the attribute
       * @return value of the attribute or null if such an
       *         attribute does not exist.
       */
      String getAttribute(String name)
      {
            if (fAttributes != null)
            {
                  for (Attribute attribute : fAttributes)
                  {
                        if (attribute.Name.equals(name))
                        {
                              return attribute.Value;
                        }
                  }
            }
            return null;
      }

      /**
       * Removes the attribute of given name from this element.
       * 
       * @param name name of the attribute
       */
      public void
      removeAttribute(final String name)
      {
            if (fAttributes != null)
            {
                  for (Iterator<Attribute> iterator = fAttributes.iterator(); iterator.hasNext();)
                  {
                        Attribute attribute = iterator.next();
                        // Only the first attribute with this name is removed. Duplicates copied in
                        // from SAX stay.
                        if (attribute.Name.equals(name))
                        {
                              // already existent -> handle 
                              iterator.remove();
                              return;
                        }
                  }
            }
      }

      /**
       * Returns the child element for given name.
       * 
       * @param name name of the child element
       * @param recursive if true also all child's children are analysed
       * @return child element for given name or null if no such child
       *         exists.
       */
      XMLElement getChild(String name, boolean recursive)
      {
            if (fChildren != null)
            {
                  // Direct children are checked first. Only then is the search repeated
                  // depth-first inside each child, so a direct child wins over a deeper match with
                  // the same name.
                  for (XMLElement child : fChildren)
                  {
                        if (child.fName.equals(name))
                        {
                              return child;
                        }
                  }
                  if (recursive)
                  {
                        for (XMLElement child : fChildren)
                        {
                              XMLElement found = child.getChild(name, true);
                              if (found != null)
                              {
                                    return found;
                              }
                        }
                  }
            }
            return null;
      }

      /**
       * Check, if a child with the given name exists.
       * 
       * @param name to be checked
       * @return true if there is a child with the given name
       */
      boolean hasChild(String name)
      {
            if (fChildren != null)
            {
                  for (XMLElement child : fChildren)
                  {
                        // This always searches at every depth, unlike getChild with recursive set
                        // to false.
                        if (child.fName.equals(name) || child.hasChild(name))
                        {
                              return true;
                        }
                  }
            }
            return false;
      }

      /**
       * Removes the given child element from this element.
       * 
       * @param child the child to remove
       */
      void removeChild(XMLElement child)
      {
            if ((child != null) && (fChildren != null))
            {
                  // Children are removed by List.remove, which uses equals. XMLElement does not
                  // override it here, so this removes only this exact instance.
                  fChildren.remove(child);
            }
      }

      /**
       * Utility method to replace an XMLElement (child) in the list of children
       * of this element. Based on finding a child having the same identification
       * as the given child, it is replaced with the given one.
       * 
       * @param child replacement child
       */
      void replaceChild(XMLElement child)
      {
            // The match ignores case, unlike getChild, which compares exactly. A child named "Foo"
            // replaces an existing "foo". With no match the child is appended at the end.
            int indexOfReplaced = -1;
            if (fChildren != null)
            {
                  for (int i = 0, n = fChildren.size(); i < n; i++)
                  {
                        if (fChildren.get(i).fName.equalsIgnoreCase(child.fName))
                        {
                              indexOfReplaced = i;
                              break;
                        }
                  }
            }
            if (-1 == indexOfReplaced)
            {
                  this.appendChild(child);
            }
            else
            {
                  // The replacement goes into the same index, so the order of siblings is kept.
                  fChildren.remove(indexOfReplaced);
                  fChildren.add(indexOfReplaced, child);
            }
      }
      
      /**
       * Get name of this XMLElement.
       * 
       * @return the name
       */
      String getName()
      {
            return fName;
      }

      /**
       * @param name set the element's name to given name
       */
      void setName(String name)
      {
            fName = name;
      }

      /**
       * Get all children of this element.
       * 
       * @return the children list
       */
      List<XMLElement> getChildren()
      {
            // This creates the list lazily, so calling it, even just to read, stops a childless
            // element from being written as <x/>.
            if (fChildren == null)
            {
                  fChildren = new ArrayList<>();
            }
            return fChildren;
      }

      /**
       * Prestep to {@link #toString(int)}: Given to the toString() method, the
       * XMLElement doesn't append its closing tag. Rather it shall be asked for
       * closing explicitly via {@link #close()} after the toString() method
       * returned.
       * 
       * @param level  to indentate
       * @return the string representation in XML format
       */
      public String open(int level)
      {
            // While fOpenIndent is not -1, this element leaves out its closing tag until close()
            // is called. Nested children keep their own setting.
            fOpenIndent = level;
            return toString(level);
      }

      /**
       * Delivers the XML representation of this element.
       * 
       * @param level indent for the element
       * @return the XML representation
       */
      public String toString(int level)
      {
            StringBuilder builder = new StringBuilder();
            toString(builder, level);
            return builder.toString();
      }

      /**
       * Appends the XML representation of this element.
       * 
       * @param builder appended to
       * @param level indent for the element
       */
      private void toString(StringBuilder builder, int level)
      {
            indent(builder, level);
            builder.append("<");
            builder.append(fName);

            // This is called for its side effect: for a "Measured" element it adds or refreshes
            // the "value" attribute every time the element is written.
            List<Attribute> attributes = getAttributes();
            if (attributes != null)
            {
                  for (Attribute attribute : attributes)
                  {

                        builder.append(" ");
                        builder.append(attribute.Name);
                        builder.append("=");
                        builder.append("\"");
                        // Values are escaped, so a quote, "&" or "<" inside a value stays
                        // well-formed XML.
                        appendEscaped(builder, attribute.Value);
                        builder.append("\"");
                  }
            }

            if (fChildren != null)
            {
                  builder.append(">");
                  if (!fSingleLine)
                  {
                        builder.append('\n');
                  }

                  for (XMLElement child : fChildren)
                  {
                        child.toString(builder, level + 1);
                  }

                  // When the element was opened with open(), the closing tag is left to close().
                  if (-1 == fOpenIndent)
                  {
                        indent(builder, level);
                        builder.append("</");
                        builder.append(fName);
                        builder.append(">");
                        if (!fSingleLine)
                        {
                              builder.append('\n');
                        }
                  }
                  
            }
            else
            {
                  if (-1 == fOpenIndent)
                  {
                        builder.append("/>");
                        if (!fSingleLine)
                        {
                              builder.append('\n');
                        }
                  }
                  else
                  {
                        // An opened element with no children still writes ">" instead of "/>", so
                        // the later close() yields a valid tag pair.
                        builder.append(">");
                        if (!fSingleLine)
                        {
                              builder.append('\n');
                        }
                  }
            }
      }

      /**
       * This method interprets fOpenIndent in order to return an appropriate closing tag
       * for this element. In case of a single line XML representation, the string is 
       * returned without linebreaks.
       * 
       * @return the closing tag for this XML element.
       */
      public String close()
      {
            // Calling this twice returns "" the second time, because fOpenIndent is reset below.
            // Calling it without open() also returns "".
            if (-1 != fOpenIndent)
            {
                  StringBuilder builder = new StringBuilder();
                  indent(builder, fOpenIndent);
                  builder.append("</");
                  builder.append(fName);
                  builder.append(">");
                  if (!fSingleLine)
                  {
                        builder.append('\n');
                  }
                  // After the reset, a later toString writes a complete element again.
                  fOpenIndent = -1;
                  return builder.toString();
            }	
            else
            {
                  return "";
            }
      }

      /**
       * Append the given attribute value with XML special characters escaped.
       * 
       * @param builder to be appended to
       * @param value the attribute value
       */
      private static void appendEscaped(StringBuilder builder, String value)
      {
            if (value == null)
            {
                  builder.append(value);
                  return;
            }
            for (int i = 0; i < value.length(); i++)
            {
                  char c = value.charAt(i);
                  switch (c)
                  {
                        case '&': builder.append("&amp;"); break;
                        case '<': builder.append("&lt;"); break;
                        case '>': builder.append("&gt;"); break;
                        case '"': builder.append("&quot;"); break;
                        case '\'': builder.append("&apos;"); break;
                        default: builder.append(c); break;
                  }
            }
      }

      /**
       * Append indent to the string buffer.
       * 
       * @param builder to be appended to
       * @param level  to indent
       */
      private void indent(StringBuilder builder, int level)
      {
            if (fSingleLine)
            {
                  return;
            }
            // One space per level. Example: level 3 gives "   ". A negative level gives no indent.
            for (int i = 0; i < level; i++)
            {
                  builder.append(" ");
            }
      }


      /**
       * Get all attributes of this element. Will be extended by attribute 'value'
       * in case that a tdb object is associated with this element and the element 
       * has name 'Measured'.
       * 
       * @return list of all attributes
       */
      private List<Attribute> getAttributes()
      {
            if (fTDBObject != null && fName.equals("Measured"))
            {	// add actual value as attribute value
                  TDBValue tdb_value = fTDBObject.getValue();
                  final String actual;
                  if (tdb_value != null)
                  {
                        // The actual value is read from the tdb object on each call, so the
                        // written attribute reflects the value at the time of output.
                        actual = tdb_value.getValue(DataType.Actual);
                  }
                  else
                  {
                        // Used when the tdb object has no value.
                        actual = "*unknown*";
                  }
                  addAttribute("value", actual);
            }
            return fAttributes;
      }


      /**
       * The Attribute class defines an attribute having {@link #Name} and
       * {@link #Value}.
       *
       */
      class Attribute
      {
            /** the attribute's name */
            String Name;

            /** the attribute's value */
            String Value;

            /**
             * Create an attribute
             * 
             * @param name attribute's name
             * @param value attribute's value
             */
            Attribute(String name, String value)
            {
                  Name = name;
                  Value = value;
            }
      }
}
