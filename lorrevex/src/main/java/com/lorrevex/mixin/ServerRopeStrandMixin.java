package com.lorrevex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.lorrevex.LorreVexMod;

import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Keeps a catwalk rope that spans two different bodies slack instead of
 * letting Simulated's rigid body-to-body joint reel them together, and
 * suppresses crashes thrown while reattaching rope constraints.
 */
@Mixin(value = ServerRopeStrand.class, remap = false)
public abstract class ServerRopeStrandMixin {

	/** Target rope length as a multiple of the end-to-end gap. */
	@Unique private static final double lorrevex$SLACK_RATIO = 1.08;

	/** Upper bound for the extension goal. */
	@Unique private static final double lorrevex$MAX_SLACK = 4.0;

	/** Maximum change of the extension goal per tick. */
	@Unique private static final double lorrevex$SLACK_RAMP = 0.01;

	/** Warn once when a crash in {@code reattachConstraints} is suppressed. */
	private static boolean lorrevex$warnedConstraint = false;

	/** Cached decision: 1 = catwalk bridge kept slack, 0 = left rigid, null = undecided. */
	@Unique private Byte lorrevex$shipBridge;
	/**
	 * Counts slack ticks for the periodic status log. Overflow only shifts when the log line
	 * appears.
	 */
	@Unique private int lorrevex$slackLogTick;

	/**
	 * For a flexible rope the original never runs: constraints are removed and,
	 * for a catwalk bridge, the slack is maintained. Any other rope runs the
	 * original, with runtime exceptions suppressed.
	 */
	@WrapMethod(method = "reattachConstraints")
	private void lorrevex$guardReattach(ServerLevel level, Operation<Void> original) {
		// In the flexible branch the original never runs, so the rigid joint is not rebuilt on any
		// tick.
		if (lorrevex$shouldStayFlexible(level)) {
			ServerRopeStrand self = (ServerRopeStrand) (Object) this;
			// Keep the rigid joint out: it would reel the two bodies together.
			self.removeConstraints();
			// Bridges not yet decided stay flexible without having slack adjusted.
			if (lorrevex$shipBridge != null && lorrevex$shipBridge.byteValue() == 1) {
				lorrevex$maintainSlack(self);
			}
			return;
		}
		try {
			original.call(level);
		} catch (RuntimeException e) {
			if (!lorrevex$warnedConstraint) {
				lorrevex$warnedConstraint = true;
				LorreVexMod.LOGGER.warn("[{}] suppressed a rope constraint crash in reattachConstraints (ship damaged?) — strand left unconstrained this tick (further occurrences silent)", LorreVexMod.MOD_ID, e);
			}
		}
	}

	/**
	 * True if the rope's constraints should stay removed: a rope between two
	 * different bodies with a catwalk anchor (cached), or one whose anchors
	 * are not both known yet (not cached).
	 */
	@Unique
	private boolean lorrevex$shouldStayFlexible(ServerLevel level) {
        // A cached decision is final for this strand instance, so an anchor that changes later is
        // not re-checked.
        if (lorrevex$shipBridge != null) return lorrevex$shipBridge.byteValue() == 1;

        ServerRopeStrand self = (ServerRopeStrand) (Object) this;
        RopeAttachment start = self.getAttachment(RopeAttachmentPoint.START);
        RopeAttachment end   = self.getAttachment(RopeAttachmentPoint.END);
        // With a missing attachment the original runs and nothing is cached, so the check repeats
        // on the next call.
        if (start == null || end == null) return false;
        UUID a = start.subLevelID(), b = end.subLevelID();
		// Both ends on the same body (or both in the world): not a bridge.
        if (Objects.equals(a, b)) return false;
        Boolean aCatwalk = lorrevex$anchorIsCatwalk(level, start.blockAttachment());
        Boolean bCatwalk = lorrevex$anchorIsCatwalk(level, end.blockAttachment());
        if (!(aCatwalk == Boolean.TRUE || bCatwalk == Boolean.TRUE)) {
			if (aCatwalk == null || bCatwalk == null) {
				// Constraints stay off while undecided, to avoid a rigid joint forming before the
				// decision is made.
				return true; // an anchor isn't loaded yet; decide later
			}
			lorrevex$shipBridge = 0;
			return false; // no catwalk anchor: Simulated's rigid joint stays
		}
		lorrevex$shipBridge = 1;
		LorreVexMod.LOGGER.info("[lorrevex] catwalk rope {} spans two different bodies ({} <-> {}) \u2014 dropping Simulated's rigid body-to-body joint and keeping the rope slack ({}x the gap) so it doesn't reel them together.",
				self.getUUID().toString().substring(0, 8),
				a == null ? "world" : a.toString().substring(0, 8),
				b == null ? "world" : b.toString().substring(0, 8), lorrevex$SLACK_RATIO);
		return true;
    }

	/**
	 * Move the extension goal toward the length that gives
	 * {@link #lorrevex$SLACK_RATIO} times the end-to-end gap, by at most
	 * {@link #lorrevex$SLACK_RAMP} per tick and within 0..{@link #lorrevex$MAX_SLACK}.
	 */
	@Unique
	private void lorrevex$maintainSlack(ServerRopeStrand self) {
		List<Vector3d> points = self.getPoints();
		if (points.size() < 2) return;
		double gap = points.get(0).distance(points.get(points.size() - 1));
		// Guards against coincident or corrupt endpoints, where a ratio target is meaningless.
		if (!Double.isFinite(gap) || gap <= 1.0E-3) return;
		double targetLength = gap * lorrevex$SLACK_RATIO;

		double length = self.getCurrentExtension();
		// Never act on a corrupt (inf/NaN) current length.
		if (!Double.isFinite(length)) return;
		double curr = self.getExtension();
		// Shifts the extension by the length error. For example, gap 10 gives a target of 10.8; at
		// length 10.5 and extension 1.0 the desired extension is 1.3, clamped to 0..4.
		double desired = curr + (targetLength - length);
		desired = Math.max(0.0, Math.min(lorrevex$MAX_SLACK, desired));
		if (lorrevex$slackLogTick++ % 100 == 0) { // periodic status line
			LorreVexMod.LOGGER.info(String.format(Locale.ROOT,
					"[lorrevex] slack %s gap=%.3f length=%.3f (target %.3f) goal=%.3f",
					self.getUUID().toString().substring(0, 8), gap, length,
					targetLength, curr));
		}
		// Limited to ±0.01 per tick, so the 0.3 in the example takes 30 ticks to apply.
		double delta = Math.max(-lorrevex$SLACK_RAMP, Math.min(lorrevex$SLACK_RAMP, desired - curr));
		// Changes under 1e-5 are skipped to avoid rewriting the extension on every tick.
		if (Math.abs(delta) < 1e-5) return;
		self.updateFirstSegmentExtension(curr + delta);
	}

	/** {@code true} if the anchor's block entity is from the catwalk mod, false if not, null if no block entity. */
	@Unique
	private Boolean lorrevex$anchorIsCatwalk(ServerLevel level, BlockPos anchor) {
		if (anchor == null) return null;
		BlockEntity be = level.getBlockEntity(anchor);
		if (be == null) return null;
        ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
		// Matches any block entity whose type is registered under the "catwalk" namespace.
		return id != null && "catwalk".equals(id.getNamespace());
	}

}
