package dev.cloak.common.api;

import java.util.List;

/**
 * Aura-layer particle math: places each layer's particles for a given
 * time and level of detail and hands them to a {@link Sink}.
 */
public final class AuraMath {
	private static final double TAU = 6.283185307179586;

	private AuraMath() {}

	/** Deterministic pseudo-random value in [0, 1) for a particle id and key. */
	public static double hash(int i, double k) {
		double v = Math.sin(i * 12.9898 + k * 78.233) * 43758.5453;
		return v - Math.floor(v);
	}

	private static double frac(double v) {
		return v - Math.floor(v);
	}

	/** Ramps alpha in over the first fifth of {@code u} and out over the last fifth. */
	private static double fade(double u) {
		return Math.min(1.0, Math.min(u * 5.0, (1.0 - u) * 5.0));
	}

	/**
	 * Emits every visible particle of {@code layers} at time {@code t}.
	 * {@code lod} (clamped to [0, 1]) scales the particle count per layer.
	 *
	 * @return the number of particles passed to {@code sink}
	 */
	public static int particles(List<ApiModels.AuraLayer> layers, double t, double lod, Sink sink) {
		if (layers == null) {
			return 0;
		}
		int emitted = 0;
		double l0 = Math.max(0.0, Math.min(1.0, lod));
		for (int li = 0; li < layers.size(); li++) {
			ApiModels.AuraLayer layer = layers.get(li);
			// Rounding up keeps at least one particle per layer for any lod above zero; lod 0.1
			// with count 12 gives ceil(1.2) = 2.
			int n = (int) Math.ceil(layer.count * l0);
			double span = layer.yMax - layer.yMin;
			for (int i = 0; i < n; i++) {
				// Ids step by 16 per layer, so a layer with more than 16 particles shares hash
				// seeds and sprite picks with the next layer.
				int id = li * 16 + i;
				double h1 = hash(id, 1.0);
				double h2 = hash(id, 2.0);
				double h3 = hash(id, 3.0);
				// Phase divides by the full count, not n, so a reduced lod keeps the spacing of
				// the full ring and leaves a gap instead of spreading out.
				double ph = (double) i / layer.count;
				double ang = 0.0;
				double y = layer.yMin;
				double r = layer.radius;
				double a = 1.0;
				switch (layer.kind) {
					case "orbit":
						ang = TAU * (ph + layer.speed * t * 0.25);
						y = layer.yMin + span * h1 + 0.06 * Math.sin(t * 2.0 + id);
						break;
					case "ring":
						ang = TAU * (ph + layer.speed * t * 0.15);
						y = (layer.yMin + layer.yMax) / 2.0;
						break;
					case "ground":
						ang = TAU * (ph + layer.speed * t * 0.2);
						y = layer.yMin + 0.03;
						r = layer.radius * (0.85 + 0.15 * Math.sin(t * 3.0 + id));
						break;
					case "spiral": {
						// frac wraps progress into [0, 1) so each particle loops bottom to top;
						// fade then hides the jump back.
						double u = frac(ph + layer.speed * t * 0.2);
						ang = TAU * (u * 1.5 + ph);
						y = layer.yMin + span * u;
						a = fade(u);
						break;
					}
					case "rise": {
						double u = frac(h1 + layer.speed * t * 0.3);
						ang = TAU * h2 + 0.6 * Math.sin(t * 0.7 + id);
						r = layer.radius * (0.55 + 0.45 * h3);
						y = layer.yMin + span * u;
						a = fade(u);
						break;
					}
					case "fall": {
						double u = frac(h1 + layer.speed * t * 0.25);
						ang = TAU * h2 + 0.8 * u + 0.3 * Math.sin(t + id);
						r = layer.radius * (0.55 + 0.45 * h3);
						y = layer.yMax - span * u;
						a = fade(u);
						break;
					}
					case "blink": {
						// Each cycle re-rolls the particle's position.
						double c = t * layer.speed * 0.6 + h1;
						// The floor changes once per cycle, and hashing it picks a new angle,
						// height and radius at each wrap.
						double cyc = Math.floor(c);
						double u = c - cyc;
						ang = TAU * hash(id, cyc + 10.0);
						y = layer.yMin + span * hash(id, cyc + 20.0);
						r = layer.radius * (0.6 + 0.4 * hash(id, cyc + 30.0));
						a = Math.sin(Math.PI * u);
						break;
					}
					case "spark": {
						// Visible only during the first 35% of each cycle.
						double c = t * layer.speed * 0.9 + h1;
						double cyc = Math.floor(c);
						double u = c - cyc;
						// With u past 0.35 alpha becomes 0 and the threshold below drops the
						// particle.
						if (u > 0.35) {
							a = 0.0;
						}
						ang = TAU * hash(id, cyc + 10.0) + u * 2.2;
						y = layer.yMin + span * hash(id, cyc + 20.0) + u * 0.3;
						break;
					}
					// Unknown kinds produce zero alpha, so they emit nothing rather than failing.
					default:
						a = 0.0;
						break;
				}
				// Written as a negation so a NaN alpha is also skipped; alpha must exceed 0.02 to
				// be emitted.
				if (!(a <= 0.02)) {
					sink.particle(Math.cos(ang) * r, y, Math.sin(ang) * r, layer.size,
						layer.sprites[id % layer.sprites.length], a, t * 1.5 + id * 0.7, layer.glow);
					emitted++;
				}
			}
		}
		return emitted;
	}

	@FunctionalInterface
	public interface Sink {
		void particle(double x, double y, double z, double size, int sprite, double alpha, double phase, boolean glow);
	}
}
