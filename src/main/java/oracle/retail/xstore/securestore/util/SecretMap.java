/*
 * A HashMap of char-array secrets; close overwrites every value with spaces in place, leaving keys
 * and array lengths unchanged.
 */
package oracle.retail.xstore.securestore.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class SecretMap extends HashMap<String, char[]> implements CloseableMap<String, char[]>
{
   private static final long serialVersionUID = 1L;

   @Override
   public void close() throws IOException
   {
      for (char[] value : values())
      {
         Arrays.fill(value, ' ');
      }
   }
}
