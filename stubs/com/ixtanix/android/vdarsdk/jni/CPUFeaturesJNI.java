/*
 * Stand-in for the CPU-features native library (libCPUFeatureJava, over the Android NDK's
 * cpufeatures), which CPUFeatures calls. It answers for the machine the JVM runs on: the family
 * from os.arch, the feature bits from /proc/cpuinfo.
 */
package com.ixtanix.android.vdarsdk.jni;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CPUFeaturesJNI {

  public static int android_getCpuFamily() {
    String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
    AndroidCpuFamily family;
    if (arch.equals("aarch64") || arch.equals("arm64")) {
      family = AndroidCpuFamily.ANDROID_CPU_FAMILY_ARM64;
    } else if (arch.startsWith("arm")) {
      family = AndroidCpuFamily.ANDROID_CPU_FAMILY_ARM;
    } else if (arch.equals("amd64") || arch.equals("x86_64")) {
      family = AndroidCpuFamily.ANDROID_CPU_FAMILY_X86_64;
    } else if (arch.equals("x86") || arch.matches("i[3-6]86")) {
      family = AndroidCpuFamily.ANDROID_CPU_FAMILY_X86;
    } else if (arch.equals("mips64")) {
      family = AndroidCpuFamily.ANDROID_CPU_FAMILY_MIPS64;
    } else if (arch.startsWith("mips")) {
      family = AndroidCpuFamily.ANDROID_CPU_FAMILY_MIPS;
    } else {
      family = AndroidCpuFamily.ANDROID_CPU_FAMILY_UNKNOWN;
    }
    return family.swigValue();
  }

  /** One bit per feature, in the order of the NDK's constants for the family (ARM: ARMv7 = 1, VFPv3 = 2, NEON = 4). */
  public static long android_getCpuFeatures() {
    List<String> names;
    // Only three bits are ever set for ARM and for x86. The NDK's cpufeatures defines more bits
    // for both (the ARM VFP and IDIV bits, and the x86 SSE4 and AES-NI bits, among others), and
    // those always read as absent here.
    switch (AndroidCpuFamily.swigToEnum(android_getCpuFamily())) {
      case ANDROID_CPU_FAMILY_ARM:
        names = Arrays.asList("armv7", "vfpv3", "neon");
        break;
      case ANDROID_CPU_FAMILY_ARM64:
        names = Arrays.asList("fp", "asimd", "aes", "pmull", "sha1", "sha2", "crc32");
        break;
      case ANDROID_CPU_FAMILY_X86:
      case ANDROID_CPU_FAMILY_X86_64:
        names = Arrays.asList("ssse3", "popcnt", "movbe");
        break;
      default:
        // MIPS gives 0 here, unlike the NDK, which reports MIPS feature bits.
        return 0;
    }
    List<String> flags = new java.util.ArrayList<String>();
    try {
      for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"), StandardCharsets.UTF_8)) {
        int colon = line.indexOf(':');
        if (colon < 0) {
          continue;
        }
        String key = line.substring(0, colon).trim();
        String value = line.substring(colon + 1).trim();
        if (key.equals("Features") || key.equals("flags")) {
          flags.addAll(Arrays.asList(value.split("\\s+")));
        } else if (key.equals("CPU architecture") && value.matches("\\d+") && Integer.parseInt(value) >= 7) {
          flags.add("armv7");
        }
      }
    } catch (IOException e) {
      return 0;
    }
    long features = 0;
    for (int i = 0; i < names.size(); i++) {
      if (flags.contains(names.get(i))) {
        features |= 1L << i;
      }
    }
    return features;
  }
}
