import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class acore extends Applet {
	char mode;
	boolean waitForImages;
	private Vector links = new Vector();

	public void init() {
		String value = getParameter("mode");
		if(value != null && value.length() > 0)
			mode = value.charAt(0);
		waitForImages = "yes".equals(getParameter("wait"));
		loadParams();
	}
	abstract void applyParam(String key, String value);
	abstract void loadParams();
	abstract void paintPlan(Graphics g);
	abstract void handleKey(int key, int mods);
	public void paint(Graphics g) {
		paintPlan(g);
	}
	public boolean keyDown(Event event, int key) {
		handleKey(key, event.modifiers);
		return true;
	}
	/**
	 * A value that fails to parse leaves the parameter's default; loadParams passes null for a
	 * parameter the page leaves out.
	 */
	void set(String key, String value) {
		try {
			applyParam(key, value);
		} catch(Exception e) {
		}
	}
	URL baseUrl() {
		return getDocumentBase();
	}
	void addLink(String link) {
		if(link == null)
			links.removeAllElements();
		else
			links.addElement(link);
	}
	String[] splitList(String list) {
		return fields(list, "|");
	}
	/**
	 * url,target,help,x1,y1,x2,y2,...: a url starting with "-" opens nothing, a help of "-" shows
	 * none, and the points outline the link on the plan image.
	 */
	String[] linkFields(int index) {
		return fields((String) links.elementAt(index), ",");
	}
	private String[] fields(String text, String separators) {
		StringTokenizer st = new StringTokenizer(text, separators);
		String[] fields = new String[st.countTokens()];
		for(int i = 0; i < fields.length; i++)
			fields[i] = st.nextToken();
		return fields;
	}
	/**
	 * With no Graphics, returns the link whose outline holds x,y, or -1. Otherwise outlines the
	 * link at index, or all of them for -1.
	 */
	int traceLinks(Graphics g, int x, int y, int index) {
		for(int i = Math.max(0, index); i < links.size() && (index < 0 || i == index); i++) {
			String[] f = linkFields(i);
			Polygon p = new Polygon();
			for(int j = 4; j < f.length; j += 2)
				p.addPoint(Integer.parseInt(f[j - 1]), Integer.parseInt(f[j]));
			if(g != null)
				g.drawPolygon(p);
			else if(p.inside(x, y))
				return i;
		}
		return -1;
	}
	void linkClicked(int index) {
		if(index < 0)
			return;
		String[] f = linkFields(index);
		if(!f[0].startsWith("-"))
			try {
				getAppletContext().showDocument(new URL(baseUrl(), f[0]), f[1]);
			} catch(Exception e) {
			}
	}
	void drawHelp(Graphics g, String text, int y, Color color) {
		FontMetrics fm = g.getFontMetrics();
		int w = fm.stringWidth(text) + 6;
		int h = fm.getHeight() + 2;
		g.setColor(color);
		g.fillRect(0, y - h, w, h);
		g.setColor(Color.black);
		g.drawRect(0, y - h, w, h);
		g.drawString(text, 3, y - fm.getDescent() - 1);
	}
}
