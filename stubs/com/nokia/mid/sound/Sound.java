// Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no package registry serves.
// Only the members the games call; the sound data is handed on to the phone's MMAPI player.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound {

	private final Player player;

	// The games pass type 5 alone, a WAV file.
	public Sound(byte[] data, int type) throws IOException, MediaException {
		player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
	}

	// loop is how many times the sound plays.
	public void play(int loop) throws MediaException {
		player.setLoopCount(loop);
		player.start();
	}

	public void stop() throws MediaException {
		player.stop();
	}
}
