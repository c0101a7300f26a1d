/*
 * First-in-first-out queue of byte arrays shared between threads; each method locks the instance.
 */
import java.util.Vector;

public final class ByteArrayQueue
{
	private Vector buffers = new Vector();

	public final synchronized void enqueue (byte[] buffer)
	{
		buffers.addElement(buffer);
	}

	public final synchronized byte[] dequeue()
	{
		if (buffers.size() <= 0)
		{
			return null;
		}
		Object retObj = buffers.elementAt(0);
		// The last buffer is kept, so it is returned again until another arrives.
		if (buffers.size() > 1)
		{
			buffers.removeElementAt(0);
		}
		return (byte[]) retObj;
	}

	public final synchronized void clear()
	{
		buffers.clear();
	}
}
