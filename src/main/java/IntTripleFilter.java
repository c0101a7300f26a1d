/**
 * Yes-or-no test applied to three int values together.
 */
public interface IntTripleFilter
{
	 boolean accepts(int x, int y, int z);
}
