// Stand-in for Minecraft's TicketType: a kind of chunk ticket (timeout and flags are kept as given).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    /** Keeps the chunks around the world spawn loaded. */
    public static final TicketType START = new TicketType(0, 0);

    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
