package app.milerex;

import java.io.File;
import java.nio.file.Files;

import de.melrotec.rp6loader.Init;

/** The pseudo-terminal pair and the program start shared by the serial tests. */
final class TestPorts {
    /**
     * Starts socat with a pseudo-terminal pair, near for the loader and far for the stand-in, and
     * lets the serial library list near. Keep near's name short: RXTX locks ports by base name.
     */
    static Process socat(String near, String far) throws Exception {
        final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                socat.destroy();
            }
        });
        for (int i = 0; i < 100 && !(new File(near).exists() && new File(far).exists()); i++) Thread.sleep(50);
        String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
        System.setProperty("gnu.io.rxtx.SerialPorts", ports == null ? near : ports + File.pathSeparator + near);
        return socat;
    }

    /** Starts the program as a user does, with a copy of config/ in dir, unless it runs already. */
    static void startProgram(File dir) throws Exception {
        if (App.mainFrame != null)
            return;
        File cfg = new File(dir, "config");
        cfg.mkdirs();
        for (File f : new File("config").listFiles()) if (f.isFile()) Files.copy(f.toPath(), new File(cfg, f.getName()).toPath());
        Files.write(new File(cfg, "rp6loader.cfg").toPath(), "NetConnections.lastIP=127.0.0.1:2000\n".getBytes("ISO-8859-1"));
        Init.main(new String[] { "-configdir=" + cfg, "-logdir=" + dir + "/logs" });
    }
}
