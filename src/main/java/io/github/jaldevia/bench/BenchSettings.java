package io.github.jaldevia.bench;

/**
 * How long a test runs for: the number of trials, the warmup length and the
 * length of each measured trial, all in game ticks.
 */
public record BenchSettings(String name, int trials, int warmupTicks, int measureTicks)
{
    /** Game ticks in one hour at 20 ticks per second. */
    public static final int TICKS_PER_HOUR = 72_000;

    public static final BenchSettings QUICK = new BenchSettings(
        "quick", 1, 600, 6_000);

    public static final BenchSettings NORMAL = new BenchSettings(
        "normal", 3, 1_200, 24_000);

    public static final BenchSettings LONG = new BenchSettings(
        "long", 5, 2_400, 72_000);

    public static final int MIN_WARMUP_TICKS = 100;

    public static BenchSettings custom(final int trials, final int minutes, final int warmupSeconds)
    {
        // Warmup is never below MIN_WARMUP_TICKS. For example, (2, 10, 3) gives warmup max(100,
        // 60) = 100 and 12,000 ticks per trial.
        return new BenchSettings("custom", trials,
            Math.max(MIN_WARMUP_TICKS, warmupSeconds * 20),
            minutes * 60 * 20);
    }

    public long totalTicks()
    {
        // The long cast keeps trials × measureTicks from overflowing int. NORMAL gives 1,200 + 3 ×
        // 24,000 = 73,200.
        return this.warmupTicks + (long) this.trials * this.measureTicks;
    }
}
