package unnamed;

/**
 * One camera from the server's list: its own index, which "pc" sends, and its display name.
 */
public final class CameraInfo
{
	public int index;

	public String name;

	public CameraInfo( int camIndex, String camName )
	{
		index = camIndex;
		name = camName;
	}

// class CameraInfo
}
