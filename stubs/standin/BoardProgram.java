package standin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for the program running on the robot board after the serial bootloader has started
 * it: it prints lines of text, declares its data displays with the display protocol (CONNECT,
 * CREATE of each kind, START), sends one data frame for each display, and echoes every byte it
 * receives. Each frame is a line of its own ending in LF only, as the loader's parser needs.
 * SerialBoard calls started once after the start command and received for every byte after that.
 */
public final class BoardProgram {

	private BoardProgram() {
	}

	/** The program's output right after the start: text, the display list and its first data. */
	public static void started(OutputStream out) {
		try {
			print(out, "Hello from the robot!\r\n");
			print(out, "<%(CONNECT)%>\n");
			print(out, "<%(CREATE,1,Status,0,4,16)%>\n");		// text, green, 16 pt
			print(out, "<%(CREATE,2,Battery,1,0,1023)%>\n");	// value
			print(out, "<%(CREATE,3,Motors,2,0,0)%>\n");		// pair
			print(out, "<%(CREATE,4,Position,3,0,0)%>\n");		// point
			print(out, "<%(CREATE,5,Light,4,0,0)%>\n");		// plot
			print(out, "<%(START)%>\n");
			print(out, "<%(1,Running)%>\n");
			print(out, "<%(2,742)%>\n");
			print(out, "<%(3,120,-80)%>\n");
			print(out, "<%(4,15,30)%>\n");
			// a plot frame gives the number of pairs plus one, then the pairs
			StringBuilder plot = new StringBuilder("<%(5,11");
			for (int i = 0; i < 10; i++)
				plot.append(',').append(i * 1000).append(',').append(500 + (int) (400 * Math.sin(i / 1.5)));
			print(out, plot.append(")%>\n").toString());
			print(out, "Hello robot\n");
			print(out, "Type text in the terminal, it comes back.\r\n");
		} catch (IOException e) {
			// the line was closed
		}
	}

	/** Echoes each received byte. */
	public static void received(int b, OutputStream out) {
		try {
			out.write(b);
			out.flush();
		} catch (IOException e) {
			// the line was closed
		}
	}

	private static void print(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("ISO-8859-1"));
		out.flush();
	}
}
