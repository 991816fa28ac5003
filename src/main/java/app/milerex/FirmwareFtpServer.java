/*
 * Sets up, starts and stops an embedded Apache FTP server on port 2221 that serves config/ftp_home
 * to a single "roving" account, and reports each step to App.statusLog. initServer builds the
 * server once and keeps it in the server field. startServer builds it on demand and starts it only
 * when it is stopped. stopServer stops it and clears the field, so the next start rebuilds
 * everything, including the account. Each method catches and logs its own exceptions instead of
 * throwing them.
 */
package app.milerex;

import java.awt.Color;
import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.log4j.PropertyConfigurator;

public final class FirmwareFtpServer {
    /**
     * Null until initServer succeeds and again after stopServer; the other two methods treat null
     * as "not built".
     */
    private FtpServer server;

    public final void initServer() {
        try {
            // A repeated call while a server exists does nothing, so the listener and account are
            // not set up twice.
            if (server != null) return;
            App.statusLog.print("### FTP Server init...", Color.yellow);
            // set the FTP log configuration file
            PropertyConfigurator.configure("./lib/apache-ftpserver/common/classes/log4j.properties");
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory factory = new ListenerFactory();
            // set the port of the listener
            factory.setPort(2221);
            // register it as the default listener
            serverFactory.addListener("default", factory.createListener());
            PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
            // Accounts are kept in this properties file, and um.save(user) below stores the
            // account through this manager.
            userManagerFactory.setFile(new File("config/rn171.properties"));
            // Passwords are kept salted and hashed rather than as plain text.
            userManagerFactory.setPasswordEncryptor(new SaltedPasswordEncryptor());
            UserManager um = userManagerFactory.createUserManager();
            // The account is rebuilt and saved on every init, so any edits made to it in the
            // properties file are replaced each time the server is built.
            BaseUser user = new BaseUser();
            user.setName("roving");
            user.setPassword("FTP_PASSWORD");
            user.setHomeDirectory("config/ftp_home");
            user.setEnabled(true);
            // set idle timer
            user.setMaxIdleTime(1000);
            // save the user
            um.save(user);
            serverFactory.setUserManager(um);
            server = serverFactory.createServer();
            App.statusLog.print("FTP Server initialized!", Color.yellow);
        } catch (Exception e) {
            App.statusLog.logException(e, "FTP SERVER EXCEPTION");
        }
    }

    public final void startServer() {
        try {
            // If initServer failed, the exception has already been logged and server is still
            // null, so the next check returns without a message.
            if (server == null) initServer();
            if (server == null) return;
            if (server.isStopped()) {
                server.start();
                App.statusLog.print("### FTP Server started!", Color.green);
            } else {
                App.statusLog.print("FTP Server is already running!", Color.green);
            }
        } catch (Exception e) {
            App.statusLog.logException(e, "FTP SERVER EXCEPTION");
        }

    }

    public final void stopServer() {
        try {
            if (server == null) return;
            server.stop();
            App.statusLog.print("### FTP Server stopped!", Color.green);
            // Clearing the field makes the next startServer build a fresh server through
            // initServer instead of reusing the stopped one.
            server = null;
        } catch (Exception e) {
            App.statusLog.logException(e, "FTP SERVER EXCEPTION");
        }
    }
}
