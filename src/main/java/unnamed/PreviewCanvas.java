/*
 * Shows decoded camera frames on a canvas, centring frames that fit and scaling larger ones down
 * through ImageScaler, and draws decoding progress, a centred message and an optional PtzControl
 * panel over them. setPreviewFrame supplies each frame and ends the progress display, while
 * appendProgress and updateProgress grow the dot line before that first frame. With the panel
 * shown, key and pointer events go through handleKey and handlePointer. These keep PtzControl's
 * focus row, highlight and pressed hotspot in step and send the controller a command code with
 * action 1 on press and 0 on release. clearPreview returns the canvas to its state before the
 * first frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class PreviewCanvas extends Canvas {

    /**
     * Receives sendControl and sendPtz calls; its router handles the menu commands and its
     * frameTicker drives the progress dots.
     */
    private PlayerController controller = null;
    /**
     * Most recent frame as packed RGB ints, rows frameWidth long; null until the first frame and
     * after clearPreview, when paint only fills the background.
     */
    private int[] pixels = null;

    // 在画面中央显示的文字
    private String overlayText = null;

    // 解码进度文字
    private StringBuffer statusText = null;

    // 是否已收到第一帧图像；收到后不再显示解码进度
    private boolean decodeDone = false;

    // 一行内可显示的进度符号的最大数量
    private int dotWidth = 0;

    /**
     * Left inset of the progress line; updateProgress reserves the same amount on the right.
     */
    private int textMargin = 10;
    /**
     * Fill colour for canvas areas no frame covers; in setColor's 0xRRGGBB form this is blue.
     */
    private int background = 0xFF;
    /**
     * Size of the last frame; paint compares it with the canvas size to choose between centring
     * and scaling.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * 画面的宽度
     */
    public int canvasWidth;
    /**
     * 画面的高度
     */
    public int canvasHeight;

    /**
     * 是否显示云台控制面板
     */
    private boolean overlayVisible = false;
    //云台控制面板
    private PtzControl ptzControl = null;

    /**
     * Scales frames that are larger than the canvas; its buffers are prepared once, in the
     * constructor.
     */
    private ImageScaler scaler = null;

    /**
     * The canvas size is captured once here and used by every later layout calculation; the panel
     * and scaler exist before any frame can arrive.
     */
    public PreviewCanvas(final PlayerController controller) {
        this.controller = controller;
        frameWidth = 0;
        frameHeight = 0;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        setTitle("Preview camera");
        addCommand(CommandHandler.ptzCommand);
        addCommand(CommandHandler.pauseCommand);
        addCommand(CommandHandler.backCommand);
        setCommandListener(controller.router);
        ptzControl = new PtzControl(this);
        scaler = new ImageScaler();
        scaler.ensureBuffers();
    }

    /**
     * Set overlay text and show it
     */
    public final void setOverlayText(final String text) {
        this.overlayText = text;
        repaint();
    }

    /**
     * Sends control code 1 and swaps the pause command for play, so the menu offers the opposite
     * action; play below mirrors this with code 0.
     */
    public final void pause() {
        controller.sendControl(1);
        removeCommand(CommandHandler.pauseCommand);
        addCommand(CommandHandler.playCommand);
    }

    public final void play() {
        controller.sendControl(0);
        removeCommand(CommandHandler.playCommand);
        addCommand(CommandHandler.pauseCommand);
    }

    /**
     * When the frame is at least as wide as the canvas its position does not depend on the panel,
     * so only the panel rectangle is repainted; if the panel image is not loaded yet, the whole
     * canvas is redrawn.
     */
    public final void toggleOverlay() {
        overlayVisible = !overlayVisible;
        // A picture narrower than the canvas is centred beside the panel, so it moves too.
        if (ptzControl.panelImage != null && canvasWidth <= frameWidth) {
            repaint(
                    ptzControl.panelLeft, ptzControl.panelTop,
                    ptzControl.panelWidth, ptzControl.panelHeight);
        } else {
            repaint();
        }
    }

    // 重载的Canvas的重绘函数
    public final void paint(final Graphics g) {
        // Layout example: a 176x144 frame on a 240x320 canvas fits, so the background is filled
        // and the frame drawn at x=(240-176)/2=32, y=(320-144)/2=88; with a 60-pixel-wide panel
        // shown, x becomes (240-176-60)/2=2.
        if (pixels != null) {
            try {
                // Each paint dimension is the smaller of canvas and frame; if either is below the
                // frame's size the whole frame is scaled to it, e.g. 352x288 on 240x320 becomes
                // 240x288 drawn at 0,0.
                int x = 0;
                int y = 0;
                //屏幕小，取屏幕区域
                final int paintWidth =
                        canvasWidth > frameWidth ? frameWidth : canvasWidth;
                final int paintHeight = canvasHeight > frameHeight ?
                        frameHeight : canvasHeight;
                //屏幕大，图片小
                if (canvasWidth > frameWidth ||
                        canvasHeight > frameHeight) {
                    // The fill comes first, so canvas areas left uncovered by a smaller frame are
                    // cleared before the frame is drawn.
                    g.setColor(background);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                }
                if (paintWidth == frameWidth &&
                        paintHeight == frameHeight) {
                    //居中显示
                    if (canvasWidth > frameWidth) {
                        if (overlayVisible) {
                            x = (canvasWidth - frameWidth - ptzControl.panelWidth) / 2;
                        } else {
                            x = (canvasWidth - frameWidth) / 2;
                        }
                        // Clamped so a wide panel cannot push the frame past the left edge.
                        if (x < 0) x = 0;
                    }
                    if (canvasHeight > frameHeight) {
                        y = (canvasHeight - frameHeight) / 2;
                    }
                    g.drawRGB(pixels, 0, paintWidth, x, y, paintWidth, paintHeight, false);
                } else {
                    // Nothing is drawn for this frame when the scaler leaves scaled null.
                    scaler.scale(pixels, frameWidth, frameHeight, paintWidth, paintHeight);
                    if (scaler.scaled != null) {
                        g.drawRGB(scaler.scaled, 0, paintWidth, x, y, paintWidth, paintHeight, false);
                    }
                }
            } catch (Exception e) {
                // Drawing errors are printed and swallowed, so the panel and text layers below are
                // still painted.
                e.printStackTrace();
            }
        } else {
            g.setColor(background);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }

        // The panel and its focus mark are drawn over the frame and under the text layers.
        if (overlayVisible) {
            ptzControl.paintPanel(g, canvasWidth, canvasHeight);
            ptzControl.drawFocus(g);
        }

        // Until the first frame arrives, a red "Decoding" label sits at mid-height with the dot
        // string 4 pixels to its right.
        if (!decodeDone) {
            final Font font = g.getFont();
            final String progressText = "Decoding";

            g.setColor(0xFF0000);
            int x = textMargin;
            int y = canvasHeight / 2;
            g.drawString(progressText, x, y, 0);
            x += font.stringWidth(progressText);
            x += 4;//Dots margin.

            if (statusText != null) {
                g.drawString(statusText.toString(), x, y, 0);
            }

        }

        // The message is centred horizontally, 32 pixels below the progress line's height.
        if (overlayText != null) {
            final Font font = g.getFont();
            final int textWidth = font.stringWidth(overlayText);

            g.setColor(0xFF0000);
            g.drawString(overlayText, (canvasWidth - textWidth) / 2, canvasHeight / 2 + 32, 0);
        }

    }

    /**
     * 将预览画面复位
     */
    public final void clearPreview() {
        // Clearing decodeDone brings the progress line back for the next stream; the frame size is
        // kept until the next frame replaces it.
        pixels = null;
        overlayText = null;
        overlayVisible = false;
        decodeDone = false;
        ptzControl.resetFocus();
        repaint();
    }

    // 接收一张图片用于播放在画面上
    public final void setPreviewFrame(final int[] argbData,
                                      final int width,
                                      final int height) {
        if (frameWidth != width || frameHeight != height) {
            frameWidth = width;
            frameHeight = height;
        }

        // 第一次接收到图片后就设置解码完成。
        if (!decodeDone) {
            decodeDone = true;
            statusText = null;
        }

        // Only the array reference is kept, so paint shows whatever the array holds when it runs.
        this.pixels = argbData;

        repaint();
    }

    /**
     * Star toggles the panel, and the same press then reaches handleKey if the panel is now
     * visible; pressedKey is reset to 10 (none) so handleKey can record the hotspot this key acts
     * on.
     */
    public final void keyPressed(final int keyCode) {
        if (keyCode == KEY_STAR) {
            toggleOverlay();
        }

        if (overlayVisible) {
            ptzControl.keyPressed = true;
            ptzControl.pressedKey = 10;

            // Only the panel rectangle is repainted, and only when handleKey reports a change.
            if (handleKey(getGameAction(keyCode), false)) {
                repaint(
                        ptzControl.panelLeft, ptzControl.panelTop,
                        ptzControl.panelWidth, ptzControl.panelHeight);
            }
        }

    }

    /**
     * The release runs the same key through handleKey with action 0, then keyPressed and
     * pressedKey go back to their idle values.
     */
    public final void keyReleased(final int keyCode) {
        if (overlayVisible) {
            if (handleKey(getGameAction(keyCode), true)) {
                repaint(
                        ptzControl.panelLeft, ptzControl.panelTop,
                        ptzControl.panelWidth, ptzControl.panelHeight);
            }
            ptzControl.keyPressed = false;
            ptzControl.pressedKey = 10;
        }
    }

    /**
     * Repeats are only logged; a command started by a press stays active until the release sends
     * action 0.
     */
    public final void keyRepeated(final int keyCode) {
        if (overlayVisible) {
            System.out.println("keyRepeated");
        }
    }

    /**
     * Any value from findKey that handlePointer does not list falls to its default case, which
     * does nothing on a press.
     */
    public final void pointerPressed(final int x,
                                     final int y) {
        if (overlayVisible) {
            ptzControl.keyPressed = true;
            ptzControl.pressedKey = 10;

            if (handlePointer(ptzControl.findKey(x, y), false)) {
                repaint(
                        ptzControl.panelLeft, ptzControl.panelTop,
                        ptzControl.panelWidth, ptzControl.panelHeight);
            }
        }

    }

    public final void pointerReleased(final int x,
                                      final int y) {
        if (overlayVisible) {
            // Released away from the pressed hotspot, the default branch stops what the press started.
            final int type = ptzControl.findKey(x, y);
            if (handlePointer(type == ptzControl.pressedKey ? type : 10, true)) {
                repaint(
                        ptzControl.panelLeft, ptzControl.panelTop,
                        ptzControl.panelWidth, ptzControl.panelHeight);
            }
            // Cleared only after handlePointer, which reads the hotspot recorded at press time to
            // send the matching release.
            ptzControl.keyPressed = false;
            ptzControl.pressedKey = 10;
        }
    }

    /**
     * Dragging is only logged; the command started by the press keeps running until the pointer is
     * released.
     */
    public final void pointerDragged(final int x,
                                     final int y) {
        if (overlayVisible) {
            final int type = ptzControl.findKey(x, y);
            System.out.println("pointerDragged x = " + String.valueOf(x) + " y = " + String.valueOf(y) + " type = " + String.valueOf(type));
        }

    }

    /**
     * Focus rows are 0..3: on row 0, UP and DOWN send commands only while the row is highlighted,
     * otherwise a press moves the focus row; LEFT and RIGHT send one code per row; FIRE toggles
     * row 0's highlight. action is 1 on press and 0 on release, and a true result tells the caller
     * to repaint the panel.
     */
    private boolean handleKey(final int gameAction, final boolean up) {
        boolean result = true;
        final int action = up ? 0 : 1;

        switch (gameAction) {
            case UP:
                if (ptzControl.focusIndex == 0 && ptzControl.focusHighlighted) {
                    controller.sendPtz(5, action);
                    // pressedKey uses the same hotspot numbers as handlePointer, so key and touch
                    // input mark the same button.
                    ptzControl.pressedKey = 2;
                } else if (!up) {
                    // Focus moves on the press only; the release of a focus-moving key returns
                    // false and needs no repaint.
                    --ptzControl.focusIndex;
                } else result = false;
                break;
            case DOWN:
                if (ptzControl.focusIndex == 0 && ptzControl.focusHighlighted) {
                    controller.sendPtz(6, action);
                    ptzControl.pressedKey = 3;
                } else if (!up) {
                    ++ptzControl.focusIndex;
                } else result = false;
                break;
            case LEFT:
                if (ptzControl.focusIndex == 0) {
                    controller.sendPtz(8, action);
                    ptzControl.pressedKey = 0;
                } else if (ptzControl.focusIndex == 1) {
                    controller.sendPtz(16, action);
                    ptzControl.pressedKey = 4;
                } else if (ptzControl.focusIndex == 2) {
                    controller.sendPtz(2, action);
                    ptzControl.pressedKey = 6;
                } else if (ptzControl.focusIndex == 3) {
                    controller.sendPtz(4, action);
                    ptzControl.pressedKey = 8;
                }
                break;
            case RIGHT:
                if (ptzControl.focusIndex == 0) {
                    controller.sendPtz(7, action);
                    ptzControl.pressedKey = 1;
                } else if (ptzControl.focusIndex == 1) {
                    controller.sendPtz(17, action);
                    ptzControl.pressedKey = 5;
                } else if (ptzControl.focusIndex == 2) {
                    controller.sendPtz(1, action);
                    ptzControl.pressedKey = 7;
                } else if (ptzControl.focusIndex == 3) {
                    controller.sendPtz(3, action);
                    ptzControl.pressedKey = 9;
                }
                break;
            case FIRE:
                // Only the press toggles the highlight, and only on row 0; a FIRE release needs no
                // repaint.
                if (!up) {
                    if (ptzControl.focusIndex == 0) {
                        ptzControl.focusHighlighted = !ptzControl.focusHighlighted;
                    }
                } else result = false;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Hotspots 0..9 send the same codes as the matching keys in handleKey. A press also records
     * the hotspot and moves the focus to its row, highlighting it only for row 0.
     */
    private boolean handlePointer(final int type, final boolean up) {
        final int action = up ? 0 : 1;

        switch (type) {
            case 0:
                if (!up) {
                    ptzControl.pressedKey = 0;
                    setSelection(0, true);
                }
                controller.sendPtz(
                        8,
                        action);
                break;
            case 1:
                if (!up) {
                    ptzControl.pressedKey = 1;
                    setSelection(0, true);
                }
                controller.sendPtz(
                        7,
                        action);
                break;
            case 2:
                if (!up) {
                    ptzControl.pressedKey = 2;
                    setSelection(0, true);
                }
                controller.sendPtz(
                        5,
                        action);
                break;
            case 3:
                if (!up) {
                    ptzControl.pressedKey = 3;
                    setSelection(0, true);
                }
                controller.sendPtz(
                        6,
                        action);
                break;
            case 4:
                if (!up) {
                    ptzControl.pressedKey = 4;
                    setSelection(1, false);
                }
                controller.sendPtz(
                        16,
                        action);
                break;
            case 5:
                if (!up) {
                    ptzControl.pressedKey = 5;
                    setSelection(1, false);
                }
                controller.sendPtz(
                        17,
                        action);
                break;
            case 6:
                if (!up) {
                    ptzControl.pressedKey = 6;
                    setSelection(2, false);
                }
                controller.sendPtz(
                        2,
                        action);
                break;
            case 7:
                if (!up) {
                    ptzControl.pressedKey = 7;
                    setSelection(2, false);
                }
                controller.sendPtz(
                        1,
                        action);
                break;
            case 8:
                if (!up) {
                    ptzControl.pressedKey = 8;
                    setSelection(3, false);
                }
                controller.sendPtz(
                        4,
                        action);
                break;
            case 9:
                if (!up) {
                    ptzControl.pressedKey = 9;
                    setSelection(3, false);
                }
                controller.sendPtz(
                        3,
                        action);
                break;
            default:
                // Each pressedKey value maps to the same code its case above sends; a press that
                // lands here sends nothing and leaves pressedKey at the caller's reset value.
                if (up) {
                    if (ptzControl.pressedKey == 0) {
                        controller.sendPtz(8, action);
                    } else if (ptzControl.pressedKey == 1) {
                        controller.sendPtz(7, action);
                    } else if (ptzControl.pressedKey == 2) {
                        controller.sendPtz(5, action);
                    } else if (ptzControl.pressedKey == 3) {
                        controller.sendPtz(6, action);
                    } else if (ptzControl.pressedKey == 4) {
                        controller.sendPtz(16, action);
                    } else if (ptzControl.pressedKey == 5) {
                        controller.sendPtz(17, action);
                    } else if (ptzControl.pressedKey == 6) {
                        controller.sendPtz(2, action);
                    } else if (ptzControl.pressedKey == 7) {
                        controller.sendPtz(1, action);
                    } else if (ptzControl.pressedKey == 8) {
                        controller.sendPtz(4, action);
                    } else if (ptzControl.pressedKey == 9) {
                        controller.sendPtz(3, action);
                    }
                }
                break;
        }
        // 10表示没有按下任何按钮
        return ptzControl.pressedKey != 10;
    }

    /**
     * Sets the focus row, highlighting it when state is true and clearing the highlight when it is
     * false.
     */
    private void setSelection(final int index, final boolean state) {
        if (ptzControl.focusIndex != index) {
            ptzControl.focusIndex = index;
        }
        if (!state) {
            ptzControl.focusHighlighted = false;
        } else {
            if (!ptzControl.focusHighlighted) {
                ptzControl.focusHighlighted = true;
            }
        }
    }

    /**
     * 追加一段进度符号；进度计数为0时清空。
     */
    public final void appendProgress() {
        // A ticker frame of 0 clears the dots so the line starts again; every other tick adds one
        // " ..." group.
        if (!decodeDone) {
            if (statusText == null) {
                statusText = new StringBuffer();
            }

            if (controller.frameTicker.frame == 0) {
                statusText.delete(0, statusText.length());
            } else {
                statusText.append(" ...");
            }
            repaint();
        }
    }

    /**
     * Works out once how many " ..." groups fit beside "Decoding" within the margins, using an
     * off-screen image only to get a Graphics font, then passes 0 and that count to the ticker's
     * setFrameRange. Example: a 240-pixel canvas leaves 220 pixels; if "Decoding" is 60 and " ..."
     * is 15 pixels wide, dotWidth=(220-60)/15=10. A result of 0 is computed again on the next
     * call.
     */
    public final void updateProgress() {
        if (dotWidth == 0) {
            final int textWidth = canvasWidth - textMargin * 2;
            final Image dotsImage =  Image.createImage(textWidth, 32);
            final Graphics dotsGraphics = dotsImage.getGraphics();

            final Font font = dotsGraphics.getFont();
            final int stringWidth = font.stringWidth("Decoding");

            dotWidth = (textWidth - stringWidth) / font.stringWidth(" ...");
        }

        controller.frameTicker.setFrameRange(0, dotWidth);
    }
}
