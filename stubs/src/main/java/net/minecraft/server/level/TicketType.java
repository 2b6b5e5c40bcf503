// Stand-in for Minecraft's TicketType: a kind of chunk ticket (timeout and flags are kept as given).
package net.minecraft.server.level;

public final class TicketType {
    /** Keeps the chunks around the world spawn loaded. */
    public static final TicketType START = new TicketType(0, 0);
    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "TicketType[timeout=" + timeout + ", flags=" + flags + "]";
    }
}
