/*
 * Supplies the bearer token text that S3ServiceAccessor sends with each request.
 */
package oracle.retail.xstore.securestore.cfs;

import java.io.IOException;

public interface SatLoader
{
   String getSat() throws IOException;
}
