// Stand-in for Minecraft's WorldCoordinates: three coordinates, each absolute or relative (~) to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(Coordinate x, Coordinate y, Coordinate z) {
    static final SimpleCommandExceptionType ERROR_INCOMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    /** One coordinate: {@code ~} marks it relative, {@code decimal} whether a fraction was written. */
    record Coordinate(boolean relative, double value, boolean decimal) {
        double get(double origin) {
            return relative ? origin + value : value;
        }

        static Coordinate parse(StringReader reader, boolean integer) throws CommandSyntaxException {
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') {
                if (relative) return new Coordinate(true, 0, false);
                throw ERROR_INCOMPLETE.createWithContext(reader);
            }
            int start = reader.getCursor();
            double value = integer && !relative ? reader.readInt() : reader.readDouble();
            return new Coordinate(relative, value, reader.getString().substring(start, reader.getCursor()).contains("."));
        }
    }

    /**
     * Only ~ and absolute values are read. Minecraft also accepts local ^ coordinates, which fail
     * to parse here.
     */
    static WorldCoordinates parse(StringReader reader, boolean integer) throws CommandSyntaxException {
        Coordinate x = Coordinate.parse(reader, integer);
        expectSeparator(reader);
        Coordinate y = Coordinate.parse(reader, integer);
        expectSeparator(reader);
        return new WorldCoordinates(x, y, Coordinate.parse(reader, integer));
    }

    private static void expectSeparator(StringReader reader) throws CommandSyntaxException {
        // The error context points at the current cursor; Minecraft first moves the cursor back to
        // where the coordinates began.
        if (!reader.canRead() || reader.peek() != ' ') throw ERROR_INCOMPLETE.createWithContext(reader);
        reader.skip();
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }
}
