package host;

import com.MireTra.Terminal;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's terminal server. It speaks the socket protocol of com.MireTra.Terminal
 * (serialized Strings on localhost: "0:" input, "1:setTerminalPath:", "1:start:",
 * "1:setWinSize:c,r") and runs bash on a pseudo-terminal through pty4j. The prompt carries
 * Terminal's path marks around "user@host:path$". The connection closes when the shell ends.
 */
public class TerminalServer {
    static final String RC = "[ -f ~/.bashrc ] && . ~/.bashrc\n"
            + "PS1='\\[\\e[276;298;278m\\]\\u@\\h:$PWD\\$\\[\\e[276m\\] '\n";

    /**
     * Listens on the port that Terminal reads; closing the returned socket stops accepting.
     */
    public static ServerSocket start() throws IOException {
        ServerSocket serverSocket = new ServerSocket(port(), 50, InetAddress.getLoopbackAddress());
        File rcFile = File.createTempFile("terminal-rc", ".sh");
        rcFile.deleteOnExit();
        Files.writeString(rcFile.toPath(), RC);
        Thread acceptThread = new Thread(() -> {
            try {
                while (true) {
                    new Thread(new Session(serverSocket.accept(), rcFile.getPath())).start();
                }
            } catch (IOException e) {
            }
        });
        acceptThread.setDaemon(true);
        acceptThread.start();
        return serverSocket;
    }

    // Terminal/server_port.txt in the folder of the code source, else 52700, as Terminal reads it.
    static int port() {
        try {
            File codeSource = new File(TerminalServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String path = codeSource.getParent() + File.separator + "Terminal" + File.separator + "server_port.txt";
            return Integer.valueOf(Terminal.readFileContent(path, null));
        } catch (NumberFormatException | URISyntaxException e) {
            return 52700;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Terminal server on localhost:" + port());
    }

    static class Session implements Runnable {
        final Socket socket;
        final String rcFile;
        ObjectOutputStream out;
        PtyProcess process;
        String directory = System.getProperty("user.home");
        int columns = 80;
        int rows = 24;

        Session(Socket socket, String rcFile) {
            this.socket = socket;
            this.rcFile = rcFile;
        }

        public void run() {
            try {
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                while (true) {
                    String message = (String) in.readObject();
                    if (message.startsWith("0:") && process != null) {
                        process.getOutputStream().write(message.substring(2).getBytes(StandardCharsets.UTF_8));
                        process.getOutputStream().flush();
                    } else if (message.startsWith("1:setTerminalPath:")) {
                        directory = message.substring("1:setTerminalPath:".length());
                    } else if (message.startsWith("1:setWinSize:")) {
                        String[] size = message.substring("1:setWinSize:".length()).split(",");
                        columns = Integer.parseInt(size[0]);
                        rows = Integer.parseInt(size[1]);
                        if (process != null) {
                            process.setWinSize(new WinSize(columns, rows));
                        }
                    } else if (message.equals("1:start:") && process == null) {
                        startShell();
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
            }
            if (process != null) {
                process.destroy();
            }
        }

        void startShell() throws IOException {
            Map<String, String> env = new HashMap<>(System.getenv());
            env.put("TERM", "xterm-256color");
            process = new PtyProcessBuilder(new String[]{"/bin/bash", "--rcfile", rcFile, "-i"})
                    .setDirectory(directory).setEnvironment(env)
                    .setInitialColumns(columns).setInitialRows(rows).start();
            Thread outputThread = new Thread(() -> {
                char[] buffer = new char[8192];
                try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    int count;
                    while ((count = reader.read(buffer)) > 0) {
                        out.writeObject(new String(buffer, 0, count));
                        out.flush();
                    }
                } catch (IOException e) {
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            });
            outputThread.start();
        }
    }
}
