/**
 * Mutable holder of two ints; the constructor does not keep the label.
 */
public final class IntPair {
	public int first, second;

	public IntPair() {
	}
	public IntPair(String label, int f, int s) {
		first = f;  second = s;
	}
}
