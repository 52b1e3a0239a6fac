/*
 * Event carrying the push setting as an int, and only the value 1 counts as enabled.
 */
package hr.valviro.appetit.models;

public class PushEnabledEvent {
	
	private int isPushEnabled;
	
	public boolean isPushEnabled() {
		return isPushEnabled == 1;
	}

}
