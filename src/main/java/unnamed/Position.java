package unnamed;

/**
 * Mutable coordinate pair; both fields start at 0.
 */
public final class Position
{
	public int posX;

	public int posY;
// class Position
}
