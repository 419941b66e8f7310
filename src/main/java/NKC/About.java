/*
 * Builds and shows a fixed-size window with the program's HTML about text from Controller.bundle,
 * with placeholders filled from build properties and the running Java runtime. The constructor
 * calls initUI, which does all setup and makes the frame visible, so creating an About is enough
 * to show it. The nested BuildInfo loads a classpath properties file once, on first use. Clicked
 * links are passed to openWebpage, which opens them in the system browser.
 */
package NKC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Dies ist der Dialog mit Informationen über das Programm
 */

public class About extends JFrame {
	
	public About()
	{
		initUI();
	}	
	
	private void initUI()
	{
		this.setTitle(Controller.bundle.getString("ABOUT_TITLE"));
		this.setLayout(new BorderLayout());
		this.setBackground(Color.GRAY);
       
        ImageIcon icon = new ImageIcon("images/icon.png");
        this.setIconImage(icon.getImage());
        
        String aboutText = Controller.bundle.getString("ABOUT_TEXT");
        String buildNo = BuildInfo.buildString();
        String runtimeVersion = System.getProperty("java.runtime.version");
        // Falls back to java.version when java.runtime.version is not set.
        if (runtimeVersion == null) runtimeVersion = System.getProperty("java.version");
        String javaHome = System.getProperty("java.home");
        // Each replace swaps every occurrence of its marker; when buildString is empty, #BUILDNO#
        // simply disappears from the text.
        aboutText = aboutText.replace("#BUILDNO#",buildNo);
        aboutText = aboutText.replace("#JAVAVERSION#",runtimeVersion);
        aboutText = aboutText.replace("#JAVAHOME#",javaHome);
        
        JEditorPane aboutPane = new JEditorPane();
        aboutPane.setContentType("text/html");
        aboutPane.setText(aboutText);
        aboutPane.setEditable(false);
        aboutPane.setOpaque(true);
        // Only ACTIVATED events (clicks) open a link; hover enter and exit events are ignored.
        aboutPane.addHyperlinkListener((HyperlinkEvent e) -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // Link wurde angeklickt, öffne die URL im Standard-Browser
                openWebpage(e.getURL().toString());
            }
        });       
        JScrollPane scrollPane = new JScrollPane(aboutPane);
        scrollPane.setBorder(null);

        this.add(scrollPane, BorderLayout.CENTER);
       
        // The size is fixed at 530x400 and resizing is disabled; DISPOSE_ON_CLOSE releases only
        // this window.
        this.setSize(530, 400);
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setLocationRelativeTo(null);
        this.setResizable(false);
        this.setVisible(true);       

	}
    
    public final class BuildInfo {
        private static final Properties P = new Properties();
        static {
            try (InputStream in = BuildInfo.class.getClassLoader()
                    .getResourceAsStream("META-INF/build-info.properties")) {
                // A missing resource yields null, so P stays empty and every getter returns its
                // default.
                if (in != null) P.load(in);
            } catch (Exception ignored) {}
        }
        public static String version()  { return P.getProperty("app.version", "unknown"); }
        public static String buildNo()  { return P.getProperty("build.number", "?"); }
        public static String buildTime(){ return P.getProperty("build.time", ""); }
        public static String buildString(){ 
        	String str = P.getProperty("build.number", "");
        	// Example: build.number=42 gives "(Build 42)"; an absent or blank number gives "", so
        	// no empty parentheses appear.
        	if (!str.isBlank()) str = "(Build " + str +")";
        	return str;
        }
    }
    
    private void openWebpage(String url) {
        try {
            Desktop desktop = Desktop.getDesktop();
            // URI parse errors and browse I/O failures are caught and ignored, so a bad link does
            // nothing.
            desktop.browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
        }
    }

}
