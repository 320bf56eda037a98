/*
 * Defines a callback with no arguments and no result, run through execute().
 */
package app.xmpp.callback;

public interface Task {
	public void execute();
}
