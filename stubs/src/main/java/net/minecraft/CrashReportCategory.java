// Stand-in for Minecraft's CrashReportCategory: named details of one part of a crash report.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CrashReportCategory {
    private final Map<String, String> details = new LinkedHashMap<>();

    public void setDetail(String name, Object value) {
        details.put(name, String.valueOf(value));
    }

    @Override
    public String toString() {
        return details.toString();
    }
}
