package app;

import java.util.Hashtable;

public final class PlayerSettings {
	public boolean soundOn = true;

	public PlayerSettings() {
		new Hashtable();
	}

	/**
	 * Does nothing, so soundOn keeps its current value.
	 */
	public final void reset() {
	}
}
