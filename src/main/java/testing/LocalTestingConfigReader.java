package testing;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Reads the local testing dir: the split APKs lying there, by split name (&lt;split&gt;.apk). */
public final class LocalTestingConfigReader {
    private LocalTestingConfigReader() {}

    public static Map<String, File> read(File dir) {
        Map<String, File> splits = new HashMap<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.endsWith(".apk")) {
                    splits.put(name.substring(0, name.length() - ".apk".length()), file);
                }
            }
        }
        return splits;
    }
}
