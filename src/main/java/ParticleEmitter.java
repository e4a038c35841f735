/*
 * Animates up to five particles around a point, moving each outward and stepping it through the
 * frames of one Animation state. Each drawParticles call both advances and draws every particle.
 * Drawing runs only when the xs, ys, lifetimes, frames and active arrays are all set, and each
 * array needs at least five entries.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEmitter {
    private Animation animation;
    int state;
    int width = 20;
    int height = 20;
    int halfWidth = 10;
    int halfHeight = 10;
    short[] xs;
    short[] ys;
    short[] lifetimes;
    short[] frames;
    boolean[] active;

    public ParticleEmitter(Animation animation, int level, int extra) {
        // The field is always null at construction, so the given animation is always stored.
        // level and extra are not stored.
        if (this.animation == null) {
            this.animation = animation;
        }
    }

    final void drawParticles(Graphics graphics, int x, int y) {
        if (xs != null && ys != null && lifetimes != null && frames != null && active != null) {
            // The loop reads indices 0 to 4, so each per-particle array must hold at least five
            // entries.
            for (int p = 0; p < 5; p++) {
                if (active[p]) {
                    lifetimes[p] -= 4;
                    // The wrap from below -31 back to 25 keeps 32 + lifetime at least 1, so the
                    // divisions below never divide by zero.
                    if (lifetimes[p] < -31) {
                        lifetimes[p] = 25;
                    }
                    // Scale the offset by a depth-like factor so particles move outward over time
                    int sx = (xs[p] << 6) / (32 + lifetimes[p]);
                    // For xs 10: lifetime 25 gives 640 / 57 = 11 pixels, and lifetime -31 gives
                    // 640 / 1 = 640 pixels.
                    int sy = (ys[p] << 6) / (32 + lifetimes[p]);
                    int ox = sx;
                    int oy = sy;
                    int px = x + ox;
                    int py = y + oy;
                    // A particle farther than 50 pixels from the centre is still drawn at its
                    // position this call; only its lifetime is reset for the next one.
                    if (!GraphicsUtil.isWithinRadius(px, py, x, y, 50)) {
                        lifetimes[p] = 25;
                    }
                    // Once the frame index passes the state's last frame, the particle is switched
                    // off with its frame reset to 0.
                    if (Animation.frameCount(animation, state) - 1 < frames[p]) {
                        frames[p] = 0;
                        active[p] = false;
                    } else {
                        Animation.draw(animation, graphics, px, py, state, frames[p], false);
                        // Frames advance only on even animation ticks, so each frame is shown for
                        // two ticks.
                        if (GameCore.animTick % 2 == 0) {
                            frames[p]++;
                        }
                    }
                }
            }
        }
    }
}
