/*
 * Drives the client features end to end through Play, whose run() takes scripted lines such as key
 * presses, clicks, typed text and waits, and returns the resulting output as text that each test
 * searches for expected messages. A loopback file server is started once for the class. It serves
 * a temp folder whose models subfolder receives the zip archives built by zip(), which the
 * model-download test then fetches through download(). Play.start runs before each test.
 * FakeMicrophones.count and the settings file at CONFIG are static state that tests set or read.
 */
package ru.dratatix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.dratatix.Play.hash;
import static ru.dratatix.Play.run;
import static ru.dratatix.Play.spawn;
import static ru.dratatix.Play.ticks;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;

import ru.dratatix.Play;

/** Jobs 12-17 of the client side, through the keys and screens the player uses. */
class ClientJobsTest {
	/**
	 * The settings file under Fabric's config folder; tests read it right after UI clicks to prove
	 * that each change reached disk.
	 */
	private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("dratatix-client.json");
	private static Path served;
	private static HttpServer models;

	@BeforeAll
	static void serveModels() throws Exception {
		served = Files.createTempDirectory("models");
		Files.createDirectories(served.resolve("models"));
		// Fixed loopback port 18090 with logging off. If the port is taken, the server can't be
		// created and the whole class fails in setup.
		models = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 18090), served, SimpleFileServer.OutputLevel.NONE);
		models.start();
	}

	@AfterAll
	static void stopModels() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		models.stop(0);
	}

	@BeforeEach
	void start() throws Exception {
		Play.start();
	}

	@Test
	void pushToTalkNeedsAMobAMicrophoneAndRecognition() throws Exception {
		// With no mob looked at, push-to-talk first reports the 32-block range. Each later step
		// supplies one missing condition: a targeted pig, then one fake microphone, then
		// recognition switched off.
		assertTrue(run("key v down", "key v up").contains("Посмотрите на моба в пределах 32 блоков."));
		int pig = spawn("pig", 0, 3, hash(-1));
		run("look " + pig);
		assertTrue(run("key v down", "key v up").contains("Микрофон недоступен."));
		// One fake device makes a microphone available. "wait 5" keeps the key held so the
		// recording prompt shows, and the release then reports that the Russian model should be
		// downloaded.
		FakeMicrophones.count = 1;
		assertTrue(run("key v down", "wait 5").contains("● МИКРОФОН: говорите..."));
		assertTrue(run("key v up").contains("скачайте русскую модель."));
		// Set on the in-memory config directly, with no screen involved.
		ClientConfig.get().speechMode = "off";
		assertTrue(run("key v down", "key v up").contains("Распознавание речи не настроено."));
	}

	@Test
	void answerShowsEmotionParticlesAndIsSpoken() throws Exception {
		int villager = spawn("villager", 2, 0, hash(-1));
		// Baseline count, so the check below measures only the 27 happy_villager particles added
		// by this answer.
		int before = Play.game.server.overworld().particles().getOrDefault("happy_villager", 0);
		String os = System.getProperty("os.name");
		// run/powershell.log is only checked while os.name claims Windows. The finally block
		// restores the real value so later tests see the true OS.
		System.setProperty("os.name", "Windows 11");
		try {
			run("say " + villager + " привет");
			ticks(80);
			assertEquals(before + 27, Play.game.server.overworld().particles().get("happy_villager"));
			Path log = Path.of("run", "powershell.log");
			// Polls up to 100 times at 50 ms, about five seconds, because the log is written
			// asynchronously. The assert after the loop fails if the text never appears.
			for (int wait = 0; wait < 100 && !(Files.exists(log) && Files.readString(log).contains("ключ DeepSeek не найден")); wait++)
				Thread.sleep(50);
			assertTrue(Files.readString(log).contains("ключ DeepSeek не найден"));
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	void bargainScreenClampsThePriceAndEnterOffers() throws Exception {
		int villager = spawn("villager", 2, 0, hash(-1));
		run("hold wheat 20", "say " + villager + " давай торговать");
		// Six steps up from 2 would give 8, yet the screen shows 7, so the price stops at an upper
		// bound of 7.
		assertTrue(run("click -1", "click -1", "screen").contains("Цена: 2 изумрудов"));
		assertTrue(run("click +1", "click +1", "click +1", "click +1", "click +1", "click +1", "screen").contains("Цена: 7 изумрудов"));
		assertTrue(run("type это честная цена", "enter").contains("Это дороговато. Убеди меня."));
		assertTrue(run("click Закрыть").contains("[screen] closed"));
	}

	@Test
	void microphoneScreenPagesDevicesAndSavesTheChoice() throws Exception {
		// With six devices, page one ends at microphone 4 and shows only the ">" button. Page two
		// ends at 6 and shows only "<", which implies four devices per page.
		FakeMicrophones.count = 6;
		String first = run("key m press", "screen");
		assertTrue(first.contains("<Test microphone 4>") && !first.contains("Test microphone 5") && first.contains("<>>"));
		String second = run("click >", "screen");
		assertTrue(second.contains("<Test microphone 6>") && second.contains("<<>") && !second.contains("Test microphone 4"));
		// Picking a device marks it on screen and writes it to the config file at once, before
		// Готово is clicked.
		assertTrue(run("click Test microphone 5", "screen").contains("<[выбран] Test microphone 5>"));
		assertTrue(Files.readString(CONFIG).contains("\"microphone\": \"Test microphone 5\""));
		assertTrue(run("click Готово").contains("[screen] closed"));
	}

	@Test
	void speechSettingsSaveEachChange() throws Exception {
		assertTrue(run("key m press", "click Распознавание и голоса").contains("opened: DrataTix: Распознавание и голоса"));
		// Each click flips one setting: recognition off, villager voice off, voice profiles off,
		// and "-" lowers the volume, here to 90. The file is then read to prove that every change
		// was saved without pressing Done.
		run("click Распознавание:", "click Голос жителей", "click Профили голосов", "click -");
		String saved = Files.readString(CONFIG);
		assertTrue(saved.contains("\"speechMode\": \"off\"") && saved.contains("\"villagerVoice\": false")
				&& saved.contains("\"mobVoiceProfiles\": false") && saved.contains("\"mobVoiceVolume\": 90"));
		assertTrue(run("click Проверить", "screen").contains("<Проверить: молодой торговец>"));
		// Clicking Язык switches to English: the screen reopens under an English title and en-US
		// is saved.
		assertTrue(run("click Язык").contains("opened: DrataTix: Recognition and voices"));
		assertTrue(Files.readString(CONFIG).contains("\"speechLanguage\": \"en-US\""));
		// Done returns to the microphone screen rather than closing.
		assertTrue(run("click Done").contains("opened: DrataTix: Microphone"));
	}

	@Test
	void modelDownloadInstallsAndAnUnsafeZipLeavesNothing() throws Exception {
		run("key m press", "click Распознавание и голоса");
		// An entry that climbs out of the target folder must make the install fail and leave no
		// model folder. The second zip has a plain last entry, so it installs and extracts
		// am/final.mdl.
		zip("../../escaped.txt");
		assertTrue(download().contains("Не удалось распаковать модель"));
		Path model = FabricLoader.getInstance().getConfigDir().resolve("dratatix-models/vosk-model-small-ru-0.22");
		assertFalse(Files.exists(model));
		zip("vosk-model-small-ru-0.22/README");
		assertTrue(download().contains("Локальная русская модель установлена"));
		assertTrue(Files.exists(model.resolve("am/final.mdl")));
	}

	/** A model zip whose last entry is the given name. */
	private static void zip(String lastEntry) throws Exception {
		try (OutputStream file = Files.newOutputStream(served.resolve("models/vosk-model-small-ru-0.22.zip"));
			 ZipOutputStream zip = new ZipOutputStream(file)) {
			// Both archives start with the same one-byte model file, so the unsafe case differs
			// only in its last entry name.
			for (String name : new String[] {"vosk-model-small-ru-0.22/am/final.mdl", lastEntry}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(1);
			}
		}
	}

	private static String download() throws Exception {
		run("click Скачать модель");
		String screen = "";
		// Repeats a one-tick wait while the screen text contains "(inactive)", at most 100 times.
		// After that it returns the last screen read, so the caller's check decides.
		for (int wait = 0; wait < 100 && (screen = run("wait 1", "screen")).contains("(inactive)"); wait++);
		return screen;
	}
}
