package com.ellefen.util.logging;

import java.util.Properties;

public class PropertyUtil {
   public static final String[] EMPTY=new String[0] ;
   /**
    * Returns true if the property is set to "true", ignoring case.
    */
   public static boolean getBooleanProperty(Properties props, final String key) {
      // Hashtable get ignores default properties; non-string values are compared through toString.
      Object obj = props.get(key);
      return null != obj
            && obj.toString().equalsIgnoreCase("true");
   }

}
