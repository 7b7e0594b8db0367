// Stand-in for Minecraft's BlockPosArgument: three absolute block coordinates.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<BlockPos> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockPos.class);
    }

    /**
     * Reads only three plain integers; Minecraft's argument also accepts ~ relative and ^ local
     * coordinates.
     */
    @Override
    public BlockPos parse(StringReader reader) throws CommandSyntaxException {
        int[] values = new int[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) reader.expect(' ');
            values[i] = reader.readInt();
        }
        return new BlockPos(values[0], values[1], values[2]);
    }
}
