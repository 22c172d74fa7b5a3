// Stand-in for the ANR watchdog that MainActivity starts: hands on to ANRWatchDog
// (com.github.anrwatchdog:anrwatchdog).
package watchdog;

import com.github.anrwatchdog.ANRWatchDog;

public class AnrWatchDog extends ANRWatchDog {
    public interface AnrListener {
        void onAppNotResponding(AppNotRespondingException error);
    }

    public AnrWatchDog(int timeoutMillis) {
        super(timeoutMillis);
    }

    public void setListener(AnrListener listener) {
        setANRListener(error -> listener.onAppNotResponding(new AppNotRespondingException(error)));
    }
}
