/**
 * The view of the court: what is stored in court coordinates is drawn at (x - offsetX, y - offsetY).
 */
public class Camera
{
	static int offsetX;
	static int offsetY;
}
