// Stand-in for Minecraft's WeatherData: the server's stored weather (clear unless changed).
package net.minecraft.world.level.saveddata;

public final class WeatherData {
    private boolean raining;
    private int rainTime;
    private int clearWeatherTime;

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public int getRainTime() {
        return rainTime;
    }

    public int getClearWeatherTime() {
        return clearWeatherTime;
    }
}
