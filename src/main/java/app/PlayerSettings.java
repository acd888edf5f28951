package app;

import java.util.Hashtable;

public final class PlayerSettings {
	public boolean enabled = true;

	public PlayerSettings() {
		new Hashtable();
	}

	/**
	 * Does nothing, so enabled keeps its current value.
	 */
	public final void reset() {
	}
}
