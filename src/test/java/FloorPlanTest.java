/*
 * Drives the FloorPlan applet through AppletViewer and checks what it paints and prints. Each test
 * writes a page with the plan applet and that test's params, opens it, and paints the plan into a
 * 320x240 image to read pixels. The lines that AppletViewer and pmvr print go to a captured
 * System.out. Events are dispatched on the AWT event thread with invokeAndWait, so the applet has
 * handled each one before the test goes on. With the default viewpoint a view point shows the
 * picture point 90 to its right at the same height, so 20,30 shows 110,30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

/**
 * Opens pages through AppletViewer. The plan shows plan.png (480x320) in 320x240 with the
 * viewpoint 250,150, so the view shows picture x + 90 and the viewpoint at 160,150.
 */
public class FloorPlanTest {
	/**
	 * The applet tag is left open so that the params each test adds belong to the plan.
	 */
	static final String PLAN = "<applet code=FloorPlan name=plan width=320 height=240><param name=image value=../example/plan.png><param name=x value=250><param name=y value=150>";
	/**
	 * Points are picture coordinates, so the kitchen rectangle 260..460 by 20..180 shows at view x
	 * 170..370 and its left edge at view x 170. The bedroom link has a dash url and a dash help.
	 */
	static final String LINKS = "<param name=links value='kitchen.html,_blank,Kitchen,260,20,460,20,460,180,260,180|-bedroom,-,-,200,180,460,180,460,300,200,300'><param name=chot value=00ff00>";
	/**
	 * Closing the plan's tag here makes any param after PANO belong to pmvr. With deg 90 and fov
	 * 90, pmvr reports the sector 45..135.
	 */
	static final String PANO = "</applet><applet code=pmvr name=pano width=100 height=40><param name=deg value=90><param name=fov value=90>";
	static final int LIVING = 0xfff0c0, KITCHEN = 0xd0f0d0, HALL = 0xd0e0ff, BEDROOM = 0xffd8d8;
	/**
	 * Kept so that close can restore the real output after each test.
	 */
	PrintStream console = System.out;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	AppletViewer viewer;
	FloorPlan plan;

