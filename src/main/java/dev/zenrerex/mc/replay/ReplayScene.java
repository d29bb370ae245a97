package dev.zenrerex.mc.replay;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zenrerex.core.camera.CameraState;
import dev.zenrerex.core.replay.EntityState;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.replay.ReplayFormat;
import dev.zenrerex.core.replay.ReplayWorld;
import dev.zenrerex.core.replay.SectionData;
import dev.zenrerex.core.util.Log;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2464;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_284;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_4696;
import net.minecraft.class_5819;
import net.minecraft.class_5944;
import net.minecraft.class_6854;
import net.minecraft.class_750;
import net.minecraft.class_765;
import net.minecraft.class_776;
import net.minecraft.class_778;
import net.minecraft.class_824;
import net.minecraft.class_8251;
import net.minecraft.class_827;
import net.minecraft.class_898;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;

/**
 * Everything needed to render one replay from recorded data:
 * a {@link ReplayWorld} (the world at the viewed tick), per-section
 * terrain meshes rebuilt as sections change, entity puppets, block
 * entities and particles.
 */
public final class ReplayScene implements AutoCloseable {

	public final Path file;
	public final ReplayData data;
	/**
	 * Moved by seek; its section keys, dirty list, light and block entities feed every other step.
	 */
	final ReplayWorld world;
	private final ReplayBlockView view;
	private final Puppets puppets;
	private final ReplayParticles particles;
	/**
	 * Keyed by section key; buildSection stores a mesh only when it has buffers or block entities.
	 */
	private final Map<Long, SectionMesh> meshes = new HashMap<>();
	/**
	 * Section keys awaiting a rebuild, filled by seek and invalidateMeshes and drained by
	 * buildMeshes; they accumulate across seeks until built.
	 */
	private final Set<Long> dirty = new HashSet<>();
	// Recorded block entities deserialized into stand-ins so vanilla
	// renderers draw them, recreated only when the recorded NBT actually
	// changes (identity check on the NBT bytes).
	private final Map<Long, class_2586> blockEntities = new HashMap<>();
	private final Map<Long, byte[]> blockEntitySource = new HashMap<>();
	/**
	 * Shared by every layer builder; method_23501 is called after each section's uploads and the
	 * whole object is closed with the scene.
	 */
	private final class_750 allocators = new class_750();
	/**
	 * Updated each render and passed to the entity, block-entity and particle renderers.
	 */
	private final ReplayCamera camera = new ReplayCamera();
	private boolean closed;

	/**
	 * One section's uploaded buffers, one per layer, plus the block-entity positions drawn and
	 * culled with it.
	 */
	private static final class SectionMesh {
		final Map<class_1921, class_291> buffers = new HashMap<>();
		// Position keys (absolute block coords) of this section's block
		// entities, culled with the section.
		final List<Long> blockEntities = new ArrayList<>();
		/**
		 * Section coordinate shifted left by 4; section x = -2 gives originX = -32.
		 */
		int originX, originY, originZ;

		/**
		 * Only the buffers are released; the block-entity key list is left as is.
		 */
		void close() {
			buffers.values().forEach(class_291::close);
			buffers.clear();
		}
	}

	public ReplayScene(Path file, ReplayData data) {
		this.file = file;
		this.data = data;
		this.world = new ReplayWorld(data);
		this.view = new ReplayBlockView(this);
		this.puppets = new Puppets(data);
		this.particles = new ReplayParticles(data);
	}

	/** The recorded block entity at a position, or null. */
	class_2586 blockEntityAt(class_2338 pos) {
		// Must build the key the same way syncBlockEntities does, from absolute block coordinates.
		return this.blockEntities.get(ReplayData.posKey(pos.method_10263(), pos.method_10264(), pos.method_10260()));
	}

	/** Sections dirtied by the last seek and still awaiting a mesh. */
	public int pendingMeshes() {
		return this.dirty.size();
	}

