// Stand-in for the watchdog's report of a main thread that stopped answering: wraps ANRWatchDog's
// ANRError, which holds the main thread's stack.
package watchdog;

import com.github.anrwatchdog.ANRError;

public class AppNotRespondingException extends Error {
    AppNotRespondingException(ANRError cause) {
        super(cause.getMessage(), cause);
    }
}
