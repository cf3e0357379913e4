// Stand-in for libVLC's HardInfo: cpu name from /proc/cpuinfo, core count from the runtime.
package org.videolan.libvlc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class HardInfo {
    public static String getCpuName() {
        String name = "";
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"));
            for (String line; (line = r.readLine()) != null; ) {
                String[] kv = line.split(":", 2);
                String key = kv[0].trim();
                if (kv.length == 2 && (key.equals("Hardware") || name.isEmpty() && (key.equals("model name") || key.equals("Processor")))) {
                    name = kv[1].trim();
                }
            }
            r.close();
        } catch (IOException e) {
            // no cpuinfo
        }
        return name;
    }

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
