/*
 * Supplies fake capture devices to Java Sound through its MixerProvider interface. getMixerInfo
 * exposes the first count of eight named infos, and getMixer wraps an info in a dynamic-proxy
 * Mixer whose getLine yields a fresh proxy TargetDataLine. Each line tracks only its open state
 * and reports 16 kHz, 16-bit, mono, signed little-endian audio. Its read sleeps 10 ms and reports
 * the requested length without touching the buffer. All proxies come from proxy(), which turns
 * unanswered calls into null or a primitive zero.
 */
package ru.dratatix.client;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/** Test capture devices for Java Sound: the first {@code count} of eight microphones, recording silence. */
public final class FakeMicrophones extends MixerProvider {
	/**
	 * Volatile, since tests set it on their own thread while audio code may read it on another.
	 * Values above 8 make Arrays.copyOf pad the result with null infos.
	 */
	public static volatile int count;
	private static final Mixer.Info[] INFOS = new Mixer.Info[8];

	static {
		for (int index = 0; index < INFOS.length; index++) INFOS[index] = new Info("Test microphone " + (index + 1));
	}

	@Override
	public Mixer.Info[] getMixerInfo() {
		return Arrays.copyOf(INFOS, count);
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		return proxy(Mixer.class, (method, args) -> switch (method.getName()) {
			case "getMixerInfo" -> info;
			// Only capture lines are claimed, so a request for a playback line gets false.
			case "isLineSupported" -> ((Line.Info) args[0]).getLineClass() == TargetDataLine.class;
			case "getLine" -> line();
			case "getSourceLineInfo", "getTargetLineInfo" -> new Line.Info[0];
			default -> null;
		});
	}

	private static TargetDataLine line() {
		boolean[] open = {false};
		return proxy(TargetDataLine.class, (method, args) -> switch (method.getName()) {
			// The one-element array lets the lambdas change the open flag. The assignment's
			// Boolean result is discarded by proxy() for these void methods.
			case "open" -> open[0] = true;
			case "close" -> open[0] = false;
			case "isOpen" -> open[0];
			case "getFormat" -> new AudioFormat(16_000f, 16, 1, true, false);
			case "read" -> {
				Thread.sleep(10);
				yield args[2];
			}
			default -> null;
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			// hashCode and equals go by identity, so each proxy equals only itself. Other Object
			// calls such as toString reach the answer and get null.
			if (method.getName().equals("hashCode")) return System.identityHashCode(self);
			if (method.getName().equals("equals")) return self == args[0];
			Class<?> returns = method.getReturnType();
			Object result = answer.apply(method, args);
			// A void method returns null even when the answer produced a value.
			if (returns == void.class) return null;
			// Unanswered primitives get their zero value.
			return result == null && returns.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returns, 1), 0) : result;
		});
	}

	private interface Answer {
		Object apply(Method method, Object[] args) throws Exception;
	}

	private static final class Info extends Mixer.Info {
		Info(String name) {
			super(name, "DrataTix tests", "test microphone", "1");
		}
	}
}
