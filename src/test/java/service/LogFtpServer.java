/*
 * Starts an Apache FtpServer on the loopback interface, port 21, with one user allowed to write
 * into the given home directory. A client logging in with that account stores its uploads there,
 * where a test can list them. start returns the server already running.
 */
package service;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/**
 * Replacement for the log upload's FTP host (logs.example, which the hosts file maps to this
 * machine): Apache FtpServer on 127.0.0.1:21 with the account LinkManager.sendLogFile logs in with.
 */
public final class LogFtpServer {
    private LogFtpServer() {
    }

    /** Starts the server; uploads land in home. The caller stops it. */
    public static FtpServer start(File home) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 21 is privileged on many systems and may already be taken, and then start fails.
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("YOUR_USER");
        user.setPassword("YOUR_PASSWORD");
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission built with no path covers the whole home, so uploads may go anywhere
        // under it.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        return ftp;
    }
}
