import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.util.Collections;

/**
 * Build step: rewrites a library built on the old support library (android.support.*) to androidx
 * with Jetifier's default mapping, e.g. betterpickers' aar, before android-resources.sh unpacks it.
 * Usage: java -cp (jetifier-processor and its dependencies) scripts/Jetify.java in.aar out.aar
 */
public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]);
        File out = new File(args[1]);
        // An existing output is kept as is, so a stale out.aar is only rebuilt once it has been
        // deleted.
        if (out.exists()) {
            return;
        }
        // Jetifier writes into out's directory, which may not exist yet.
        out.getParentFile().mkdirs();
        // Jetifier's defaults: forward mode, fallback for unknown types, keep timestamps
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        // One mapping rewrites exactly in.aar into out.aar.
        processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
    }
}
