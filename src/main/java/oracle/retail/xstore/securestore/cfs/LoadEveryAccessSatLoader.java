/*
 * Reads the sat from a file on every call instead of caching it.
 */
package oracle.retail.xstore.securestore.cfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LoadEveryAccessSatLoader implements SatLoader
{
   private Path satPath;

   public LoadEveryAccessSatLoader(Path argFileName)
   {
      this.satPath = argFileName;
   }

   @Override
   public String getSat() throws IOException
   {
      // The file is decoded as UTF-8 and trimmed, so a trailing newline in the file is not sent.
      return new String(Files.readAllBytes(satPath), StandardCharsets.UTF_8).trim();
   }
}
