/*
 * Gathers device CPU details and a stored media format into one shared instance. The constructor
 * reads the ABI and the text of /proc/cpuinfo into cpuInfo, then pulls single values out of that
 * text with readCpuField, which the getters return. It then parses the media format string from
 * AppController into a MediaFormat, keeping only a fixed set of keys. Each CPU string field starts
 * as "-" and stays so when its value cannot be found.
 */
package app.media;

import android.media.MediaFormat;
import android.os.Build;

import app.feed2.AppLog;

import com.beltevik.lansator.AppController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DeviceInfo {

    public String cpuInfo;
    public String processor, features, cpuImplementer, cpuArchitecture, cpuVariant, cpuPart, cpuRevision, hardware, serial;

    /**
     * Created during class initialisation, so the cpuinfo read and the preference lookup happen
     * the first time DeviceInfo is accessed.
     */
    public static DeviceInfo instance = new DeviceInfo();

    /**
     * Stays null when no media format string is stored.
     */
    public MediaFormat mediaFormat = null;

    public DeviceInfo() {
        cpuInfo = "-";
        processor = "-";
        features = "-";
        cpuImplementer = "-";
        cpuArchitecture = "-";
        cpuVariant = "-";
        cpuPart = "-";
        cpuRevision = "-";
        hardware = "-";
        serial = "-";

        final StringBuilder sb = new StringBuilder();

        String abi = "abi: ";
        abi += Build.CPU_ABI;

        sb.append(abi).append("\n");

        final File fl = new File("/proc/cpuinfo");
        // When the file is missing, cpuInfo holds only the abi line; on a read error it keeps the
        // lines read so far, and fields absent from it fall back to "-".
        if (fl.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }

        cpuInfo = sb.toString();

        processor = readCpuField(cpuInfo, "Processor");
        features = readCpuField(cpuInfo, "Features");
        cpuImplementer = readCpuField(cpuInfo, "CPU implementer");
        cpuArchitecture = readCpuField(cpuInfo, "CPU architecture");
        cpuVariant = readCpuField(cpuInfo, "CPU variant");
        cpuPart = readCpuField(cpuInfo, "CPU part");
        cpuRevision = readCpuField(cpuInfo, "CPU revision");
        hardware = readCpuField(cpuInfo, "Hardware");
        readCpuField(cpuInfo, "Revision");
        serial = readCpuField(cpuInfo, "Serial");

        // Load the media format
        String formatString = AppController.instance.getMediaFormatString();
        AppLog.logInfo("HardwareAbsLayer", "Media format loaded from Preferences: " + formatString);
        if (formatString != null) {
            MediaFormat format = new MediaFormat();

            // Remove known chars, split per key,value pair
            String formatStringFormatted = formatString.replace("{", "").replace("}", "");
            String[] pairs = formatStringFormatted.split(",");

            for (int i = 0; i < pairs.length; i++) {
                // Add them to the media format
                String[] keyValue = pairs[i].split("=");
                String trimmedKey = keyValue[0].trim();

                switch (trimmedKey) {
                    case MediaFormat.KEY_MIME:
                        format.setString(trimmedKey, keyValue[1]);
                        break;
                    case MediaFormat.KEY_WIDTH:
                    case MediaFormat.KEY_HEIGHT:
                    case MediaFormat.KEY_STRIDE:
                    case MediaFormat.KEY_COLOR_FORMAT:
                    case MediaFormat.KEY_CAPTURE_RATE:
                        try {
                            format.setInteger(trimmedKey, Integer.parseInt(keyValue[1]));
                        } catch (NumberFormatException e) {
                            AppLog.logFailure("MediaFormatHelper", "Invalid number: " + keyValue[1]);
                        }
                        break;
                }
            }

            this.mediaFormat = format;
        }
    }

    public String getCpuArchitecture() {
        return cpuArchitecture;
    }

    /**
     * Returns the text after the first occurrence of fieldName up to the next newline, or "-" when
     * the name is absent. Example: with "Hardware\t: Qcom\n", i skips "Hardware" and then "\t:",
     * lands on the space, steps over it, and the result is "Qcom". The match is case-sensitive and
     * takes the first hit anywhere in the text.
     */
    public String readCpuField(String cpuInfoDetailed, String fieldName) {
        String fieldValue = "-";
        if (cpuInfoDetailed.contains(fieldName)) {
            int i = cpuInfoDetailed.indexOf(fieldName);
            i = i + fieldName.length() + 2; // skip the two separator characters after the field name
            String substring = cpuInfoDetailed.substring(i, i + 1);
            if (substring.equals(" "))
                i = i + 1;

            char[] lineBreak = new char[1];
            lineBreak[0] = '\n';
            int indexsToValue = cpuInfoDetailed.indexOf(new String(lineBreak), i);
            fieldValue = cpuInfoDetailed.substring(i, indexsToValue);
        }
        return fieldValue;
    }

    public String getCpuImplementer() {
        return cpuImplementer;
    }

    public String getCpuPart() {
        return cpuPart;
    }

    public String getCpuRevision() {
        return cpuRevision;
    }

    public String getCpuVariant() {
        return cpuVariant;
    }

    public String getFeatures() {
        return features;
    }

    public String getHardware() {
        return hardware;
    }

    public String getProcessor() {
        return processor;
    }
}
