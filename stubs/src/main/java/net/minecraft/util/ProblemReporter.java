// Stand-in for Minecraft's problem reporter used while saving and loading data.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override public ProblemReporter forChild(PathElement child) { return this; }

        @Override public void report(Problem problem) {}
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    interface PathElement {
        String get();
    }

    interface Problem {
        String description();
    }

    /** Gathers problems with their path; close() logs them as one warning. Children share the list. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final Logger logger;
        private final String path;
        private final List<String> problems;

        public ScopedCollector(Logger logger) { this(logger, "", new ArrayList<>()); }

        private ScopedCollector(Logger logger, String path, List<String> problems) {
            this.logger = logger;
            this.path = path;
            this.problems = problems;
        }

        @Override
        public ProblemReporter forChild(PathElement child) { return new ScopedCollector(logger, path + child.get(), problems); }

        @Override
        public void report(Problem problem) { problems.add((path.isEmpty() ? "(root)" : path) + ": " + problem.description()); }

        @Override
        public void close() {
            if (!problems.isEmpty()) logger.warn("Problems found:\n{}", String.join("\n", problems));
        }
    }
}
