/**
 * The court and what is on it.
 */
public class World
{
}
