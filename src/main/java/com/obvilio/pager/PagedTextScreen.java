/*
 * Wraps a message into lines that fit the screen, draws a window of them with an optional scroll
 * bar and soft-key labels, and turns directional input into scrolling or game actions. The
 * screenMode field decides what paint draws and how it reacts. Mode 0 reloads the offer text and
 * moves to mode 1, which offers purchase or restart. Mode 2 shows the waiting message, and modes 3
 * and 4 show text with a single continue key. Input is read through stage.getDirection inside
 * paint, so key handling happens during painting.
 */
package com.obvilio.pager;

import com.obvilio.battle.GameStage;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedTextScreen {
	private int			screenMode;			// 当前模式
	/**
	 * Starts at 0, and layoutText adds half of the leftover text-area height to it on each call;
	 * drawText uses it as the top of the first line.
	 */
	private int			yOffset;			// 顶部留白边界
	/**
	 * Index of the first visible line, kept between 0 and lines.size() - visibleLines by scrollUp
	 * and scrollDown.
	 */
	private int			scrollIndex;		// 文本渲染相关
	private int			visibleLines;		// 文本渲染相关
	private int			lineHeight;			// 文本渲染相关
	private final GameStage	stage;			// 所属的游戏
	private final Vector	lines = new Vector();	// 排版后的文本行
	private final Font		font;				// 文本字体
	private final int		width;				// 屏幕宽度
	private final int		height;				// 屏幕高度
	private final String	offerText;			// 购买提示内容
	private final String	waitingMessage;		// 请求支付中显示的消息

	public PagedTextScreen(GameStage stage, Font font, int width, int height, String offerText, String waitingMessage) {
		this.stage = stage;
		this.font = font;
		this.width = width;
		this.height = height;
		this.offerText = offerText;
		this.waitingMessage = waitingMessage;
	}

	public final void reset() {
		clearContent();
	}

	/**
	 * 显示询问窗口
	 * 
	 * @param text 提示内容
	 */
	public final void showPrompt(String text) {
		screenMode = 3;
		stage.flushCanvas();
		StringBuffer strBuff = new StringBuffer();
		if (text != null && text.length() > 0) {
			strBuff.append(text);
		}
		layoutText(strBuff.toString());
	}

	/**
	 * 显示信息窗口
	 * 
	 * @param message 提示内容
	 */
	public final void showInfo(String message) {
		screenMode = 4;
		stage.flushCanvas();
		StringBuffer strBuff = new StringBuffer();
		if (message != null && message.length() > 0) {
			strBuff.append(message);
		}
		layoutText(strBuff.toString());
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);
		switch (screenMode) {

		case 0:	// 空白窗口模式
			// Without text to show, the offer text is laid out and the mode becomes 1, so the next
			// paint draws the offer screen.
			clearContent();
			break;

		case 1:	// 提示窗口模式
			drawText(g);
			drawButtons(g, "确定", "返回");
			switch (stage.getDirection()) {

			case 2:	// 上
				scrollUp();
				break;

			case 3:	// 下
				scrollDown();
				break;

			case 0:	// 左键
				stage.purchaseByFeeType();
				screenMode = 2;
				break;

			case 1:	// 右键
				stage.restartGame();
				screenMode = 4;
				stage.flushCanvas();
				break;
			}
			break;

		case 4:	// 信息窗口模式
			drawText(g);
			drawButtons(g, "继续", null);
			switch (stage.getDirection()) {

			case 2:
				scrollUp();
				return;

			case 3:
				scrollDown();
				break;

			default:
				return;

			case 0:
				stage.enterOrExit(false);
				return;
			}
			break;

		case 2:	// 请求支付中模式
			g.setColor(0xFFFFFF);
			g.drawString(waitingMessage, width / 2, height / 2,
					Graphics.HCENTER | Graphics.TOP);
			break;

		case 3: // 等待异步消息模式
			drawText(g);
			drawButtons(g, "继续", null);
			switch (stage.getDirection()) {

			case 2:
				scrollUp();
				break;

			case 3:
				scrollDown();
				break;

			case 0:
				stage.enterOrExit(true);
				break;
			}
			break;
		}
	}

	/**
	 * 清除显示内容，并回到提示窗口模式
	 */
	private void clearContent() {
		layoutText(offerText);
		stage.flushCanvas();
		screenMode = 1;
	}

	/**
	 * 对文本内容进行排版，包括换行，具体位置，和是否需要滚动条
	 * 
	 * @param string 文本内容
	 */
	private void layoutText(String string) {
		lines.removeAllElements();
		scrollIndex = visibleLines = 0;
		// Adds one pixel of spacing between lines.
		lineHeight = font.getHeight() + 1;
		// 可用于显示文字的高度
		int space = height - (yOffset << 1) - lineHeight - 3;
		// The usable space takes off both margins, one line for the button row and 3 pixels; for
		// example, height 160, yOffset 0 and lineHeight 13 give 144, which is 11 lines with 1
		// pixel left over.
		visibleLines = space / lineHeight;
		yOffset += space % lineHeight / 2;
		int j = 0;
		int i = 1;
		// Grows the substring from j until it is wider than the width less 3 pixels per side, then
		// emits it without its last character, which is the last part that fit.
		for (; i < string.length(); i++) {
			if (font.substringWidth(string, j, i - j) > width
					- (3 << 1)) {
				lines.addElement(string.substring(j, i - 1));
				j = i - 1;
			}
		}
		// Adds the unwrapped tail; an empty string still gives one empty line, because i starts at
		// 1.
		if (i > j) {
			lines.addElement(string.substring(j));
		}
		// Stops drawText from indexing past the last line when the text is shorter than the
		// window.
		if (visibleLines > lines.size()) {
			visibleLines = lines.size();
		}
	}

	/**
	 * 向上翻卷文本，即查看前一行
	 */
	private void scrollUp() {
		if (scrollIndex > 0) {
			scrollIndex--;
		}
		stage.flushCanvas();
	}

	/**
	 * 向下翻卷文本，即查看后一行
	 */
	private void scrollDown() {
		if (scrollIndex < lines.size() - visibleLines) {
			scrollIndex++;
		}
		stage.flushCanvas();
	}

	/**
	 * 渲染解析过的文字内容
	 * 
	 * @param g 渲染接口
	 */
	private void drawText(Graphics g) {
		g.setColor(0xFFFFFF);
		for (int i = 0; i < visibleLines; i++) {
			g.drawString((String) lines.elementAt(scrollIndex + i),
					3, yOffset + i * lineHeight,
					Graphics.LEFT | Graphics.TOP);
		}
		// 在消息内容超出上限时，显示滚动条
		if (visibleLines < lines.size()) {
			g.drawLine(width - 3, 3, width - 3,
					height - lineHeight - 5);
			// The thumb scales scrollIndex across a track of height - lineHeight - 8 pixels; with
			// 20 lines, 11 visible and a 139-pixel track, index 9 puts it at 3 + 9*139/9 = 142.
			g.fillRect(width - 5,
					3 + scrollIndex
							* (height - lineHeight - 5 - 3)
							/ (lines.size() - visibleLines), 4, 2);
		}
	}

	/**
	 * 渲染按钮文字
	 * 
	 * @param g 渲染接口
	 * @param leftButton 左键文字内容
	 * @param rightButton 右键文字内容
	 */
	private void drawButtons(Graphics g, String leftButton, String rightButton) {
		g.setColor(0xFFFFFF);
		g.drawString(leftButton, 1, height - 1,
				Graphics.LEFT | Graphics.BOTTOM);
		if (rightButton != null) {
			g.drawString(rightButton, width - 1, height - 1, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
