// Stand-in for Minecraft's net.minecraft.nbt.ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A list of tags that all have the same type; in this stand-in, compounds or lists. */
public final class ListTag implements Tag {
    final List<Tag> items = new ArrayList<>();
    byte elementType = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** Adds a tag; throws UnsupportedOperationException if its type differs from the list's. */
    public boolean add(Tag tag) {
        Objects.requireNonNull(tag, "tag");
        if (items.isEmpty()) {
            elementType = tag.getId();
        } else if (tag.getId() != elementType) {
            throw new UnsupportedOperationException(
                    "Trying to add tag of type " + tag.getId() + " to list of " + elementType);
        }
        return items.add(tag);
    }

    public int size() {
        return items.size();
    }

    /** The compound at index, or a new empty compound if it is out of range or not a compound. */
    public CompoundTag getCompound(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
