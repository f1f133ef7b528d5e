// Stand-in for the panorama viewer applet: it renders no panorama. It keeps a view direction,
// tells the applets of its page its view sector and prints what the plan sets.
import java.applet.Applet;
import java.awt.Graphics;
import java.util.Enumeration;

public class pmvr extends Applet {
	private int deg;
	private int fov = 90;
	private String selected;
	private String hot;

	public void init() {
		try {
			deg = Integer.parseInt(getParameter("deg"));
		} catch(Exception e) {
		}
		try {
			fov = Integer.parseInt(getParameter("fov"));
		} catch(Exception e) {
		}
		selected = getParameter("selected");
	}
	public void start() {
		turned();
	}
	public void set(String key, String value) {
		System.out.println(key + " " + value);
		if(key.equals("deg")) {
			deg = Integer.parseInt(value);
			turned();
		} else if(key.equals("ohot")) {
			hot = value;
			repaint();
		}
	}
	public boolean acceptsAngle(int deg) {
		return deg >= 0 && deg < 360;
	}
	private String compass(int deg) {
		return Integer.toString((deg % 360 + 360) % 360);
	}
	private void turned() {
		Object[] state = new Object[] {this, compass(deg - fov / 2), compass(deg + fov / 2), selected};
		for(Enumeration e = getAppletContext().getApplets(); e.hasMoreElements();)
			((Applet) e.nextElement()).action(null, state);
		repaint();
	}
	public void paint(Graphics g) {
		g.drawString("deg " + deg + ", sector " + compass(deg - fov / 2) + ".." + compass(deg + fov / 2) + ", hot " + hot, 4, 16);
	}
}
