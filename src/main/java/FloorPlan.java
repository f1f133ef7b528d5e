/*
 * Shows a plan image centred on a viewpoint and dims everything outside the viewing sector between
 * two bearings, then draws spot images, the sector rays, link outlines and a help line on top.
 * Parameters reach the fields through applyParam, and paintPlan polls a PixelGrabber until the
 * image is complete, keeping a raw, a dimmed and a display pixel buffer. The mouse handlers turn
 * pointer positions into compass bearings that are either previewed or sent to the listener as
 * "deg", and hover over a link reports its data as "ohot". They depend on shiftX, shiftY and
 * imageOffset, which paintPlan stores, so pointer mapping always follows the last paint.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.StringTokenizer;

public class FloorPlan extends acore {
	private Color helpColor;
	private Color lineColor;
	private Color dotColor;
	private Color hotColor;
	private Image image;
	private int offsetX;
	private int offsetY;
	private int leftDeg;
	private int rightDeg;
	/**
	 * Translation applied by the last paint; angleAt adds it to the viewpoint to map screen
	 * coordinates to image coordinates.
	 */
	private Point imageOffset = new Point(0, 0);
	private pmvr listener;
	/**
	 * Bearing of the right-button preview ray, or -1 when there is no preview.
	 */
	private int previewDeg = -1;
	/**
	 * Each entry is an Object[] holding an int[]{x, y} centre and the Image drawn there.
	 */
	private Object[] spotList;
	private int hotIndex = -1;
	private int shiftX;
	private int shiftY;
	private boolean dragging;
	private Point mousePoint = new Point(0, 0);
	private Point pressPoint = new Point(0, 0);
	private boolean showLinks;
	private boolean hoverEnabled;
	private String linkList;
	private int selectedIndex = -1;
	/**
	 * Dimming strength in percent, from -100 to 100; a negative value dims the sector instead of
	 * its outside.
	 */
	private int grayLevel;
	private MemoryImageSource imageSource;
	private Image pixelImage;
	/**
	 * displayPixels backs imageSource, sourcePixels is the grabbed image and dimmedPixels its
	 * scaled copy, so all three have the same length.
	 */
	private int[] displayPixels;
	private int[] sourcePixels;
	private int[] dimmedPixels;
	private PixelGrabber grabber;
	
	public boolean mouseMove(Event event, int x, int y) {
		mousePoint = new Point(x, y);
		if(mode == 'x')
			repaint();
		return updateCursor(x, y);
	}
	private int hitTest(int x, int y) {
		// Converts view coordinates to image coordinates with the last paint's shift, and reports
		// no hit while a drag is in progress.
		return dragging ? -1 : traceLinks(null, x - shiftX, y - shiftY, -1);
	}
	void applyParam(String key, String value) {
		if(key.equals("image")) {
			Image old = image;
			image = null;
			if(value != null)
				image = getImage(baseUrl(), value);
			// A new image drops the old pixel buffers and starts a fresh grabber so that paintPlan
			// rebuilds them; old may be null, and any exception from flushing it is ignored.
			if(image != old) {
				try {
					old.flush();
				} catch(Exception e) {
				}
				pixelImage = null;
				grabber = image == null ? null : new PixelGrabber(image, 0, 0, -1, -1, true);
			}
		} else if(key.equals("x")) {
			offsetX = Integer.parseInt(value);
		} else if(key.equals("y")) {
			offsetY = Integer.parseInt(value);
		} else if(key.equals("left")) {
			leftDeg = Integer.parseInt(value);
		} else if(key.equals("right")) {
			rightDeg = Integer.parseInt(value);
		} else if(key.equals("chelp")) {
			helpColor = new Color(0xffffc0);
			// Colours are hex RGB strings, so "ff0000" gives red.
			helpColor = new Color(Integer.parseInt(value, 16));
		} else if(key.equals("cline")) {
			lineColor = Color.blue;
			lineColor = new Color(Integer.parseInt(value, 16));
		} else if(key.equals("cdot")) {
			dotColor = Color.yellow;
			dotColor = new Color(Integer.parseInt(value, 16));
		} else if(key.equals("chot")) {
			hotColor = Color.red;
			hotColor = new Color(Integer.parseInt(value, 16));
		} else if(key.equals("hover")) {
			hoverEnabled = "yes".equals(value);
		} else if(key.equals("ll")) {
			linkList = value;
		} else if(key.equals("gray")) {
			grayLevel = 20;
			// Clamped so that, for example, "150" becomes 100, and the dimmed buffer is rebuilt at
			// once.
			grayLevel = Math.min(100, Math.max(-100, Integer.parseInt(value)));
			applyGray();
		} else if(key.equals("links")) {
			addLink(null);
			// Each list element is passed to set under link0, link1 and so on.
			String[] links = splitList(value);
			for(int i = 0; i < links.length; i++)
				set("link" + i, links[i]);
		} else if(key.startsWith("link")) {
			if(key.equals("link0"))
				addLink(null);
			addLink(value);
		} else if(key.equals("showlinks")) {
			showLinks = "yes".equals(value);
		} else if(key.equals("spots")) {
			spotList = new Object[0];
			String[] spots = splitList(value);
			for(int i = 0; i < spots.length; i++)
				set("spot" + i, spots[i]);
		} else if(key.startsWith("spot")) {
			if(key.equals("spot0"))
				spotList = new Object[0];
			// A spot value holds x, y and an image name separated by commas or semicolons; the
			// list grows by one copy per spot.
			StringTokenizer st = new StringTokenizer(value, ",;");
		    int x = Integer.parseInt(st.nextToken());
		    int y = Integer.parseInt(st.nextToken());
			Object[] spot = new Object[] {
				new int[] {x, y},
				getImage(baseUrl(), st.nextToken())
			};
			Object[] oldList = spotList;
			spotList = new Object[oldList.length + 1];
			for(int i = 0; i < oldList.length; i++)
				spotList[i] = oldList[i];
			spotList[oldList.length] = spot;
		}
	}
	public boolean mouseExit(Event event, int x, int y) {
		setHot(-1);
		return true;
	}
	void paintPlan(Graphics g) {
		if(grabber != null) {
			try {
				// Blocks until the image is complete only when waitForImages is set.
				grabber.grabPixels(waitForImages ? 0 : -1);
			} catch(Exception e) {
			}
			int status = grabber.status();
			// Buffers are built once per grabber, from the pixel array it exposes.
			if(pixelImage == null) {
				Object obpixels = grabber.getPixels();
				if(obpixels instanceof int[]) {
					int[] pixels = (int[]) obpixels;
					int width = grabber.getWidth();
					int height = grabber.getHeight();
					sourcePixels = pixels;
					dimmedPixels = new int[pixels.length];
					displayPixels = new int[pixels.length];
					// The 24-bit model ignores the alpha byte, so the display image is opaque.
					imageSource = new MemoryImageSource(width, height, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), displayPixels, 0, width);
					imageSource.setAnimated(true);
				    pixelImage = createImage(imageSource);
				}
			}
			// transparent pixels become white, also those that arrived since the last poll
			for(int i = 0; sourcePixels != null && i < sourcePixels.length; i++)
				if(sourcePixels[i] == 0)
					sourcePixels[i] = 0xffffff;
			// Polling stops on error or completion; until then repaint(250) keeps requesting new
			// polls.
			if((status & (ImageObserver.ERROR | ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0)
				grabber = null;
			applyGray();
			repaint(250);
		}
		Image img = pixelImage;
		int offsetX = this.offsetX;
		int offsetY = this.offsetY;
		int left = toCompass(leftDeg);
		int right = toCompass(rightDeg);
		int previewDeg = this.previewDeg;
		int width = size().width;
		int height = size().height;
		int iw = img != null ? img.getWidth(null) : -1;
		int ih = img != null ? img.getHeight(null) : -1;
		int w = iw - width;
		int h = ih - height;
		// center the view on the viewpoint, snapping to the image edges when close to them
		int shiftX = w > 0 ? Math.max(width - iw, Math.min(0, width / 2 - offsetX)) : -w / 2;
		int shiftY = h > 0 ? Math.max(height - ih, Math.min(0, height / 2 - offsetY)) : -h / 2;
		int pad = width / 5;
		int padY = height / 5;
		// A shift within pad of an edge snaps to it: offsetX 250 gives -50, and 50 < pad 80 turns
		// it into 0, while -500 stays because 1000-400-500 = 100 is not below 80.
		shiftX = w <= 0 ? shiftX : -shiftX < w / 2 ? (-shiftX < pad ? 0 : shiftX) : w + shiftX < pad ? -w : shiftX;
		shiftY = h <= 0 ? shiftY : -shiftY < h / 2 ? (-shiftY < padY ? 0 : shiftY) : h + shiftY < padY ? -h : shiftY;
		this.shiftX = shiftX;
		this.shiftY = shiftY;
		g.translate(shiftX, shiftY);
		imageOffset = new Point(shiftX, shiftY);
		if(iw > 0 && ih > 0) {
			if(pixelImage != null) {
				// The display starts fully dimmed, and the undimmed runs are copied over it.
				System.arraycopy(dimmedPixels, 0, displayPixels, 0, displayPixels.length);
				if(offsetX > 0 && offsetY > 0 && grayLevel != 0 && left != right) {
					// copy the undimmed pixels of the visible sector row by row
					double leftRad = left * Math.PI / 180;
					double rightRad = right * Math.PI / 180;
					double leftSin = Math.sin(leftRad);
					double leftCos = Math.cos(leftRad);
					double rightSin = Math.sin(rightRad);
					double rightCos = Math.cos(rightRad);
					// For each visible row, visL tells whether the row's first pixel lies inside
					// the sector, and lowX1 and lowX2 are where the left and right rays cross the
					// row; a ray pointing up (sin > 0) can only cross rows above the viewpoint,
					// and one pointing down only rows below it.
					for(int y = Math.max(0, -shiftY), maxY = Math.min(y + height, ih); y < maxY; y++) {
						int dy = offsetY - y;
						int x = 0;
						int dx = x - offsetX;
						double pixRad = Math.atan2(dy, dx);
						if(pixRad < 0)
							pixRad += 2 * Math.PI;
						// Nudging off an exact ray angle keeps the strict comparisons below from
						// treating the pixel as on neither side.
						while(pixRad == leftRad || pixRad == rightRad)
							pixRad += 0.000001;
						boolean visL = left > right ? (pixRad < leftRad && pixRad > rightRad) : (pixRad < leftRad || pixRad > rightRad);
						int lowX1 = iw;
						int lowX2 = iw;
						if(y < offsetY) {
							if(leftRad < pixRad && leftSin > 0)
								lowX1 = offsetX + (int) (dy / leftSin * leftCos + 0.5);
							if(rightRad < pixRad && rightSin > 0)
								lowX2 = offsetX + (int) (dy / rightSin * rightCos + 0.5);
						} else if(y > offsetY) {
							if(leftRad > pixRad && leftSin < 0)
								lowX1 = offsetX + (int) (dy / leftSin * leftCos + 0.5);
							if(rightRad > pixRad && rightSin < 0)
								lowX2 = offsetX + (int) (dy / rightSin * rightCos + 0.5);
						} else {
							double pixRad2 = 0;
							// On the viewpoint's own row, the left end (angle pi) is compared with
							// the right end (angle 0); if they differ, the boundary sits at the
							// viewpoint.
							boolean visL2 = left > right ? (pixRad2 < leftRad && pixRad2 > rightRad) : (pixRad2 < leftRad || pixRad2 > rightRad);
							if(visL != visL2)
							lowX1 = offsetX;
						}
						lowX1 = Math.min(lowX1, iw);
						lowX2 = Math.min(lowX2, iw);
						int startX = Math.min(lowX1, lowX2);
						int endX = Math.max(lowX1, lowX2);
						boolean vis = visL;
						// With negative gray the toggling starts inverted, so the runs outside the
						// sector get the original pixels.
						if(grayLevel < 0)
							vis = !vis;
						// The row splits into [0,startX), [startX,endX) and [endX,iw), which
						// alternate between copied and left dimmed.
						for(int part = 0; part < 3; part++) {
							if(vis) {
								int xFrom = part == 0 ? 0 : part == 1 ? startX : endX;
								int xSize = part == 0 ? startX : part == 1 ? endX - startX : iw - endX;
								if(xSize > 0)
									System.arraycopy(sourcePixels, y * iw + xFrom, displayPixels, y * iw + xFrom, xSize);
							}
							vis = !vis;
						}
					}
				}
		        // The animated source only shows buffer changes after newPixels.
		        imageSource.newPixels();
			}
			g.drawImage(img, 0, 0, null);
			for(int i = 0; i < spotList.length; i++) {
				Object[] spot = (Object[]) spotList[i];
				int[] xy = (int[]) spot[0];
				Image sp = (Image) spot[1];
				if(sp != null) {
					int sw = sp.getWidth(this);
					int sh = sp.getHeight(this);
					if(sw > 0 && sh > 0)
						g.drawImage(sp, xy[0] - sw / 2, xy[1] - sh / 2, this);
				}
			}
			if(offsetX > 0 && offsetY > 0) {
				// Long enough to reach past the view in any direction.
				int rad = (width + height) * 2;
				if(left != right) {
					// The rays are gray while no listener has been set.
					g.setColor(listener != null ? lineColor : Color.gray);
					double leftRad = 2 * Math.PI * left / 360;
					double rightRad = 2 * Math.PI * right / 360;
					g.drawLine(offsetX, offsetY,
						offsetX + (int) (rad * Math.cos(leftRad)),
						offsetY - (int) (rad * Math.sin(leftRad)));
					g.drawLine(offsetX, offsetY,
						offsetX + (int) (rad * Math.cos(rightRad)),
						offsetY - (int) (rad * Math.sin(rightRad)));
				}
				if(previewDeg >= 0) {
					double previewRad = 2 * Math.PI * toCompass(previewDeg) / 360;
					g.setColor(Color.red);
					g.drawLine(offsetX, offsetY,
						offsetX + (int) (rad * Math.cos(previewRad)),
						offsetY - (int) (rad * Math.sin(previewRad)));
				}
				g.setColor(dotColor);
				g.fillOval(offsetX - 3, offsetY - 3, 6, 6);
				g.setColor(lineColor);
				g.drawOval(offsetX - 3, offsetY - 3, 6, 6);
			}
		}
		g.setColor(hotColor);
		// A selected link wins; with showLinks on, -1 is passed so that all links are traced;
		// otherwise the hovered link shows only when hover is enabled.
		int showIndex = selectedIndex >= 0 ? selectedIndex : (showLinks ? -1 : hoverEnabled ? hotIndex : -1);
		if(showLinks || showIndex >= 0)
			traceLinks(g, 0, 0, showIndex);
		g.translate(-shiftX, -shiftY);
		String help = null;
		if(previewDeg >= 0)
			help = previewDeg + "\u00b0";
		else if(hotIndex < 0) {
			if(mode == 'x')
				help = iw > 0 ?
					(mousePoint.x - shiftX) + "," + (mousePoint.y - shiftY) : null;
		} else {
			try {
				// The third link field is the help text, and "-" suppresses it; any exception from
				// the lookup leaves no help.
				help = linkFields(hotIndex)[2];
			} catch(Exception e) {
			}
			if("-".equals(help))
				help = null;
		}
		if(help != null)
			drawHelp(g, help, size().height - 2, helpColor);
		if(showLinks) {
			g.setColor(hotColor);
			// A small star in the corner marks that all links are shown.
			g.drawLine(3, 8, 13, 8);
			g.drawLine(4, 12, 12, 4);
			g.drawLine(8, 13, 8, 3);
			g.drawLine(12, 12, 4, 4);
		}
	}
	private void setHot(int index) {
		if(index != hotIndex) {
			// Acts only on a change of index; the status line shows the link's first field.
			showStatus(index < 0 ? null : linkFields(index)[0]);
			hotIndex = index;
			repaint();
			// a leading comma keeps "1=" from matching inside "11="
			String list = linkList == null ? null : "," + linkList;
			String data = null;
			if(list != null) {
				String findIndex = "," + hotIndex + "=";
				// linkList "1=a,11=b" with index 11 finds ",11=" at 4 and no later comma, giving
				// "b"; index 1 finds ",1=" at 0, ends at the comma at 4 and gives "a". With no
				// entry, data stays null.
				int start = list.indexOf(findIndex);
				if(start >= 0) {
					int end = list.indexOf(',', start + 1);
					data = list.substring(start + findIndex.length(), end > 0 ? end : list.length());
				}
			}
			try {
				listener.set("ohot", data);
			} catch(Exception e) {
			}
		}
	}
	public boolean mouseUp(Event event, int x, int y) {
		// Hit-testing before clearing dragging means that releasing a drag never counts as a link
		// click.
		int hit = hitTest(x, y);
		dragging = false;
		previewDeg = -1;
		linkClicked(hit);
		repaint();
		return updateCursor(x, y);
	}
	public synchronized void destroy() {
		set("image", null);
	}
	private boolean updateDrag(int x, int y, boolean isPreview) {
		if(dragging) {
			// Pressing the right button sets only previewDeg and repaints; otherwise the bearing
			// goes to the listener, and any exception from that is ignored.
			int deg = angleAt(x, y);
			if(isPreview) {
				previewDeg = deg;
				repaint();
			} else {
				try {
					listener.set("deg", Integer.toString(deg));
				} catch(Exception e) {
				}
			}
		}
		return true;
	}
	private int toCompass(int ccwDeg) {
		// Maps d to (450 - d) mod 360, e.g. 0 to 90 and 180 to 270; it is its own inverse, so it
		// turns compass bearings into counterclockwise-from-east angles and back, and negative
		// values pass unchanged.
		return ccwDeg < 0 ? ccwDeg : ((360 - ccwDeg) + 90) % 360;
	}
	private boolean updateCursor(int x, int y) {
		boolean ok = false;
		try {
			ok = listener.acceptsAngle(angleAt(x, y));
		} catch(Exception e) {
		}
		int hit = hitTest(x, y);
		// A link whose first field starts with "-" keeps the default cursor.
		boolean bad = hit != -1 && linkFields(hit)[0].startsWith("-");
		setHot(hit);
		// Cursor priority: a bad link, then a link, then an angle the listener accepts.
		int type = bad ? Frame.DEFAULT_CURSOR : hit != -1 ? Frame.HAND_CURSOR : ok ? Frame.CROSSHAIR_CURSOR : Frame.DEFAULT_CURSOR;
		try {
			// The cursor is set on the nearest enclosing Frame.
			for(Component c = this; c != null; c = c.getParent())
				if(c instanceof Frame) {
					((Frame) c).setCursor(type);
					break;
				}
		} catch(Exception e) {
		}
		return true;
	}
	private int angleAt(int x, int y) {
		int dx = x - (offsetX + imageOffset.x);
		int dy = (offsetY + imageOffset.y) - y;
		// Screen y grows downward, hence the flipped dy; a pointer straight above the viewpoint
		// gives 90 degrees counterclockwise, which becomes bearing 0.
		double deg = Math.atan2(dy, dx) / Math.PI * 180;
		int ccwDeg = ((int) deg + 360) % 360;
		return (360 - ccwDeg + 90) % 360;
	}
	public boolean action(Event event, Object what) {
		if(event == null && what instanceof Object[]) {
			Object[] a = (Object[]) what;
			// Expects {listener, left, right, selected index or null}; the three values are
			// swapped in under the lock, and a repaint happens only if one changed.
			if(a.length == 4 && a[0] instanceof pmvr) {
				listener = (pmvr) a[0];
				int left = Integer.parseInt(a[1].toString());
				int right = Integer.parseInt(a[2].toString());
				String selectedString = (String) a[3];
				int selected = selectedString != null ? Integer.parseInt(selectedString) : -1;
				boolean same;
				synchronized(this) {
					same = left == leftDeg &&
						right == rightDeg && selected == selectedIndex;
					selectedIndex = selected;
					leftDeg = left;
					rightDeg = right;
				}
				if(!same)
					repaint();
				return true;
			}
		}
		return super.action(event, what);
	}
	public boolean mouseDown(Event event, int x, int y) {
		pressPoint = new Point(x, y);
		// A press on a link does not start a drag, but mouseDrag starts one after more than 3
		// pixels of movement.
		dragging = hitTest(x, y) == -1;
		// With the meta (right) button, the angle is only previewed as previewDeg instead of being
		// sent to the listener as "deg".
		return updateDrag(x, y, event.metaDown());
	}
	void loadParams() {
		// Runs only while no image is loaded; indexed link and spot parameters are read until the
		// first missing one, at most 1000 each.
		if(image == null) {
			String[] params = new String[] {"image", "x", "y", "left", "right", "links", "cline", "cdot", "chelp", "chot", "hover", "spots", "ll", "gray", "showlinks"};
			for(int i = 0; i < params.length; i++)
				set(params[i], getParameter(params[i]));
			String value;
			for(int i = 0; (value = getParameter("link" + i)) != null && i < 1000; i++)
				set("link" + i, value);
			for(int i = 0; (value = getParameter("spot" + i)) != null && i < 1000; i++)
				set("spot" + i, value);
		}
	}
	private void applyGray() {
		int[] src = sourcePixels;
		int[] dst = dimmedPixels;
		if(src == null || dst == null || src.length != dst.length)
			return;
		// A lookup table scales each channel: gray 20 gives mul 80, so 0xC8C8C8 becomes 0xA0A0A0,
		// and the alpha byte is dropped.
		int mul = 100 - Math.abs(grayLevel);
		int[] scaled = new int[256];
		for(int i = 0; i < scaled.length; i++)
			scaled[i] = i * mul / 100;
		for(int p = 0; p < src.length; p++) {
			int c = src[p];
			dst[p] = (scaled[(c >> 16) & 0xff] << 16) | (scaled[(c >> 8) & 0xff] << 8) | scaled[c & 0xff];
		}
	}
	public boolean mouseDrag(Event event, int x, int y) {
		dragging |= Math.abs(x - pressPoint.x) > 3 || Math.abs(y - pressPoint.y) > 3;
		updateCursor(x, y);
		return updateDrag(x, y, event.metaDown());
	}
	void handleKey(int key, int mods) {
		// Space toggles display of all links; any other key just repaints.
		if(key == ' ') {
			showLinks = !showLinks;
			repaint();
		} else {
			repaint();
		}
	}
}