	@After
	public void close() {
		System.setOut(console);
		viewer.dispose();
	}
	/**
	 * Writing the page to target/test.html makes relative paths such as ../example/plan.png
	 * resolve to example/plan.png.
	 */
	void open(String tags) throws Exception {
		File page = new File("target/test.html");
		FileWriter writer = new FileWriter(page);
		writer.write(PLAN + tags + "</applet>");
		writer.close();
		// Autoflush makes each printed line reach out at once, so printed sees it without a flush.
		System.setOut(new PrintStream(out, true));
		viewer = AppletViewer.open(page.toURI().toURL());
		plan = (FloorPlan) viewer.getApplet("plan");
		// the mouse finds links where the plan was last painted
		paint();
	}
	/**
	 * Each call paints the current state into a fresh image, and it does so on the event thread
	 * that handles the mouse and key events.
	 */
	BufferedImage paint() throws Exception {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> plan.paint(image.getGraphics()));
		return image;
	}
	/**
	 * Paints up to 50 times, 100 ms apart, until pixel x,y has the colour, which waits about five
	 * seconds at most. On timeout it returns the last image anyway and leaves the failure to the
	 * assertions.
	 */
	BufferedImage paintUntil(int x, int y, int rgb) throws Exception {
		BufferedImage image = paint();
		for(int i = 0; i < 50 && rgb(image, x, y) != rgb; i++) {
			Thread.sleep(100);
			image = paint();
		}
		return image;
	}
	/**
	 * Drops the alpha byte that getRGB adds.
	 */
	int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xffffff;
	}
	/**
	 * Scales each channel down with integer division. For example, dim(LIVING, 50) takes 255, 240,
	 * 192 to 127, 120, 96, giving 0x7f7860.
	 */
	int dim(int rgb, int percent) {
		return (rgb >> 16) * percent / 100 << 16 | (rgb >> 8 & 0xff) * percent / 100 << 8 | (rgb & 0xff) * percent / 100;
	}
	/**
	 * The click count of 1 is ignored for moves and drags.
	 */
	void mouse(int id, int x, int y, int modifiers) throws Exception {
		EventQueue.invokeAndWait(() -> plan.dispatchEvent(new MouseEvent(plan, id, 0, modifiers, x, y, 1, false)));
	}
	void click(int x, int y) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x, y, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 0);
	}
	/** The help box at the bottom left, as drawHelp draws text in the colour. */
	void assertHelp(BufferedImage image, String text, int color) {
		BufferedImage expected = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics g = expected.getGraphics();
		plan.drawHelp(g, text, 238, new Color(color));
		// drawHelp at y 238 draws a box of font height + 2 rows, so the box spans y 236 - height
		// to 238 and x 0 to width + 6.
		for(int x = 0; x <= g.getFontMetrics().stringWidth(text) + 6; x++)
			for(int y = 236 - g.getFontMetrics().getHeight(); y <= 238; y++)
				assertEquals(text, expected.getRGB(x, y), image.getRGB(x, y));
	}
	String printed() {
		return out.toString();
	}

	@Test
	public void pictureCentredOnViewpointOnceLoaded() throws Exception {
		// holds back the end of the picture until the plan shows the rest
		byte[] png = Files.readAllBytes(new File("example/plan.png").toPath());
		CountDownLatch shown = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			// Sends all but the last 200 bytes and flushes, then holds the rest until the test
			// counts down or 5 seconds pass. This way the plan paints while the picture is still
			// incomplete.
			exchange.getResponseBody().write(png, 0, png.length - 200);
			exchange.getResponseBody().flush();
			try {
				shown.await(5, TimeUnit.SECONDS);
			} catch(InterruptedException e) {
			}
			exchange.getResponseBody().write(png, png.length - 200, 200);
			exchange.close();
		});
		server.start();
		open("<param name=image value=http://127.0.0.1:" + server.getAddress().getPort() + "/plan.png><param name=y value=190><param name=cdot value=00ff00><param name=cline value=ff00ff><param name=gray value=0>");
		// The top rows have arrived while the end is still held back.
		paintUntil(10, 10, LIVING);
		shown.countDown();
		paintUntil(160, 215, BEDROOM);
		// the last rows follow within moments
		Thread.sleep(200);
		BufferedImage image = paint();
		server.stop(0);
		assertEquals("transparent is white", 0xffffff, rgb(image, 160, 235));
		assertEquals(KITCHEN, rgb(image, 200, 60));
		assertEquals("snapped to the bottom edge", HALL, rgb(image, 10, 105));
		// The dot shows picture point 250,190 at view point 160,110. So the picture is shifted 90
		// left and 80 up, and 80 is its height of 320 less the view's 240.
		assertEquals(0x00ff00, rgb(image, 160, 110));
		// The cline mark sits 3 rows above the dot.
		assertEquals(0xff00ff, rgb(image, 160, 107));
	}

	@Test
	public void sectorUndimmedAndDrawnGrayWithoutPanorama() throws Exception {
		// The sector from 315 to 45 is centred on straight up.
		open("<param name=wait value=yes><param name=left value=315><param name=right value=45><param name=gray value=50>");
		BufferedImage image = paint();
		// 160,50 lies straight above the viewpoint, inside the sector. 160,200 lies below it,
		// outside the sector.
		assertEquals(LIVING, rgb(image, 160, 50));
		assertEquals(dim(BEDROOM, 50), rgb(image, 160, 200));
		// 110,100 lies 50 left of and 50 above the viewpoint, on the 315 edge. Without a panorama
		// that edge is drawn gray.
		assertEquals(0x808080, rgb(image, 110, 100));
		// open replaces viewer, and close disposes only the last one, so the first window is
		// closed here.
		viewer.dispose();
		// A negative gray dims the inside of the sector by 30 percent instead and leaves the
		// outside as it is.
		open("<param name=wait value=yes><param name=left value=315><param name=right value=45><param name=gray value=-30>");
		image = paint();
		assertEquals(dim(LIVING, 70), rgb(image, 160, 50));
		assertEquals(BEDROOM, rgb(image, 160, 200));
	}

	@Test
	public void unparsableValuesKeepDefaults() throws Exception {
		open("<param name=wait value=yes><param name=cdot value=yellowish><param name=gray value=lots>");
		BufferedImage image = paint();
		// These are the defaults that stay: a yellow dot at the viewpoint and 80 percent outside
		// the sector.
		assertEquals(0xffff00, rgb(image, 160, 150));
		assertEquals(dim(KITCHEN, 80), rgb(image, 200, 100));
	}

	@Test
	public void hoveringLinkShowsStatusHelpOutlineAndCursor() throws Exception {
		open("<param name=wait value=yes><param name=hover value=yes><param name=chelp value=c0c0ff>" + LINKS);
		// 200,60 shows picture point 290,60, inside the kitchen outline.
		mouse(MouseEvent.MOUSE_MOVED, 200, 60, 0);
		BufferedImage image = paint();
		assertHelp(image, "Kitchen", 0xc0c0ff);
		assertEquals(0x00ff00, rgb(image, 170, 100));
		assertEquals(Frame.HAND_CURSOR, viewer.getCursor().getType());
		// 200,200 shows picture point 290,200, inside the bedroom. Its dash url gives the default
		// cursor and no help box.
		mouse(MouseEvent.MOUSE_MOVED, 200, 200, 0);
		assertEquals(Frame.DEFAULT_CURSOR, viewer.getCursor().getType());
		mouse(MouseEvent.MOUSE_EXITED, 200, 240, 0);
		image = paint();
		assertFalse(rgb(image, 1, 230) == 0xc0c0ff);
		assertFalse(rgb(image, 170, 100) == 0x00ff00);
		// The status line names each link the mouse enters, and leaving the plan prints an empty
		// status.
		assertEquals("kitchen.html\n-bedroom\n\n", printed());
	}

	@Test
	public void clickOpensLinkInItsFrameButNotDashLinkOrAfterDrag() throws Exception {
		open("<param name=wait value=yes><param name=link0 value='kitchen.html,_blank,-,260,20,460,20,460,180,260,180'><param name=link1 value='-bedroom,-,-,200,180,460,180,460,300,200,300'>");
		// Only this click prints a document line. The dash link opens nothing, and the press that
		// is followed by a drag opens nothing on release, yet the status lines still name the
		// links under the mouse.
		click(200, 60);
		click(200, 200);
		mouse(MouseEvent.MOUSE_PRESSED, 200, 60, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, 200, 70, 0);
		mouse(MouseEvent.MOUSE_RELEASED, 200, 70, 0);
		// The link resolves against target/test.html.
		String url = new File("target/kitchen.html").toURI().toURL() + " _blank";
		assertEquals(url + "\nkitchen.html\n-bedroom\n\nkitchen.html\n", printed());
	}

	@Test
	public void spaceTogglesAllLinks() throws Exception {
		open("<param name=wait value=yes><param name=showlinks value=yes>" + LINKS);
		BufferedImage image = paint();
		// The outlines of both links show, at kitchen x 170 and bedroom x 200 - 90 = 110, and the
		// corner pixel turns green too.
		assertEquals(0x00ff00, rgb(image, 8, 8));
		assertEquals(0x00ff00, rgb(image, 170, 100));
		assertEquals(0x00ff00, rgb(image, 110, 230));
		EventQueue.invokeAndWait(() -> plan.dispatchEvent(new KeyEvent(plan, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' ')));
		image = paint();
		assertFalse(rgb(image, 8, 8) == 0x00ff00);
		assertFalse(rgb(image, 170, 100) == 0x00ff00);
	}

	@Test
	public void spotsCentredOnTheirPoints() throws Exception {
		// Spots at picture points 300,100 and 120,200 show at view points 210,100 and 30,200. Each
		// has red 5 pixels left of its point and white at the point itself.
		open("<param name=gray value=0><param name=spots value='300,100,../example/spot.png|120,200,../example/spot.png'>");
		paintUntil(205, 100, 0xcc0000);
		BufferedImage image = paintUntil(25, 200, 0xcc0000);
		assertEquals(0xcc0000, rgb(image, 205, 100));
		assertEquals(0xffffff, rgb(image, 210, 100));
		assertEquals(0xcc0000, rgb(image, 25, 200));
	}

	@Test
	public void modeXShowsMousePositionInImagePixels() throws Exception {
		open("<param name=wait value=yes><param name=mode value=x>");
		// View point 20,30 is picture point 110,30.
		mouse(MouseEvent.MOUSE_MOVED, 20, 30, 0);
		assertHelp(paint(), "110,30", 0xffffc0);
	}

	@Test
	public void closingWindowDestroysAppletAndItsPicture() throws Exception {
		open("<param name=wait value=yes><param name=gray value=0>");
		assertEquals(KITCHEN, rgb(paint(), 200, 100));
		// WINDOW_CLOSING reaches the viewer's handleEvent as WINDOW_DESTROY, which stops and
		// destroys the applets and disposes the window.
		EventQueue.invokeAndWait(() -> viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING)));
		assertFalse(viewer.isDisplayable());
		// After destroy the plan paints black where the kitchen was.
		assertEquals(0, rgb(paint(), 200, 100));
	}

	@Test
	public void planFollowsPanoramaSector() throws Exception {
		open("<param name=wait value=yes><param name=left value=315><param name=right value=45><param name=gray value=50><param name=cline value=ff00ff>" + PANO);
		BufferedImage image = paint();
		// pmvr's sector of 45..135 replaces left and right. So straight up is dimmed, east at
		// 250,140 is not, and the 45 edge at 210,100 is drawn in cline.
		assertEquals(dim(LIVING, 50), rgb(image, 160, 50));
		assertEquals(KITCHEN, rgb(image, 250, 140));
		assertEquals(0xff00ff, rgb(image, 210, 100));
	}

	@Test
	public void pressingAndDraggingTurnsPanorama() throws Exception {
		open("<param name=wait value=yes><param name=gray value=50>" + PANO);
		// 60,150 lies 100 left of the viewpoint, due west, so the press turns pmvr to 270, whose
		// sector 225..315 includes 60,140.
		mouse(MouseEvent.MOUSE_PRESSED, 60, 150, 0);
		assertEquals(LIVING, rgb(paint(), 60, 140));
		// The drag reaches straight above the viewpoint, which is 0, so the sector moves to
		// 315..45.
		mouse(MouseEvent.MOUSE_DRAGGED, 160, 50, 0);
		BufferedImage image = paint();
		assertEquals(LIVING, rgb(image, 160, 50));
		assertEquals(dim(LIVING, 50), rgb(image, 60, 140));
		assertEquals("deg 270\ndeg 0\n", printed());
	}

	@Test
	public void rightButtonOnlyPreviewsAngle() throws Exception {
		open("<param name=wait value=yes>" + PANO);
		// META_MASK marks the right button.
		mouse(MouseEvent.MOUSE_PRESSED, 60, 150, Event.META_MASK);
		BufferedImage image = paint();
		// 100,150 lies on the line from the viewpoint toward the press point.
		assertEquals(0xff0000, rgb(image, 100, 150));
		assertHelp(image, "270\u00b0", 0xffffc0);
		mouse(MouseEvent.MOUSE_RELEASED, 60, 150, Event.META_MASK);
		assertFalse(rgb(paint(), 100, 150) == 0xff0000);
		// Nothing is printed: pmvr gets no deg and no status is shown.
		assertEquals("", printed());
	}

	@Test
	public void crosshairWherePanoramaTurnsHandOverLinks() throws Exception {
		open("<param name=wait value=yes>" + LINKS + PANO);
		mouse(MouseEvent.MOUSE_MOVED, 60, 150, 0);
		assertEquals(Frame.CROSSHAIR_CURSOR, viewer.getCursor().getType());
		mouse(MouseEvent.MOUSE_MOVED, 200, 60, 0);
		assertEquals(Frame.HAND_CURSOR, viewer.getCursor().getType());
	}

	@Test
	public void hoveringLinkHandsPanoramaItsData() throws Exception {
		// ll names each link by index, and that name is what hovering hands pmvr as ohot.
		open("<param name=wait value=yes><param name=ll value='0=kitchen,1=bedroom'>" + LINKS + PANO);
		mouse(MouseEvent.MOUSE_MOVED, 200, 60, 0);
		mouse(MouseEvent.MOUSE_EXITED, 200, 240, 0);
		assertEquals("kitchen.html\nohot kitchen\n\nohot null\n", printed());
	}

	@Test
	public void linkSelectedByPanoramaIsOutlined() throws Exception {
		// The param comes after PANO, so it belongs to pmvr, which passes selected to the plan
		// when it starts.
		open("<param name=wait value=yes>" + LINKS + PANO + "<param name=selected value=1>");
		BufferedImage image = paint();
		assertEquals(0x00ff00, rgb(image, 110, 230));
		assertFalse(rgb(image, 170, 100) == 0x00ff00);
	}
}
