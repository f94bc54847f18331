/*
 * Checks that ApolloExceptionHandler passes an uncaught exception on to the default handler that
 * was installed before the handler was created.
 */
package info.dataset.apolloapi.app;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApolloExceptionHandlerTest {

    @Test
    public void handsTheExceptionToThePreviousHandler() {
        // A one-element array lets the anonymous handler record the exception, because the handler
        // can only capture final locals.
        final Throwable[] received = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                received[0] = e;
            }
        });
        try {
            RuntimeException boom = new RuntimeException("boom");
            new ApolloExceptionHandler("Apollo", "1.0").uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, received[0]);
        } finally {
            // Restoring the saved default in finally keeps the stub handler from leaking into
            // later tests, even when the assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
