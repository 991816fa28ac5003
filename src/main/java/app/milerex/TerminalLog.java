package app.milerex;

import java.util.Vector;

/**
 * Views refreshed by the status log after it changed the Log tab.
 */
final class TerminalLog {
	Vector listeners = new Vector();
}
