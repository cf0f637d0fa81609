package com.lorrevex;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * LorreVex - keeps Simulated rope connectors usable after a structure-block
 * copy/paste and guards a few rope edge cases.
 *
 * <ul>
 *   <li>A copied connector whose saved strand was started elsewhere has that
 *       stale strand stripped on load, and a re-link toward the shifted
 *       partner position is queued ({@link LorreVexQueue}).</li>
 *   <li>Connectors moved into or out of plot space (assembly/disassembly)
 *       get their saved strand coordinates shifted by the move.</li>
 *   <li>A rope whose anchor is briefly missing is held for a grace window
 *       before Simulated may drop it.</li>
 *   <li>Catwalk ropes spanning two different bodies are kept slack instead of
 *       rigidly joined.</li>
 * </ul>
 */
@Mod(LorreVexMod.MOD_ID)
public class LorreVexMod {

    public static final String MOD_ID = "lorrevex";
    /**
     * Shared logger that every LorreVex class writes to.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public LorreVexMod() {
        LOGGER.info("[" + MOD_ID + "] active - rope strands now survive structure-block copies");
    }
}
