package com.obvilio.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.obvilio.engine.Phone;

import billing.BillingServer;

/** Issue 9: the gate past the free stage, the offer and the order through the billing stand-in. */
public class PurchaseTest {
	/** The stand-in with another answer: only test code makes it answer paid. */
	static class Answering extends BillingServer {
		private final String answer;

		Answering(String answer) throws IOException {
			super(18472);
			this.answer = answer;
		}

		protected String answer(String query) {
			return answer;
		}
	}

	private BillingServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private static int screenMode() throws Exception {
		return ((Integer) Phone.field(Phone.field(Phone.stage, "payScreen"), "screenMode")).intValue();
	}

	/**
	 * Level 5 unpaid, then 确定 (left soft key) on the offer; frames until the answer has left the
	 * waiting mode (2) and returns the text shown. The answer's text is laid out on the HTTP
	 * thread after the mode changes, so that is given time to end.
	 */
	private String order(BillingServer stand) throws Exception {
		server = stand;
		server.start();
		Phone.play(5);
		assertEquals("the offer instead of play", 29, GameStage.state);
		Phone.hold(Phone.SOFT_LEFT, 1);
		for (long end = System.currentTimeMillis() + 10000; screenMode() == 2 && System.currentTimeMillis() < end;) {
			Phone.frame(1);
			Thread.sleep(20);
		}
		Thread.sleep(200);
		Vector lines = (Vector) Phone.field(Phone.field(Phone.stage, "payScreen"), "lines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			text.append(lines.elementAt(i));
		}
		return text.toString();
	}

	@Test
	public void unpaidOrderShowsTheAnswerAndReturnsToTheOfferThenTheTitle() throws Exception {
		String shown = order(new BillingServer(18472));
		assertEquals("the answer is shown", 4, screenMode());
		assertTrue(shown, shown.indexOf("单机业务没有付费（状态码：1324）") >= 0);
		assertEquals(29, GameStage.state);
		assertEquals("no fee record", -1, Phone.stored("fee", 0));
		Phone.hold(Phone.SOFT_LEFT, 1);
		assertEquals("继续: back to the offer", 1, screenMode());
		assertEquals(29, GameStage.state);
		Phone.hold(Phone.SOFT_RIGHT, 1);
		assertEquals("返回: the title", 2, GameStage.state);
	}

	@Test
	public void paidOrderWritesTheFeeRecordAndEntersPlay() throws Exception {
		String shown = order(new Answering("hRet=0 status=1300"));
		assertTrue(shown, shown.indexOf("您已购买成功") >= 0);
		assertEquals(1, Phone.stored("fee", 0));
		Phone.hold(Phone.SOFT_LEFT, 1);
		assertEquals("继续: play", 5, GameStage.state);
		assertEquals(5, Scene.level);
	}

	@Test
	public void answerWithoutHRetIsAnErrorAndWritesNothing() throws Exception {
		String shown = order(new Answering("status=1300"));
		assertTrue(shown, shown.indexOf("联网返回参数不正确") >= 0);
		assertEquals(4, screenMode());
		assertEquals(-1, Phone.stored("fee", 0));
	}
}
