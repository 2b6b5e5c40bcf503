// Stand-in for Minecraft's CommandBuildContext: registry access handed to command registration.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public record CommandBuildContext(RegistryAccess registryAccess) {}
