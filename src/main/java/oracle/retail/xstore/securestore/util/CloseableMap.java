/*
 * Combines Map with Closeable so a returned map can be closed after use.
 */
package oracle.retail.xstore.securestore.util;

import java.io.Closeable;
import java.util.Map;

public interface CloseableMap<K, V> extends Map<K, V>, Closeable
{
}
