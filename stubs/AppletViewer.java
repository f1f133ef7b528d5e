// Stand-in for the web browser that hosted the applets, since no JDK has an applet host now:
// java -cp target/classes AppletViewer PAGE.html shows the page's applets side by side in one
// window, and prints the status line and the documents that they ask to show.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletContext {
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
	private URL page;
	private Vector applets = new Vector();
	private Hashtable names = new Hashtable();

	public static void main(String[] args) throws Exception {
		open(new File(args[0]).toURI().toURL());
	}
	/**
	 * Reads the page's applet and param tags, then inits the applets, shows them and starts them.
	 */
	static AppletViewer open(URL page) throws Exception {
		AppletViewer viewer = new AppletViewer();
		viewer.page = page;
		viewer.setTitle(page.toString());
		viewer.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		String html = new Scanner(page.openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher tag = Pattern.compile("<(applet|param)\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
		Stub stub = null;
		while(tag.find()) {
			Hashtable attributes = new Hashtable();
			Matcher m = ATTRIBUTE.matcher(tag.group(2));
			while(m.find())
				attributes.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5));
			if(tag.group(1).equalsIgnoreCase("param")) {
				stub.params.put(((String) attributes.get("name")).toLowerCase(), attributes.get("value"));
				continue;
			}
			Applet applet = (Applet) Class.forName(((String) attributes.get("code")).replaceAll("\\.class$", "")).newInstance();
			stub = viewer.new Stub();
			applet.setStub(stub);
			applet.setPreferredSize(new Dimension(Integer.parseInt((String) attributes.get("width")), Integer.parseInt((String) attributes.get("height"))));
			if(attributes.get("name") != null)
				viewer.names.put(attributes.get("name"), applet);
			viewer.applets.addElement(applet);
			viewer.add(applet);
		}
		for(int i = 0; i < viewer.applets.size(); i++)
			((Applet) viewer.applets.elementAt(i)).init();
		viewer.pack();
		viewer.show();
		for(int i = 0; i < viewer.applets.size(); i++)
			((Applet) viewer.applets.elementAt(i)).start();
		return viewer;
	}
	public boolean handleEvent(Event event) {
		if(event.id == Event.WINDOW_DESTROY) {
			for(int i = 0; i < applets.size(); i++) {
				Applet applet = (Applet) applets.elementAt(i);
				applet.stop();
				applet.destroy();
			}
			// With its only window gone, AWT lets the program end.
			dispose();
			return true;
		}
		return super.handleEvent(event);
	}
	class Stub implements AppletStub {
		Hashtable params = new Hashtable();

		/**
		 * This stays true whatever the applet's state, while a browser reports an applet active
		 * only from just before start until just before stop.
		 */
		public boolean isActive() {
			return true;
		}
		public URL getDocumentBase() {
			return page;
		}
		/**
		 * This gives the page's own URL, not the directory holding the applet's class as a browser
		 * does.
		 */
		public URL getCodeBase() {
			return page;
		}
		public String getParameter(String name) {
			return (String) params.get(name.toLowerCase());
		}
		public AppletContext getAppletContext() {
			return AppletViewer.this;
		}
		public void appletResize(int width, int height) {
		}
	}
	public Image getImage(URL url) {
		return getToolkit().createImage(url);
	}
	public Applet getApplet(String name) {
		return (Applet) names.get(name);
	}
	public Enumeration getApplets() {
		return applets.elements();
	}
	public void showStatus(String status) {
		System.out.println(status == null ? "" : status);
	}
	/**
	 * This prints the URL and target instead of loading the document into the named frame as a
	 * browser would.
	 */
	public void showDocument(URL url, String target) {
		System.out.println(url + " " + target);
	}
	public void showDocument(URL url) {
		showDocument(url, "_self");
	}
	public AudioClip getAudioClip(URL url) {
		return null;
	}
	public void setStream(String key, InputStream stream) {
	}
	public InputStream getStream(String key) {
		return null;
	}
	public Iterator getStreamKeys() {
		return null;
	}
}
