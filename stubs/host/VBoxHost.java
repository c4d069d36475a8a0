/*
 * Stand-in for a VirtualBox host, not the real one: an SSH server on 127.0.0.1 (Apache MINA SSHD)
 * for the app's JSch sessions. Password login, public-key login against
 * <home>/.ssh/authorized_keys2, exec requests run by /bin/sh -c in <home> with the stand-in
 * VBoxManage of stubs/ first on PATH, and SFTP rooted at <home>.
 */
package host;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VBoxHost implements Closeable {

    /** One queue a session: its commands run one after another, in the order they arrive. */
    private static final AttributeKey<Executor> QUEUE = new AttributeKey<Executor>();

    private final SshServer mServer = SshServer.setUpDefaultServer();
    private final File mHome;

    /** Starts the host; port 0 takes a free one (see getPort). */
    public VBoxHost(int port, final String user, final String password, File home) throws IOException {
        mHome = home.getAbsoluteFile();
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm(KeyUtils.EC_ALGORITHM);
        mServer.setKeyPairProvider(hostKey);
        mServer.setHost("127.0.0.1");
        mServer.setPort(port);
        mServer.setPasswordAuthenticator((name, given, session) -> user.equals(name) && password.equals(given));
        mServer.setPublickeyAuthenticator((name, key, session) -> user.equals(name) && authorized(key));
        mServer.setCommandFactory((channel, command) -> new ShellCommand(command));
        mServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        mServer.setFileSystemFactory(new VirtualFileSystemFactory(mHome.toPath()));
        mServer.start();
    }

    public int getPort() {
        return mServer.getPort();
    }

    @Override
    public void close() throws IOException {
        mServer.stop(true);
    }

    /** The keys of authorized_keys2 are read on every attempt: the app appends to it. */
    private boolean authorized(PublicKey key) {
        Path file = mHome.toPath().resolve(".ssh/authorized_keys2");
        try {
            for (AuthorizedKeyEntry entry : AuthorizedKeyEntry.readAuthorizedKeys(file)) {
                if (KeyUtils.compareKeys(key, entry.resolvePublicKey(null, PublicKeyEntryResolver.IGNORING))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no such file, or a line that is no key: no login
        }
        return false;
    }

    /** An exec request. It runs to its end even when the client has closed the channel. */
    private class ShellCommand implements Command, Runnable {
        private final String mCommand;
        private OutputStream mOut;
        private ExitCallback mExit;

        ShellCommand(String command) {
            mCommand = command;
        }

        @Override public void setInputStream(InputStream in) { }
        @Override public void setOutputStream(OutputStream out) { mOut = out; }
        @Override public void setErrorStream(OutputStream err) { }
        @Override public void setExitCallback(ExitCallback exit) { mExit = exit; }
        @Override public void destroy(ChannelSession channel) { }

        @Override
        public void start(ChannelSession channel, Environment env) {
            channel.getSession().computeAttributeIfAbsent(QUEUE,
                    k -> new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>())).execute(this);
        }

        @Override
        public void run() {
            int status = 255;
            try {
                ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", mCommand).directory(mHome)
                        .redirectInput(new File("/dev/null")).redirectError(ProcessBuilder.Redirect.INHERIT);
                builder.environment().put("HOME", mHome.getPath());
                builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
                Process process = builder.start();
                InputStream out = process.getInputStream();
                byte[] buffer = new byte[8192];
                boolean open = true;
                for (int n; (n = out.read(buffer)) > 0; ) {
                    try {
                        if (open) mOut.write(buffer, 0, n);
                    } catch (IOException closed) {
                        open = false; // keep reading, so the command gets no SIGPIPE
                    }
                }
                status = process.waitFor();
                mOut.flush();
            } catch (Exception e) {
                // the channel is gone; the command has run
            }
            mExit.onExit(status);
        }
    }

    /** By hand: port user password home. */
    public static void main(String[] args) throws Exception {
        VBoxHost host = new VBoxHost(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("Stand-in host on 127.0.0.1:" + host.getPort() + ", home " + args[3]);
        Thread.currentThread().join();
    }
}
