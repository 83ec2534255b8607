/*
 * Builds a fixed set of named, categorized workloads for the benchmark suite and offers two ways
 * to run them. Each factory returns a new BenchmarkTest whose Runnable allocates, fills and
 * processes its own data on every call. Several workloads draw from one shared seeded generator.
 * runAllDefaults runs all ten tests at 10 samples each, while runQuickBenchmark runs three of them
 * at 5 samples each.
 */
package com.mivetix.modules.performance.benchmark;

import com.mivetix.api.performance.benchmark.BenchmarkSuite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class DefaultBenchmarks {

    /**
     * One generator with a fixed seed feeds every test, so the data a test sees depends on how
     * many values earlier calls, warmups included, have drawn. The sequence repeats only when the
     * same calls run in the same order.
     */
    private static final Random RAND = new Random(42);

    private DefaultBenchmarks() {}

    public static BenchmarkSuite.BenchmarkTest memoryAllocationTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "Memory Allocation",
            BenchmarkSuite.Category.MEMORY,
            () -> {
                // Presized to 10,000 so the list never grows during the loop. The work is 10,000
                // arrays of 256 bytes, 2,560,000 bytes in all.
                List<byte[]> allocations = new ArrayList<>(10_000);
                for (int i = 0; i < 10_000; i++) {
                    allocations.add(new byte[256]);
                }
                allocations.clear();
            }
        );
    }

    public static BenchmarkSuite.BenchmarkTest stringConcatTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "String Concatenation",
            BenchmarkSuite.Category.CPU,
            () -> {
                // Each of the 1,000 appends adds the prefix, the index and the suffix, e.g.
                // test_string_7_value.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 1_000; i++) {
                    sb.append("test_string_").append(i).append("_value");
                }
                String result = sb.toString();
                // The check reads the built string so its construction has a use. After 1,000
                // appends the string is never empty, so this cannot throw.
                if (result.isEmpty()) throw new IllegalStateException();
            }
        );
    }

    public static BenchmarkSuite.BenchmarkTest mathComputeTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "Math Computation",
            BenchmarkSuite.Category.CPU,
            () -> {
                double sum = 0;
                for (int i = 0; i < 100_000; i++) {
                    // Each of the 100,000 steps calls sqrt, sin and cos once, about 300,000 math
                    // calls per sample.
                    double val = i * 0.0174532925;
                    sum += Math.sqrt(val) + Math.sin(val) + Math.cos(val);
                }
                // Testing the sum afterward makes the loop's result read.
                if (sum < 0) throw new IllegalStateException();
            }
        );
    }

    public static BenchmarkSuite.BenchmarkTest arraySortTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "Array Sort",
            BenchmarkSuite.Category.CPU,
            () -> {
                int[] array = new int[10_000];
                for (int i = 0; i < array.length; i++) {
                    // The random fill is inside the timed Runnable, so each sample times 10,000
                    // nextInt calls as well as the sort.
                    array[i] = RAND.nextInt();
                }
                Arrays.sort(array);
            }
        );
    }

    public static BenchmarkSuite.BenchmarkTest hashMapTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "HashMap Operations",
            BenchmarkSuite.Category.MEMORY,
            () -> {
                // Capacity is given up front. 100,000 boxed keys are inserted, each is read back
                // once, then all are removed by clear.
                Map<Integer, String> map = new HashMap<>(100_000);
                for (int i = 0; i < 100_000; i++) {
                    map.put(i, "value_" + i);
                }
                for (int i = 0; i < 100_000; i++) {
                    map.get(i);
                }
                map.clear();
            }
        );
    }

    public static BenchmarkSuite.BenchmarkTest memoryCopyTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "Memory Copy",
            BenchmarkSuite.Category.MEMORY,
            () -> {
                byte[] src = new byte[1_048_576];
                byte[] dst = new byte[1_048_576];
                // Allocating two 1,048,576-byte buffers and filling one with random bytes also
                // falls inside the sample time.
                RAND.nextBytes(src);
                System.arraycopy(src, 0, dst, 0, src.length);
                // Compares byte by byte after the copy. It throws only if dst differs from src.
                for (int i = 0; i < src.length; i++) {
                    if (src[i] != dst[i]) throw new IllegalStateException();
                }
            }
        );
    }

    public static BenchmarkSuite.BenchmarkTest matrixMultiplyTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "Matrix Multiply",
            BenchmarkSuite.Category.GPU,
            () -> {
                int n = 100;
                double[][] a = new double[n][n];
                double[][] b = new double[n][n];
                double[][] c = new double[n][n];

                // Fills both 100x100 inputs with values in [0, 1). c starts all zero as a new Java
                // array, which the += below relies on.
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        a[i][j] = RAND.nextDouble();
                        b[i][j] = RAND.nextDouble();
                    }
                }

                // The i-k-j loop order makes the inner loop walk rows b[k] and c[i] in order while
                // a[i][k] is held in aik. It performs 100 x 100 x 100 = 1,000,000 multiply-adds.
                for (int i = 0; i < n; i++) {
                    for (int k = 0; k < n; k++) {
                        double aik = a[i][k];
                        for (int j = 0; j < n; j++) {
                            c[i][j] += aik * b[k][j];
                        }
                    }
                }
            }
        );
    }

    public static BenchmarkSuite.BenchmarkTest chunkLoadSimulationTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "Chunk Load Simulation",
            BenchmarkSuite.Category.CHUNKS,
            () -> {
                // Stores 500 entries of 256 random bytes (128,000 bytes) keyed by a boxed long
                // index, looks each one up once, then drops them.
                Map<Long, byte[]> chunks = new HashMap<>();
                for (long i = 0; i < 500; i++) {
                    byte[] data = new byte[256]; 
                    RAND.nextBytes(data);
                    chunks.put(i, data);
                }

                for (long i = 0; i < 500; i++) {
                    chunks.get(i);
                }

                chunks.clear();
            }
        );
    }

    public static BenchmarkSuite.BenchmarkTest networkPacketTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "Network Packets",
            BenchmarkSuite.Category.NETWORK,
            () -> {
                // 1,000 packets of 128 random bytes. Their sizes sum to 128,000, so the check
                // below only makes the loop's result read.
                byte[][] packets = new byte[1000][];
                for (int i = 0; i < 1000; i++) {
                    packets[i] = new byte[128];
                    RAND.nextBytes(packets[i]);
                }

                int totalSize = 0;
                for (byte[] p : packets) totalSize += p.length;
                if (totalSize == 0) throw new IllegalStateException();
            }
        );
    }

    public static BenchmarkSuite.BenchmarkTest renderSortTest() {
        return new BenchmarkSuite.BenchmarkTest(
            "Render Sort",
            BenchmarkSuite.Category.RENDER,
            () -> {
                float[] distances = new float[5000];
                for (int i = 0; i < distances.length; i++) {
                    // Values fall in [0, 1000) because nextFloat returns values in [0, 1).
                    distances[i] = RAND.nextFloat() * 1000f;
                }
                Arrays.sort(distances);
            }
        );
    }

    /**
     * Calls the factories again on every call, giving new test objects. List.of makes the returned
     * list unmodifiable.
     */
    public static List<BenchmarkSuite.BenchmarkTest> getAllDefaultTests() {
        return List.of(
            memoryAllocationTest(),
            stringConcatTest(),
            mathComputeTest(),
            arraySortTest(),
            hashMapTest(),
            memoryCopyTest(),
            matrixMultiplyTest(),
            chunkLoadSimulationTest(),
            networkPacketTest(),
            renderSortTest()
        );
    }

    /**
     * Takes the concrete suite type because it calls the four-argument run, which keeps each
     * test's category. With 3 warmups plus 10 samples, each of the ten tests takes 13 samples,
     * each after a GC and a 5 ms pause, so at least 650 ms of pauses overall.
     */
    public static List<BenchmarkSuite.BenchmarkResult> runAllDefaults(BenchmarkSuiteImpl suite) {
        List<BenchmarkSuite.BenchmarkTest> tests = getAllDefaultTests();
        List<BenchmarkSuite.BenchmarkResult> results = new ArrayList<>();
        for (BenchmarkSuite.BenchmarkTest test : tests) {
            results.add(suite.run(test.name(), test.category(), test.test(), 10));
        }
        return results;
    }

    public static List<BenchmarkSuite.BenchmarkResult> runQuickBenchmark(BenchmarkSuiteImpl suite) {
        // Three tests at 5 samples each make 3 x (3 + 5) = 24 samples, with at least 120 ms of
        // pauses.
        List<BenchmarkSuite.BenchmarkTest> quickTests = List.of(
            memoryAllocationTest(),
            mathComputeTest(),
            hashMapTest()
        );

        List<BenchmarkSuite.BenchmarkResult> results = new ArrayList<>();
        for (BenchmarkSuite.BenchmarkTest test : quickTests) {
            results.add(suite.run(test.name(), test.category(), test.test(), 5));
        }
        return results;
    }
}
