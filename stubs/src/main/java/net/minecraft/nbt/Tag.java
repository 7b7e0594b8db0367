// Stand-in for Minecraft's net.minecraft.nbt.Tag.
package net.minecraft.nbt;

/** A value that can be put into a {@link CompoundTag} or {@link ListTag}; type ids as in the game. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_LONG_ARRAY = 12;

    /** This tag's type id. */
    byte getId();
}
