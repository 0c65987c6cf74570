package app.player.events;

/**
 * Listens to both refresh-layout actions: onAction and onEvent.
 */
public interface SignDrawable extends ActionObserver, EventListener {
}
