/*
 * Captures microphone audio as raw PCM on a background virtual thread and hands it back as an
 * in-memory WAV file. A call to start opens a capture line and begins reading; stop closes that
 * line, waits briefly for the reader, and wraps the collected bytes in a WAV header. isRecording
 * is true exactly while a line is held. The public methods synchronize on the recorder, while the
 * reader thread writes to its own buffer reference outside that lock.
 */
package ru.dratatix.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/** Records microphone audio in the platform-neutral Java Sound API. */
public final class MicrophoneRecorder {
    /**
     * 16 kHz, 16-bit, mono, signed, little-endian: 2 bytes per frame, so 32,000 bytes per second
     * of speech.
     */
    private static final AudioFormat FORMAT =
            new AudioFormat(16_000f, 16, 1, true, false);
    private ByteArrayOutputStream pcm;
    private TargetDataLine line;
    private Thread thread;

    /**
     * Returns the name of each mixer that can capture in FORMAT; start matches these names exactly
     * when choosing a device.
     */
    public static List<String> devices() {
        List<String> result = new ArrayList<>();
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
        for (Mixer.Info description : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(description);
            if (mixer.isLineSupported(info)) {
                result.add(description.getName());
            }
        }
        return result;
    }

    /**
     * Returns false if a line is already open or if opening fails; a preferred name that matches
     * no mixer, or a mixer that cannot capture this format, falls back to the system default
     * capture line.
     */
    public synchronized boolean start(String preferredDevice) {
        if (line != null) {
            return false;
        }
        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
            Mixer selectedMixer = null;
            if (preferredDevice != null && !preferredDevice.isBlank()) {
                for (Mixer.Info description : AudioSystem.getMixerInfo()) {
                    if (description.getName().equals(preferredDevice)) {
                        selectedMixer = AudioSystem.getMixer(description);
                        break;
                    }
                }
            }
            line = selectedMixer != null && selectedMixer.isLineSupported(info)
                    ? (TargetDataLine) selectedMixer.getLine(info)
                    : AudioSystem.getTargetDataLine(FORMAT);
            line.open(FORMAT);
            pcm = new ByteArrayOutputStream();
            line.start();
            // The reader keeps its own line and buffer, which stop clears; the loop ends once
            // closeLine closes the line, and a read blocked at that moment returns then.
            TargetDataLine capture = line;
            ByteArrayOutputStream recording = pcm;
            thread = Thread.ofVirtual().name("dratatix-microphone").start(() -> {
                // A 4096-byte buffer holds about 128 ms of audio at 32,000 bytes per second.
                byte[] buffer = new byte[4096];
                while (capture.isOpen()) {
                    int read = capture.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        recording.write(buffer, 0, read);
                    }
                }
            });
            return true;
        } catch (Exception exception) {
            // Releases a half-opened line so isRecording stays false after a failed start.
            closeLine();
            return false;
        }
    }

    /**
     * Returns WAV bytes, or an empty array when nothing was recording or encoding failed; callers
     * get no exception.
     */
    public synchronized byte[] stop() {
        if (line == null) {
            return new byte[0];
        }
        // Closing first makes the reader loop end, then join waits at most 500 ms for its last
        // write.
        closeLine();
        try {
            if (thread != null) {
                thread.join(500);
            }
            byte[] audio = pcm.toByteArray();
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            try (AudioInputStream input = new AudioInputStream(new ByteArrayInputStream(audio), FORMAT,
                    audio.length / FORMAT.getFrameSize())) {
                AudioSystem.write(input, AudioFileFormat.Type.WAVE, wav);
            }
            return wav.toByteArray();
        } catch (Exception exception) {
            return new byte[0];
        } finally {
            // Cleared on every path, so the next start begins with a fresh buffer and thread.
            pcm = null;
            thread = null;
        }
    }

    public synchronized boolean isRecording() {
        return line != null;
    }

    /**
     * Stops, closes and forgets the line; setting it to null is what makes isRecording false.
     */
    private void closeLine() {
        if (line == null) {
            return;
        }
        line.stop();
        line.close();
        line = null;
    }
}
