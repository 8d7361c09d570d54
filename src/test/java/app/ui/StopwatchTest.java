/*
 * Checks that a paused Stopwatch reports the time it was set to, and that a reset while running
 * returns it to zero.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import com.service.common.CommonUtils.ChronoTime;

import org.junit.Test;

public class StopwatchTest {

    @Test
    public void pausedStopwatchKeepsTheTimeItWasSetTo() {
        Stopwatch stopwatch = new Stopwatch();
        // 1 h 5 min 30 s is 3,600,000 + 300,000 + 30,000 = 3,930,000 ms.
        stopwatch.setTime(1, 5, 30);
        ChronoTime elapsed = stopwatch.getElapsed();
        assertEquals(3930000L, elapsed.getMillis());
        // Minutes and seconds get two digits each, the hours do not.
        assertEquals("1:05:30", elapsed.toDisplayString());

        // A reset while running starts from 0 again.
        stopwatch.start();
        stopwatch.reset();
        assertEquals(0L, stopwatch.getElapsed().getMillis());
    }
}
