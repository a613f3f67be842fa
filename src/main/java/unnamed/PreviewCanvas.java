package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class PreviewCanvas extends Canvas {

    private PlayerController controller = null;
    private int[] pixels = null;

    // 在画面中央显示的文字
    private String overlayText = null;

    // 解码进度文字
    private StringBuffer statusText = null;

    // 是否已收到第一帧图像；收到后不再显示解码进度
    private boolean decodeDone = false;

    // 一行内可显示的进度符号的最大数量
    private int dotWidth = 0;

    private int textMargin = 10;
    private int background = 0xFF;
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
    private PtzControl cursor = null;

    private ImageScaler scaler = null;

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
        cursor = new PtzControl(this);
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

    public final void toggleOverlay() {
        overlayVisible = !overlayVisible;
        // A picture narrower than the canvas is centred beside the panel, so it moves too.
        if (cursor.panelImage != null && canvasWidth <= frameWidth) {
            repaint(
                    cursor.panelLeft, cursor.panelTop,
                    cursor.panelWidth, cursor.panelHeight);
        } else {
            repaint();
        }
    }

    // 重载的Canvas的重绘函数
    public final void paint(final Graphics g) {
        if (pixels != null) {
            try {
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
                    g.setColor(background);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                }
                if (paintWidth == frameWidth &&
                        paintHeight == frameHeight) {
                    //居中显示
                    if (canvasWidth > frameWidth) {
                        if (overlayVisible) {
                            x = (canvasWidth - frameWidth - cursor.panelWidth) / 2;
                        } else {
                            x = (canvasWidth - frameWidth) / 2;
                        }
                        if (x < 0) x = 0;
                    }
                    if (canvasHeight > frameHeight) {
                        y = (canvasHeight - frameHeight) / 2;
                    }
                    g.drawRGB(pixels, 0, paintWidth, x, y, paintWidth, paintHeight, false);
                } else {
                    scaler.scale(pixels, frameWidth, frameHeight, paintWidth, paintHeight);
                    if (scaler.scaled != null) {
                        g.drawRGB(scaler.scaled, 0, paintWidth, x, y, paintWidth, paintHeight, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            g.setColor(background);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }

        if (overlayVisible) {
            cursor.paintPanel(g, canvasWidth, canvasHeight);
            cursor.drawFocus(g);
        }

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
        pixels = null;
        overlayText = null;
        overlayVisible = false;
        decodeDone = false;
        cursor.resetFocus();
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

        this.pixels = argbData;

        repaint();
    }

    public final void keyPressed(final int keyCode) {
        if (keyCode == KEY_STAR) {
            toggleOverlay();
        }

        if (overlayVisible) {
            cursor.keyPressed = true;
            cursor.pressedKey = 10;

            if (handleKey(getGameAction(keyCode), false)) {
                repaint(
                        cursor.panelLeft, cursor.panelTop,
                        cursor.panelWidth, cursor.panelHeight);
            }
        }

    }

    public final void keyReleased(final int keyCode) {
        if (overlayVisible) {
            if (handleKey(getGameAction(keyCode), true)) {
                repaint(
                        cursor.panelLeft, cursor.panelTop,
                        cursor.panelWidth, cursor.panelHeight);
            }
            cursor.keyPressed = false;
            cursor.pressedKey = 10;
        }
    }

    public final void keyRepeated(final int keyCode) {
        if (overlayVisible) {
            System.out.println("keyRepeated");
        }
    }

    public final void pointerPressed(final int x,
                                     final int y) {
        if (overlayVisible) {
            cursor.keyPressed = true;
            cursor.pressedKey = 10;

            if (handlePointer(cursor.findKey(x, y), false)) {
                repaint(
                        cursor.panelLeft, cursor.panelTop,
                        cursor.panelWidth, cursor.panelHeight);
            }
        }

    }

    public final void pointerReleased(final int x,
                                      final int y) {
        if (overlayVisible) {
            // Released away from the pressed hotspot, the default branch stops what the press started.
            final int type = cursor.findKey(x, y);
            if (handlePointer(type == cursor.pressedKey ? type : 10, true)) {
                repaint(
                        cursor.panelLeft, cursor.panelTop,
                        cursor.panelWidth, cursor.panelHeight);
            }
            cursor.keyPressed = false;
            cursor.pressedKey = 10;
        }
    }

    public final void pointerDragged(final int x,
                                     final int y) {
        if (overlayVisible) {
            final int type = cursor.findKey(x, y);
            System.out.println("pointerDragged x = " + String.valueOf(x) + " y = " + String.valueOf(y) + " type = " + String.valueOf(type));
        }

    }

    private boolean handleKey(final int gameAction, final boolean up) {
        boolean result = true;
        final int action = up ? 0 : 1;

        switch (gameAction) {
            case UP:
                if (cursor.focusIndex == 0 && cursor.focusHighlighted) {
                    controller.sendPtz(5, action);
                    cursor.pressedKey = 2;
                } else if (!up) {
                    --cursor.focusIndex;
                } else result = false;
                break;
            case DOWN:
                if (cursor.focusIndex == 0 && cursor.focusHighlighted) {
                    controller.sendPtz(6, action);
                    cursor.pressedKey = 3;
                } else if (!up) {
                    ++cursor.focusIndex;
                } else result = false;
                break;
            case LEFT:
                if (cursor.focusIndex == 0) {
                    controller.sendPtz(8, action);
                    cursor.pressedKey = 0;
                } else if (cursor.focusIndex == 1) {
                    controller.sendPtz(16, action);
                    cursor.pressedKey = 4;
                } else if (cursor.focusIndex == 2) {
                    controller.sendPtz(2, action);
                    cursor.pressedKey = 6;
                } else if (cursor.focusIndex == 3) {
                    controller.sendPtz(4, action);
                    cursor.pressedKey = 8;
                }
                break;
            case RIGHT:
                if (cursor.focusIndex == 0) {
                    controller.sendPtz(7, action);
                    cursor.pressedKey = 1;
                } else if (cursor.focusIndex == 1) {
                    controller.sendPtz(17, action);
                    cursor.pressedKey = 5;
                } else if (cursor.focusIndex == 2) {
                    controller.sendPtz(1, action);
                    cursor.pressedKey = 7;
                } else if (cursor.focusIndex == 3) {
                    controller.sendPtz(3, action);
                    cursor.pressedKey = 9;
                }
                break;
            case FIRE:
                if (!up) {
                    if (cursor.focusIndex == 0) {
                        cursor.focusHighlighted = !cursor.focusHighlighted;
                    }
                } else result = false;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    private boolean handlePointer(final int type, final boolean up) {
        final int action = up ? 0 : 1;

        switch (type) {
            case 0:
                if (!up) {
                    cursor.pressedKey = 0;
                    setSelection(0, true);
                }
                controller.sendPtz(
                        8,
                        action);
                break;
            case 1:
                if (!up) {
                    cursor.pressedKey = 1;
                    setSelection(0, true);
                }
                controller.sendPtz(
                        7,
                        action);
                break;
            case 2:
                if (!up) {
                    cursor.pressedKey = 2;
                    setSelection(0, true);
                }
                controller.sendPtz(
                        5,
                        action);
                break;
            case 3:
                if (!up) {
                    cursor.pressedKey = 3;
                    setSelection(0, true);
                }
                controller.sendPtz(
                        6,
                        action);
                break;
            case 4:
                if (!up) {
                    cursor.pressedKey = 4;
                    setSelection(1, false);
                }
                controller.sendPtz(
                        16,
                        action);
                break;
            case 5:
                if (!up) {
                    cursor.pressedKey = 5;
                    setSelection(1, false);
                }
                controller.sendPtz(
                        17,
                        action);
                break;
            case 6:
                if (!up) {
                    cursor.pressedKey = 6;
                    setSelection(2, false);
                }
                controller.sendPtz(
                        2,
                        action);
                break;
            case 7:
                if (!up) {
                    cursor.pressedKey = 7;
                    setSelection(2, false);
                }
                controller.sendPtz(
                        1,
                        action);
                break;
            case 8:
                if (!up) {
                    cursor.pressedKey = 8;
                    setSelection(3, false);
                }
                controller.sendPtz(
                        4,
                        action);
                break;
            case 9:
                if (!up) {
                    cursor.pressedKey = 9;
                    setSelection(3, false);
                }
                controller.sendPtz(
                        3,
                        action);
                break;
            default:
                if (up) {
                    if (cursor.pressedKey == 0) {
                        controller.sendPtz(8, action);
                    } else if (cursor.pressedKey == 1) {
                        controller.sendPtz(7, action);
                    } else if (cursor.pressedKey == 2) {
                        controller.sendPtz(5, action);
                    } else if (cursor.pressedKey == 3) {
                        controller.sendPtz(6, action);
                    } else if (cursor.pressedKey == 4) {
                        controller.sendPtz(16, action);
                    } else if (cursor.pressedKey == 5) {
                        controller.sendPtz(17, action);
                    } else if (cursor.pressedKey == 6) {
                        controller.sendPtz(2, action);
                    } else if (cursor.pressedKey == 7) {
                        controller.sendPtz(1, action);
                    } else if (cursor.pressedKey == 8) {
                        controller.sendPtz(4, action);
                    } else if (cursor.pressedKey == 9) {
                        controller.sendPtz(3, action);
                    }
                }
                break;
        }
        // 10表示没有按下任何按钮
        return cursor.pressedKey != 10;
    }

    private void setSelection(final int index, final boolean state) {
        if (cursor.focusIndex != index) {
            cursor.focusIndex = index;
        }
        if (!state) {
            cursor.focusHighlighted = false;
        } else {
            if (!cursor.focusHighlighted) {
                cursor.focusHighlighted = true;
            }
        }
    }

    /**
     * 追加一段进度符号；进度计数为0时清空。
     */
    public final void appendProgress() {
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