	/** Seek the world to an integer tick and invalidate meshes it dirtied. */
	public void seek(double tick) {
		// Clamped and floored: tick 12.7 gives 12, -3 gives 0, anything past durationTicks gives
		// durationTicks.
		int t = (int) Math.max(0, Math.min(data.meta.durationTicks, Math.floor(tick)));
		this.world.seek(t);
		this.dirty.addAll(this.world.drainDirty());
		// Drop meshes for sections that no longer exist.
		Iterator<Map.Entry<Long, SectionMesh>> it = this.meshes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, SectionMesh> e = it.next();
			// Sections absent from the world at this tick lose their mesh; dirty keys for them
			// make buildSection find no data.
			if (!this.world.sectionKeys().contains(e.getKey())) {
				e.getValue().close();
				it.remove();
			}
		}
		syncBlockEntities();
	}

	private void syncBlockEntities() {
		// Drop stand-ins whose recorded NBT changed or disappeared, then
		// create stand-ins for new or changed NBT.
		Map<Long, byte[]> cur = this.world.blockEntities();
		Iterator<Long> it = this.blockEntities.keySet().iterator();
		while (it.hasNext()) {
			long k = it.next();
			if (cur.get(k) != this.blockEntitySource.get(k)) {
				it.remove();
				this.blockEntitySource.remove(k);
			}
		}
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null)
			return;
		for (Map.Entry<Long, byte[]> e : cur.entrySet()) {
			long k = e.getKey();
			if (this.blockEntitySource.get(k) == e.getValue())
				continue;
			// Recorded before decoding, so bytes that fail to decode or construct are not retried
			// until they change.
			this.blockEntitySource.put(k, e.getValue());
			class_2487 nbt = McCodec.nbt(e.getValue());
			if (nbt == null)
				continue;
			class_2338 pos = new class_2338(ReplayData.posX(k), ReplayData.posY(k), ReplayData.posZ(k));
			class_2680 state = this.view.method_8320(pos);
			try {
				class_2586 be = class_2586.method_11005(pos, state, nbt, client.field_1687.method_30349());
			if (be != null) this.blockEntities.put(k, be);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Rebuild dirty section meshes, nearest-to-camera first, up to a time
	 * budget per frame (0 or less = unlimited). Returns remaining dirty count.
	 */
	public int buildMeshes(double camX, double camY, double camZ, long budgetNanos) {
		if (this.dirty.isEmpty())
			return 0;
		// A budget of 0 or less sets the deadline to Long.MAX_VALUE, so every queued section is
		// built.
		long deadline = budgetNanos > 0 ? System.nanoTime() + budgetNanos : Long.MAX_VALUE;
		List<Long> order = new ArrayList<>(this.dirty);
		// Squared distance from the section centre; section (0,4,0) has centre (8,72,8), so a
		// camera at (8,64,8) gives 64.
		order.sort(Comparator.comparingDouble(sec -> {
			double dx = ReplayFormat.sectionX(sec) * 16 + 8 - camX;
			double dy = ReplayFormat.sectionY(sec) * 16 + 8 - camY;
			double dz = ReplayFormat.sectionZ(sec) * 16 + 8 - camZ;
			return dx * dx + dy * dy + dz * dz;
		}));
		for (long k : order) {
			// Checked only between sections, so a frame can overrun the budget by one section's
			// build time.
			if (System.nanoTime() > deadline)
				break;
			buildSection(k, camX, camY, camZ);
			// Removed only once built, so sections cut off by the deadline stay queued for the
			// next call.
			this.dirty.remove(k);
		}
		return this.dirty.size();
	}

	private void buildSection(long key, double camX, double camY, double camZ) {
		// The old mesh is released first, so a section that is missing or uniform air ends up with
		// no mesh at all.
		SectionMesh old = this.meshes.remove(key);
		if (old != null)
			old.close();
		int sx = ReplayFormat.sectionX(key), sy = ReplayFormat.sectionY(key), sz = ReplayFormat.sectionZ(key);
		SectionData sd = this.world.section(sx, sy, sz);
		if (sd == null || sd.blocks == null)
			return;
		// Cheap skip: whole-section air.
		short first = sd.blocks[0];
		boolean uniform = true;
		for (short b : sd.blocks) {
			if (b != first) {
				uniform = false;
				break;
			}
		}
		// The mask reads the short as an unsigned id, so a stored -1 is looked up as 65535.
		if (uniform && this.view.state(first & 0xFFFF).method_26215())
			return;

		class_310 client = class_310.method_1551();
		class_776 brm = client.method_1541();
		SectionMesh mesh = new SectionMesh();
		mesh.originX = sx << 4;
		mesh.originY = sy << 4;
		mesh.originZ = sz << 4;
		Map<class_1921, class_287> builders = new HashMap<>();
		class_4587 ms = new class_4587();
		class_5819 random = class_5819.method_43047();
		class_2338.class_2339 pos = new class_2338.class_2339();
		// Paired with method_20545 in the finally block so it is undone even if an exception
		// escapes the loop.
		class_778.method_20544();
		try {
			for (int y = 0; y < 16; y++)
				for (int z = 0; z < 16; z++)
					for (int x = 0; x < 16; x++) {
						// Same masking as the uniform check; SectionData.index maps local x,y,z
						// into the block array.
						int id = sd.blocks[SectionData.index(x, y, z)] & 0xFFFF;
						class_2680 state = this.view.state(id);
						if (state.method_26215())
							continue;
						pos.method_10103(mesh.originX + x, mesh.originY + y, mesh.originZ + z);
						// Recorded block entity? Track for per-frame
						// rendering (they animate: chest lids, heads).
						if (state.method_31709()) {
							long pk = ReplayData.posKey(pos.method_10263(), pos.method_10264(), pos.method_10260());
							if (this.blockEntities.containsKey(pk))
								mesh.blockEntities.add(pk);
						}
						// The fluid part of a state is drawn into its own layer, independent of
						// the block model.
						class_3610 fs = state.method_26227();
						if (!fs.method_15769()) {
							class_1921 layer = class_4696.method_23680(fs);
							try {
								brm.method_3352(pos, this.view, builder(builders, layer), state, fs);
} catch (Exception ignored) {
					// A fluid that fails to render is skipped.
				}
						}
						// Only states whose render type equals class_2464.field_11458 produce
						// model quads here.
						if (state.method_26217() == class_2464.field_11458) {
							class_1921 layer = class_4696.method_23679(state);
							ms.method_22903();
							// Offsets the model by its position within the section; renderLayer
							// adds origin minus camera through the offset uniform.
							ms.method_46416(x, y, z);
							try {
								brm.method_3355(state, pos, this.view, ms, builder(builders, layer), true, random);
} catch (Exception ignored) {
					// A model that fails to render is skipped.
				}
							ms.method_22909();
						}
					}
		} finally {
			class_778.method_20545();
		}
		// Upload.
		for (Map.Entry<class_1921, class_287> e : builders.entrySet()) {
			// Null for a builder with nothing to build, and such a layer gets no buffer.
			class_9801 built = e.getValue().method_60794();
			if (built == null)
				continue;
			// Translucent quads are sorted by distance from the camera,
			// in section-local coordinates.
			if (e.getKey() == class_1921.method_23583()) {
				// Camera is converted to section-local coordinates; camX 100 with originX 96 gives
				// 4.
				built.method_60819(this.allocators.method_3154(class_1921.method_23583()),
					class_8251.method_49906((float) (camX - mesh.originX),
						(float) (camY - mesh.originY), (float) (camZ - mesh.originZ)));
			}
			// Each layer gets a fresh buffer, bound, filled and unbound before the next.
			class_291 vb = new class_291(class_291.class_8555.field_44793);
			vb.method_1353();
			vb.method_1352(built);
			class_291.method_1354();
			mesh.buffers.put(e.getKey(), vb);
		}
		this.allocators.method_23501();
		if (!mesh.buffers.isEmpty() || !mesh.blockEntities.isEmpty())
			this.meshes.put(key, mesh);
	}

	/**
	 * One builder per layer, created on first use and backed by that layer's allocator.
	 */
	private class_287 builder(Map<class_1921, class_287> builders, class_1921 layer) {
		return builders.computeIfAbsent(layer, l -> {
			class_9799 alloc = this.allocators.method_3154(l);
			return new class_287(alloc, class_293.class_5596.field_27382, class_290.field_1590);
		});
	}

	/** Sky colour derived from the recorded time/weather at a tick. */
	public float[] skyColor(double tick) {
		double[] t = data.time.at(tick, true);
		double[] w = data.weather.at(tick, true);
		// With no time sample the time of day defaults to 6000; missing weather means no rain or
		// thunder.
		long tod = t == null ? 6000 : (long) t[0];
		float rain = w == null ? 0 : (float) w[0];
		float thunder = w == null ? 0 : (float) w[1];
		float b = ReplayLightmap.skyBrightness(tod, rain, thunder);
		// Maps brightness 0.2..1 onto 0..1 and clamps; b = 0.6 gives k = 0.5.
		float k = Math.max(0f, Math.min(1f, (b - 0.2f) / 0.8f));
		// Darkened or sky-less recordings always get a fixed dark red, whatever the time.
		if (data.meta.darkened || !data.meta.hasSkyLight) {
			return new float[]{0.10f, 0.03f, 0.03f};
		}
		// At k = 1 this gives 0.49, 0.67, 1.05 before weather.
		float r = 0.47f * k + 0.02f;
		float g = 0.65f * k + 0.02f;
		float bl = 1.00f * k + 0.05f;
		// Weather desaturates and darkens the sky.
		float grey = (r + g + bl) / 3f;
		float wet = Math.max(rain * 0.6f, thunder * 0.8f);
		// Each channel moves toward 60% of the grey average by the wet factor; full rain gives wet
		// = 0.6.
		r += (grey * 0.6f - r) * wet;
		g += (grey * 0.6f - g) * wet;
		bl += (grey * 0.6f - bl) * wet;
		return new float[]{r, g, bl};
	}

	/**
	 * Render the visible scene: terrain meshes, entity puppets, block
	 * entities and particles.
	 */
	public void render(CameraState cam, double tick, int w, int h, RenderOptions opts) {
		if (this.closed)
			return;
		class_310 client = class_310.method_1551();
		// Seeks every frame; the world's dirty tracking decides what actually changes.
		seek(tick);
		// Incomplete frames build meshes within a time budget; complete
		// frames build every pending section.
		buildMeshes(cam.x, cam.y, cam.z, opts.complete ? 0 : 6_000_000L);
		double[] tw = data.time.at(tick, true);
		double[] ww = data.weather.at(tick, true);
		long tod = tw == null ? 6000 : (long) tw[0];
		float rain = ww == null ? 0 : (float) ww[0];
		float thunder = ww == null ? 0 : (float) ww[1];
		ReplayLightmap.update(ReplayLightmap.skyBrightness(tod, rain, thunder),
			this.data.meta.darkened,
			client.field_1687 != null ? client.field_1687.method_8597().comp_656() : 0f);

		// An explicit far wins; otherwise radius + 48 clamped to 64..512, so radius 100 gives 148
		// and radius 600 gives 512.
		float far = (float) (opts.far > 0 ? opts.far : Math.max(64, Math.min(512, data.meta.radius + 48)));
		Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(cam.fov),
			(float) w / h, 0.05f, far * 1.5f);
		Quaternionf camRot = new Quaternionf()
			.rotationYXZ((float) Math.PI - (float) Math.toRadians(cam.yaw), -(float) Math.toRadians(cam.pitch), 0)
			.rotateZ((float) Math.toRadians(cam.roll));
		// The conjugate inverts the camera rotation; there is no translation because every pass
		// positions things relative to the camera.
		Matrix4f viewM = new Matrix4f().rotation(camRot.conjugate(new Quaternionf()));
		this.camera.set(cam.x, cam.y, cam.z, (float) cam.yaw, (float) cam.pitch);

		// Projection and model-view are restored in the finally block below.
		RenderSystem.backupProjectionMatrix();
		RenderSystem.setProjectionMatrix(proj, class_8251.field_43360);
		Matrix4fStack mv = RenderSystem.getModelViewStack();
		mv.pushMatrix();
		mv.identity();
		mv.mul(viewM);
		RenderSystem.applyModelViewMatrix();
		float[] sky = skyColor(tick);
		RenderSystem.setShaderFogColor(sky[0], sky[1], sky[2]);
		RenderSystem.setShaderFogStart(far * 0.7f);
		RenderSystem.setShaderFogEnd(far);
		RenderSystem.setShaderFogShape(class_6854.field_36351);

		// Saved because the name-tag setting overwrites it; restored in finally.
		boolean hudHidden = client.field_1690.field_1842;
		ReplayLightmap.setActive(true);
		try {
		if (opts.sky)
			SkyRenderer.renderCelestial(tod, rain, viewM, proj);
		// Cull sections by horizontal distance and by the view frustum.
		class_4604 frustum = new class_4604(viewM, proj);
		frustum.method_23088(cam.x, cam.y, cam.z);
		List<SectionMesh> visible = new ArrayList<>();
		for (SectionMesh m : this.meshes.values()) {
			double dx = m.originX + 8 - cam.x, dz = m.originZ + 8 - cam.z;
			// Horizontal cull with a 24-block margin; far 148 keeps section centres within 172
			// blocks.
			if (dx * dx + dz * dz > (far + 24) * (far + 24))
				continue;
			if (!frustum.method_23093(new class_238(m.originX, m.originY, m.originZ,
				m.originX + 16, m.originY + 16, m.originZ + 16)))
				continue;
			visible.add(m);
		}
		// Three layers drawn front to back before entities.
		renderLayer(class_1921.method_23577(), visible, cam, viewM, proj, false);
		renderLayer(class_1921.method_23579(), visible, cam, viewM, proj, false);
		renderLayer(class_1921.method_23581(), visible, cam, viewM, proj, false);
		// The HUD-hidden flag controls whether name tags are drawn.
		client.field_1690.field_1842 = !opts.nameTags;
		class_4597.class_4598 immediate = client.method_22940().method_23000();
		class_4587 ms = new class_4587();
		if (opts.entities && client.field_1687 != null) {
			class_898 dispatcher = client.method_1561();
			dispatcher.method_3941(client.field_1687, this.camera, null);
			// Switched back to true in the finally even if a pose or render throws.
			dispatcher.method_3948(false);
			try {
			for (class_1297 e : this.puppets.pose(tick, opts.hidePlayer, opts.insideEntity)) {
				// Sample block and sky light at the entity's eye position.
				int light = class_765.method_23687(
					this.world.light((int) Math.floor(e.method_23317()), (int) Math.floor(e.method_23320()), (int) Math.floor(e.method_23321()), false),
					this.world.light((int) Math.floor(e.method_23317()), (int) Math.floor(e.method_23320()), (int) Math.floor(e.method_23321()), true));
				try {
					// Positioned relative to the camera, matching the translation-free view
					// matrix.
					dispatcher.method_3954(e, e.method_23317() - cam.x, e.method_23318() - cam.y, e.method_23321() - cam.z,
						e.method_36454(), 1f, ms, immediate, light);
				} catch (Exception ex) {
					Log.warn("Replay entity render failed: {}", ex.toString());
				}
			}
			} finally {
			dispatcher.method_3948(true);
			}
			// Block entities between the opaque and translucent passes,
			// culled with their section; block light is at least the
			// block's own luminance.
			class_824 bed = client.method_31975();
			bed.method_3549(client.field_1687, this.camera, null);
			for (SectionMesh m : visible) {
				for (long pk : m.blockEntities) {
					class_2586 be = this.blockEntities.get(pk);
					if (be == null)
						continue;
					class_2338 bp = be.method_11016();
					// Block light is raised to the state's method_26213 value so a light-emitting
					// block is never drawn darker than its own level.
					int bl = class_765.method_23687(
						Math.max(this.world.light(bp.method_10263(), bp.method_10264(), bp.method_10260(), false), be.method_11010().method_26213()),
						this.world.light(bp.method_10263(), bp.method_10264(), bp.method_10260(), true));
					renderBlockEntity(bed, be, cam, ms, immediate, tick, bl);
				}
			}
			// Called once, after entities and block entities have both been submitted.
			immediate.method_22993();
		}
		// Back to front, after entities and block entities.
		renderLayer(class_1921.method_23583(), visible, cam, viewM, proj, true);
		// Tripwire string has a layer of its own, drawn after translucent terrain.
		renderLayer(class_1921.method_29997(), visible, cam, viewM, proj, true);
		if (opts.particles) {
			// Particles advance by whole ticks and render with the fractional part of the tick.
			this.particles.advance((int) Math.floor(tick));
			this.particles.render(this.camera, (float) (tick - Math.floor(tick)));
		}
				// Inside the try so the finally still restores state if the overlay throws.
				if (opts.overlay != null)
				{
					opts.overlay.run();
				}
		} finally {
			client.field_1690.field_1842 = hudHidden;
			ReplayLightmap.setActive(false);
			mv.popMatrix();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.restoreProjectionMatrix();
		}
	}

	private static <E extends class_2586> void renderBlockEntity(
			class_824 bed,
			E be, CameraState cam, class_4587 ms, class_4597 consumers,
			double tick, int light) {
		// Types without a renderer are skipped.
		class_827<E> r = bed.method_3550(be);
		if (r == null)
			return;
		class_2338 p = be.method_11016();
		ms.method_22903();
		// Moves to the block's position relative to the camera.
		ms.method_22904(p.method_10263() - cam.x, p.method_10264() - cam.y, p.method_10260() - cam.z);
		try {
			r.method_3569(be, (float) (tick - Math.floor(tick)), ms, consumers, light, class_4608.field_21444);
		} catch (Exception ignored) {
			// A block entity whose renderer fails skips itself rather than
			// aborting the frame.
		}
		ms.method_22909();
	}

	private void renderLayer(class_1921 layer, List<SectionMesh> visible, CameraState cam,
		Matrix4f view, Matrix4f proj, boolean backToFront) {
		List<SectionMesh> list = new ArrayList<>();
		for (SectionMesh m : visible) {
			if (m.buffers.containsKey(layer))
				list.add(m);
		}
		if (list.isEmpty())
			return;
		list.sort(Comparator.comparingDouble(m -> {
			double dx = m.originX + 8 - cam.x, dy = m.originY + 8 - cam.y, dz = m.originZ + 8 - cam.z;
			double d = dx * dx + dy * dy + dz * dz;
			return backToFront ? -d : d;
		}));
			// Paired with method_23518 on both exits.
			layer.method_23516();
		class_5944 shader = RenderSystem.getShader();
		// Without a shader the layer state is undone and nothing is drawn.
		if (shader == null) {
			layer.method_23518();
			return;
		}
		shader.method_60897(class_293.class_5596.field_27382, view, proj,
			class_310.method_1551().method_22683());
		shader.method_34586();
		// May be null; meshes are then drawn with no per-section offset.
		class_284 offset = shader.field_29482;
		for (SectionMesh m : list) {
			class_291 vb = m.buffers.get(layer);
			if (offset != null) {
				// Origin minus camera, e.g. origin 96 with camera 100.5 gives -4.5.
				offset.method_1249((float) (m.originX - cam.x), (float) (m.originY - cam.y), (float) (m.originZ - cam.z));
				offset.method_1300();
			}
			vb.method_1353();
			vb.method_35665();
		}
		if (offset != null)
			offset.method_1249(0f, 0f, 0f);
			shader.method_34585();
		class_291.method_1354();
		layer.method_23518();
	}

	/** Pose of an entity track at a tick. */
	public double[] entityPose(int id, double tick) {
		return poseOf(this.data, id, tick);
	}

	/**
	 * Pose {x,y,z,yaw,pitch,eye} of a track at a tick; a negative id
	 * selects the recording player.
	 */
	public static double[] poseOf(ReplayData data, int id, double tick) {
		// A negative id resolves to the recording player's entity id.
		int eid = id < 0 ? data.meta.playerEntityId : id;
		ReplayData.EntityTrack t = data.entities.get(eid);
		if (t == null)
			return null;
		EntityState s = t.stateAt(tick);
		if (s == null)
			return null;
		// Players get eye height 1.27 while sneaking, otherwise 1.62; every other type
		// gets 1.0.
		double eye = "minecraft:player".equals(t.type) ? (s.has(ReplayFormat.F_SNEAK) ? 1.27 : 1.62) : 1.0;
		// Uses head yaw, not body yaw.
		return new double[]{s.x, s.y, s.z, s.headYaw, s.pitch, eye};
	}

	/** Force a full mesh rebuild. */
	public void invalidateMeshes() {
		for (SectionMesh m : this.meshes.values())
			m.close();
		this.meshes.clear();
		// Every current section is queued; later buildMeshes calls rebuild them.
		this.dirty.addAll(this.world.sectionKeys());
	}

	@Override
	public void close() {
		// Set first so a render arriving after close does nothing.
		this.closed = true;
		for (SectionMesh m : this.meshes.values())
			m.close();
		this.meshes.clear();
		this.puppets.clear();
		this.particles.clear();
		this.allocators.close();
	}
}
