/*
 * Runs optional background monitoring of this process and measures its heap. startMonitoring
 * launches two threads: a CPU thread that runs top once every second and reads its output up to
 * this process's line, and a memory thread that passes this process's pid to
 * MemoryUtils.getProcessMemory every five seconds. stopMonitoring interrupts both. The thread
 * fields are shared static state, so calling start again while a thread is alive keeps that
 * thread. getCurHeapMemory forces repeated garbage collection before it reads the used heap.
 */
package com.naver.android.ncleaner.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class InstrumentUtils {
    static Context mContext;
    
    static CpuInstrument cpuInstrument;
    static MemInstrument memInstrument;
    
    private static final Runtime s_runtime = Runtime.getRuntime();
    
    public static void startMonitoring(Context context) {
        mContext = context;
        
        if(cpuInstrument == null || !cpuInstrument.isAlive()) {
            cpuInstrument = new CpuInstrument();
            cpuInstrument.start();
        }
        if(memInstrument == null || !memInstrument.isAlive()) {
            memInstrument = new MemInstrument();
            memInstrument.start();
        }
    }
    
    /**
     * Interrupting ends both threads even when the interrupt lands outside sleep, because the
     * interrupt flag stays set and the next sleep throws at once.
     */
    public static void stopMonitoring() {
        if(cpuInstrument != null && cpuInstrument.isAlive()){
            cpuInstrument.interrupt();
        }
        if(memInstrument != null && memInstrument.isAlive()){
            memInstrument.interrupt();
        }
    }

    private static void runGC() throws Exception {
        // Use a multiplier of 4 to try to get the memory freed.
        for (int r = 0; r < 4; ++r)
            _runGC();
    }
    
    /**
     * Repeats finalization and GC until used memory stops falling or 500 rounds have passed.
     * usedMem2 starts at Long.MAX_VALUE, so the first round always runs. With runGC's four passes,
     * one call can take up to 2,000 rounds.
     */
    private static void _runGC() throws Exception {
        long usedMem1 = usedMemory(), usedMem2 = Long.MAX_VALUE;
        for (int i = 0; (usedMem1 < usedMem2) && (i < 500); ++i) {
            s_runtime.runFinalization();
            s_runtime.gc();
            Thread.yield();

            usedMem2 = usedMem1;
            usedMem1 = usedMemory();
        }
    }
    
    private static long usedMemory() {
        return s_runtime.totalMemory() - s_runtime.freeMemory();    
    }
    
    /**
     * Blocks the caller through those GC rounds, then returns the Java heap in use, in bytes, as
     * totalMemory minus freeMemory.
     */
    public static long getCurHeapMemory() {
        try {
            runGC();
        } catch (Exception e) {
        }
        return usedMemory();
    }
    
    static class CpuInstrument extends Thread {
        @Override
        public void run() {
            // The outer loop restarts sampling after any other exception, such as a failed exec.
            // Only an interrupt ends this thread.
            while(true) {
                try {
                    while(true) {
                        sleep(1000);
                        
                        Runtime rt = Runtime.getRuntime();
                        Process p = rt.exec("top -m 15 -d 1 -n 1");
                        
                        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        
                        // scan the top output up to the line of this process
                        String line = null;
                        int pid = android.os.Process.myPid();
                        try {
                            while ((line = br.readLine()) != null) {
                                line = line.trim();
                                if (line.startsWith(pid + "")) {
                                    break;
                                }
                            }
                        } finally {
                            // The rest of the output is not needed; each run's process and pipe go.
                            p.destroy();
                            br.close();
                        }
                    }
                    
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                }
            }
        }
    }
    
    static class MemInstrument extends Thread {
        @Override
        public void run() {       
            try {
                while(true) {
                    // Any exception, an interrupt included, ends this thread.
                    sleep(5000);
                    
                    // Ram
                    int currentPid = android.os.Process.myPid();
                    
                    MemoryUtils.getProcessMemory(currentPid);
                }
            } catch (Exception e) {
            }
        }
    }
}
