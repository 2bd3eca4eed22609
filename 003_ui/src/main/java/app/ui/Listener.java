/*
 * Single callback taking an event type code and an untyped event object.
 */
package app.ui;

public interface Listener {
	public void onEvent (int type, Object event);
}
