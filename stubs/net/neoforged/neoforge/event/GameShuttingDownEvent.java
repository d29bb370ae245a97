// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** The game is shutting down. */
public class GameShuttingDownEvent extends Event {
}
