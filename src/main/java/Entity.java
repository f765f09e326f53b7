/**
 * An object of the match; x is its index or kind (0 is the player the user controls).
 */
public class Entity
{
	int x;
}
