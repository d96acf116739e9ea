/** 
 * An object that can be timed.  An example might be a Canvas
 * object that shows the animation of the passing of time.
 */
public interface Timed
{
	/**
	 * Called periodically by the Timer.
	 */
	void tick(Timer target);
}
