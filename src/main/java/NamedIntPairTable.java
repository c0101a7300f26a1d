/*
 * Maps labels to IntPair values in a Hashtable; storing under an existing label replaces its pair.
 */
import java.util.Hashtable;

public final class NamedIntPairTable extends Hashtable {
	public NamedIntPairTable() {
		super();
	}
	public final void store(String label, int f, int s) {
		super.put(label, new IntPair(label, f, s));
	}
	public final IntPair fetch(String label) {
		Object obj;
		// A missing label yields null.
		if ((obj = super.get(label)) != null)
			return (IntPair)obj;
		return null;
	}
}
