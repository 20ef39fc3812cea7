// Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no package registry serves.
// Only the members the games call; the sound data is handed on to the phone's MMAPI player.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound {

	private final byte[] data;

	private Player player;

	// The games pass type 5 alone, a WAV file.
	public Sound(byte[] data, int type) {
		this.data = data;
	}

	// loop is how many times the sound plays. Each play gets a new player, since the emulator's
	// player closes once its sound has stopped.
	public void play(int loop) throws IOException, MediaException {
		player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
		player.setLoopCount(loop);
		player.start();
	}

	public void stop() throws MediaException {
		if (player != null)
			player.stop();
	}
}
