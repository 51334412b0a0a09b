/*
 * Runs each command-line program on the sample data and checks what it prints or writes. output
 * captures System.out around a run, and the tests match that text with prefixes and regular
 * expressions. The Runner test also rebuilds a merged graph from the results it left behind.
 */
package ca.ualberta.cs.test;

import ca.ualberta.cs.experiments.Experiments;
import ca.ualberta.cs.hdbscanstar.Runner;
import ca.ualberta.cs.hdbscanstar.Selection;
import ca.ualberta.cs.hdbscanstar.UndirectedGraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each program run as a user runs it on the sample data.
 */
class ProgramsTest {
    static final String SAMPLE = "file=data/sample.dat";

    interface Program {
        void run() throws Exception;
    }

    static String output(Program program) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        // The finally block puts System.out back even if the program throws, so later tests still
        // print normally.
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void mutualReachabilityFormsAgree() throws Exception {
        String printed = output(() -> MRDTest.main(new String[]{SAMPLE, "minPts=4"}));
        // More lines than 150 · 150, which is at least one per ordered pair of the sample's 150
        // points.
        assertTrue(printed.lines().count() > 150 * 150);
        assertFalse(printed.contains("WRONG"));
    }

    @Test
    void annoyTestTimesTheKdTree() throws Exception {
        String printed = output(() -> AnnoyTest.main(new String[]{SAMPLE}));
        assertTrue(printed.startsWith("DIMENSIONS: 2\ndata/sample.dat 1\nTime: "), printed);
    }

    @Test
    void bothGraphsConnectEveryPoint() throws Exception {
        String printed = output(() -> RNGTest.main(new String[]{SAMPLE, "coreK=16"}));
        // find moves forward through the text, so the first match is taken for STAR and the second
        // for PRIME.
        Matcher edges = Pattern.compile("Number of edges: (\\d+)").matcher(printed);
        for (String graph : new String[]{"STAR", "PRIME"}) {
            assertTrue(edges.find(), graph + " edges missing from:\n" + printed);
            // 149 is n - 1 for 150 points, the fewest edges that can connect them all.
            assertTrue(Integer.parseInt(edges.group(1)) >= 149, graph);
        }
    }

    @Test
    void primOverTheGraphFindsTheMinimumSpanningTree() throws Exception {
        String printed = output(() -> MSTTest.main(new String[]{SAMPLE, "coreK=10"}));
        Matcher sums = Pattern.compile("SUM ORI: (\\S+)\nSUM NEW: (\\S+)").matcher(printed);
        assertTrue(sums.find());
        assertEquals(Double.parseDouble(sums.group(1)), Double.parseDouble(sums.group(2)), 1e-9);
    }

    @Test
    void runnerMergesTheHierarchiesOfEveryMinPts(@TempDir Path dir) throws Exception {
        // Set before the run, so every file the run writes goes into the temporary directory.
        Experiments.outputDir = dir.toString();
        String printed = output(() -> Runner.main(new String[]{SAMPLE, "minPts=8"}));
        assertTrue(printed.startsWith("["), printed);

        for (int k = 1; k <= 8; k++) {
            assertTrue(Files.exists(dir.resolve(k + "sample.dat.hierarchy")));
        }
        // The partition file is one comma-separated line of labels, one label per point.
        int[] partition = Arrays.stream(Files.readString(dir.resolve("0RNG_sample.dat.partition")).trim().split(","))
                .mapToInt(Integer::parseInt).toArray();
        // The sample's three groups are its rows 0-44, 45-89 and 90-134.
        HashSet<Integer> labels = new HashSet<>();
        for (int group = 0; group < 3; group++) {
            // Each group's first row gives the label that all 45 rows of that group must share.
            int label = partition[45 * group];
            assertNotEquals(0, label);
            for (int i = 45 * group; i < 45 * (group + 1); i++) {
                assertEquals(label, partition[i]);
            }
            labels.add(label);
        }
        assertEquals(3, labels.size());

        // Points alternating between MinPts 8 and 1 have more than n - 1 edges to higher-indexed
        // neighbours; the merged graph keeps every one of them.
        int[] selection = new int[150];
        // Even points take MinPts 8 and odd points take 1.
        for (int i = 0; i < 150; i++) {
            selection[i] = i % 2 == 0 ? 8 : 1;
        }
        UndirectedGraph merged = new Selection().connect2(selection);
        for (int i = 0; i < 150; i++) {
            for (int neighbor : Runner.results.getEdges(selection[i], i)) {
                // For every neighbour above i in the graph of i's selected MinPts, the merged
                // graph must hold that edge.
                assertTrue(neighbor <= i || merged.getEdgeListForVertex(i).contains(neighbor), i + "-" + neighbor);
            }
        }
    }
}
