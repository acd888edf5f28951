/*
 * RC4 keystream generator used as a pseudo-random source. The constructor runs the key schedule
 * over the seed bytes, repeating them cyclically, and nextInt draws four keystream bytes.
 */
package app;

final class Rc4Random {
	private int byte1;
	private int byte0;
	private int byte2;
	private int byte3;
	private int indexJ;
	private int keyIndex;
	private int[] state;
	private int indexI;

	private void swap(int i, int j) {
		int temp = this.state[i];
		this.state[i] = this.state[j];
		this.state[j] = temp;
	}

	private int nextByte() {
		this.indexI = this.indexI + 1 & 255;
		this.indexJ = this.indexJ + this.state[this.indexI] & 255;
		this.swap(this.indexI, this.indexJ);
		return this.state[this.state[this.indexI] + this.state[this.indexJ] & 255];
	}

	/**
	 * Joins four bytes little-endian, the first as the lowest. The fourth, shifted by 24, sets the
	 * sign, so results cover the whole int range.
	 */
	public final int nextInt() {
		this.byte0 = this.nextByte();
		this.byte1 = this.nextByte();
		this.byte2 = this.nextByte();
		this.byte3 = this.nextByte();
		return this.byte0 + (this.byte1 << 8) + (this.byte2 << 16) + (this.byte3 << 24);
	}

	public Rc4Random(byte[] seed) {
		this.keyIndex = 0;
		this.state = new int[256];
		this.indexI = 0;
		this.indexJ = 0;

		int i;
		for (i = 0; i < 256; ++i) {
			this.state[i] = i;
		}

		for (i = 0; i < 256; ++i) {
			this.keyIndex = this.keyIndex + this.state[i] + seed[i % seed.length] & 255;
			this.swap(i, this.keyIndex);
		}

	}
}
