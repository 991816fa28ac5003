/*
 * Callback interface for panels that update themselves on request, as ProgramTerminal does when
 * the log changes.
 */
package app.milerex;

public interface Refreshable {
    public void refresh();
}
