/*
 * Starts each test with a pig and an activated key, queues HTTP answers through Play and reads
 * what the player sees. The checks cover the shown refusal, the overlay error text, how many
 * requests were sent, and text repair.
 */
package ru.dratatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.dratatix.Play.KEY;
import static ru.dratatix.Play.await;
import static ru.dratatix.Play.hash;
import static ru.dratatix.Play.reply;
import static ru.dratatix.Play.run;
import static ru.dratatix.Play.spawn;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Failures of the DeepSeek call as a player meets them, and the answer repair. */
class DeepSeekRulesTest {
	private static final String REFUSAL = "Извините, я не хочу отвечать на это.";
	private int pig;

	@BeforeEach
	void start() throws Exception {
		Play.start();
		pig = spawn("pig", 2, 0, hash(-1));
		run("/apikeyactive " + KEY);
	}

	@Test
	void retriesOnceThenGivesTheTemporaryRefusal() throws Exception {
		// Two queued 500s: the first request and a single retry both fail.
		reply(500, "{\"error\":{\"message\":\"boom\"}}");
		reply(500, "{\"error\":{\"message\":\"boom\"}}");
		run("say " + pig + " привет");
		assertTrue(await(REFUSAL).contains("[overlay] DeepSeek: HTTP 500: boom"));
		// Exactly two requests, so there is no third attempt.
		assertEquals(2, Play.REQUESTS.get());
	}

	@Test
	void noRetryAfter401Or402() throws Exception {
		reply(402, "{}");
		run("say " + pig + " привет");
		assertTrue(await(REFUSAL).contains("HTTP 402: DeepSeek balance is empty"));
		// The wrong key reaches the server unqueued and gets 401; the count of 2 means neither the
		// 402 nor the 401 was retried.
		run("/apikeyactive sk-wrong-key-0000000000000", "/apikeyactive test");
		await("DrataTix: HTTP 401: invalid or revoked API key");
		assertEquals(2, Play.REQUESTS.get());
	}

	@Test
	void unreadableAnswerGivesTheTemporaryRefusal() throws Exception {
		Play.replyContent("no JSON here");
		run("say " + pig + " привет");
		assertTrue(await(REFUSAL).contains("DeepSeek: DeepSeek returned an unreadable answer"));
	}

	@Test
	void repairMojibakeFixesGarbledTextAndLeavesCorrectTextAlone() {
		String text = "Привет, друг";
		// UTF-8 bytes read as windows-1251 give garbled text, which must come back to the
		// original.
		assertEquals(text, DeepSeekDialogueService.repairMojibake(
				new String(text.getBytes(StandardCharsets.UTF_8), Charset.forName("windows-1251"))));
		assertEquals(text, DeepSeekDialogueService.repairMojibake(text));
	}
}
