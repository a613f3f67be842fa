/*
 * Draws a control panel at the right edge of a canvas: the ptz icon above zoom, focus and iris
 * rows, each row an icon between left and right arrows. The first paintPanel builds the panel once
 * into an off-screen image sized to the screen, enlarging icons on touch screens. That build
 * records four pane rectangles for the focus frame and ten touch areas, all in screen coordinates.
 * findKey maps a pointer position to a touch area index, or 10 on a miss. paintPanel bevels the
 * area in pressedKey while keyPressed is set, and drawFocus frames the pane in focusIndex.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PtzControl {
	private boolean touchEnabled = false;	// 是否支持触摸
	private static int bgColor = 0xffffff;		// 背景色

	/**
	 * Index 0 is the ptz icon and 1 to 3 are the zoom, focus and iris rows, all in screen
	 * coordinates.
	 */
	private int[] paneX = new int[4];		// 按钮坐标
	private int[] paneY = new int[4];		// 按钮坐标
	private int[] paneW = new int[4];		// 按钮宽度
	private int[] paneH = new int[4];		// 按钮高度

	/**
	 * Areas 0 to 3 are left, right, up and down on the ptz icon; 4 and 5 are the zoom row's left
	 * and right arrows, 6 and 7 focus, 8 and 9 iris.
	 */
	private int[] hotX = new int[10];		// 感应区坐标
	private int[] hotY = new int[10];		// 感应区坐标
	private int[] hotW = new int[10];		// 感应区宽度
	private int[] hotH = new int[10];		// 感应区高度

	public int panelWidth = 0;			// 云台控制区宽度
	public int panelHeight = 0;			// 云台控制区高度
	public int panelLeft = 0;			// 云台控制区X坐标
	public int panelTop = 0;			// 云台控制区Y坐标
	public Image panelImage = null;		// 云台控制区背景

	public int focusIndex = 0;				// 焦点位置，从0开始，优先顺序（ptz,zoom,focus,light)
	public boolean focusHighlighted = false;	// 是否按一下？

	public boolean keyPressed = false;
	/**
	 * Any value of 10 or more draws no bevel; 10 is also what findKey returns on a miss.
	 */
	public int pressedKey = 0x0a; // 没有触摸到区域

	public PtzControl(Canvas canvas) {
		// Touch support decides in buildPanel whether icons are enlarged.
		touchEnabled = canvas.hasPointerEvents() || canvas.hasPointerMotionEvents();
	}

	/**
	 * Runs once per instance; if loading fails before panelImage is created, it stays null and the
	 * next paintPanel tries again.
	 */
	private void buildPanel(int width, int height) {
		if (panelImage != null)
			return;

		Image ptz = null, left = null, right = null, zoom = null, focus = null, light = null;
		try {
			ptz = ImageScaler.loadScaled("/res/icon/ptz.PNG", 0, 0);
			left = Icons.leftIcon;
			right = Icons.rightIcon;
			zoom = ImageScaler.loadScaled("/res/icon/zoom.PNG", 0, 0);
			focus = ImageScaler.loadScaled("/res/icon/focus.PNG", 0, 0);
			light = ImageScaler.loadScaled("/res/icon/iris.PNG", 0, 0);

			int ptz_w = ptz.getWidth();
			int ptz_h = ptz.getHeight();
			int left_w = left.getWidth();
			int left_h = left.getHeight();
			int right_w = right.getWidth();
			int right_h = right.getHeight();
			int zoom_w = zoom.getWidth();
			int zoom_h = zoom.getHeight();
			int focus_w = focus.getWidth();
			int focus_h = focus.getHeight();
			int light_w = light.getWidth();
			int light_h = light.getHeight();

			int powScale = 0;
			if (touchEnabled) { // 触屏时放大图标
				// Picks 1.5x if the four icons at double height would not fit the screen, else 2x:
				// heights 40, 20, 20, 20 double to 200, so a 180 px screen gets 1.5x and a 320 px
				// one 2x. Integer math truncates, so 25 becomes 37.
				if (ptz_h + ptz_h + zoom_h + zoom_h + focus_h * 2 + light_h * 2 > height) {
					// 放大1.5倍
					ptz_w = ptz_w * 3 / 2;
					ptz_h = ptz_h * 3 / 2;

					left_w = left_w * 3 / 2;
					left_h = left_h * 3 / 2;
					right_w = right_w * 3 / 2;
					right_h = right_h * 3 / 2;

					zoom_w = zoom_w * 3 / 2;
					zoom_h = zoom_h * 3 / 2;

					focus_w = focus_w * 3 / 2;
					focus_h = focus_h * 3 / 2;
					light_w = light_w * 3 / 2;
					light_h = light_h * 3 / 2;

					powScale = 1;

					System.out.println("ptz Control scale 1.5");
				} else {
					// 放大2倍
					ptz_w *= 2;
					ptz_h *= 2;

					left_w *= 2;
					left_h *= 2;
					right_w *= 2;
					right_h *= 2;

					zoom_w *= 2;
					zoom_h *= 2;

					focus_w *= 2;
					focus_h *= 2;
					light_w *= 2;
					light_h *= 2;

					powScale = 2;

					System.out.println("ptz Control scale 2.0");
				}
				ptz = ImageScaler.zoom(ptz, ptz_w, ptz_h);
				left = ImageScaler.zoom(left, left_w, left_h);
				right = ImageScaler.zoom(right, right_w, right_h);
				zoom = ImageScaler.zoom(zoom, zoom_w, zoom_h);
				focus = ImageScaler.zoom(focus, focus_w, focus_h);
				light = ImageScaler.zoom(light, light_w, light_h);
			} else {
				System.out.println("ptz Control scale 0");
			}

			// The panel is the ptz image width plus 10 px, full screen height and flush with the
			// right edge.
			panelWidth = ptz.getWidth() + 10;
			panelHeight = height;
			panelLeft = width - panelWidth;
			panelTop = 0;

			// [1]generate hot spots
			int hot_xy = 12; // 感应点的宽和高
			// hot space drift value
			int ptz_left_y = 11;
			int ptz_right_x = 25, ptz_right_y = 11;
			int ptz_up_x = 13;
			int ptz_down_x = 13, ptz_down_y = 25;
			int left_x = 2, left_y = 2;

			// Offsets grow with the icons and truncate: hot size 12, 18, 24; right and down
			// offsets 25, 37, 50; left and right y offsets 11, 16, 22.
			if (powScale == 1) {
				hot_xy = 18;
				// hot space drift value
				ptz_left_y = 16;
				ptz_right_x = 37;
				ptz_right_y = 16;

				ptz_up_x = 19;
				ptz_down_x = 19;
				ptz_down_y = 37;
				left_x = 3;
				left_y = 3;
			} else if (powScale == 2) {
				hot_xy = 24;
				// hot space drift value
				ptz_left_y = 22;
				ptz_right_x = 50;
				ptz_right_y = 22;

				ptz_up_x = 26;
				ptz_down_x = 26;
				ptz_down_y = 50;
				left_x = 4;
				left_y = 4;
			}
			
			// [2]draw background image
			panelImage = Image.createImage(panelWidth, panelHeight);
			Graphics g = panelImage.getGraphics();
			g.setColor(bgColor);
			g.fillRect(0, 0, panelWidth, height);

			// Centers the icon column; unscaled, ptz_w equals the image width and this is 5 px.
			int offset = (panelWidth - ptz_w) / 2;
			int top = 0;
			if (powScale == 1)
				top = 4;
			else if (powScale == 2)
				top = 15;
			else
				top = 8;
			// 纵向排列 ptz, zoom, focus, iris
			int gap=0, gap_t=0;
			// rect 1, ptz
			gap = (panelHeight - top - top - ptz_h - zoom_h * 3) / 4;
			gap_t = top;
			// Pane positions add the panel origin while drawImage uses image-local offsets, so
			// touch areas built from panes can be tested against raw pointer positions.
			paneX[0] = panelLeft + offset; paneY[0] = panelTop + gap_t;
			paneW[0] = ptz_w; paneH[0] = ptz_h;
			
			g.drawImage(ptz, offset, gap_t, 0); // x,y表示left-top坐标点
			
			setHotspot(0, paneX[0], paneY[0] + ptz_left_y, hot_xy, hot_xy); // left
			setHotspot(1, paneX[0] + ptz_right_x, paneY[0] + ptz_right_y, hot_xy, hot_xy); // right
			setHotspot(2, paneX[0] + ptz_up_x, paneY[0], hot_xy, hot_xy); // up
			setHotspot(3, paneX[0] + ptz_down_x, paneY[0] + ptz_down_y, hot_xy, hot_xy); // down

			int x=0,y=0;
			
			// rect 2, zoom
			gap_t = top + ptz_h  +  gap;
			x = left_x; y= left_y;
			// Arrows sit left_x, left_y inside the row, and each icon follows the previous one
			// with a 2 px gap.
			paneX[1] = panelLeft + offset  + x; paneY[1] =  panelTop +  gap_t;
			
			g.drawImage(left,x+offset, gap_t+y,0); // first
			setHotspot(4, paneX[1] , paneY[1] + y, left_w, left_h);

			x = x + left_w + 2;
			g.drawImage(zoom,x + offset,gap_t,0); // second

			x = x + zoom_w + 2;
			g.drawImage(right, x + offset, gap_t+y,0); // third
			// Subtracting left_x undoes the inset already in paneX[1], so the area lands on the
			// drawn arrow; left_w 16 and zoom_w 30 give x = 2 + 16 + 2 + 30 + 2 = 52.
			setHotspot(5, paneX[1] + x -left_x, paneY[1] + y, right_w, right_h);
			
			// The pane spans from the left arrow to the end of the right one: 52 + 16 - 2 = 66 px
			// with right_w 16.
			paneW[1] = x + right_w -left_x; paneH[1] = zoom_h;

			// rect 3, focus
			gap_t = gap_t + zoom_h + gap;
			x = left_x; y= left_y;
			paneX[2] = panelLeft + offset  + x; paneY[2] =  panelTop + gap_t;
			
			g.drawImage(left,x+offset, gap_t+y,0); // first
			setHotspot(6, paneX[2] , paneY[2] + y, left_w, left_h);

			x = x + left_w + 2;
			g.drawImage(focus,x+offset,gap_t,0); // second

			x = x + focus_w + 2;
			g.drawImage(right,x+offset, gap_t+y,0); // third
			setHotspot(7, paneX[2] + x -left_x, paneY[2] + y, right_w, right_h);
			
			paneW[2] = x + right_w -left_x; paneH[2] = focus_h;
			
			// rect 4, iris
			gap_t =gap_t + focus_h + gap ;
			x = left_x; y= left_y;
			paneX[3] = panelLeft + offset  + x; paneY[3] =  panelTop + gap_t;
			
			g.drawImage(left,x+offset, gap_t+y,0); // first
			setHotspot(8, paneX[3] , paneY[3] + y, left_w, left_h);

			x = x + left_w + 2;
			g.drawImage(light,x+offset,gap_t,0); // second

			x = x + light_w + 2;
			g.drawImage(right,x+offset, gap_t+y,0); // third
			setHotspot(9, paneX[3] + x -left_x, paneY[3] + y, right_w, right_h);
			
			paneW[3] = x + right_w -left_x; paneH[3] = light_h;
		} catch (Exception ex) {
			// A failure is only logged; fields already set keep their values.
			System.out.println("get ptz pane fail!");
			ex.printStackTrace();
		}
	}

	/**
	 * Areas are tried from 0 to 9 and the first containing the point wins; before the panel is
	 * built all are zero-sized at 0,0, so only that point hits, as 0.
	 */
	public final int findKey(int x, int y) {
		for (int i = 0; i < 10; i++) {
			int key = hitHotspot(x, y, i);
			if (key == i)
				return i;
		}

		return 0x0a;
	}

	private void setHotspot(int kind, int left, int top, int width, int height) {
		hotX[kind] = left;
		hotY[kind] = top;
		hotW[kind] = width;
		hotH[kind] = height;
	}

	private int hitHotspot(int x, int y, int kind) {
		// Bounds are inclusive, so an area at x 100 with width 12 accepts x from 100 to 112.
		if (x >= hotX[kind] && x <= hotX[kind] + hotW[kind] && y >= hotY[kind] && y <= hotY[kind] + hotH[kind])
			return kind;
		return 0x0a;
	}

	public final void paintPanel(Graphics g, int width, int height) {
		if (panelImage == null)
			buildPanel(width, height);
		// Still null after a failed build, so nothing is drawn.
		if(panelImage == null) return;

		g.drawImage(panelImage, panelLeft, panelTop, 0);

		// draw pressed key
		if (keyPressed) {
			if (pressedKey < 10) {
				System.out.println("Draw Press key = "+String.valueOf(pressedKey));
				int x = hotX[pressedKey]; int y = hotY[pressedKey];
				int w = hotW[pressedKey]; int h = hotH[pressedKey];
				int num=0;

				// A two-pixel sunken bevel: light grey on the right and bottom edges, dark grey on
				// the left and top.
				g.setStrokeStyle(Graphics.SOLID);
				g.setColor(0xdadada); // 浅灰
				num = 2;
				for (int i = 0; i < num; i++) {
					g.drawLine(x + w - i, y, x + w - i, y + h);
				}
				for (int j = 0; j < num; j++) {
					g.drawLine(x + w, y + h - j, x, y + h - j);
				}

				g.setColor(0x808080); // 深灰
				for (int i = 0; i < num; i++) {
					g.drawLine(x + i, y, x + i, y + h);
				}
				for (int j = 0; j < num; j++) {
					g.drawLine(x, y + j, x + w, y + j);
				}
			}
		}
	}

	public final void drawFocus(Graphics g) {
		g.setColor(0xff0000);
		// The index wraps, 4 to 0 and -1 to 3, so callers can step it up or down freely.
		if (focusIndex > 3)
			focusIndex = 0;
		if (focusIndex < 0)
			focusIndex = 3;

		// Only the ptz pane shows the highlight state, dotted until focusHighlighted is set; every
		// frame sits 2 px outside its pane.
		if (focusIndex == 0) { // PTZ, 选中时实线
			if (focusHighlighted)
				g.setStrokeStyle(Graphics.SOLID);
			else
			{	// draw only line. use 虚线
				g.setStrokeStyle(Graphics.DOTTED);
			}
			g.drawRect(paneX[0]-2,paneY[0]-2, paneW[0]+4,paneH[0]+4);
			
		} else if (focusIndex == 1) { // 变倍 放大， 缩小
			g.setStrokeStyle(Graphics.SOLID);
			g.drawRect(paneX[1]-2, paneY[1]-2, paneW[1]+4, paneH[1]+4);
			
		} else if (focusIndex == 2) { // focus 近,远
			g.setStrokeStyle(Graphics.SOLID);
			g.drawRect(paneX[2]-2, paneY[2]-2, paneW[2]+4, paneH[2]+4);

		} else if (focusIndex == 3) { // 光圈 大，小
			g.setStrokeStyle(Graphics.SOLID);
			g.drawRect(paneX[3]-2, paneY[3]-2, paneW[3]+4, paneH[3]+4);
		} else {
			if (focusHighlighted)
				g.setStrokeStyle(Graphics.SOLID);
			else
			{	// draw only line. use 虚线
				g.setStrokeStyle(Graphics.DOTTED);
			}
			g.drawRect(paneX[0]-2,paneY[0]-2, paneW[0]+4,paneH[0]+4);
		}
	}

	public final void resetFocus() {
		focusIndex = 0;
		focusHighlighted = false;
	}

}
