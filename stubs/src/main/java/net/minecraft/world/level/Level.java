// Stand-in for Minecraft's Level: dimension, weather, build height, time, border and spawn.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType type;
    private final WorldBorder border = new WorldBorder();
    private final LevelData levelData;
    protected long gameTime;
    protected boolean raining, thundering;

    protected Level(ResourceKey<Level> dimension, DimensionType type, LevelData levelData) {
        this.dimension = dimension;
        this.type = type;
        this.levelData = levelData;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return type; }
    public WorldBorder getWorldBorder() { return border; }
    public LevelData getLevelData() { return levelData; }
    public long getGameTime() { return gameTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    /**
     * Fixed here for every dimension; in the game the dimension type sets these, so the Nether
     * starts at 0.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
}
