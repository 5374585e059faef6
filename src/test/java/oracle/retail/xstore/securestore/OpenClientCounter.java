package oracle.retail.xstore.securestore;

import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.core.FeatureContext;

import org.glassfish.jersey.client.ClientLifecycleListener;
import org.glassfish.jersey.internal.spi.ForcedAutoDiscoverable;

/**
 * Counts the Jersey clients that have started and are not closed yet. Jersey finds it through
 * META-INF/services, so it sees the clients that S3ServiceAccessor builds.
 */
public class OpenClientCounter implements ForcedAutoDiscoverable
{
    /**
     * Static so the test can read it without an instance. Atomic because clients may start and
     * close on different threads.
     */
    static final AtomicInteger OPEN = new AtomicInteger();

    @Override
    public void configure(FeatureContext argContext)
    {
        // One listener is registered per configured client, so each init and each close moves the
        // count by one.
        argContext.register(new ClientLifecycleListener()
        {
            @Override
            public void onInit()
            {
                OPEN.incrementAndGet();
            }

            @Override
            public void onClose()
            {
                OPEN.decrementAndGet();
            }
        });
    }
}
