package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

import standin.StreamStandIn;

/** J30, J31: the host's sound reaches the speaker, the microphone's sound reaches the host. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest extends SessionTest {
	private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();

	/** Opens a session with sound switched on in the options; what AudioTrack is given is kept. */
	private void openWithSound() throws Exception {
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
		d.app.waitFor(() -> heard() > 22050 * 4);
		assertEquals(StreamStandIn.TONE_HZ, StreamStandIn.frequency(speaker.toByteArray(), 2, 22050), 5);
	}

	@Test
	public void soundGoesOnAfterTheAppWasInTheBackground() throws Exception {
		openWithSound();
		d.app.waitFor(() -> heard() > 0);
		ActivityController<?> launcher = ReflectionHelpers.getField(shadowOf(d.app.launcher), "controller");
		launcher.pause();
		Thread.sleep(1000);
		launcher.resume();
		int before = heard();
		d.app.waitFor(() -> heard() > before + 22050 * 4);
	}

	@Test
	public void microphoneToneReachesTheHost() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample;

			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				int n = Math.min(size, 4410);
				for (int i = 0; i < n; i++, sample++)
					a[off + i] = (short) (Math.sin(2 * Math.PI * StreamStandIn.TONE_HZ * sample / 44100.0) * 12000);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return 0;
				}
				return n;
			}
		});
		d = new SessionDriver().option("sound", true).open("Office PC");
		d.app.waitFor(() -> d.host.micMp3().length > 16000);
		assertEquals(StreamStandIn.TONE_HZ, StreamStandIn.frequency(d.host.micPcm(), 2, 22050), 5);
	}
}
