package unnamed;

/**
 * A run and level pair as BitReader reads it; both fields start at 0.
 */
public final class Position
{
	public int run;

	public int level;
// class Position
}
