package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StreamStandIn;

/** The host's sound reaches the speaker, the microphone's sound reaches the host. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest extends SessionTest {
	/**
	 * The audio listener writes to this buffer from the playback side while the test thread reads
	 * it. Both lock the buffer itself.
	 */
	private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();

	/** Opens a session with sound switched on in the options; what AudioTrack is given is kept. */
	private void openWithSound() throws Exception {
		// The listener is registered before the session opens, so the first bytes played are kept
		// too.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
			synchronized (speaker) {
				speaker.write(pcm, 0, pcm.length);
			}
		});
		d = new SessionDriver().option("sound", true).open("Office PC");
	}

	private int heard() {
		synchronized (speaker) {
			return speaker.size();
		}
	}

	@Test
	public void hostToneReachesTheSpeaker() throws Exception {
		openWithSound();
		// 22050 * 4 bytes is one second of 16-bit stereo at 22050 Hz, because each frame is 2
		// channels of 2 bytes. The same rate and channel count go to frequency.
		d.app.waitFor(() -> heard() > 22050 * 4);
		// Within 5 Hz allows for the rounding of whole-sample periods.
		assertEquals(StreamStandIn.TONE_HZ, frequency(speaker.toByteArray(), 2, 22050), 5);
	}

	@Test
	public void speakerIsSilentInTheBackgroundAndPlaysAgainAfter() throws Exception {
		openWithSound();
		d.app.waitFor(() -> heard() > 0);
		// Robolectric's ActivityController is read from the shadow's "controller" field, so pause
		// and resume run the real lifecycle callbacks.
		ActivityController<?> launcher = ReflectionHelpers.getField(shadowOf(d.app.launcher), "controller");
		launcher.pause();
		// The first second lets audio already on its way arrive before the count is taken. The
		// next three seconds must add nothing.
		Thread.sleep(1000);
		int paused = heard();
		Thread.sleep(3000);
		assertEquals(paused, heard());
		launcher.resume();
		// After resume, at least another second of audio must be played.
		d.app.waitFor(() -> heard() > paused + 22050 * 4);
	}

	/** The microphone hears the tone, 100 ms a read; while failOnce is open, the first read fails instead. */
	private static ShadowAudioRecord.AudioRecordSource tone(CountDownLatch failOnce) {
		return new ShadowAudioRecord.AudioRecordSource() {
			// The sample index carries across reads, so consecutive reads join into one unbroken
			// sine.
			private long sample;

			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				// Only the first read fails: it counts the latch down to zero, and later reads see
				// a count of zero. A null latch never fails.
				if (failOnce != null && failOnce.getCount() > 0) {
					failOnce.countDown();
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
				// 4410 samples are 100 ms at 44100 Hz, which matches the 100 ms sleep, so the
				// source delivers in real time.
				int n = Math.min(size, 4410);
				for (int i = 0; i < n; i++, sample++)
					a[off + i] = (short) (Math.sin(2 * Math.PI * StreamStandIn.TONE_HZ * sample / 44100.0) * 12000);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// When interrupted, the read returns zero samples instead of throwing.
					return 0;
				}
				return n;
			}
		};
	}

	@Test
	public void microphoneToneReachesTheHostOnceTheUserAllowsIt() throws Exception {
		ShadowAudioRecord.setSource(tone(null));
		d = new SessionDriver().option("sound", true).open("Office PC");
		// The app asks for microphone permission only after the session is open, so the test waits
		// for the request.
		d.app.waitFor(() -> shadowOf(d.app.launcher).getLastRequestedPermission() != null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The grant is made on the shadow application, then the result is handed to the activity
		// by hand with the request's own code.
		d.app.launcher.onRequestPermissionsResult(shadowOf(d.app.launcher).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
		// 16000 bytes of MP3 give mpg123 enough frames to decode a measurable stretch.
		d.app.waitFor(() -> d.host.micMp3().length > 16000);
		assertEquals(StreamStandIn.TONE_HZ, frequency(micPcm(d.host.micMp3()), 2, 22050), 5);
		// Sound switched off: the microphone's connection closes, so its thread ends.
		Thread mic = ReflectionHelpers.getField(d.app.launcher.options, "recordThread");
		// The thread object was taken before sound is switched off, so the test can watch that
		// same thread end.
		d.app.launcher.options.enableSound(false);
		d.app.waitFor(() -> !mic.isAlive());
	}

	@Test
	public void microphoneRecordsAgainOnResumeAfterAFailedRead() throws Exception {
		CountDownLatch failed = new CountDownLatch(1);
		ShadowAudioRecord.setSource(tone(failed));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		d = new SessionDriver().option("sound", true).open("Office PC");
		// The failed first read must have happened before the activity is paused and resumed.
		d.app.waitFor(() -> failed.getCount() == 0);
		// Waiting a second gives the app time to notice the failed read before the lifecycle
		// change.
		Thread.sleep(1000);
		ActivityController<?> launcher = ReflectionHelpers.getField(shadowOf(d.app.launcher), "controller");
		launcher.pause();
		launcher.resume();
		// After resume, recording must work again and produce MP3 at the host.
		d.app.waitFor(() -> d.host.micMp3().length > 16000);
	}

	/** A chunk shorter than what the encoder needs for a frame gives no MP3 yet, and no error. */
	@Test
	public void shortMicrophoneChunkEncodesToNothingYet() throws Exception {
		// The encoder is used here without a session, so the test loads the native library itself.
		System.loadLibrary("iit-jni");
		Mp3Encoder encoder = new Mp3Encoder(44100, 2, 22050, 0, 4);
		// Buffer allocation gives 441 zero samples, a tenth of one 4410-sample microphone read.
		ShortBuffer pcm = ShortBuffer.allocate(441);
		// The first call's output is ignored. The second short chunk must also give an empty
		// buffer and not throw.
		encoder.encode(pcm, pcm);
		assertEquals(0, encoder.encode(pcm, pcm).remaining());
		encoder.close();
	}

	/** The MP3 decoded by mpg123: signed 16-bit little-endian PCM at the stream's rate and channels. */
	private static byte[] micPcm(byte[] mp3) throws IOException, InterruptedException {
		File f = File.createTempFile("standin-mic", ".mp3");
		try {
			Files.write(f.toPath(), mp3);
			// mpg123 -s writes raw samples to standard output and -q keeps it quiet. Standard
			// error is discarded so no unread pipe can block the process.
			Process p = new ProcessBuilder("mpg123", "-q", "-s", f.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// All output is read before waitFor, so a full pipe cannot stall mpg123.
			byte[] pcm = p.getInputStream().readAllBytes();
			p.waitFor();
			return pcm;
		} finally {
			// The temporary file is deleted whether or not decoding succeeded.
			f.delete();
		}
	}

	/** Frequency of the first channel of 16-bit little-endian PCM, from the median period between rising crossings. */
	private static double frequency(byte[] pcm, int channels, int rate) {
		ShortBuffer s = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		// The peak of the first channel sets the crossing threshold at a quarter of it.
		int peak = 0;
		for (int i = 0; i < s.limit(); i += channels) {
			peak = Math.max(peak, Math.abs(s.get(i)));
		}
		List<Integer> periods = new ArrayList<>();
		// With silence the peak is 0, so t is 0, the loop is skipped and the result is 0.
		int last = -1, t = peak / 4;
		// Starting as up means the first crossing is counted only after the signal has dipped
		// below -t, so a sample already high is not taken as a crossing.
		boolean up = true;
		for (int i = 0; i < s.limit() && t > 0; i += channels) {
			// The two thresholds form a hysteresis, so noise around zero cannot count as extra
			// crossings.
			if (!up && s.get(i) > t) {
				up = true;
				if (last >= 0) {
					// The period is in frames, because the index distance is divided by the
					// channel count. For example, indices 200 apart in stereo are 100 frames.
					periods.add((i - last) / channels);
				}
				last = i;
			} else if (up && s.get(i) < -t) {
				up = false;
			}
		}
		Collections.sort(periods);
		// The median resists stray periods. For example, a median of 50 frames at a rate of 22050
		// gives 22050 / 50 = 441 Hz.
		return periods.isEmpty() ? 0 : (double) rate / periods.get(periods.size() / 2);
	}
}
