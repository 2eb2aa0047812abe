/**
 * Constructed by GameCanvas.loadImages, which keeps nothing of it.
 */
public class Startup {
}
