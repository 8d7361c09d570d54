package app.ui;

import com.service.common.CommonUtils.ChronoTime;

/** Секундомер.
 */
public class Stopwatch
{	
	/** Возможное состояние секундомера. */
	public enum State { PAUSED, RUNNING }
	
	/** Время секундомера. */
	private long baseTime;
    /** Время, когда останавливаем секундомер. */
	private long stopTime;
    /** Возможное состояние секундомера. */
    private State state = State.PAUSED;

    /** Создает секундомер, по умолчанию - остановлен.
     */
    public Stopwatch()
    {
    	// Only sets PAUSED. baseTime and stopTime are still 0, so elapsed reads 0 until start.
    	reset();
    }
    
    /** Возвращает прошедшие в милисекундах, с момента запуска секундомера.
     * @return Возвращает прошедшие в милисекундах, с момента запуска 
     * секундомера.
     */
    private long elapsedMillis()
    {
          // While paused, the clock is frozen at stopTime; while running, it follows the system
          // clock.
          long now = (state == State.PAUSED ? stopTime : now());
		  return now - baseTime;
    }
    
    private long now()
    {
    	return System.currentTimeMillis();
    }
    
    /** Конвертирует миллисекунды в значение времени {@link ChronoTime}.
     * @param millis Миллисекунды.
     * @return Значение времени {@link ChronoTime}.
     */
    public static ChronoTime toTime(long millis)
    {
    	long hours = 0;
    	long mins = 0;
    	long secs = 0;
    	long centSecs = 0;
    	// Example: 3,723,456 ms gives hours 1, mins 2, secs 3, centSecs 4. Under 60,000 ms hours
    	// and mins stay 0. Under 1,000 ms only centSecs is set, e.g. 950 gives 9.
    	if (millis < 1000)
    	{
    	    centSecs = millis / 100;
    	}  	    	
    	else if (millis < (60 * 1000)) 
    	{		
    	    secs = millis / 1000;
    	    centSecs = (millis - (secs * 1000)) / 100;
    	} 
    	else 
    	{		
        	hours = millis / (60 * 60 * 1000);	
    	    long remainder = millis - (hours * 60 * 60 * 1000);
    	    mins = remainder / (60 * 1000);
    	    remainder = remainder - (mins * 60 * 1000);
    	    secs = remainder / 1000;
    	    remainder = remainder - (secs * 1000);
    	    centSecs = remainder / 100;
    	}
    	return new ChronoTime((int) hours, (int) mins, (int) secs, (int) centSecs);
    }

    /** Возвращает время запуска секундомера, в милисекундах.
     * @return Время запуска секундомера в милисекундах.
     */
	public long getBaseTime()
	{
		return baseTime;
	}

	/** Возвращает время, прошедшее после запуска секундомера, 
	 * в формате {@link ChronoTime}.
	 * @return Время, прошедшее после запуска секундомера, в формате
	 * {@link ChronoTime}.
	 */
	public ChronoTime getElapsed()
	{
		return toTime(elapsedMillis());
	}
	
	/** Возвращает <code>true</code> если секундомер запущен и
	 * <code>false</code> - если остановлен.
	 * @return Возвращает <code>true</code> если секундомер запущен и
	 * <code>false</code> - если остановлен.
	 */
	public boolean isRunning()
    {
          return state == State.RUNNING;
    }
    
	/** Останавливает секундомер. */
    public void pause()
    {
          if (state != State.PAUSED)
          {
               // stopTime is taken only on the change to PAUSED, so a second pause does not move
               // it.
               stopTime = now();
               state = State.PAUSED;
          }
    }

    /** Переводит секундомер в состояние остановки. */
    public void reset()
    {
          state = State.PAUSED;
          // Elapsed reads 0 again, also after a reset while running.
          stopTime = baseTime;
    }

    /** Устанавливает смещение секундомера, без сброса {@link #reset()}
     * текущего состояния (запущен/остановлен)
     * @param hours Часы.
     * @param mins Минуты.
     */
    public void setOffset(int hours, int mins)
    {
    	ChronoTime currentTime = getElapsed();
    	setTime(hours, mins, currentTime.seconds);
    }
    
    /** Устанавливает текущее время секундомера, без сброса {@link #reset()}
     * текущего состояния (запущен/остановлен)
     * @param hours Часы.
     * @param mins Минуты.
     * @param secs Секунды.
     */
    public void setTime(int hours, int mins, int secs)
    {
    	ChronoTime offset = new ChronoTime(hours, mins, secs);
    	baseTime = now() - offset.toMillis();
		// While paused, the base is counted back from stopTime, so elapsed equals
		// offset.toMillis() exactly. While running, it is counted from now and keeps growing.
		baseTime = (state == State.PAUSED ? stopTime : now())
			- offset.toMillis();
    }

    /** Запускает секундомер. */
    public void start()
    {
          if (state != State.RUNNING)
          {
               // elapsedMillis must be read before state turns RUNNING, since it uses stopTime
               // only while paused. Example: with 5,000 ms elapsed and a start at T, baseTime
               // becomes T - 5,000, so time continues from 5 s.
               baseTime = now() - elapsedMillis();
               state = State.RUNNING;
          }
    }
}
