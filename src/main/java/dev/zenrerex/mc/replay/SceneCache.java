package dev.zenrerex.mc.replay;

import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.util.Log;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * File → replay data, loaded asynchronously, and prepared scenes, of which
 * the least recently used are closed once more than a few are held.
 */
public final class SceneCache {

	private final Map<Path, CompletableFuture<ReplayData>> data = new ConcurrentHashMap<>();
	/**
	 * Access order: get moves an entry to the end, so iteration starts at the least recently used
	 * scene.
	 */
	private final LinkedHashMap<Path, ReplayScene> scenes = new LinkedHashMap<>(4, 0.75f, true);
	private static final int MAX_SCENES = 3;

	private static Path key(Path p) {
		// Different spellings of the same path share one cache entry.
		return p.toAbsolutePath().normalize();
	}

	/** Start loading a replay off-thread; idempotent. */
	public CompletableFuture<ReplayData> load(Path file, Executor exec) {
		// Only one load per file is started; a failed future stays cached and is returned again
		// until evict removes it.
		return this.data.computeIfAbsent(key(file), k -> CompletableFuture.supplyAsync(() -> {
			try {
				long t0 = System.nanoTime();
				ReplayData d = ReplayData.load(k);
				Log.info("Loaded replay {} ({} ticks, {} chunks, {} entities) in {} ms",
					k.getFileName(), d.meta.durationTicks, d.chunks.size(), d.entities.size(),
					(System.nanoTime() - t0) / 1_000_000);
				return d;
			} catch (IOException e) {
				// Wrapped so the IOException travels as the future's cause; error and loadBlocking
				// unwrap it.
				throw new CompletionException(e);
			}
		}, exec));
	}

	/** Data if already loaded, kicking off a load otherwise. */
	public ReplayData dataIfReady(Path file, Executor exec) {
		CompletableFuture<ReplayData> f = load(file, exec);
		// Never blocks: join only runs once the future completed normally.
		return f.isDone() && !f.isCompletedExceptionally() ? f.join() : null;
	}

	/** The load error for a file if its async load failed, else null. */
	public String error(Path file) {
		CompletableFuture<ReplayData> f = this.data.get(key(file));
		if (f == null || !f.isCompletedExceptionally())
			return null;
		try {
			// join on a failed future always throws, so the catch produces the message.
			f.join();
			return null;
		} catch (CompletionException e) {
			Throwable c = e.getCause() != null ? e.getCause() : e;
			return c.getMessage();
		}
	}

	/** Load a replay and wait for it. */
	public ReplayData loadBlocking(Path file, Executor exec) throws IOException {
		try {
			return load(file, exec).join();
		} catch (CompletionException e) {
			Throwable c = e.getCause();
			if (c instanceof IOException io)
				throw io;
			// Causes other than IOException are wrapped so callers handle a single exception type.
			throw new IOException(c);
		}
	}

	/**
	 * Scene for the file's data, waiting for the load if {@code block} is set;
	 * null while loading or if the load failed.
	 */
	public ReplayScene scene(Path file, Executor exec, boolean block) {
		Path k = key(file);
		ReplayScene s = this.scenes.get(k);
		if (s != null)
			return s;
		ReplayData d = block ? null : dataIfReady(k, exec);
		if (block) {
			try {
				d = loadBlocking(k, exec);
			} catch (IOException e) {
				return null;
			}
		}
		if (d == null)
			return null;
		s = new ReplayScene(k, d);
		this.scenes.put(k, s);
		// The new scene sits at the end, so only older scenes are closed and removed.
		while (this.scenes.size() > MAX_SCENES) {
			Iterator<Map.Entry<Path, ReplayScene>> it = this.scenes.entrySet().iterator();
			Map.Entry<Path, ReplayScene> eldest = it.next();
			eldest.getValue().close();
			it.remove();
		}
		return s;
	}

	public void evict(Path file) {
		Path k = key(file);
		// Dropping the future means the next load reads the file again, including after a failure.
		this.data.remove(k);
		ReplayScene s = this.scenes.remove(k);
		if (s != null)
			s.close();
	}

	public void clear() {
		for (ReplayScene s : this.scenes.values()) s.close();
		this.scenes.clear();
		this.data.clear();
	}

	/** Drop every scene's meshes so they are rebuilt. */
	public void invalidateMeshes() {
		for (ReplayScene s : this.scenes.values())
			s.invalidateMeshes();
	}
}
