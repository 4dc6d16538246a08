package dev.cloak.mc;

import java.util.HashMap;
import java.util.Map;

/**
 * Verlet chain for the cape: nodes fall downward and swing backward along
 * Z as the player moves, with the bend between segments clamped.
 * Sub-stepped at 120 Hz so damped swinging converges at any framerate.
 */
public final class CapePhysics {
	public static final int SEGMENTS = 8;

	private static final double STEP = 1.0 / 120.0;
	private static final double GRAVITY = 26.0;
	private static final double DRAG = 0.965;
	private static final double WIND_PER_SPEED = 7.5;
	/** Maximum bend between neighbouring segments. */
	private static final double MAX_BEND = Math.toRadians(28);

	private static final class Chain {
		// Local frame: +Y down from the cape top, +Z toward the player's back.
		final double[] y = new double[SEGMENTS + 1];
		final double[] z = new double[SEGMENTS + 1];
		final double[] py = new double[SEGMENTS + 1];
		final double[] pz = new double[SEGMENTS + 1];
		long lastNanos = System.nanoTime();
		double accumulator;
		double time;
		double seed;

		Chain(int id) {
			for (int i = 0; i <= SEGMENTS; i++) {
				// Starts hanging straight down at unit spacing, with previous positions equal so
				// initial velocity is zero.
				y[i] = py[i] = i;
			}
			// The golden-ratio factor spreads entity ids so neighbouring capes sway out of phase.
			seed = (id & 1023) * 0.618;
		}
	}

	private static final Map<Integer, Chain> chains = new HashMap<>();

	private CapePhysics() {
	}

	/**
	 * Advances one entity's cape and writes per-segment pitch deltas
	 * (radians) into {@code out}.
	 *
	 * @param forwardSpeed horizontal speed along the body's forward axis
	 * @param verticalSpeed negative when falling
	 */
	public static void update(int entityId, double forwardSpeed, double verticalSpeed, float[] out) {
		Chain c = chains.get(entityId);
		if (c == null) {
			// Entries are never removed individually, so the whole map is dropped once it passes
			// 256 to bound memory.
			if (chains.size() > 256) chains.clear();
			c = new Chain(entityId);
			chains.put(entityId, c);
		}

		long now = System.nanoTime();
		// A frame is clamped to at most 0.1 s, and the accumulator to 0.25 s (30 steps), so a
		// stall cannot trigger a long catch-up burst.
		double frame = Math.min(0.1, Math.max(0, (now - c.lastNanos) / 1e9));
		c.lastNanos = now;
		c.accumulator = Math.min(c.accumulator + frame, 0.25);
		while (c.accumulator >= STEP) {
			step(c, forwardSpeed, verticalSpeed);
			c.accumulator -= STEP;
		}

		writeAngles(c, out);
	}

	private static void step(Chain c, double forward, double vertical) {
		c.time += STEP;
		// Running whips the tail back; a breeze always rolls through, so
		// even standing still the cape moves instead of hanging dead.
		double windZ = Math.max(0, forward) * WIND_PER_SPEED;
		// Only falling adds lift; min keeps rising speed from pushing the cape down.
		double windY = Math.min(0, vertical) * WIND_PER_SPEED * 0.8;
		double breeze = 1.6 + 0.9 * Math.sin(c.time * 1.7 + c.seed)
			+ 0.6 * Math.sin(c.time * 3.1 + c.seed * 2);

		for (int i = 1; i <= SEGMENTS; i++) {
			double vy = (c.y[i] - c.py[i]) * DRAG;
			double vz = (c.z[i] - c.pz[i]) * DRAG;
			c.py[i] = c.y[i];
			c.pz[i] = c.z[i];

			double flutter = Math.sin(c.time * 6 - i * 0.8 + c.seed) * 0.9 * (i / (double) SEGMENTS);

			double ay = GRAVITY + windY;
			double az = windZ + breeze + flutter * (1 + windZ * 0.1);

			// This is a Verlet update: velocity is implied by the previous position, and
			// acceleration is scaled by the step squared.
			c.y[i] += vy + ay * STEP * STEP;
			c.z[i] += vz + az * STEP * STEP;
		}

		// Unit-length constraints from the pinned root outward, clamping each
		// segment's angle relative to the previous one.
		for (int iter = 0; iter < 4; iter++) {
			for (int i = 1; i <= SEGMENTS; i++) {
				double dy = c.y[i] - c.y[i - 1];
				double dz = c.z[i] - c.z[i - 1];
				double len = Math.sqrt(dy * dy + dz * dz);
				// A collapsed segment defaults to pointing straight down so atan2 has a direction.
				if (len < 1e-6) {
					dy = 1;
					dz = 0;
					len = 1;
				}
				double angle = Math.atan2(dz, dy);
				if (i > 1) {
					double prev = Math.atan2(c.z[i - 1] - c.z[i - 2], c.y[i - 1] - c.y[i - 2]);
					double diff = Math.max(-MAX_BEND, Math.min(MAX_BEND, angle - prev));
					angle = prev + diff;
				}
				// Never fold the cloth back up or curl over the spine.
				angle = Math.max(0, Math.min(Math.toRadians(100), angle));
				c.y[i] = c.y[i - 1] + Math.cos(angle);
				c.z[i] = c.z[i - 1] + Math.sin(angle);
			}
		}
	}

	private static void writeAngles(Chain c, float[] out) {
		double prev = 0;
		for (int i = 0; i < SEGMENTS; i++) {
			double abs = Math.atan2(c.z[i + 1] - c.z[i], c.y[i + 1] - c.y[i]);
			// Each value is relative to the previous segment, so the renderer can chain rotations;
			// the first is measured from vertical.
			out[i] = (float) (abs - prev);
			prev = abs;
		}
	}
}
