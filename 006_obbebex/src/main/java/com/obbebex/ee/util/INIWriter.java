/*
 * Exports every enabled, active compiler, target and environment combination from the shared
 * configuration as INI text. writes() reads the user, all-users, network and system sections into
 * the user INI file, and writes(String) reads only the file section into the given path.
 * getEnvironments collects the combinations into a map sorted by name. writeEnvironments then
 * prints one section per entry, followed by an [Environments] index.
 */
package com.obbebex.ee.util;

import com.obbebex.ee.environment.Compiler;
import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.Configuration.Section;
import com.obbebex.ee.environment.Environment;
import com.obbebex.ee.environment.Target;
import com.obbebex.ee.property.NumberProperty;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyList;
import com.obbebex.ee.property.StringProperty;
import com.obbebex.tessy.library.Configurations;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class INIWriter
 {

   public static void writes() {
      PrintStream writer = getWriter(Configurations.getUserConfigurationINIFile());
      // The sections are scanned in this order, and getEnvironments keeps only the first entry for
      // each name, so an entry from USER wins over the same name in a later section.
      SortedMap<String, PropertyList> environments = getEnvironments(new Section[] { Section.USER, Section.ALL_USERS, Section.NETWORK, Section.SYSTEM});
      writeEnvironments(writer, environments);
      writer.close();
   }

   public static void writes(String filePath) {
      PrintStream writer = getWriter(new File(filePath));
      SortedMap<String, PropertyList> environments = getEnvironments(new Section[] { Section.FILE });
      writeEnvironments(writer, environments);
      writer.close();
   }

   private static SortedMap<String, PropertyList> getEnvironments(Section[] sections) {
      SortedMap<String, PropertyList> map = new TreeMap<String, PropertyList>();

      for (int i = 0; i < sections.length; i++) {
         for (Compiler compiler : Configuration.getSharedInstance().getEnvironments(sections[i]).getCompiler()) {
            // A compiler, target or environment counts only when its declaration is enabled and
            // the item itself is both enabled and active; if any check fails, everything beneath
            // it is skipped.
            if (compiler.getDeclaration().getEnabled() && compiler.getEnabled() && compiler.getActive()) {
               for (Target target : compiler.getTargets()) {
                  if (target.getDeclaration().getEnabled() && target.getEnabled() && target.getActive()) {
                     for (Environment environment : target.getEnvironments()) {
                        if (environment.getDeclaration().getEnabled() && environment.getEnabled() && environment.getActive()) {

                           // The section name joins the three display names with spaces, so
                           // compiler "A", target "B" and environment "C" give "A B C".
                           String name = compiler.getDisplayName() + " " + target.getDisplayName() + " "
                              + environment.getDisplayName();

                           if (!map.containsKey(name)) {
                              PropertyList newList = new PropertyList();
                              newList.put("Compiler", new StringProperty(compiler.getDisplayName(), null));
                              newList.put("Target",new StringProperty(target.getDisplayName(), null));
                              newList.put("Environment", new StringProperty(environment.getDisplayName(), null));
                              for (Map.Entry p : environment.getProperties().entrySet()) {
                                 newList.put((String) p.getKey(), (Property) p.getValue());
                              }
                              map.put(name, newList);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      return map;
   }

   private static void writeEnvironments(PrintStream writer, SortedMap<String, PropertyList> map) {
      // Write
      List<String> environmentNames = new ArrayList<String>();
      while (!map.isEmpty()) {
         String name = map.firstKey();
         environmentNames.add(name);

         PropertyList environment = map.get(name);
         writeEnvironment(writer, name, environment);

         // name + '\0' is the smallest string that sorts after name, so the tail map holds only
         // the keys after the one just written; the loop ends when that view is empty.
         map = map.tailMap(name + '\0');
      }

      // Write name list section
      writer.println("[Environments]");
      // The index follows all the environment sections and lists their names in the same sorted
      // order, for example Count=2, Environment_0=..., Environment_1=....
      writer.println("Count=" + environmentNames.size());
      int count = environmentNames.size();
      for (int i = 0; i < count; i++) {
         writer.println("Environment_" + i + "=" + environmentNames.get(i));
      }
   }

   private static void writeEnvironment(PrintStream writer, String name, PropertyList environment) {
      writer.println("[" + name + "]");

      // Comparator
      Comparator comparator = PropertyList.DEFAULT_COMPARATOR;

      // Properties are written in the order set by PropertyList.DEFAULT_COMPARATOR, and entries
      // that this comparator treats as equal are reduced to one by the TreeSet.
      Set set = new TreeSet(comparator);
      set.addAll(environment.entrySet());
      for (Object element : set) {
         Map.Entry entry = (Map.Entry) element;
         Property property = (Property) entry.getValue();
         String propertyName = (String) entry.getKey();
         String type = property.getType();
         // Each line takes the form name=type:flags:value, with the flags written in hex after the
         // 0x3000000 bits are masked out.
         String flags = NumberProperty.toHexString(property.getFlags() & ~0x3000000L);
         String value = property.toString();

         // NOTE!
         // This is a hack for correct parsing respective save/load of strings that contain new line char '\n'.
         if (property instanceof StringProperty && property.isSet(Property.PROPERTY_FLAG_MULTILINE_FORMAT)) {
            // Each newline becomes the literal characters \r\n, so a multiline string stays on a
            // single INI line.
            value = value.replace("\n", "\\r\\n");
         }
         writer.println(propertyName + "=" + type + ":" + flags + ":" + value);
      }
      writer.println("");
   }

   /**
    * @param file
    * @return stream
    */
   private static PrintStream getWriter(File file) {
      // Create file if not exist.
      if (!file.exists()) {
         // A failure to create or open the file becomes a RuntimeException that carries the
         // absolute path and the cause's message; the caller must close the returned stream.
         try {
            file.createNewFile();
         } catch (Exception e) {
            throw new RuntimeException("Failed to create '" + file.getAbsolutePath() + "'; " + e.getMessage());
         }
      }

      // Create stream.
      PrintStream writer = null;
      try {
         writer = new PrintStream(file);
      } catch (Exception e) {
         throw new RuntimeException("Failed to open '" + file.getAbsolutePath() + "'; " + e.getMessage());
      }

      return writer;
   }
 }
