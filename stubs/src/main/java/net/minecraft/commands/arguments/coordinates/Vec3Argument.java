// Stand-in for Minecraft's position argument: "x y z", whole x and z moved to the block centre unless asked not to.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public final class Vec3Argument implements ArgumentType<WorldCoordinates> {
    private final boolean centerCorrect;

    private Vec3Argument(boolean centerCorrect) {
        this.centerCorrect = centerCorrect;
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument(true);
    }

    public static Vec3Argument vec3(boolean centerCorrect) {
        return new Vec3Argument(centerCorrect);
    }

    @Override
    public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
        // A leading ^ fails here as a bad number, whereas Minecraft's position argument reads it
        // as a local coordinate.
        WorldCoordinates coordinates = WorldCoordinates.parse(reader, false);
        if (!centerCorrect) return coordinates;
        return new WorldCoordinates(centered(coordinates.x()), coordinates.y(), centered(coordinates.z()));
    }

    private static WorldCoordinates.Coordinate centered(WorldCoordinates.Coordinate c) {
        return c.relative() || c.decimal() ? c : new WorldCoordinates.Coordinate(false, c.value() + 0.5, true);
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, WorldCoordinates.class).getPosition(context.getSource());
    }
}
