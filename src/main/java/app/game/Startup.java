package app.game;

// Constructed once by MainCanvas at start; nothing uses the object.
public final class Startup {
}
