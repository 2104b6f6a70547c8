package host;

import com.FenviRia.FenviRia;
import com.MireTra.BrowserPanel;
import com.MireTra.TerminalApp;
import com.MireTra.TerminalPanel;
import com.MireTra.config.TerminalConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the host program: a window with one terminal panel, and the script handlers the
 * panel calls. -Dterminal.theme=dark picks the dark theme, -Dterminal.debug=true the debug output.
 * The first argument is the folder the shell starts in.
 */
public class ExampleHost {

    public static class Handlers implements ActionListener {
        public Boolean isDebug() {
            return Boolean.getBoolean("terminal.debug");
        }

        public void onConfigure(TerminalConfig defaultConfig) {
            if ("dark".equals(System.getProperty("terminal.theme"))) {
                defaultConfig.setTheme("dark");
                defaultConfig.setBackgroundColor("#303030");
                defaultConfig.setForegroundColor("#e0e0e0");
            }
        }

        public String showPrompt(String path) {
            return path;
        }

        public void terminalCmd(String cmd) {
            System.out.println("terminalCmd: " + cmd);
        }

        // Opens the terminal's node cache file and runs its init SQL.
        public HashMap<String, Object> setupDataBase(String dbPath, String initString) throws SQLException {
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            Statement stat = conn.createStatement();
            stat.executeUpdate(initString);
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("conn", conn);
            ret.put("stat", stat);
            return ret;
        }

        // Called on the JavaFX thread. -Dterminal.debugPort=PORT attaches the DevTools debugger.
        public void open_url(String url) {
            System.out.println("open_url: " + url);
            WebView webView = new WebView();
            BrowserPanel browser = new BrowserPanel(webView);
            String debugPort = System.getProperty("terminal.debugPort");
            if (debugPort != null) {
                new FenviRia().connectDebugger(webView, Integer.parseInt(debugPort));
            }
            browser.loadURL(url);
            SwingUtilities.invokeLater(() -> {
                JFrame frame = new JFrame(url);
                frame.add(browser);
                frame.setSize(800, 600);
                frame.setVisible(true);
            });
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // ready, exit, error, selectPath and click
            System.out.println("handler: " + e.getActionCommand());
        }
    }

    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : System.getProperty("user.dir");
        new JFXPanel(); // starts the JavaFX toolkit
        Platform.setImplicitExit(false);
        if (!TerminalApp.isServerReady()) {
            TerminalServer.start();
        }
        Platform.runLater(() -> {
            TerminalPanel panel = TerminalApp.getPanel(new Handlers(), path);
            SwingUtilities.invokeLater(() -> {
                JFrame frame = new JFrame("Terminal");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(panel);
                frame.setSize(900, 600);
                frame.setVisible(true);
            });
            panel.getTerminal().setTerminalVisible(true);
        });
    }
}
