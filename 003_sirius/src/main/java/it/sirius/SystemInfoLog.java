/*
 * Writes a diagnostic snapshot of the running JVM to standard output. It prints heap figures from
 * Runtime, then VM, operating system, class-loading and thread figures from the platform
 * management beans, and last every system property. Values are read once at call time, so they
 * describe the process at that moment. Loader calls printInfo first in its main, and the
 * standalone main here prints the same report.
 */
package it.sirius;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Properties;

public class SystemInfoLog {

    //---------------------------------------------------------------------------------------
    public static void printInfo() {
        Runtime rt = Runtime.getRuntime();

        System.out.println("=== Runtime ===");
        System.out.println("Processori disponibili: " + rt.availableProcessors());
        // Byte counts are integer-divided by 1,048,576, so they round down; for example
        // 268,435,455 bytes prints as 255.
        System.out.println("Memoria totale (MB): " + rt.totalMemory() / (1024 * 1024));
        System.out.println("Memoria libera (MB): " + rt.freeMemory() / (1024 * 1024));
        // maxMemory returns Long.MAX_VALUE when the JVM has no limit, which prints as a very large
        // number.
        System.out.println("Memoria massima (MB): " + rt.maxMemory() / (1024 * 1024));
        System.out.println();

        // --- JVM Info dal RuntimeMXBean
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        System.out.println("=== JVM Management ===");
        System.out.println("JVM Name: " + runtimeMXBean.getVmName());
        System.out.println("JVM Vendor: " + runtimeMXBean.getVmVendor());
        System.out.println("JVM Version: " + runtimeMXBean.getVmVersion());
        System.out.println("Uptime (ms): " + runtimeMXBean.getUptime());
        // Raw epoch milliseconds, printed without date formatting.
        System.out.println("Start Time (ms since epoch): " + runtimeMXBean.getStartTime());
        System.out.println();

        // --- OS Info
        OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
        System.out.println("=== Sistema Operativo ===");
        System.out.println("Nome: " + osMXBean.getName());
        System.out.println("Versione: " + osMXBean.getVersion());
        System.out.println("Architettura: " + osMXBean.getArch());
        System.out.println("Numero Processori: " + osMXBean.getAvailableProcessors());
        System.out.println();

        // --- Class Loading
        ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
        System.out.println("=== Classi ===");
        System.out.println("Classi caricate totali: " + classLoadingMXBean.getTotalLoadedClassCount());
        System.out.println("Classi attualmente caricate: " + classLoadingMXBean.getLoadedClassCount());
        System.out.println("Classi scaricate: " + classLoadingMXBean.getUnloadedClassCount());
        System.out.println();

        // --- Thread info
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        System.out.println("=== Thread ===");
        System.out.println("Thread live: " + threadMXBean.getThreadCount());
        System.out.println("Thread peak: " + threadMXBean.getPeakThreadCount());
        System.out.println("Thread daemon: " + threadMXBean.getDaemonThreadCount());
        System.out.println("Thread totali creati: " + threadMXBean.getTotalStartedThreadCount());
        System.out.println();

        // --- Proprietà di sistema
        Properties props = System.getProperties();
        System.out.println("=== Propriet\u00e0 di Sistema ===");
        // Iteration follows the property table's internal order, so the listing is not sorted by
        // key.
        props.forEach((k, v) -> System.out.println(k + ": " + v));
    }

    public static void main(String[] args) {
        printInfo();
    }
}
